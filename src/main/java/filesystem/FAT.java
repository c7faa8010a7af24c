/*
 * Declares the view of a FAT volume: byte access to the image, boot-sector geometry getters,
 * directory-entry constants and attribute bits, and listFiles for the root directory's entries.
 */
package filesystem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

// File Allocation Tables
public interface FAT {

    int SIZE_DIRECTORY_ENTRY = 32;
    /**
     * Equals SIZE_DIRECTORY_ENTRY - 1, so address & MASK_DIRECTORY_ENTRY gives the offset inside a
     * 32-byte entry.
     */
    int MASK_DIRECTORY_ENTRY = 0b11111;
    /**
     * Cluster 2 starts the data area; clusters 0 and 1 map to no data.
     */
    int NUMBER_OF_FIRST_CLUSTER = 2;

    /**
     * Bits of the attribute byte at offset 11 of a directory entry.
     */
    int FA_READ_ONLY    = 0b00000001;
    int FA_HIDDEN       = 0b00000010;
    int FA_SYSTEM       = 0b00000100;
    int FA_VOLUME_LABEL = 0b00001000;
    int FA_SUBDIRECTORY = 0b00010000;
    int FA_ARCHIVE      = 0b00100000;
    int FA_DEVICE       = 0b01000000;
    int FA_RESERVED     = 0b10000000;

    int getBytesPerLogicalSector() throws IOException;
    int getLogicalSectorsPerCluster() throws IOException;
    int getNumberOfReservedLogicalSectors() throws IOException;
    int getNumberOfFileAllocationTables() throws IOException;
    int getMaxNumberOfRootDirectories() throws IOException;
    int getTotalLogicalSectors() throws IOException;
    int getMediaDescriptor() throws IOException;
    int getLogicalSectorsPerFileAllocationTable() throws IOException;
    /**
     * Addresses are absolute byte offsets into the image.
     */
    int readByte(int address) throws IOException;
    void writeByte(int address, int value) throws IOException;
    void writeToStream(OutputStream stream) throws IOException;
    List<File> listFiles() throws IOException;
}
