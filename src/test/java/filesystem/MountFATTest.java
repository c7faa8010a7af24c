package filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A host folder mounted as an MSX disk (drive B), written to as MSX-DOS does: FAT12, 512-byte
 * sectors, 1024-byte clusters, the FAT at 512, the root directory at 3584 and the data area at
 * 7168.
 */
class MountFATTest {

	private static final int FAT = 512;
	private static final int ROOT = 3584;
	private static final int DATA = 7168;

	@TempDir
	File dir;

	/**
	 * Unlike the FAT16 writer, this one also sets the attribute and the start cluster.
	 */
	private static void writeEntry(MountFAT fat, int address, String shortName, int attributes, int cluster, int size) throws IOException {
		final int[] entry = new int[32];
		for (int i = 0; i < 11; i++) {
			entry[i] = shortName.charAt(i);
		}
		entry[11] = attributes;
		entry[26] = cluster & 0xFF;
		entry[27] = cluster >> 8;
		for (int i = 0; i < 4; i++) {
			entry[28 + i] = (size >> (8 * i)) & 0xFF;
		}
		for (int i = 0; i < 32; i++) {
			fat.writeByte(address + i, entry[i]);
		}
	}

	@Test
	void rewritingTheEntryOfALongNamedFileKeepsItsName() throws IOException {
		Files.write(new File(dir, "longfilename.txt").toPath(), "hello".getBytes());
		final MountFAT fat = new MountFAT(12, dir);
		// MSX-DOS writes back the entry as it read it, "LONGFILETXT".
		for (int i = 0; i < 32; i++) {
			// The bytes written back are the ones just read, so the host file must keep its long
			// name.
			fat.writeByte(ROOT + i, fat.readByte(ROOT + i));
		}
		assertTrue(new File(dir, "longfilename.txt").exists());
	}

	@Test
	void renamedDirectoryKeepsItsFiles() throws IOException {
		new File(dir, "games").mkdir();
		Files.write(new File(dir, "games/a.rom").toPath(), "x".getBytes());
		final MountFAT fat = new MountFAT(12, dir);
		// Attribute $10 marks a directory. Keeping the start cluster lets the renamed entry still
		// point at the folder's contents.
		writeEntry(fat, ROOT, "SAVES      ", 0x10, fat.readByte(ROOT + 26), 0);
		final List<String> names = new ArrayList<String>();
		for (filesystem.File file : fat.listFiles().get(0).listFiles()) {
			names.add(file.getName());
		}
		assertTrue(names.contains("a.rom"), names.toString());
	}

	@Test
	void fileIsWrittenOnceTheLaterLinksOfItsChainArrive() throws IOException {
		final MountFAT fat = new MountFAT(12, dir);
		final byte[] data = new byte[1500];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		// Clusters 5 and 6 hold the file.
		for (int i = 0; i < data.length; i++) {
			// Cluster 5 starts (5-2)*1024 = 3072 bytes into the data area, and the 1500 bytes run
			// on into cluster 6.
			fat.writeByte(DATA + 3 * 1024 + i, data[i] & 0xFF);
		}
		// The first FAT sector: media F9, cluster 1 FFF, cluster 5 links to 6, cluster 6 ends.
		final int[] sector = new int[512];
		// FAT12 packs two 12-bit links into three bytes. Cluster 5 is the high nibble of byte 7
		// plus byte 8, giving $006. Cluster 6 is byte 9 plus the low nibble of byte 10, giving
		// $FFF.
		sector[0] = 0xF9;
		sector[1] = 0xFF;
		sector[2] = 0xFF;
		sector[7] = 0x60;
		sector[9] = 0xFF;
		sector[10] = 0x0F;
		// The entry arrives when the link of cluster 5 is written but that of cluster 6 is not.
		for (int i = 0; i < 9; i++) {
			fat.writeByte(FAT + i, sector[i]);
		}
		writeEntry(fat, ROOT, "NEW     BIN", 0x20, 5, data.length);
		for (int i = 9; i < sector.length; i++) {
			fat.writeByte(FAT + i, sector[i]);
		}
		// The size in the entry cuts the file to 1500 bytes, and the host file gets a lower-case
		// name.
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "new.bin").toPath()));
	}

	@Test
	void pendingWriteIsFinalizedWithoutItsChain() throws IOException {
		final MountFAT fat = new MountFAT(12, dir);
		// The entry points at cluster 5, but the FAT holds no chain. Finalizing must still
		// complete without an exception.
		writeEntry(fat, ROOT, "NEW     BIN", 0x20, 5, 10);
		// As on shutdown of the disk drive.
		fat.finalizePendingWrites();
	}
}
