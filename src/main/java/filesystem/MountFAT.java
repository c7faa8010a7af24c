/*
 * Presents a host directory as a FAT image accessed byte by byte; readByte and writeByte route
 * each address to the header, allocation table, root directory or data area. Reads are computed
 * from allFiles, the host tree in pre-order, where each entry takes consecutive clusters in list
 * order. Writes are captured in fatWriteBuffer and dataAreaWriteBuffer, and each completed 32-byte
 * directory entry becomes a host create, rename, move, deletion or content write. Content waits as
 * PendingWrite until its cluster chain is complete, deletions wait until updateFiles or a rename
 * flushes them, and updateFiles rebuilds from the host when anything changed.
 */
package filesystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MountFAT extends MemoryFAT {

    /**
     * Header bytes of the boot sector handed to MemoryFAT; readByte and writeByte send every
     * address below this array's length to the superclass, and everything above it is computed
     * here.
     */
    private static final int[] memory = new int[32];
    static {
        memory[0] = 0xeb;
        memory[1] = 0xfe;
        memory[2] = 0x90;
        memory[3] = 'M';
        memory[4] = 'O';
        memory[5] = 'U';
        memory[6] = 'N';
        memory[7] = 'T';
        memory[8] = 'F';
        memory[9] = 'A';
        memory[10] = 'T';
        memory[12] = 2;
        memory[13] = 2;
        memory[14] = 1;
        memory[16] = 2;
        memory[17] = 0x70;
        memory[19] = 0xa0;
        memory[20] = 0x5;
        memory[21] = 0xf9;
        memory[22] = 0x3;
        memory[24] = 0x9;
        memory[26] = 0x2;
        memory[30] = 0x18;
        memory[31] = 0xfe;
    }

    /**
     * Host directory shown as the root; toFile and toIOfile match it against rootDir by object
     * identity.
     */
    private final java.io.File mountPoint;

    private final boolean supportVFAT;

    /**
     * File contents whose cluster chain was not yet complete in fatWriteBuffer; writeFAT retries
     * them whenever the last byte of a FAT sector arrives, and finalizePendingWrites forces them
     * out.
     */
    private final List<PendingWrite> pendingWrites = new ArrayList<>();
    /**
     * Every file and directory below the mount point except the root, in pre-order; an entry's
     * position decides its clusters, so reordering this list moves data as the client sees it.
     */
    private final List<File> allFiles = new ArrayList<>();

    private final RootDirectory rootDir = new RootDirectory();
    /**
     * Child-to-parent links for all File objects, filled by addChild and keyed by object identity,
     * so the old and new objects of a renamed entry stay distinct keys.
     */
    final Map<File, File> parents = new IdentityHashMap<File, File>();
    /**
     * Files the client marked deleted; they keep their place in allFiles and their clusters, and
     * show 0xe5 as first character, until finalizePendingDeletions removes the host file.
     */
    final List<File> filesToDelete = new ArrayList<File>();

    /**
     * Gathers the 32 bytes of the directory entry being written; writeDirectoryEntry acts only
     * when byte 31 arrives, so an entry counts as written once its last byte is written.
     */
    private final int[] directoryEntryBuffer = new int[32];
    /**
     * Data-area bytes written by the client, indexed by offset into the data area and grown in
     * cluster-sized blocks.
     */
    final WriteBuffer dataAreaWriteBuffer;
    final ReadBuffer dataAreaReadBuffer;
    /**
     * Bytes written to the first FAT copy, in sector-sized blocks; getNextClusterInBuffer reads
     * the client's cluster chains from here.
     */
    final WriteBuffer fatWriteBuffer;
    /**
     * Time of the last accepted updateFiles call, used to skip calls that come within one second.
     */
    private long lastUpdateTime;

    public MountFAT(int size, java.io.File dir) throws IOException {
        this(size, dir, false);
    }

    /**
     * Checks the path before any state is built; the buffers are sized after super because their
     * sizes come from the geometry MemoryFAT reads out of the header, and the first scan of the
     * host follows.
     */
    protected MountFAT(int size, java.io.File dir, boolean supportVFAT) throws IOException {
        super(size, memory);
        if (!dir.exists()) {
            throw new FileNotFoundException(dir.getAbsolutePath() + " does not exist.");
        } else if (!dir.isDirectory()) {
            throw new FileNotFoundException(dir.getAbsolutePath() + " is no directory.");
        }
        mountPoint = dir;
        this.supportVFAT = supportVFAT;
        dataAreaWriteBuffer = new WriteBuffer(getBytesPerCluster());
        dataAreaReadBuffer = new ReadBuffer(getBytesPerCluster());
        fatWriteBuffer = new WriteBuffer(getBytesPerLogicalSector());
        updateFiles(true);
    }

    /**
     * Returns true when the visible volume changed, false when called within a second of the last
     * accepted call or when nothing changed.
     */
    public boolean updateFiles() {
        return updateFiles(false);
    }

    private boolean updateFiles(boolean first) {
        // Cleared on every call, even a throttled one, so the next data read reopens the host file
        // and sees its current bytes.
        dataAreaReadBuffer.reset();
        long currentTime = System.currentTimeMillis();
        if (!first && currentTime - lastUpdateTime < 1000) {
            return false;
        }
        lastUpdateTime = currentTime;
        // A full rebuild follows construction, queued deletions or writes, or a mismatch between
        // the host entry count and allFiles; otherwise only the sizes and times of known files are
        // refreshed.
        if (first || !filesToDelete.isEmpty() || !pendingWrites.isEmpty() || allFiles.size() != countFiles()) {
            // Pending work goes to the host before the rescan, since the rescan clears the write
            // buffers that pending writes copy from.
            finalizePendingWrites();
            finalizePendingDeletions();
            allFiles.clear();
            rootDir.clearChildren();
            parents.clear();
            // Captured FAT and data bytes refer to the old cluster layout, so they are dropped
            // with it.
            dataAreaWriteBuffer.clear();
            fatWriteBuffer.clear();
            addFiles(mountPoint);
        } else {
            return updateModifiedFiles();
        }
        return true;
    }

    public void finalizePendingWrites() {
        // Iterates a copy because writeFile appends to pendingWrites while a chain is still
        // incomplete; such re-queued writes are removed by the clear below too.
        for (PendingWrite write : new ArrayList<PendingWrite>(pendingWrites)) {
            try {
                writeFile(write.getFile(), write.getCluster(), write.getSize(), write.getAttributes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pendingWrites.clear();
    }

    public void finalizePendingDeletions() {
        // The list is emptied before deleting so RealFile.getName returns the real host name
        // again; while a file is listed its name starts with 0xe5 and toIOfile would build a path
        // that does not exist.
        List<File> files = new ArrayList<File>(filesToDelete);
        filesToDelete.clear();
        for (File file : files) {
            toIOfile(file).delete();
        }
    }

    /**
     * Refreshes the cached length of each regular file whose host timestamp changed and returns
     * true if any did; directories are not checked here.
     */
    private boolean updateModifiedFiles() {
        boolean ret = false;
        for (File file : allFiles) {
            if (file instanceof RealFile) {
                RealFile realFile = (RealFile) file;
                if (realFile.update()) {
                    if (!realFile.exists()) {
                        // A vanished file changes the layout, so the tree is rebuilt and the loop
                        // left at once, because the rebuild replaces allFiles while it is being
                        // iterated.
                        updateFiles(true);
                        return true;
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    private int countFiles() {
        // The recursive count includes the mount point itself, which has no place in allFiles; a
        // root holding one subdirectory with two files gives 4 - 1 = 3.
        return countFiles(mountPoint) - 1;
    }

    private int countFiles(java.io.File file) {
        if (!file.isDirectory()) {
            return 1;
        }
        int ret = 1;
        for (java.io.File child : file.listFiles()) {
            ret += countFiles(child);
        }
        return ret;
    }

    /**
     * The identity test matches only the mountPoint object that addFiles passes in; other paths
     * become a RealDirectory or RealFile read from the host at this moment.
     */
    private File toFile(java.io.File file) {
        if (file == mountPoint) {
            return rootDir;
        }
        if (file.isDirectory()) {
            return new RealDirectory(file);
        }
        return new RealFile(file);
    }

    /**
     * Builds the host path by prefixing the names of all ancestors and then the mount point, so
     * the result depends on each File's current name and on the parents map.
     */
    java.io.File toIOfile(File file) {
        if (file == rootDir) {
            return mountPoint;
        }
        java.io.File ret = new java.io.File(file.getName());
        for (File parent = file.getParent(); parent != null; parent = parent.getParent()) {
            ret = new java.io.File(new java.io.File(parent.getName()), ret.getPath());
        }
        ret = new java.io.File(mountPoint, ret.getPath());
        return ret;
    }

    private void addFiles(java.io.File file) {
        addFiles(file, rootDir);
    }

    /**
     * Adds the entry before recursing into its children, so each directory precedes its contents
     * in allFiles and therefore in cluster order.
     */
    void addFiles(java.io.File file, File parent) {
        File newParent = toFile(file);
        addFile(newParent, parent);
        if (file.isDirectory()) {
            for (java.io.File child : file.listFiles()) {
                addFiles(child, newParent);
            }
        }
    }

    /**
     * Registers a file in allFiles and in its parent's children; the root is returned without
     * being listed, since it has no clusters of its own in the layout.
     */
    private File addFile(File file, File parent) {
        if (file == rootDir) {
            return file;
        }
        allFiles.add(file);
        if (parent instanceof AbstractDirectory) {
            ((AbstractDirectory) parent).addChild(file);
        } else {
            throw new IllegalArgumentException("Cannot add files to " + parent);
        }
        return file;
    }

    /**
     * Drops a file and its whole subtree from allFiles and the parents map and empties the
     * directories, leaving the host untouched; replaceChild calls it before re-reading a renamed
     * directory.
     */
    void removeFiles(File file) {
        allFiles.remove(file);
        parents.remove(file);
        if (file instanceof AbstractDirectory) {
            AbstractDirectory dir = (AbstractDirectory) file;
            for (File child : dir.listFiles()) {
                removeFiles(child);
            }
            dir.clearChildren();
        }
    }

    /**
     * Directories are made on the host at once; a regular file exists only in the tree until
     * writeFile opens it for its contents.
     */
    private File createFile(String name, File parent, int attributes) {
        java.io.File ioFile = new java.io.File(toIOfile(parent), name);
        if ((attributes & FA_SUBDIRECTORY) != 0) {
            ioFile.mkdir();
        }
        return addFile(toFile(ioFile), parent);
    }

    /**
     * Deletion is deferred: the file keeps its clusters and entry until the next rebuild or
     * rename, or until writeFile finds the same start cluster and turns it into a move.
     */
    private void deleteFile(File file) {
        System.out.println("Deleting file: " + file);
        filesToDelete.add(file);
    }

    /**
     * Renames on the host and puts a fresh File object at the same allFiles index, so the file
     * keeps its clusters; pending writes and deletions are flushed first because they resolve host
     * paths through the old names.
     */
    private File renameFile(File file, String name) {
        int index = allFiles.indexOf(file);
        if (index < 0) {
            throw new IllegalArgumentException("MountFAT failed to locate file " + file);
        }
        finalizePendingWrites();
        finalizePendingDeletions();
        java.io.File oldIOFile = toIOfile(file);
        java.io.File newIOFile = new java.io.File(toIOfile(file.getParent()), name);
        if (!oldIOFile.renameTo(newIOFile)) {
            throw new IllegalStateException("MountFAT failed to rename " + file + " to " + name);
        }
        File newFile = toFile(newIOFile);
        allFiles.set(index, newFile);
        System.out.print("Renamed file " + file);
        if (file.getParent() instanceof AbstractDirectory) {
            ((AbstractDirectory) file.getParent()).replaceChild(file, newFile);
        } else {
            throw new IllegalStateException("parent is " + file.getParent() + " but should be a directory.");
        }
        System.out.println(" to " + newFile);
        return newFile;
    }

    /**
     * Copies a file's contents from the captured data bytes to the host, following its chain in
     * fatWriteBuffer; a cluster below the first data cluster marks an entry without data, so
     * nothing is written.
     */
    private void writeFile(File file, int cluster, int size, int attributes) throws IOException {
        if (cluster < NUMBER_OF_FIRST_CLUSTER) {
            return;
        }
        // A queued deletion starting at the same cluster is the other half of a move, directories
        // included since this runs before the directory test: the host entry is renamed and no
        // bytes are copied. It leaves filesToDelete first so toIOfile uses its real name.
        for (File deleted : new ArrayList<File>(filesToDelete)) {
            if (cluster == getClusterNumber(deleted)) {
                filesToDelete.remove(deleted);
                System.out.println("Moving file " + deleted + " to " + file);
                toIOfile(deleted).renameTo(toIOfile(file));
                return;
            }
        }
        // Directory contents arrive as entry writes through writeDataArea, and createFile already
        // made the host directory.
        if (file.isDirectory()) {
            return;
        }
        // A link of the chain is not in the FAT buffer yet, so the write is postponed and
        // retried from writeFAT.
        if (!isChainInBuffer(cluster)) {
            pendingWrites.add(new PendingWrite(file, cluster, size, attributes));
            return;
        }
        System.out.println("Writing file " + file);
        OutputStream out = new FileOutputStream(toIOfile(file));
        int bytesPerCluster = getBytesPerCluster();
        while (cluster != -1) {
            // The entry size limits the last cluster; size 1300 with 512-byte clusters writes 512,
            // 512 and then 276 bytes.
            int currentSize = Math.min(bytesPerCluster, size);
            dataAreaWriteBuffer.writeToStream(out, getAddressOfCluster(cluster), currentSize);
            cluster = getNextClusterInBuffer(cluster);
            size -= bytesPerCluster;
        }
        out.close();
    }

    /**
     * Decodes the FAT entry of a cluster from bytes the client wrote, giving -1 for an all-ones
     * entry and 0 when the bytes are missing, which is also what an unwritten byte inside the
     * buffer reads as.
     */
    private int getNextClusterInBuffer(int cluster) {
        if (cluster < 0) {
            throw new IllegalArgumentException("There is no next cluster after a last cluster");
        }
        int bitsPerFATEntry = getBitsPerFATentry();
        // With 12-bit entries two clusters share three bytes; cluster 2 starts at byte 3 on a byte
        // boundary and cluster 3 at byte 4 on a half byte, which the remainder 4 detects.
        int offset = cluster * bitsPerFATEntry / Byte.SIZE;
        int nextCluster;
        try {
            if (bitsPerFATEntry == 12) {
                if (cluster * bitsPerFATEntry % Byte.SIZE == 4) {
                    // Odd cluster: the low nibble comes from the high half of byte offset and the
                    // rest from byte offset + 1; for cluster 3 that is (b5 << 4) | (b4 >> 4).
                    nextCluster = (fatWriteBuffer.readByte(offset + 1) << Byte.SIZE / 2)
                            | (fatWriteBuffer.readByte(offset) >> Byte.SIZE / 2);
                } else {
                    // Even cluster: the low byte is at offset and the high nibble in the low half
                    // of the next byte; for cluster 2 that is ((b4 & 0x0f) << 8) | b3.
                    nextCluster = ((fatWriteBuffer.readByte(offset + 1) & 0x0f) << Byte.SIZE)
                            | fatWriteBuffer.readByte(offset);
                }
            } else {
                // Wider entries are read as whole little-endian bytes.
                nextCluster = fatWriteBuffer.readBytes(offset, bitsPerFATEntry / Byte.SIZE);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
        if (nextCluster == (1L << bitsPerFATEntry) - 1L) {
            return -1;
        }
        return nextCluster;
    }

    /**
     * Walks the chain from the cluster through the written FAT bytes until it hits an unknown link
     * (0) or the end (-1); only the end means the whole chain is in the buffer.
     */
    private boolean isChainInBuffer(int cluster) {
        int nextCluster = getNextClusterInBuffer(cluster);
        while (nextCluster > 0) {
            nextCluster = getNextClusterInBuffer(nextCluster);
        }
        return nextCluster == -1;
    }

    @Override
    public int readByte(int address) throws IOException {
        // Header bytes come from MemoryFAT; all other regions are computed from the host tree.
        if (address < memory.length) {
            return super.readByte(address);
        }
        int offset = address - getAddressOfFirstFileAllocationTable();
        if (offset < 0) {
            // Reserved bytes between the header and the first FAT read as zero.
            return 0;
        }
        int sizeOfFat = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
        // Folds each extra FAT copy onto the first so every copy reads alike; with two FATs of
        // 3072 bytes, offset 3100 becomes 28, and offset 6200 becomes 3128, which moves on to the
        // root directory at 56.
        for (int i = getNumberOfFileAllocationTables() - 1; i > 0; i--) {
            if (offset >= sizeOfFat) {
                offset -= sizeOfFat;
            }
        }
        if (offset < sizeOfFat) {
            return readFAT(offset);
        }
        offset -= sizeOfFat;
        int sizeOfRootDirectory = getSizeOfRootDirectory();
        if (offset < sizeOfRootDirectory) {
            return readDirectoryEntry(rootDir, offset);
        }
        offset -= sizeOfRootDirectory;
        return readDataArea(offset);
    }

    /**
     * Produces one FAT byte from the computed chains; for wider entries cluster = offset * 8 /
     * width and the shift picks the byte inside the entry, so 16-bit offset 5 is the high byte of
     * cluster 2.
     */
    private int readFAT(int offset) throws IOException {
        int bitsPerFATentry = getBitsPerFATentry();
        int cluster = offset * Byte.SIZE / bitsPerFATentry;
        if (bitsPerFATentry != 12) {
            return (readNextCluster(cluster) >> (offset * Byte.SIZE) % bitsPerFATentry) & 0xff;
        }
        // Three bytes hold two 12-bit entries: byte 3k is the low byte of cluster 2k, byte 3k+1
        // joins the high nibble of cluster 2k with the low nibble of cluster 2k+1, and byte 3k+2
        // holds the top eight bits of cluster 2k+1.
        switch (offset % 3) {
        case 0: {
            return readNextCluster(cluster) & 0xff;
        }
        case 1: {
            return ((readNextCluster(cluster + 1) & 0x0f) << 4) | ((readNextCluster(cluster) & 0xf00) >> Byte.SIZE);
        }
        default:
            return (readNextCluster(cluster) & 0xff0) >> 4;
        }
    }

    /**
     * Each file takes consecutive clusters in allFiles order, so the next link is cluster + 1
     * until the file's last cluster, which returns -1; clusters past all files read as free. The
     * two reserved entries return negative numbers whose low bits readFAT's masks keep.
     */
    private int readNextCluster(int cluster) throws IOException {
        switch (cluster) {
        case 0:
            return -7;
        case 1:
            return -1;
        default:
            int startCluster = NUMBER_OF_FIRST_CLUSTER;
            for (File file : allFiles) {
                int numberOfClusters = getSizeInClusters(file);
                // Earlier files cover every lower cluster, so cluster < lastCluster alone places
                // it in this file; with first data cluster c and files of 2 and 3 clusters, c + 2
                // links to c + 3 and c + 4 returns -1.
                int lastCluster = startCluster + numberOfClusters - 1;
                if (cluster == lastCluster) {
                    return -1;
                }
                if (cluster < lastCluster) {
                    return cluster + 1;
                }
                startCluster += numberOfClusters;
            }
            return 0;
        }
    }

    private int getSizeOnDisk(File file) throws IOException {
        return getSizeInClusters(file) * getBytesPerCluster();
    }

    /**
     * Rounds up to whole clusters and gives an empty file one cluster: with 512-byte clusters, 0
     * gives 1 because Java truncates -1 / 512 to 0, 512 gives 1 and 513 gives 2.
     */
    private int getSizeInClusters(File file) throws IOException {
        return (file.getSize() - 1) / getBytesPerCluster() + 1;
    }

    /**
     * Computes one byte of a directory's contents, entry by entry in child order; getSize and
     * writeDirectoryEntry use the same per-child entry sizes, so the three must agree.
     */
    int readDirectoryEntry(File dir, int offset) throws IOException {
        if (dir != rootDir) {
            // subdirectories start with the "." and ".." entries
            if (offset < 32 * 2) {
                // Entry 0 is "." and entry 1 is "..": the first offset / 32 + 1 bytes are dots and
                // the rest of the eleven name bytes spaces.
                if ((offset & 0x1f) <= offset / 32) {
                    return '.';
                }
                if ((offset & 0x1f) < 11) {
                    return ' ';
                }
                if ((offset & 0x1f) == 11) {
                    return FA_SUBDIRECTORY;
                }
                if ((offset & 0x1e) == 26) {
                    if (offset / 32 == 0) {
                        return getByteOfValue(getClusterNumber(dir), offset & 1);
                    }
                    // A ".." pointing at the root gets cluster 0, as the FAT format uses for the
                    // root.
                    if (dir.getParent() != rootDir) {
                        return getByteOfValue(getClusterNumber(dir.getParent()), offset & 1);
                    }
                }
                return 0;
            }
            offset -= 2 * 32;
        }
        for (File file : dir.listFiles()) {
            // num counts down to the file's short entry: 0 is the short entry, positive values are
            // long-name slots, negative means the offset lies past this file. With VFAT a
            // 20-character name takes 3 slots, so offsets 0, 32 and 64 give num 2, 1 and 0.
            int num = (getSizeOfDirectoryEntry(file) / 32) - 1
                    - ((offset & 0xffffffe0) >> 5);
            if (num == 0) {
                int value;
                switch (offset & 0x1f) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // The short name is the first eight characters before the last dot and three
                    // after it, upper-cased and space-padded, with no other shortening;
                    // "readme.txt" reads as "README  TXT".
                    value = getFilenameWithoutExtensionCharacter(file, offset & 7, ' ');
                    value = Character.toUpperCase(value);
                    return value;
                case 8:
                case 9:
                case 10:
                    value = getFileExtensionCharacter(file, offset & 3, ' ');
                    value = Character.toUpperCase(value);
                    return value;
                case 11:
                    if (file instanceof VolumeLabel) {
                        return FA_VOLUME_LABEL;
                    }
                    if (file.isDirectory()) {
                        return FA_SUBDIRECTORY;
                    }
                    return FA_ARCHIVE;
                case 22:
                case 23:
                    // Time and date are little-endian; getByteOfValue picks the low byte on an
                    // even offset.
                    return getByteOfValue(getLastModificationTime(file), offset & 1);
                case 24:
                case 25:
                    return getByteOfValue(getLastModificationDate(file), offset & 1);
                case 26:
                case 27:
                    return getByteOfValue(getClusterNumber(file), offset & 1);
                case 28:
                case 29:
                case 30:
                case 31:
                    if (file.isDirectory()) {
                        return 0;
                    }
                    // Directories report size 0; files report their cached length, not the host
                    // file's current length.
                    return getByteOfValue(file.getSize(), offset & 3);
                default:
                    return 0;
                }
            } else {
                // Without VFAT every entry is the single 32-byte short entry, so any nonzero num
                // skips to the next child.
                if (!supportVFAT || num < 0) {
                    offset -= getSizeOfDirectoryEntry(file);
                    continue;
                }
                switch (offset & 0x1f) {
                case 0:
                    int ret = num;
                    // The first slot, which holds the end of the name, carries 0x40 on its
                    // sequence number.
                    if ((offset & 0xffffffe0) == 0) {
                        ret |= 0x40;
                    }
                    return ret;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Characters 0 to 4 of the slot's thirteen: byte 1 is the low byte of
                    // character 13 * (num - 1), byte 2 its high byte; positions past the name read
                    // as 0xffff.
                    return getByteOfValue(getCharacterAt(file.getName(),
                            13 * (num - 1) + (((offset - 1) & 0x1f) >> 1), (char) 0xffff), (offset - 1) & 1);
                case 11:
                    return 0x0f;
                case 12:
                    return 0;
                case 13:
                    return calcFilenameChecksum(file);
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    // Characters 5 to 10 of the slot: byte 14 maps to (14 >> 1) - 2 = 5.
                    return getByteOfValue(
                            getCharacterAt(file.getName(),
                                    13 * (num - 1) + ((offset & 0x1f) >> 1) - 2, (char) 0xffff),
                            offset & 1);
                case 26:
                    return 0;
                case 28:
                case 29:
                case 30:
                case 31:
                    // Characters 11 and 12 of the slot: byte 28 maps to (28 >> 1) - 3 = 11.
                    return getByteOfValue(
                            getCharacterAt(file.getName(),
                                    13 * (num - 1) + ((offset & 0x1f) >> 1) - 3, (char) 0xffff),
                            offset & 1);
                default:
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Files share the data area in allFiles order, each padded to whole clusters as
     * readNextCluster lays them out; directories answer through readDirectoryEntry, regular files
     * through the read buffer.
     */
    private int readDataArea(int offset) throws IOException {
        for (File file : allFiles) {
            if (offset < getSizeOnDisk(file)) {
                return file.readByte(offset);
            }
            offset -= getSizeOnDisk(file);
        }
        return 0;
    }

    /**
     * Sums the cluster counts of the files before this one, so each call walks allFiles; the root
     * is given the first cluster number although it is not listed.
     */
    private int getClusterNumber(File file) throws IOException {
        int startCluster = NUMBER_OF_FIRST_CLUSTER;
        if (file == rootDir) {
            return startCluster;
        }
        for (File f : allFiles) {
            if (f == file) {
                return startCluster;
            }
            startCluster += getSizeInClusters(f);
        }
        throw new IllegalArgumentException(file + " is not part of this FAT.");
    }

    /**
     * With VFAT the entry holds length / 13 + 1 long-name slots and the short entry: "readme.txt"
     * with 10 characters takes 2 slots, 64 bytes.
     */
    int getSizeOfDirectoryEntry(File file) {
        if (!supportVFAT) {
            return 32;
        }
        return ((file.getName().length() / 13) + 2) * 32;
    }

    @Override
    public void writeByte(int address, int data) throws IOException {
        // Mirrors readByte's split, but FAT bytes are captured from the first copy only: offsets
        // inside later copies turn negative after subtracting all copies and are dropped.
        if (address < memory.length) {
            super.writeByte(address, data);
            return;
        }
        int offset = address - getAddressOfFirstFileAllocationTable();
        if (offset < 0) {
            return;
        }
        int sizeOfFat = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
        if (offset < sizeOfFat) {
            writeFAT(offset, data);
            return;
        }
        offset -= sizeOfFat * getNumberOfFileAllocationTables();
        if (offset < 0) {
            return;
        }
        int sizeOfRootDirectory = getSizeOfRootDirectory();
        if (offset < sizeOfRootDirectory) {
            writeDirectoryEntry(rootDir, offset, data);
        } else {
            offset -= sizeOfRootDirectory;
            writeDataArea(offset, data);
        }
    }

    /**
     * Stores a FAT byte; when it is the last byte of a logical sector, each pending write whose
     * whole chain is now present runs and leaves the list, iterated as a copy so it can be
     * removed. The mask test expects a power-of-two sector size, e.g. offsets 511 and 1023 with
     * 512.
     */
    private void writeFAT(int offset, int value) throws IOException {
        fatWriteBuffer.writeByte(offset, value);
        final int sectorMask = getBytesPerLogicalSector() - 1;
        if ((offset & sectorMask) != sectorMask || pendingWrites.isEmpty()) {
            return;
        }
        // check pending writes
        for (PendingWrite write : new ArrayList<MountFAT.PendingWrite>(pendingWrites)) {
            // Only a complete chain releases the write.
            if (isChainInBuffer(write.getCluster())) {
                writeFile(write.getFile(), write.getCluster(), write.getSize(), write.getAttributes());
                pendingWrites.remove(write);
            }
        }
    }

    /**
     * Subdirectory offsets include the "." and ".." entries, which the client cannot change;
     * writes to them fall below zero and are dropped.
     */
    void writeDirectoryEntry(File dir, int offset, int data) throws IOException {
        if (dir != rootDir) {
            offset -= 2 * 32;
        }
        if (offset < 0) {
            return;
        }
        directoryEntryBuffer[offset & 0x1f] = data;
        if ((offset & 0x1f) == 32 - 1) {
            // write new value to file
            File existingFile = null;
            // Finds the child whose entry range holds the completed byte, with the sizes
            // readDirectoryEntry uses; no match means the entry is new.
            for (File file : dir.listFiles()) {
                int entrySize = getSizeOfDirectoryEntry(file);
                if (offset < entrySize) {
                    existingFile = file;
                    break;
                }
                offset -= entrySize;
            }
            int attributes = directoryEntryBuffer[11];
            String name = getShortName(directoryEntryBuffer);
            // Cluster and size are little-endian: bytes 26 and 27 holding 0x05 and 0x01 give
            // cluster 0x105.
            int cluster = (directoryEntryBuffer[27] << 8) | directoryEntryBuffer[26];
            int size = (directoryEntryBuffer[31] << 24) | (directoryEntryBuffer[30] << 16)
                    | (directoryEntryBuffer[29] << 8) | directoryEntryBuffer[28];
            // An empty name or 0xe5 in the first byte means the client deleted the entry.
            if (name.isEmpty() || name.charAt(0) == '\u00e5') {
                if (existingFile != null) {
                    deleteFile(existingFile);
                }
            } else if (isValidFileName(name)) {
                if (existingFile == null) {
                    File file = createFile(name, dir, attributes);
                    writeFile(file, cluster, size, attributes);
                } else {
                    // Both forms count as unchanged: a long host name reads back cut to 8.3, and
                    // writing that entry back must not rename the file.
                    if (!name.equals(existingFile.getName().toLowerCase()) && !name.equals(getShortName(existingFile))) {
                        existingFile = renameFile(existingFile, name);
                    }
                    // Contents are rewritten only when the first cluster's block was written since
                    // the last rebuild, so rewriting an entry just to rename it leaves the host
                    // data as is.
                    if (cluster >= NUMBER_OF_FIRST_CLUSTER && dataAreaWriteBuffer.contains(getAddressOfCluster(cluster))) {
                        writeFile(existingFile, cluster, size, attributes);
                    }
                }
            }
        }
    }

    /**
     * A byte inside a directory's clusters is an entry write and goes to that directory at its
     * offset within it; all other bytes, including those past the last file, are captured for
     * writeFile.
     */
    private void writeDataArea(int offset, int data) throws IOException {
        if (offset < 0) {
            return;
        }
        int fileOffset = offset;
        for (File file : allFiles) {
            if (fileOffset < getSizeOnDisk(file)) {
                if (file.isDirectory()) {
                    file.writeByte(fileOffset, data);
                    return;
                }
                break;
            }
            fileOffset -= getSizeOnDisk(file);
        }
        dataAreaWriteBuffer.writeByte(offset, data);
    }

    /**
     * Accepts only a single path component: no separator, not absolute, and neither "." nor "..".
     */
    private static boolean isValidFileName(String name) {
        if (name.equals(".") || name.equals("..")) {
            return false;
        }
        java.io.File file = new java.io.File(name);
        return file.getParent() == null && !file.isAbsolute() && name.equals(file.getName());
    }

    /**
     * Part before the last dot, or the whole name when there is none; "a.tar.gz" gives "a.tar".
     */
    private static char getFilenameWithoutExtensionCharacter(File file, int index, char defaultChar) {
        int lastDot = file.getName().lastIndexOf('.');
        if (lastDot < 0) {
            return getCharacterAt(file.getName(), index, defaultChar);
        }
        return getCharacterAt(file.getName().substring(0, lastDot), index, defaultChar);
    }

    /**
     * Part after the last dot, so "a.tar.gz" gives "gz"; a name without a dot yields only the
     * default character.
     */
    private static char getFileExtensionCharacter(File file, int index, char defaultChar) {
        int lastDot = file.getName().lastIndexOf('.');
        if (lastDot < 0) {
            return defaultChar;
        }
        return getCharacterAt(file.getName().substring(lastDot + 1), index, defaultChar);
    }

    private static char getCharacterAt(String string, int index, char defaultChar) {
        if (index >= string.length()) {
            return defaultChar;
        }
        return string.charAt(index);
    }

    /**
     * The name held in the first 11 bytes of a directory entry, in lower case, with a dot only
     * when both parts are present: "GAME    SRM" gives "game.srm".
     */
    private static String getShortName(int[] entry) {
        StringBuffer filenameBuffer = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            filenameBuffer.append((char) entry[i]);
        }
        String filename = filenameBuffer.toString().trim();
        filenameBuffer = new StringBuffer();
        for (int i = 8; i < 11; i++) {
            filenameBuffer.append((char) entry[i]);
        }
        String extension = filenameBuffer.toString().trim();
        String name = (!filename.isEmpty() && !extension.isEmpty()) ? filename + "." + extension : filename;
        return name.toLowerCase();
    }

    /**
     * The name the client reads for the file, decoded as writeDirectoryEntry decodes a written
     * entry.
     */
    private static String getShortName(File file) {
        int[] entry = new int[11];
        for (int i = 0; i < 8; i++) {
            entry[i] = getFilenameWithoutExtensionCharacter(file, i, ' ');
        }
        for (int i = 8; i < 11; i++) {
            entry[i] = getFileExtensionCharacter(file, i - 8, ' ');
        }
        return getShortName(entry);
    }

    /**
     * Long-name checksum over the eleven short-name bytes the client reads: each step rotates the
     * 8-bit sum right by one and adds the next upper-cased character; i & 3 maps bytes 8 to 10 to
     * extension indexes 0 to 2.
     */
    private static int calcFilenameChecksum(File file) {
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum = ((sum & 1) << 7) + ((sum & 0xff) >>> 1)
                    + Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, i, ' '));
        }
        for (int i = 8; i < 11; i++) {
            sum = ((sum & 1) << 7) + ((sum & 0xff) >>> 1)
                    + Character.toUpperCase(getFileExtensionCharacter(file, i & 3, ' '));
        }
        return sum & 0xff;
    }

    /**
     * Little-endian byte extraction: index 1 of 0x1234 gives 0x12.
     */
    private static int getByteOfValue(int value, int index) {
        return (value >> Byte.SIZE * index) & 0xff;
    }

    /**
     * Packs hours, minutes and half-seconds into the 16-bit FAT time; 10:30:44 gives (10 << 11) |
     * (30 << 5) | 22 = 21462.
     */
    private static int getLastModificationTime(File file) {
        Time time = file.getLastModificationTime();
        return ((time.getHours() & 0x1f) << 11) | ((time.getMinutes() & 0x3f) << 5)
                | ((time.getSeconds() >> 1) & 0x1f);
    }

    /**
     * Packs years since 1980, month and day into the 16-bit FAT date, adding one to getMonth
     * before packing.
     */
    private static int getLastModificationDate(File file) {
        Time time = file.getLastModificationTime();
        return (((time.getYear() - 1980) & 0x7f) << 9) | (((time.getMonth() + 1) & 0xf) << 5)
                | (time.getDayOfMonth() & 0x1f);
    }

    /**
     * Arguments of a postponed writeFile call, replayed unchanged by writeFAT or
     * finalizePendingWrites.
     */
    private class PendingWrite {

        private final File file;
        private final int cluster;
        private final int size;
        private final int attributes;

        public PendingWrite(File file, int cluster, int size, int attributes) {
            this.file = file;
            this.cluster = cluster;
            this.size = size;
            this.attributes = attributes;
        }

        public File getFile() {
            return file;
        }

        public int getCluster() {
            return cluster;
        }

        public int getSize() {
            return size;
        }

        public int getAttributes() {
            return attributes;
        }
    }

    /**
     * Directory whose contents are computed by readDirectoryEntry and whose writes go to
     * writeDirectoryEntry; the order of children fixes each entry's offset.
     */
    public abstract class AbstractDirectory implements File {

        private final List<File> children = new ArrayList<>();

        public void addChild(File file) {
            if (file instanceof RootDirectory) {
                throw new IllegalArgumentException("Root Directory cannot be a child.");
            }
            // The parents map is shared by the whole volume, so getParent works for any File added
            // through here.
            parents.put(file, this);
            children.add(file);
        }

        /**
         * Keeps the child's position so later entries do not move; for directories the old subtree
         * is dropped and the new one rescanned from the host, which appends those descendants to
         * the end of allFiles and gives them new clusters.
         */
        public void replaceChild(File oldChild, File newChild) {
            int index = children.indexOf(oldChild);
            if (index >= 0) {
                parents.put(newChild, parents.remove(oldChild));
                children.set(index, newChild);
                if (oldChild instanceof AbstractDirectory && newChild instanceof AbstractDirectory) {
                    AbstractDirectory oldDir = (AbstractDirectory) oldChild;
                    AbstractDirectory newDir = (AbstractDirectory) newChild;
                    removeFiles(oldDir);
                    oldDir.children.clear();
                    for (java.io.File child : toIOfile(newDir).listFiles()) {
                        addFiles(child, newDir);
                    }
                }
            }
        }

        public void clearChildren() {
            children.clear();
        }

        @Override
        public final int readByte(int offset) throws IOException {
            return readDirectoryEntry(this, offset);
        }

        @Override
        public void writeByte(int offset, int data) throws IOException {
            writeDirectoryEntry(this, offset, data);
        }

        @Override
        public int getSize() throws IOException {
            // Room for "." and ".." plus each child's entry, using the same entry sizes as
            // readDirectoryEntry.
            int ret = 2 * 32;
            if (supportVFAT) {
                for (File file : listFiles()) {
                    ret += getSizeOfDirectoryEntry(file);
                }
            } else {
                ret += listFiles().size() * 32;
            }
            return ret;
        }

        @Override
        public List<File> listFiles() {
            return children;
        }

        @Override
        public final boolean isDirectory() {
            return true;
        }

        @Override
        public File getParent() {
            return parents.get(this);
        }

        @Override
        public int mapAddress(int offset) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Builds a slash-separated path: the root gives "/", a directory docs under it
            // "/docs/", and a file inside gives "/docs/a.txt" through AbstractFile.toString.
            return ((getParent() != null) ? getParent() + getName() : getName()) + "/";
        }
    }

    /**
     * Regular-file node without children; its parent comes from the shared parents map.
     */
    public abstract class AbstractFile implements File {

        @Override
        public final boolean isDirectory() {
            return false;
        }

        @Override
        public final List<File> listFiles() {
            return NO_FILES;
        }

        @Override
        public File getParent() {
            return parents.get(this);
        }

        @Override
        public int mapAddress(int offset) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return getParent() + getName();
        }
    }

    /**
     * Host file whose length is cached when wrapped and refreshed only by update, so the layout
     * stays fixed between refreshes.
     */
    private class RealFile extends AbstractFile {

        private final java.io.File file;
        private final FileLastModificationTime lastModificationTime;
        private int length;

        public RealFile(java.io.File file) {
            this.file = file;
            lastModificationTime = new FileLastModificationTime(file);
            length = (int) file.length();
        }

        public String getName() {
            // While deletion is pending the first character reads as 0xe5, which the client takes
            // as a deleted entry.
            if (filesToDelete.contains(this)) {
                return (char) 0xe5 + file.getName().substring(1);
            }
            return file.getName();
        }

        public int getSize() {
            return length;
        }

        public boolean exists() {
            return file.exists();
        }

        /**
         * Re-reads the length when FileLastModificationTime reports a change; updateModifiedFiles
         * relies on the returned flag.
         */
        public boolean update() {
            if (lastModificationTime.update()) {
                length = (int) file.length();
                return true;
            }
            return false;
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }

        @Override
        public int readByte(int offset) throws IOException {
            return dataAreaReadBuffer.readByte(this, file, offset);
        }

        /**
         * Regular-file bytes are captured by writeDataArea into dataAreaWriteBuffer and never
         * reach this method.
         */
        @Override
        public void writeByte(int offset, int data) {
            // handled by area write buffer
        }
    }

    /**
     * Holds one cluster-sized block of one host file, so consecutive byte reads do not reopen the
     * file.
     */
    private class ReadBuffer {

        private final byte[] data;
        private int offset;
        private File file;

        public ReadBuffer(int bytesPerCluster) {
            data = new byte[bytesPerCluster];
        }

        public int readByte(File file, java.io.File iofile, int offset) throws IOException {
            if (this.file != file || offset < this.offset || offset >= this.offset + data.length) {
                // Rounds down to a block boundary, which needs a power-of-two block size: with 512
                // bytes, offset 1300 loads from 1024 and returns data[276].
                int newOffset = (offset & ~(data.length - 1));
                InputStream inputStream = new FileInputStream(iofile);
                inputStream.skip(newOffset);
                inputStream.read(data, 0, data.length);
                inputStream.close();
                this.offset = newOffset;
                this.file = file;
            }
            return data[offset - this.offset] & 0xff;
        }

        /**
         * Forces the next read to reload, used whenever host files may have changed.
         */
        public void reset() {
            file = null;
        }
    }

    /**
     * Sparse byte buffer that grows in whole blocks in either direction; offset always stays
     * block-aligned. For example, with 512-byte blocks, a first write at 1024 and then one at 600
     * gives relativeOffset -424, so one block is added in front and offset becomes 512.
     */
    private class WriteBuffer {

        private final int blockSize;
        private int offset;
        private byte[] data;
        /**
         * Absolute numbers of blocks that received a write; contains uses it so zero-filled gaps
         * between written blocks count as absent.
         */
        private BitSet written = new BitSet();

        public WriteBuffer(int blockSize) {
            this.blockSize = blockSize;
        }

        public void writeByte(int offset, int data) {
            if (this.data == null) {
                this.data = new byte[blockSize];
                this.offset = offset & ~(blockSize - 1);
            }
            // The bit index is absolute, independent of where the array currently starts.
            written.set(offset / blockSize);
            int relativeOffset = offset - this.offset;
            if (relativeOffset < 0) {
                int blocksToAdd = (-relativeOffset - 1) / blockSize + 1;
                byte[] oldData = this.data;
                this.data = new byte[this.data.length + blocksToAdd * blockSize];
                System.arraycopy(oldData, 0, this.data, blocksToAdd * blockSize, oldData.length);
                this.offset -= blocksToAdd * blockSize;
                relativeOffset += blocksToAdd * blockSize;
            } else if (relativeOffset >= this.data.length) {
                // Grows forward by enough whole blocks; with 512 bytes held, relativeOffset 1500
                // adds (1500 - 512) / 512 + 1 = 2 blocks.
                int blocksToAdd = (relativeOffset - this.data.length) / blockSize + 1;
                byte[] oldData = this.data;
                this.data = new byte[this.data.length + blocksToAdd * blockSize];
                System.arraycopy(oldData, 0, this.data, 0, oldData.length);
            }
            this.data[relativeOffset] = (byte) data;
        }

        public void writeToStream(OutputStream outputStream, int offset, int count) throws IOException {
            if (this.data != null) {
                outputStream.write(data, offset - this.offset, count);
            }
        }

        public boolean contains(int address) {
            if (this.data == null || address < offset || address >= offset + data.length) {
                return false;
            }
            if (!written.get(address / blockSize)) {
                return false;
            }
            return true;
        }

        public int readByte(int address) {
            if (this.data == null || address < offset || address >= offset + data.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return data[address - offset] & 0xff;
        }

        /**
         * Little-endian: the loop reads from the highest address down, so count 2 gives (byte at
         * address + 1) << 8 | byte at address.
         */
        public int readBytes(int address, int count) {
            int data = 0;
            while (count-- > 0) {
                data = (data << Byte.SIZE) | (readByte(address + count) & 0xff);
            }
            return data;
        }

        /**
         * Drops all captured bytes; the next write starts a new array at its own block.
         */
        public void clear() {
            this.data = null;
            written.clear();
        }
    }

    /**
     * Host directory wrapper; its children are filled by addFiles, not read by this object.
     */
    private class RealDirectory extends AbstractDirectory {

        private final java.io.File file;
        private final Time lastModificationTime;

        public RealDirectory(java.io.File file) {
            this.file = file;
            lastModificationTime = new FileLastModificationTime(file);
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }

        public String getName() {
            return file.getName();
        }
    }

    /**
     * Root with an empty name and no modification time; addChild refuses it, so it never appears
     * as an entry.
     */
    class RootDirectory extends AbstractDirectory {

        @Override
        public String getName() {
            return "";
        }

        @Override
        public Time getLastModificationTime() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Entry carrying the mount point's name and no data; readDirectoryEntry gives it the
     * volume-label attribute.
     */
    private class VolumeLabel extends AbstractFile {

        private final Time lastModificationTime;

        private VolumeLabel() {
            lastModificationTime = new FileLastModificationTime(mountPoint);
        }

        @Override
        public String getName() {
            return mountPoint.getName();
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public int readByte(int offset) {
            return 0;
        }

        @Override
        public void writeByte(int offset, int data) {
        }

        @Override
        public Time getLastModificationTime() {
            return lastModificationTime;
        }
    }

}
