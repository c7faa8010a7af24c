/*
 * Exposes a FAT12 disk, backed by an image file, a mounted host directory or a raw ROM array, as a
 * cartridge device whose reads and writes go straight to the filesystem. handleDSKCHG and
 * handleGETDBP answer disk-change and drive-parameter queries from the FAT geometry. The first
 * write arms a shutdown hook, and shutdown then finalizes pending work on a mounted directory and
 * rewrites a modified image file.
 */
package msx;

import components.cartridge.MSXCartridge;

import filesystem.FAT;
import filesystem.FATUtilities;
import filesystem.MemoryFAT;
import filesystem.MountFAT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import patching.IPS;

import system.MSX;

public class MSXDisk extends MSXCartridge {

	private final FAT filesystem;
	private final File filesystemFile;
	private final File msx2parent;

	public MSXDisk(String filename, IPS ips) throws IOException {
		super(filename, ips);
		filesystem = new MemoryFAT(12, getRom());
		filesystemFile = new File(filename);
		
		File msx2Rom = new File(filesystemFile.getParentFile(), "MSX2.rom");
		File msx2ExtRom = new File(filesystemFile.getParentFile(), "MSX2EXT.rom");
		boolean hasMsx2Roms = msx2Rom.exists() && msx2ExtRom.exists();
		// Set only when both MSX2.rom and MSX2EXT.rom sit in the image's directory; otherwise
		// getMSX2parent returns null.
		msx2parent = hasMsx2Roms ? filesystemFile.getParentFile() : null;
	}
	
	public MSXDisk(File dir) throws IOException {
		super(new int[0]);
		msx2parent = null;
		filesystem = new MountFAT(12, dir);
		filesystemFile = null;
	}

	public MSXDisk(int[] rom) {
		super(rom);
		msx2parent = null;
		filesystem = null;
		filesystemFile = null;
	}
	
	public File getMSX2parent() {
		return msx2parent;
	}

	@Override
	public void processWrite(int address, int data, int cycles) {}

	@Override
	public String getID() {
		return "";
	}

	@Override
	public int getInitAddress() {
		return 0;
	}

	@Override
	public int getStatementAddress() {
		return 0;
	}

	@Override
	public int getDeviceAddress() {
		return 0;
	}

	@Override
	public int getTextAddress() {
		return 0;
	}
	
	public int getBytesPerLogicalSector() {
		try {
			return filesystem.getBytesPerLogicalSector();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Falls back to 512 bytes when the filesystem cannot report its sector size.
		return 512;
	}
	
	public int handleDSKCHG(int F, int A, int B, int DE, int HL) {
		if (filesystem instanceof MountFAT) {
			// When an image file was changed then notfify MSXDOS about it.
			if (((MountFAT)filesystem).updateFiles()) return -1;
		}
		// Returns -1 only when a mounted directory reports changed files, otherwise 1;
		// image-backed disks always return 1.
		return 1;
	}
	
	public void handleGETDBP(MSX msx, int F, int A, int B, int DE, int HL) throws IOException {
		int mediaDescriptor = filesystem.getMediaDescriptor();
		int bytesPerLogicalSector = filesystem.getBytesPerLogicalSector();
		int totalLogicalSectors = filesystem.getTotalLogicalSectors();
		int logicalSectorsPerFileAllocationTable = filesystem.getLogicalSectorsPerFileAllocationTable();
		int numberOfReservedLogicalSectors = filesystem.getNumberOfReservedLogicalSectors();
		int logicalSectorsPerCluster = filesystem.getLogicalSectorsPerCluster();
		int numberOfFileAllocationTables = filesystem.getNumberOfFileAllocationTables();
		int maxNumberOfRootDirectories = filesystem.getMaxNumberOfRootDirectories();
		int logicalSectorOfRootDirectory = FATUtilities.getLogicalSectorOfRootDirectory(filesystem);
		int logicalSectorOfDataArea = FATUtilities.getLogicalSectorOfDataArea(filesystem);
		// Counts the clusters in the data area plus one; 1440 sectors, a data area from sector 14
		// and 2 sectors per cluster give 1426 / 2 + 1 = 714.
		int numberOfClusters = (totalLogicalSectors - logicalSectorOfDataArea) / logicalSectorsPerCluster + 1;

		int dirInfo=bytesPerLogicalSector / 32 - 1;
		int ldBtsDir;
		// Counts the low one bits of the mask; 512-byte sectors give 16 entries of 32 bytes, mask
		// 15 and a count of 4.
		for (ldBtsDir = 0; (dirInfo & (1 << ldBtsDir)) != 0; ldBtsDir++) {}
		int dirMask = dirInfo;
		
		dirInfo=logicalSectorsPerCluster - 1;
		int ldBtsFat;
		for (ldBtsFat = 0; (dirInfo & (1 << ldBtsFat)) != 0; ldBtsFat++) {}
		int fatMask = dirInfo;
		// The stored count is one above the mask's one bits; 2 sectors per cluster give mask 1 and
		// the value 2.
		ldBtsFat++;
		// The drive parameter block is written after the address in DE
		int n = DE + 1;
		// Fields go out in this fixed order, with two-byte values written low byte then high byte,
		// and HL passed as the third argument of every write.
		msx.writeByte(n++, mediaDescriptor, HL);
		msx.writeByte(n++, bytesPerLogicalSector, HL);
		msx.writeByte(n++, (bytesPerLogicalSector >> 8), HL);
		msx.writeByte(n++, dirMask, HL);
		msx.writeByte(n++, ldBtsDir, HL);
		msx.writeByte(n++, fatMask, HL);
		msx.writeByte(n++, ldBtsFat, HL);
		msx.writeByte(n++, numberOfReservedLogicalSectors, HL);
		msx.writeByte(n++, numberOfReservedLogicalSectors >> 8, HL);
		msx.writeByte(n++, numberOfFileAllocationTables, HL);
		msx.writeByte(n++, maxNumberOfRootDirectories, HL);
		msx.writeByte(n++, logicalSectorOfDataArea, HL);
		msx.writeByte(n++, logicalSectorOfDataArea >> 8, HL);
		msx.writeByte(n++, numberOfClusters & 0xFF, HL);
		msx.writeByte(n++, numberOfClusters >> 8, HL);
		msx.writeByte(n++, logicalSectorsPerFileAllocationTable, HL);
		msx.writeByte(n++, logicalSectorOfRootDirectory, HL);
		msx.writeByte(n++, logicalSectorOfRootDirectory >> 8, HL);
	}
	
	public void writeFilesystem(int address, int data) throws IOException {
		filesystem.writeByte(address, data);
		// The flag lets the hook register only once per disk.
		if (!filesystemModified) {
			enableShutdownHook();
			filesystemModified = true;
		}
	}
	
	public int readFilesystem(int address) throws IOException {
		return filesystem.readByte(address);
	}
	
	@Override
	public int readByte(int address, int cycles) {
		try {
			// Filesystem errors read as 0xFF, and write errors are dropped silently.
			return readFilesystem(address);
		} catch (IOException e) {
			return 0xFF;
		}
	}
	
	@Override
	public void writeByte(int address, int data, int cycles) {
		try {
			writeFilesystem(address, data);
		} catch (IOException e) {
		}
	}

	private boolean filesystemModified;
	@Override
	public void shutdown() {
		if ((filesystem instanceof MountFAT)) {
			((MountFAT)filesystem).finalizePendingWrites();
			((MountFAT)filesystem).finalizePendingDeletions();
		}
		// The image is rewritten only after a write, and only for disks built from a file.
		if (filesystemModified && filesystemFile != null) {
			try {
				filesystem.writeToStream(new BufferedOutputStream(new FileOutputStream(filesystemFile)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
