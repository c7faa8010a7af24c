/*
 * Keeps a FAT image in the caller's int array, one element per byte, and reports the entry width
 * given at construction to AbstractFAT.
 */
package filesystem;

import java.io.IOException;
import java.io.OutputStream;

public class MemoryFAT extends AbstractFAT {

	private final int bitsPerFATentry;
	private final int[] memory;

	public MemoryFAT(final int bitsPerFATentry, final int[] memory) {
		this.bitsPerFATentry = bitsPerFATentry;
		this.memory = memory;
	}

	@Override
	protected int getBitsPerFATentry() {
		return bitsPerFATentry;
	}

	@Override
	public int readByte(final int index) throws IOException {
		return memory[index];
	}

	@Override
	public void writeByte(final int index, final int value) throws IOException {
		memory[index] = value;
	}

	@Override
	public void writeToStream(final OutputStream out) throws IOException {
		// write(int) keeps only the low 8 bits of each element, and the stream is closed once
		// every element is written.
		for (final int b : memory)
			out.write(b);
		out.close();
	}
}
