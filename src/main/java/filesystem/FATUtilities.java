package filesystem;

import java.io.IOException;

/**
 * Utilities to assist in locating sectors based on FAT BIOS Parameter Block settings.
 */
public final class FATUtilities {

  /**
   * This class does not need to be instantiated.
   */
  private FATUtilities() {
    // does not require instantiation
  }

  /**
   * Determines the logical sector where the root directory resides.
   * 
   * @param fat  The FAT to use for the BIOS Parameter Block values.
   * 
   * @return  The logical sector where the root directory resides.
   * 
   * @throws IOException  if an I/O error is encountered while accessing boot sector data.
   */
  public static int getLogicalSectorOfRootDirectory(FAT fat) throws IOException {

    // Root directory start in sectors: reserved sectors plus every FAT copy.
    return fat.getNumberOfReservedLogicalSectors() + fat.getNumberOfFileAllocationTables() * fat
        .getLogicalSectorsPerFileAllocationTable();
  }

  /**
   * Determines the logical sector where the data area begins.
   * 
   * @param fat  The FAT to use for the BIOS Parameter Block values.
   * 
   * @return  The logical sector where the data area begins.
   * 
   * @throws IOException  if an I/O error is encountered while accessing boot sector data.
   */
  public static int getLogicalSectorOfDataArea(FAT fat) throws IOException {

    // Root entries are 32 bytes each; with 512 entries and 512-byte sectors this adds 32 sectors.
    return getLogicalSectorOfRootDirectory(fat) + fat.getMaxNumberOfRootDirectories() * FAT.SIZE_DIRECTORY_ENTRY / fat
        .getBytesPerLogicalSector();
  }
}
