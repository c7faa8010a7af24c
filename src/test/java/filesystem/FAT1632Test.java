package filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FAT16 card image of the Master Everdrive, as its firmware reads and writes it: the root
 * directory starts at 114688 and the data area at 131072, one 512-byte cluster per sector.
 */
class FAT1632Test {

	private static final int ROOT = 114688;
	private static final int DATA = 131072;

	private static FAT1632 fat() {
		final FAT1632 fat = new FAT1632();
		fat.setFAT16(true);
		return fat;
	}

	private static FAT1632.File directory(FAT1632 fat, String name) {
		return fat.new AbstractDirectory() {
			public String getName() {
				return name;
			}
		};
	}

	private static FAT1632.File file(FAT1632 fat, String name, int size) {
		return fat.new AbstractFile() {
			public String getName() {
				return name;
			}
			public int getSize() {
				return size;
			}
			public int readByte(int address) {
				return name.charAt(0);
			}
			public void writeByte(int address, int value) {
			}
		};
	}

	/** Writes a short-name-only directory entry as the firmware does, byte by byte. */
	private static void writeEntry(FAT1632 fat, int address, String shortName, int size) {
		final int[] entry = new int[32];
		for (int i = 0; i < 11; i++) {
			entry[i] = shortName.charAt(i);
		}
		entry[11] = 0x20;
		for (int i = 0; i < 4; i++) {
			entry[28 + i] = (size >> (8 * i)) & 0xFF;
		}
		for (int i = 0; i < 32; i++) {
			fat.writeByte(address + i, entry[i]);
		}
	}

	@Test
	void shortNameWithoutDotIsPaddedWithSpaces() {
		final FAT1632 fat = fat();
		fat.addFile(directory(fat, "RECENT"));
		// One long-name entry, then the short entry.
		final StringBuilder shortName = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			shortName.append((char) fat.readByte(ROOT + 32 + i));
		}
		assertEquals("RECENT     ", shortName.toString());
	}

	@Test
	void fileCreatedByFirmwareKeepsItsExtension() {
		final FAT1632 fat = fat();
		writeEntry(fat, ROOT, "GAME    SRM", 3);
		assertNotNull(fat.findFile("GAME.SRM"));
	}

	@Test
	void dataWrittenBeforeTheSizeIsReadBackWholeSector() {
		final FAT1632 fat = fat();
		writeEntry(fat, ROOT, "DATA       ", 0);
		for (int i = 0; i < 3; i++) {
			fat.writeByte(DATA + i, 0x41 + i);
		}
		writeEntry(fat, ROOT, "DATA       ", 3);
		final int[] sector = new int[512];
		for (int i = 0; i < sector.length; i++) {
			sector[i] = fat.readByte(DATA + i);
		}
		assertEquals(0x43, sector[2]);
		assertEquals(0, sector[511]);
	}

	@Test
	void fileCreatedInSubdirectoryGetsTheClusterOfItsEntry() {
		final FAT1632 fat = fat();
		fat.addFile(directory(fat, "SAVE"));
		fat.addFile(file(fat, "GAME.SMS", 1024));
		// SAVE is the first cluster of the data area; its first entry follows "." and "..".
		writeEntry(fat, DATA + 64, "SAVEGAME   ", 1);
		// Read back, the 8-character name takes a long-name entry and the short entry.
		final int cluster = fat.readByte(DATA + 64 + 32 + 26) | fat.readByte(DATA + 64 + 32 + 27) << 8;
		fat.writeByte(DATA + (cluster - 2) * 512, 0x42);
		assertEquals(0x42, fat.findFile("SAVEGAME").readByte(0));
	}

	@Test
	void imageWrittenToAFileReadsBackAsFAT16(@TempDir Path dir) throws IOException {
		final FAT1632 fat = fat();
		fat.addFile(file(fat, "A.SMS", 1024));
		fat.addFile(file(fat, "B.SMS", 1024));
		final java.io.File image = dir.resolve("card.img").toFile();
		fat.writeToFile(image);
		final byte[] bytes = Files.readAllBytes(image.toPath());
		final int[] memory = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			memory[i] = bytes[i] & 0xFF;
		}
		// The second cluster of each file is found through the 16-bit FAT chain, A's from cluster 2.
		final List<File> files = new MemoryFAT(16, memory).listFiles();
		assertEquals('A', files.get(0).readByte(512));
		assertEquals('B', files.get(1).readByte(512));
	}
}
