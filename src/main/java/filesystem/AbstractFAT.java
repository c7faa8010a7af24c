/*
 * Reads a FAT volume through the byte-level readByte and writeByte of FAT. It decodes boot-sector
 * fields at fixed offsets, follows cluster chains in the first allocation table, and turns 32-byte
 * directory entries into File objects. Subclasses supply byte access and the entry width. The
 * geometry getters re-read the image on every call. listFiles starts at the fixed-size root
 * directory, and each returned File maps its own offsets onto the image by walking its cluster
 * chain, so subdirectories are listed only when asked. printFileClusters walks the same entries to
 * print each file's chain.
 */
package filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractFAT implements FAT {

    public int getBytesPerLogicalSector() throws IOException {
        // Boot-sector field at offset 11, two bytes little-endian; for example bytes 0x00 0x02
        // give 512.
        return readBytes(11, 2);
    }

    public int getLogicalSectorsPerCluster() throws IOException {
        return readByte(13);
    }

    public int getNumberOfReservedLogicalSectors() throws IOException {
        return readBytes(14, 2);
    }

    public int getNumberOfFileAllocationTables() throws IOException {
        return readByte(16);
    }

    public int getMaxNumberOfRootDirectories() throws IOException {
        return readBytes(17, 2);
    }

    public int getTotalLogicalSectors() throws IOException {
        return readBytes(19, 2);
    }

    public int getMediaDescriptor() throws IOException {
        return readByte(21);
    }

    public int getLogicalSectorsPerFileAllocationTable() throws IOException {
        return readBytes(22, 2);
    }

    /**
     * Width of one allocation-table entry in bits; getNextCluster treats 12 specially and reads
     * any other width as bits/8 whole little-endian bytes.
     */
    protected abstract int getBitsPerFATentry();

    protected int getNextCluster(int cluster) throws IOException {
        if(cluster < 0)
            throw new IllegalArgumentException("There is no next cluster after a last cluster");
        int bitsPerFATentry = getBitsPerFATentry();
        long sizeOfFileAllocationTable = (long) getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
        // The entry's last byte is ceil((cluster + 1) * bits / 8), which must fit in the first
        // table; for example FAT12 cluster 3 needs (36 + 12 + 7) / 8 = 6 bytes.
        if(((long) cluster * bitsPerFATentry + bitsPerFATentry + 7) / 8 > sizeOfFileAllocationTable)
            throw new IOException("Cluster " + cluster + " lies outside the file allocation table");
        int addressOfFirstFileAllocationTable = getAddressOfFirstFileAllocationTable();
        int bitOffset = cluster * bitsPerFATentry;
        int byteAddress = addressOfFirstFileAllocationTable + bitOffset / 8;
        int entry;
        // Twelve-bit entries share bytes, so cluster * 12 starts either on a byte boundary or
        // half-way into one: cluster 3 has bitOffset 36, byte 4, remainder 4, and takes the high
        // nibble of byte 4 as its low bits and byte 5 as its upper eight; cluster 2 has bitOffset
        // 24 and takes byte 3 plus the low nibble of byte 4.
        if(bitsPerFATentry == 12) {
            // FAT12
            if(bitOffset % 8 == 4)
                // odd entry
                entry = (readByte(byteAddress + 1) << 4) | (readByte(byteAddress) >> 4);
            else
                // even entry
                entry = ((readByte(byteAddress + 1) & 0b1111) << 8) | (readByte(byteAddress));
        } else {
            // FAT16
            entry = readBytes(byteAddress, bitsPerFATentry / 8);
        }
        // an entry with all bits set marks the end of the chain
        return entry == (1L << bitsPerFATentry) - 1 ? -1 : entry;
    }

    protected int getBytesPerCluster() throws IOException {
        return getBytesPerLogicalSector() * getLogicalSectorsPerCluster();
    }

    protected int getLogicalSectorOfRootDirectory() throws IOException {
        return FATUtilities.getLogicalSectorOfRootDirectory(this);
    }

    protected int getLogicalSectorOfDataArea() throws IOException {
        return FATUtilities.getLogicalSectorOfDataArea(this);
    }

    protected int getAddressOfFirstFileAllocationTable() throws IOException {
        // The first table follows the reserved sectors; for example 1 reserved sector of 512 bytes
        // puts it at 512.
        return getNumberOfReservedLogicalSectors() * getBytesPerLogicalSector();
    }

    protected int getAddressOfRootDirectory() throws IOException {
        return getLogicalSectorOfRootDirectory() * getBytesPerLogicalSector();
    }

    protected int getSizeOfRootDirectory() throws IOException {
        // The root directory has a fixed size, for example 224 entries × 32 bytes = 7168 bytes.
        return getMaxNumberOfRootDirectories() * SIZE_DIRECTORY_ENTRY;
    }

    // offset of the cluster relative to the start of the data area
    protected int getAddressOfCluster(int cluster) throws IOException {
        // Clusters 0 and 1 have no data area; this check also rejects the -1 end-of-chain value
        // from getNextCluster, so running off a chain throws here.
        if(cluster < NUMBER_OF_FIRST_CLUSTER)
            throw new IllegalArgumentException();
        // For example cluster 5 with 2048-byte clusters lies 3 × 2048 = 6144 bytes into the data
        // area.
        return (cluster - NUMBER_OF_FIRST_CLUSTER) * getBytesPerCluster();
    }

    // little-endian read
    protected int readBytes(int address, int count) throws IOException {
        int value = 0;
        // Reads from the highest address down, shifting earlier bytes up: bytes 0x00, 0x02 give
        // 0x02 first, then 0x0200 = 512.
        while(count-- > 0)
            value = value << 8 | readByte(address + count) & 0b11111111;
        return value;
    }

    /**
     * Builds one File per used entry in [startAddress, endAddress); directory becomes each entry's
     * parent, null for the root.
     */
    List<File> listFiles(final File directory, int startAddress, int endAddress) throws IOException {
        // Absolute start of the data area, computed once and captured by every File created in
        // this call.
        int addressOfDataArea = getLogicalSectorOfDataArea() * getBytesPerLogicalSector();
        List<File> list = new ArrayList<File>();
        final FAT fat = this;
        entries:
        for(int entryAddress = startAddress; entryAddress < endAddress; entryAddress+=SIZE_DIRECTORY_ENTRY) {
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < 8; i++)
                buffer.append((char) readByte(entryAddress + i));
            String baseName = buffer.toString().trim();
            buffer = new StringBuffer();
            for(int i = 8; i < 11; i++)
                buffer.append((char) readByte(entryAddress + i));
            String extension = buffer.toString().trim();
            // Name and extension are space-padded fields joined with a dot only when both are
            // non-empty, so "README  " and "TXT" give "readme.txt".
            String fileName = !baseName.isEmpty() && !extension.isEmpty() ? baseName + "." + extension : baseName;
            fileName = fileName.toLowerCase();
            final int fileAttributes = readByte(entryAddress + 11);
            // Start cluster is little-endian at offset 26, size at offsets 28 to 31.
            final int fileStartCluster = readByte(entryAddress + 26) | readByte(entryAddress + 27) << 8;
            final int fileSize = readByte(entryAddress + 28) | readByte(entryAddress + 29) << 8 | readByte(entryAddress + 30) << 16 | readByte(entryAddress + 31) << 24;
            // skip empty and deleted entries and volume labels
            if(fileName.isEmpty() || fileName.charAt(0) == '\u00e5' || (fileAttributes & FA_VOLUME_LABEL) != 0)
                continue entries;
            // Copy for the anonymous class, which can capture only effectively final locals, and
            // fileName is reassigned above.
            final String finalFileName = fileName;
            // Dot entries are not filtered here, so a subdirectory's listing includes "." and
            // "..".
            list.add(new File() {
                public void writeByte(int address, int value) throws IOException {
                    fat.writeByte(mapAddress(address), value);
                }
                public int readByte(int address) throws IOException {
                    return fat.readByte(mapAddress(address));
                }
                public int mapAddress(int address) throws IOException {
                    // Offsets are bounded by the size stored in the entry, so an entry whose size
                    // field is zero rejects every offset.
                    if(address < 0 || address >= fileSize)
                        throw new ArrayIndexOutOfBoundsException(address);
                    int bytesPerCluster = getBytesPerCluster();
                    if(bytesPerCluster <= 0)
                        throw new IOException("Invalid cluster size: " + bytesPerCluster);
                    int cluster = fileStartCluster;
                    // Hops one cluster per full cluster of offset: 512-byte clusters and offset
                    // 1300 take two hops and leave 276 within the third cluster.
                    while(address >= bytesPerCluster) {
                        cluster = getNextCluster(cluster);
                        address -= bytesPerCluster;
                    }
                    return addressOfDataArea + getAddressOfCluster(cluster) + address;
                }
                public List<File> listFiles() throws IOException {
                    // Every cluster in the chain of a subdirectory is listed; a repeated cluster
                    // ends the walk.
                    List<File> files = new ArrayList<File>();
                    Set<Integer> visitedClusters = new HashSet<Integer>();
                    int cluster = fileStartCluster;
                    visitedClusters.add(cluster);
                    do {
                        int directoryAddress = addressOfDataArea + getAddressOfCluster(cluster);
                        // Passes this File as the parent of the entries found; each cluster holds
                        // bytesPerCluster / 32 entries.
                        files.addAll(AbstractFAT.this.listFiles(this, directoryAddress, directoryAddress + getBytesPerCluster()));
                        cluster = getNextCluster(cluster);
                    } while(cluster >= NUMBER_OF_FIRST_CLUSTER && visitedClusters.add(cluster));
                    return files;
                }
                public boolean isDirectory() {
                    if((fileAttributes & FA_SUBDIRECTORY) != 0)
                        return true;
                    else
                        return false;
                }
                public int getSize() throws IOException {
                    return fileSize;
                }
                public File getParent() {
                    return directory;
                }
                public String getName() {
                    return finalFileName;
                }
                public Time getLastModificationTime() {
                    throw new UnsupportedOperationException();
                }
                public String toString() {
                    return getName();
                }
            });
        }
        return list;
    }

    public List<File> listFiles() throws IOException {
        // Root entries lie in a fixed region rather than a cluster chain and have no parent.
        return listFiles(null, getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
    }

    private void printClusterChain(int cluster) throws IOException {
        // Start cluster 0 prints the label and skips the loop, leaving just the newline.
        if(cluster == 0)
            System.out.print("VOLUME_LABEL");
        Set<Integer> visitedClusters = new HashSet<Integer>();
        // The set ends the print on a cycle; the break after reading the next cluster stops at -1
        // or 0 without a trailing arrow.
        while(cluster != 0 && visitedClusters.add(cluster)) {
            System.out.print(cluster);
            cluster = getNextCluster(cluster);
            if(cluster <= 0)
                break;
            System.out.print(" -> ");
        }
        System.out.println();
    }

    public void printFileClusters() throws IOException {
        printFileClusters("", getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
    }

    private void printFileClusters(String prefix, int startAddress, int endAddress) throws IOException {
        // One set is shared by the whole recursion, so each directory start cluster is entered
        // once.
        printFileClusters(prefix, startAddress, endAddress, new HashSet<Integer>());
    }

    private void printFileClusters(String prefix, int startAddress, int endAddress, Set<Integer> visitedDirectories) throws IOException {
        for(int entryAddress = startAddress; entryAddress < endAddress; entryAddress+=SIZE_DIRECTORY_ENTRY) {
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < 8; i++)
                buffer.append((char) readByte(entryAddress + i));
            String firstPart = buffer.toString().trim();
            buffer = new StringBuffer();
            for(int i = 8; i < 11; i++)
                buffer.append((char) readByte(entryAddress + i));
            String secondPart = buffer.toString().trim();
            String fileName = !firstPart.isEmpty() && !secondPart.isEmpty() ? firstPart + "." + secondPart : firstPart;
            fileName = fileName.toLowerCase();
            int attributes = readByte(entryAddress + 11);
            int startCluster = readByte(entryAddress + 26) | readByte(entryAddress + 27) << 8;
            // Unlike listFiles, deleted entries and volume labels are printed too.
            if(!fileName.isEmpty()) {
                System.out.print(prefix + fileName + ": ");
                printClusterChain(startCluster);
            }
            // Names starting with '.' skip the "." and ".." entries, which point back to the
            // current or parent directory.
            if((attributes & FA_SUBDIRECTORY) != 0 && !fileName.isEmpty() && fileName.charAt(0) != '.'
                    && startCluster >= NUMBER_OF_FIRST_CLUSTER && visitedDirectories.add(startCluster)) {
                // Same absolute address as listFiles uses: data area plus (cluster - 2) cluster
                // sizes; the range passed down spans this one cluster.
                int clusterAddress = getLogicalSectorOfDataArea() * getBytesPerLogicalSector() + (startCluster - NUMBER_OF_FIRST_CLUSTER) * getBytesPerCluster();
                printFileClusters(prefix + fileName + "/", clusterAddress, clusterAddress + getBytesPerCluster(), visitedDirectories);
            }
        }
    }
}
