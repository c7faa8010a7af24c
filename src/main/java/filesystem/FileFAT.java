/*
 * Serves byte reads from a file through one cached window of bufferSize bytes. readByte splits an
 * index into a bank number and an offset, and getBankData reloads the window only when that bank
 * differs from the one last loaded. Each reload reopens the file, skips to the bank's start, and
 * zero-fills whatever the file does not cover.
 */
package filesystem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileFAT extends FAT1632 {

	private final java.io.File file;
	private final byte[] buffer;

	/**
	 * The value -1 means no bank is loaded, so the first read always loads one.
	 */
	private int bank = -1;

	public FileFAT(final java.io.File file, final int bufferSize) {
		this.file = file;
		buffer = new byte[bufferSize];
	}

	private byte[] getBankData(final int newBank) {
		if (newBank != bank) {
			// The bank is recorded before reading and cleared again after an IOException, so the
			// next access reads it again.
			bank = newBank;
			try {
				final InputStream in = new BufferedInputStream(new FileInputStream(file));
				// skip to the start of the requested bank within the file
				long toSkip = (long)bank * buffer.length;
				while (toSkip > 0) {
					final long skipped = in.skip(toSkip);
					// skip may stop short of the target; a result of 0 or less ends the loop, so a
					// bank past the end of the file reads as all zeros.
					if (skipped <= 0)
						break;
					toSkip -= skipped;
				}
				int idx = 0;
				int len = in.read(buffer, idx, buffer.length - idx);
				while (len > 0) {
					idx += len;
					len = in.read(buffer, idx, buffer.length - idx);
				}
				in.close();
				while (idx < buffer.length)
					buffer[idx++] = 0;
			} catch (final IOException ex) {
				bank = -1;
				ex.printStackTrace();
			}
		}
		return buffer;
	}

	@Override
	public int readByte(final int index) {
		// Example: with bufferSize 512, index 1000 reads bank 1 at offset 488, and the & 0xFF mask
		// returns a value from 0 to 255.
		return getBankData(index / buffer.length)[index % buffer.length] & 0xFF;
	}

	@Override
	public void writeByte(final int index, final int value) {
	}

	@Override
	public void addFile(final File file) {
	}

	@Override
	public File findFile(final String path) {
		return null;
	}

	@Override
	public void writeToFile(final java.io.File file) throws IOException {
	}

	@Override
	public void setFAT16(final boolean fat16) {
	}
}
