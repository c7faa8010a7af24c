/*
 * Presents a tree of File objects as a FAT16 or FAT32 disk image, computing each byte when it is
 * read instead of storing the image. readByte sorts an address into the boot sector, the FSInfo
 * sector (FAT32 only), two mirrored FAT copies, the root directory or the data area. Files sit
 * back to back in the data area in the pre-order of the files list, and that same order also
 * numbers their clusters in the FAT and in the directory entries. writeByte forwards data bytes to
 * the file that holds them, and it turns host-written directory entries into MemoryMappedFile
 * objects. Add files with addFile and pick the variant with setFAT16 before reading bytes or
 * calling writeToFile.
 */
package filesystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A fat16 or fat32 filesystem image built from a set of {@link File}s.
 * 
 * 
 * BIOS Parameter Block values:
 * 
 * <pre>
 * Bytes per sector       = 512 (0x200)
 * Logical sectors per cluster = 1 (0x01)
 * Reserved logical sectors   = 32 (0x20)
 * Number of file allocation tables   = 2 (0x02)
 * Media-Descriptor       = 0xf8
 * Logical sectors per FAT = 96 (0x60)
 * Cluster-number of Root Directory start = 2
 * Logical sector number of FSinformation-Sector = 1 (0x01)
 * Filesystem type        = "FAT32   "
 * </pre>
 */
public class FAT1632 {

  /**
   * Every file and directory in pre-order, with each directory ahead of its subtree; this order
   * sets both cluster numbers and data-area placement.
   */
  private final ArrayList<File> files = new ArrayList();
  /**
   * Top-level entries in the order the root directory lists them, including files the host creates
   * there.
   */
  private final ArrayList<File> rootFiles = new ArrayList();
  /**
   * Maps each file added through addFile to its containing directory, or to null at the top level.
   */
  private final HashMap<File, File> parents = new HashMap();
  /**
   * Root-directory entries created by the host, keyed by entry index counted from the first
   * host-written entry.
   */
  private final util.map.HashMap<MemoryMappedFile> memoryMappedFiles = new util.map.HashMap();
  /**
   * False by default, which gives the FAT32 layout; it changes the root size, FAT entry width,
   * first file cluster and FSInfo presence.
   */
  private boolean fat16;

  /**
   * Later reads take the new file into account at once, because no layout is cached.
   */
  public void addFile(File file) {
    rootFiles.add(file);
    addFileToFiles(file, null);
  }

  /**
   * Recursion appends a directory before its children, and readDirectoryEntry relies on that when
   * it counts clusters.
   */
  private void addFileToFiles(File file, File parent) {
    files.add(file);
    parents.put(file, parent);
    if (file.isDirectory()) {
      for (File subfile : file.listFiles()) addFileToFiles(subfile, file);
    }
  }

  /**
   * Find a {@link File} by its Filename.
   * 
   * @param filename   The filename or null.
   * 
   * @return   A {@link File} whose name is the given filename or null if no such file was
   *           found.
   */
  public File findFile(String filename) {
    // Returns the first match in files order; the comparison is exact and case-sensitive.
    if(filename == null) return null;
    for(File file : files) 
      if(filename.equals(file.getName())) return file;
    return null;
  }

  private static char getFilenameCharacter(File file, int index, char standard) {
    // The appended NUL becomes the long-name terminator; positions after it get the standard
    // value, which is 0xFFFF padding in long-name entries.
    return getCharacterAt(file.getName() + "\0", index, standard);
  }

  private static char getFilenameWithoutExtensionCharacter(File file, int index, char standard) {
    // Splits at the last dot, so "a.tar.gz" gives base "a.tar" and extension "gz"; the short name
    // simply cuts these to 8 and 3 characters.
    int pos = file.getName().lastIndexOf('.');
    if (pos < 0) return getCharacterAt(file.getName(), index, standard);
    return getCharacterAt(file.getName().substring(0, pos), index, standard);
  }

  private static char getFileExtensionCharacter(File file, int index, char standard) {
    int pos = file.getName().lastIndexOf('.');
    if (pos < 0) return standard;
    return getCharacterAt(file.getName().substring(pos + 1), index, standard);
  }

  private static char getFileSystemTypeCharacter(int index) {
    // The padding gives "FAT32   " at offsets 0x52 to 0x59 whatever the fat16 setting.
    return getCharacterAt("FAT32", index, ' ');
  }

  private static char getCharacterAt(String string, int index, char standard) {
    if (index >= string.length()) return standard;
    return string.charAt(index);
  }

  /**
   * Rotates the low 8 bits right by one and adds the next short-name byte over all 11 bytes, using
   * the same uppercased, space-padded characters that readDirectoryEntry emits.
   */
  private static int calcFilenameChecksum(File file) {
    int checksum = 0;
    for (int index = 0; index < 8; index++)
      checksum = ((checksum & 1) << 7)
          + ((checksum & 255) >>> 1)
          + Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, index, ' '));
    for (int index = 8; index < 11; index++)
      checksum = ((checksum & 1) << 7)
          + ((checksum & 255) >>> 1)
          + Character.toUpperCase(getFileExtensionCharacter(file, index & 3, ' '));
    return checksum & 255;
  }

  private static int getByteOfValue(int value, int index) {
    // Little-endian byte extraction; for -1 every index yields 255.
    return (value >> (8*index)) & 255;
  }

  private static int getBytesPerSector() {
    return 512;
  }

  private static int getLogicalSectorsPerCluster() {
    return 1;
  }

  private static int getReservedLogicalSectors() {
    return 32;
  }

  private static int getNumberOfFileAllocationTables() {
    return 2;
  }

  private static int getTotalLogicalSectors() {
    // 96 * 512 / 4 = 12288 sectors, a 6291456-byte image, which is one sector for each 4-byte
    // entry that fits in a FAT.
    return getLogicalSectorsPerFileAllocationTable() * getBytesPerSector() / 4;
  }

  private static int getMediaDescriptor() {
    return 248;
  }

  private static int getLogicalSectorsPerFileAllocationTable() {
    return 96;
  }

  private static int getClusterNumberOfRootDirectoryStart() {
    return 2;
  }

  private static int getLogicalSectorNumberOfFSinformationSector() {
    return 1;
  }

  private static int getAddressOfFirstFileAllocationTable() {
    return getReservedLogicalSectors() * getBytesPerSector();
  }

  private static int getAddressOfRootDirectory() {
    // (32 + 2 * 96) * 512 = 114688, right after both FAT copies.
    return (getReservedLogicalSectors() + getNumberOfFileAllocationTables() * getLogicalSectorsPerFileAllocationTable())
        * getBytesPerSector();
  }

  private int getSizeOfRootDirectory() {
    // 16384 bytes holds 512 entries of 32 bytes; FAT32 keeps its root in one cluster of one
    // sector.
    if(fat16) return 4096 * 4;
    return getBytesPerSector();
  }

  private int getAddressOfDataArea() {
    // This gives 131072 for FAT16 and 115200 for FAT32.
    return getAddressOfRootDirectory() + getSizeOfRootDirectory();
  }

  private static int getLastKnownNumberOfFreeDataClusters() {
    // -1 makes all four bytes 0xFF, which FSInfo reads as an unknown value.
    return -1;
  }

  private static int getNumberOfMostRecentlyKnownToBeAllocatedCluster() {
    return -1;
  }

  public void setFAT16(boolean fat16) {
    this.fat16 = fat16;
  }

  public int readByte(int address) {
    switch(address) {
      // (address & 1) ^ 1 turns an odd start offset into little-endian order: 0x0B gives low byte
      // 0x00 and 0x0C gives high byte 0x02 of 512.
      case 0xB: case 0xC:  return getByteOfValue(getBytesPerSector(), (address & 1) ^ 1);
      case 0xD: return getLogicalSectorsPerCluster();
      case 0xE: return getReservedLogicalSectors();
      case 0x10: return getNumberOfFileAllocationTables();
      // FAT16 gives the number of root entries, 512; FAT32 keeps its root in a cluster and has 0.
      case 0x11: case 0x12: return fat16 ? getByteOfValue(getSizeOfRootDirectory() / 32, (address & 1) ^ 1) : 0;
      case 0x13: case 0x14: return getByteOfValue(getTotalLogicalSectors(), (address & 1) ^ 1);
      case 0x15: return getMediaDescriptor();
      case 0x16: case 0x17:
      // The same 96 is served both as the 16-bit FAT size at 0x16 and the 32-bit one at 0x24;
      // writeToFile leaves 0x16 zero for FAT32.
      case 0x24: case 0x25: return getByteOfValue(getLogicalSectorsPerFileAllocationTable(), address & 1);
      case 0x2C: return getClusterNumberOfRootDirectoryStart();
      case 0x30: return getLogicalSectorNumberOfFSinformationSector();
      case 0x52: case 0x53: case 0x54: case 0x55:
      case 0x56: case 0x57: case 0x58: case 0x59: return getFileSystemTypeCharacter(address - 0x52);
      //---------Boot-Block-------
      case 0x1FE: return 0x55;
      case 0x1FF: return 0xAA;
      // Only FAT32 has the FSInfo sector at sector 1; offsets not matched here fall through to the
      // FAT, root and data checks.
      default: if(!fat16) switch(address - 0x200) {
            case 0x000: return 0x52;
            case 0x001: return 0x52;
            case 0x002: return 0x61;
            case 0x003: return 0x41;
            //----------INFO-Sector--------
            case 0x1E4: return 0x72;
            case 0x1E5: return 0x72;
            case 0x1E6: return 0x41;
            case 0x1E7: return 0x61;
            //- - - - last Cluster - - - -
            case 0x1E8: case 0x1E9: case 0x1EA: case 0x1EB:
              // (address & 511) - 0x1E8 picks bytes 0 to 3 of the 32-bit field.
              return getByteOfValue(getLastKnownNumberOfFreeDataClusters(), (address & 511) - 0x1E8);
            case 0x1EC: case 0x1ED: case 0x1EE: case 0x1EF: 
              return getByteOfValue(getNumberOfMostRecentlyKnownToBeAllocatedCluster(), (address & 511) - 0x1EC);
            //- - - - - - - - - - - - - - -
            case 0x1FC: return 0x00;
            case 0x1FD: return 0x00;
            case 0x1FE: return 0x55;
            case 0x1FF: return 0xAA;
          }
        //---------- FAT -------------
        int fatSize = getLogicalSectorsPerFileAllocationTable() * getBytesPerSector();
        // The second FAT copy folds onto the first, so address 65536 reads the same as 16384.
        if(address >= getAddressOfFirstFileAllocationTable() + fatSize && address - (getAddressOfFirstFileAllocationTable() + fatSize) < fatSize)
          address -= fatSize;
        if(address >= getAddressOfFirstFileAllocationTable() && address < getAddressOfFirstFileAllocationTable() + fatSize) {
          address -= getAddressOfFirstFileAllocationTable();
          
          // Four bytes per entry, two for FAT16: byte address 13 is cluster 3, byte 1 (FAT16:
          // cluster 6, byte 1).
          int clusterNumber = fat16 ? address >> 1 : address >> 2, index = fat16 ? address & 1 : address & 3;
          switch(clusterNumber) {
            // These are the reserved entries 0 and 1, which never link to file data.
            case 0: return getByteOfValue(0x0FFFFFF0, index);
            case 1: return getByteOfValue(0x0FFFFFFF, index);
            // Cluster 2 is the FAT32 root directory; for FAT16 it is the first file's.
            case 2: if(!fat16) return getByteOfValue(0x0FFFFFFF, index);
            default:
              int clusterIndex = getClusterNumber(null) - 1;
              for(File f:files) {
                // The walk starts one cluster before the first file's, so the cluster at
                // clusterIndex plus a file's size is its last and gets end-of-chain; earlier ones
                // link to the next cluster.
                if(clusterNumber - clusterIndex == getClusterSize(f)) return getByteOfValue(0x0FFFFFFF, index);
                if(clusterNumber - clusterIndex < getClusterSize(f)) return getByteOfValue(clusterNumber + 1, index);
                clusterIndex += getClusterSize(f);
              }
              // Clusters after the last file read as 0, which means free.
              return 0;
          }
        } //---------- ROOT-Directory --------
        else if(address >= getAddressOfRootDirectory() && address < getAddressOfRootDirectory() + getSizeOfRootDirectory()) {
          return readDirectoryEntry(null, address - getAddressOfRootDirectory());
          
        } //----------- Data area --------
        else {
          // Addresses below the data area that match nothing above, such as unused boot-sector
          // bytes, give a negative relAddr and read 0.
          int relAddr = address - getAddressOfDataArea();
          if(relAddr < 0) return 0;
          for(File f:files) {
            // Each file takes whole sectors, so a 1000-byte file covers 1024 bytes, and bytes past
            // its end come from its own readByte.
            if(relAddr < getSizeOnDisk(f)) return f.readByte(relAddr);
            relAddr -= getSizeOnDisk(f);
          }
          return 0;
        }
    }
  }
  /**
   * Writes to either FAT copy end up below the data area and are dropped, because the table is
   * always computed from the files. Root-directory writes go to writeMappedEntry, and only
   * data-area bytes reach a file.
   */
  public void writeByte(int address, int value) {
    int fatSize = getLogicalSectorsPerFileAllocationTable() * getBytesPerSector();
    if(address >= getAddressOfFirstFileAllocationTable() + fatSize && address - (getAddressOfFirstFileAllocationTable() + fatSize) < fatSize)
        address -= fatSize;
    if(address >= getAddressOfFirstFileAllocationTable() && address < getAddressOfFirstFileAllocationTable() + fatSize) address -= getAddressOfFirstFileAllocationTable();
    else if(address >= getAddressOfRootDirectory() && address < getAddressOfRootDirectory() + getSizeOfRootDirectory()) {
      address -= getAddressOfRootDirectory();
      // Each generated child occupies (length / 13 + 2) entries: "readme.txt" takes 2 entries (64
      // bytes), so offsets then count from the first host-written entry.
      for(File f : rootFiles) if(!(f instanceof MemoryMappedFile)) address -= (f.getName().length() / 13 + 2) * 32;
      // Writes that land on generated entries are ignored.
      if(address < 0) return;
      writeMappedEntry(memoryMappedFiles, rootFiles, null, address, value);
    }
    
    int relAddr = address - getAddressOfDataArea();
    if(relAddr < 0) return;
    for(File f:files) {
      if(relAddr < getSizeOnDisk(f)) {
        f.writeByte(relAddr, value);
        return;
      }
      relAddr -= getSizeOnDisk(f);
    }
  }
  /**
   * Writes a byte of a directory entry written by the host, at an address that counts only the
   * host's entries. The byte goes to the file whose run of entries (long-name entries, then the
   * short entry) covers the address. Otherwise only the first byte of an entry, and not an end
   * marker (0) or a dot entry, starts a new file, which is added to the directory's children and
   * to the data area after the directory's subtree (at the end for the root, directory null).
   */
  private void writeMappedEntry(util.map.HashMap<MemoryMappedFile> mappedFiles, ArrayList<File> children, File directory, int address, int value) {
    MemoryMappedFile file = mappedFiles.get(address / 32), parent = null;
    int cur = address / 32;
    while(cur >= 0 && parent == null) parent = mappedFiles.get(cur--);
    cur++;
    // The run covers its long-name entries plus the short entry. Until byte 11 of its first entry
    // is 0x0F, getDirectoryEntryOffset gives 0, so the run spans one entry.
    if(parent != null && address / 32 - cur <= parent.getDirectoryEntryOffset() / 32) file = parent;
    if(file == null) {
      if((address & 31) != 0) return;
      if(value == 0 || value == 0x2E) return;
      file = new MemoryMappedFile();
      mappedFiles.put(address / 32, file);
      children.add(file);
      if(directory == null) files.add(file);
      else files.add(files.indexOf(directory) + countSubtree(directory) - 1, file);
      cur = address / 32;
    }
    // Offset inside the run: a run starting at entry 5 with a write to entry 7, byte 11, stores at
    // 2 * 32 + 11 = 75.
    file.writeEntry((address & 31) | ((address / 32 - cur) * 32), value);
  }
  /**
   * Null yields the first file's cluster, which is 2 for FAT16 and 3 for FAT32 after the
   * one-cluster root. Otherwise it adds the cluster counts of all earlier files.
   */
  private int getClusterNumber(File file) {
    int fileClusterNumber = getClusterNumberOfRootDirectoryStart();
    if(!fat16) fileClusterNumber += getSizeOfRootDirectory() / getBytesPerSector();
    if(file == null) return fileClusterNumber;
    for(File f:files) {
      if(f == file) return fileClusterNumber;
      fileClusterNumber += getClusterSize(f);
    }
    throw new IllegalArgumentException(file + " is not part of this fat.");
  }
  /**
   * Returns one byte of a directory's entry list, with null meaning the root. fileClusterNumber
   * tracks the start cluster of the child being passed, following the pre-order of files.
   */
  private int readDirectoryEntry(File file, int offset) {
    int fileClusterNumber = getClusterNumber(file);
    if(file != null) {
      // "." and ".." entries of a subdirectory
      if(offset < 64) switch(offset & 31) {
        // Byte 1 is 0x2E only in the second entry, which gives "." and ".." padded with spaces.
        case 0: return (offset & 31) <= offset / 32 ? 0x2E : 0x20;
        case 1: return (offset & 31) <= offset / 32 ? 0x2E : 0x20;
        case 2: case 3: case 4: case 5:
        case 6: case 7: case 8: case 9:
        case 10: return 0x20;
        case 11: return 0x10;
        // Offsets 26/27 give this directory's own cluster, and 58/59 give the parent's cluster, or
        // 0 when the parent is the root.
        case 26: case 27: return offset / 32 == 0 ? getByteOfValue(fileClusterNumber, offset & 1) : file.getParent() == null ? 0 : getByteOfValue(getClusterNumber(file.getParent()), offset & 1);
        default: return 0;
      }
      // Children follow their directory in files order, so the first child's cluster comes right
      // after the directory's own clusters.
      fileClusterNumber += getClusterSize(file);
      offset -= 64;
    }
    for(File f : file == null ? rootFiles.toArray(new File[rootFiles.size()]) : file.listFiles()) {
      final int childOffset = (offset & ~31) >> 5;
      // name.length() / 13 + 1 long-name entries hold the name plus its NUL: a 13-character name
      // needs 2. index counts down to 0, which is the short entry.
      int index = f.getName().length() / 13 + 1 - childOffset;
      if(index == 0) {
        switch(offset & 31) {
          case 0: case 1: case 2: case 3:
          case 4: case 5: case 6: case 7:
            return Character.toUpperCase(getFilenameWithoutExtensionCharacter(f, offset & 7, ' '));

          case 8: case 9: case 10:
            return Character.toUpperCase(getFileExtensionCharacter(f, offset & 3, ' '));

          case 11: return f.isDirectory() ? 0x10 : 0x20;

          case 26: case 27: return getByteOfValue(fileClusterNumber, offset & 1);

          case 28: case 29: case 30: case 31: return f.isDirectory() ? 0 : getByteOfValue(f.getSize(), offset & 3);

          default: return 0;
        }
      } else if(index >= 0) {
        switch(offset & 31) {
          // The first physical entry carries the highest sequence number ORed with 0x40; a
          // 24-character name gives 0x42, then 0x01.
          case 0: return (offset & ~31) == 0 ? 64 | index : index;

          case 1: case 2: case 3:
          case 4: case 5: case 6: case 7:
          case 8: case 9: case 10:
            // Bytes 1 to 10 carry characters 0 to 4 of the part; byte 3 gives character 13 *
            // (index - 1) + 1, low byte.
            return getByteOfValue(getFilenameCharacter(f, 13*(index-1) + (((offset-1)&31) >> 1), (char) -1), (offset-1) & 1);

          case 11: return 0x0F;

          case 13: return calcFilenameChecksum(f);

          case 14: case 15: case 16: case 17:
          case 18: case 19: case 20: case 21:
          case 22: case 23: case 24: case 25:
            // Bytes 14 to 25 carry characters 5 to 10: byte 14 gives (14 >> 1) - 2 = 5.
            return getByteOfValue(getFilenameCharacter(f, 13*(index-1) + (((offset)&31) >> 1) - 2, (char) -1), offset & 1);

          case 26: return 0;

          case 28: case 29: case 30: case 31:
          // Bytes 28 to 31 carry characters 11 and 12.
          return getByteOfValue(getFilenameCharacter(f, 13*(index-1) + (((offset)&31) >> 1) - 3, (char) -1), offset & 1);

          default: return 0;
        }
      } else {
        // Steps past this child's entries and its whole subtree's clusters before checking the
        // next child.
        index = f.getName().length() / 13 + 2;
        offset -= index * 32;
        fileClusterNumber += determineClustersToSkip(f);
      }
    }
    
    // Past the last entry every byte is 0, which marks the end of the directory.
    return 0;
  }
  private static int getSizeOnDisk(File f) {
    return getClusterSize(f) * getBytesPerSector();
  }
  private static int getClusterSize(File f) {
    // Rounds up to whole sectors, and an empty file still takes one: 0 gives 1, 512 gives 1 and
    // 1000 gives 2.
    return (f.getSize() - 1) / getBytesPerSector() + 1;
  }
  private static int determineClustersToSkip(File file) {
    // Covers the file plus all of its descendants, matching their consecutive placement in files.
    int skip = getClusterSize(file);
    if(file.isDirectory())
      for(File f:file.listFiles())
        skip += determineClustersToSkip(f);
    return skip;
  }
  private static int countSubtree(File file) {
    int count = 1;
    if(file.isDirectory())
      for(File f : file.listFiles()) count += countSubtree(f);
    return count;
  }
  public void writeToFile(java.io.File file) throws IOException {
    // Builds the whole 6291456-byte image one readByte call at a time. For FAT32, 0x16 stays 0
    // because the 16-bit FAT size must be zero there.
    byte[] filesys = new byte[getTotalLogicalSectors() * getBytesPerSector()];
    for(int i = 0; i < filesys.length; i++)
      if(i != 0x16 || fat16)
          filesys[i] = (byte) readByte(i);
    
    OutputStream out = new FileOutputStream(file);
    out.write(filesys);
    out.close();
  }
  public interface File {
    public String getName();
    public int getSize();
    public int readByte(int address);
    public void writeByte(int address, int value);
    public boolean isDirectory();
    public File[] listFiles();
    public File getParent();
  }
  /**
   * A directory whose entries are generated from listFiles(); entries the host writes past them
   * become MemoryMappedFile children.
   */
  public abstract class AbstractDirectory implements File {
    private final util.map.HashMap<MemoryMappedFile> memoryMappedFiles = new util.map.HashMap();
    private final ArrayList<FAT1632.File> files = new ArrayList();
    public final int readByte(int address) {
      return readDirectoryEntry(this, address);
    }
    public void writeByte(int address, int value) {
      // Skips the "." and ".." entries, then the generated entries, so the address counts only
      // host-written entries.
      address -= 64;
      for(File f : listFiles()) if(!(f instanceof MemoryMappedFile)) address -= (f.getName().length() / 13 + 2) * 32;
      if(address < 0) return;
      writeMappedEntry(memoryMappedFiles, files, this, address, value);
    }
    public int getSize() {
      int size = 64;
      for(File f : listFiles()) size += (f.getName().length() / 13 + 2) * 32;
      // (size | 511) + 1 always moves to the next 512 boundary above size: 64 gives 512 and 512
      // gives 1024.
      return (size | (getBytesPerSector() - 1)) + 1;
    }
    public FAT1632.File[] listFiles() {
      return files.toArray(new FAT1632.File[files.size()]);
    }
    public final boolean isDirectory() {
      return true;
    }
    public File getParent() {
      return parents.get(this);
    }
    public String toString() {
      return getName() + "/";
    }
  }
  public abstract class AbstractFile implements File {
    public final boolean isDirectory() {
      return false;
    }
    public final File[] listFiles() {
      return new File[0];
    }
    public File getParent() {
      return parents.get(this);
    }
    public String toString() {
      return getName();
    }
  }
  /**
   * A file or directory that the host created by writing a directory entry. Its name, size and
   * type come from the stored entry bytes, and its contents come from later data writes.
   */
  private class MemoryMappedFile implements File {
    /**
     * Holds the run of long-name entries and the short entry, 512 bytes or 16 entries at most,
     * since writeEntry masks its address.
     */
    private final int[] entry = new int[512];
    private int[] bytes;
    private final util.map.HashMap<MemoryMappedFile> memoryMappedFiles = new util.map.HashMap();
    private final ArrayList<File> files = new ArrayList();
    public String getName() {
      String name = "";
      if(entry[11] == 15) {
        int o = 0;
        // Entries hold the highest part first, so each part is prepended to build the name in
        // order.
        for(int index = entry[o] & 63; index > 0; index--, o += 32) {
          String part = "";
          for(int s = 1; s < 11 && ((entry[o+s+1] << 8) | entry[o+s]) != 0xFFFF; s+=2)
            part += (char) ((entry[o+s+1] << 8) | entry[o+s]);
          for(int s = 14; s < 26 && ((entry[o+s+1] << 8) | entry[o+s]) != 0xFFFF; s+=2)
            part += (char) ((entry[o+s+1] << 8) | entry[o+s]);
          for(int s = 28; s < 32 && ((entry[o+s+1] << 8) | entry[o+s]) != 0xFFFF; s+=2)
            part += (char) ((entry[o+s+1] << 8) | entry[o+s]);
          name = part + name;
        }
      } else {
        for(int o = 0; o < 8; o++)
          name += (char) entry[o];
        String ext = "";
        for(int o = 8; o < 11; o++)
          ext += (char) entry[o];
        name = ext.trim().isEmpty() ? name : name.trim() + "." + ext.trim();
      }
      // trim() also drops the NUL terminator, which ends up at the end of the name.
      return name.trim();
    }
    public int getSize() {
      if(isDirectory()) {
        int size = 64;
        for(File f : listFiles()) size += (f.getName().length() / 13 + 2) * 32;
        return (size | (getBytesPerSector() - 1)) + 1;
      }
      int off = getDirectoryEntryOffset();
      // Reads the little-endian 32-bit size from bytes 28 to 31 of the short entry.
      return (entry[off | 0x1F] << 24) | (entry[off | 0x1E] << 16) | (entry[off | 0x1D] << 8) | entry[off | 0x1C];
    }
    public int readByte(int address) {
      if(isDirectory()) return readDirectoryEntry(this, address);
      return bytes == null || address >= bytes.length ? 0 : bytes[address];
    }
    public void writeByte(int address, int value) {
      if(isDirectory()) {
        writeMappedEntry(memoryMappedFiles, files, this, address, value);
      } else {
        // At the first write the array grows to at least the declared size, or further if the
        // write lies past it.
        if(bytes == null || address >= bytes.length) bytes = Arrays.copyOf(bytes == null ? new int[0] : bytes, Math.max(getSize(), address + 1));
        bytes[address] = value;
      }
    }
    private int getDirectoryEntryOffset() {
      // The short entry follows the long-name entries, whose count is the low 6 bits of byte 0 of
      // the first one.
      return entry[0x0B] != 0x0F ? 0 : 32 * (entry[0] & 0x3F);
    }
    public void writeEntry(int address, int value) {
      entry[address & 0x1FF] = value;
    }
    public boolean isDirectory() {
      return entry[getDirectoryEntryOffset() | 0x0B] == 0x10;
    }
    public File[] listFiles() {
      return files.toArray(new File[files.size()]);
    }
    public File getParent() {
      return parents.get(this);
    }
    public String toString() {
      if(isDirectory()) return getName() + "/";
      return getName();
    }
  }
}
