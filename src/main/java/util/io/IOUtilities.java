package util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stream and classpath-resource helpers.
 */
public final class IOUtilities {
	
	private IOUtilities() {
	}
	
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		// The try closes the caller's stream even when reading fails.
		try (in) {
			return in.readAllBytes();
		}
	}
	
	/**
	 * @return the size in bytes of the classpath resource, or -1 when there is none
	 */
	public static long getResourceSize(String resourcePath) throws IOException {
		URL url = IOUtilities.class.getClassLoader().getResource(resourcePath);
		// Also -1 when the connection can't tell the length.
		return url == null ? -1 : url.openConnection().getContentLengthLong();
	}
	
	/**
	 * Copies the classpath resource into the file, creating its folder when needed.
	 */
	public static void extractResource(String resourcePath, File target) throws IOException {
		InputStream in = IOUtilities.class.getClassLoader().getResourceAsStream(resourcePath);
		if (in == null)
			throw new FileNotFoundException("Resource not found: " + resourcePath);
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		// An existing target is overwritten. Both streams close even if the copy fails.
		try (in; OutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}
}
