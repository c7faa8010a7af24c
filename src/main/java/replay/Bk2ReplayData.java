/*
 * Opens a Bk2 replay as a zip archive and hands out its entries as streams. getMSXInputLog and
 * getGBInputLog each build a new reader over the "Input Log.txt" entry. close() shuts the archive
 * and sets closed, which the iterators check in hasNext().
 */
package replay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Bk2ReplayData {
	
	private final ZipFile zipFile;
	private boolean closed;
	
	public Bk2ReplayData(final File file) throws IOException {
		zipFile = new ZipFile(file);
	}
	
	public InputStream getFile(final String name) throws IOException {
		final ZipEntry ze = zipFile.getEntry(name);
		// A missing entry is reported with both the entry name and the archive name.
		if (ze == null) {
			throw new FileNotFoundException("Could not find '" + name + "' in "
					+ zipFile.getName());
		}
		return zipFile.getInputStream(ze);
	}
	
	public MSXInputLog getMSXInputLog() throws IOException {
		return new Bk2MSXInputLog(this);
	}
	
	public GBInputLog getGBInputLog() throws IOException {
		return new Bk2GBInputLog(this);
	}
	
	public void close() throws IOException {
		zipFile.close();
		// Set only once zipFile.close() has returned without throwing.
		closed = true;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	// Package-private
	InputStream getInputLog() throws IOException {
		return getFile("Input Log.txt");
	}
}
