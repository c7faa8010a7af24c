package filesystem;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A file or directory of a filesystem.
 */
public interface File {

  /**
   * A shared empty list for files that have no children; it cannot be modified.
   */
  public static final List<File> NO_FILES = Collections.<File>emptyList();

  /**
   * Returns the name of this file as it appears in a directory only, without any path information.
   * For example, the filename for "C:\Folder\Test.txt" is "Test.txt".
   * 
   * @return The name of this file as it appears in a directory.
   */
  public String getName();

  /**
   * Returns the size of this file in bytes.
   * 
   * @return The file size (in bytes).
   */
  public int getSize() throws IOException;

  /**
   * Reads a byte from the given address in the file.
   * 
   * @param address   The address of the byte to read in this file.
   * 
   * @return The byte at the given address.
   */
  public int readByte(int address) throws IOException;

  /**
   * Writes a byte to the given address in the file.
   * 
   * @param address   The address to write the byte to in this file
   * @param b         The byte to write.
   */
  public void writeByte(int address, int b) throws IOException;

  /**
   * Translate an address in the file to the corresponding address in the disk image.
   * 
   * @param address   The address in the file to be translated.
   * 
   * @return This address in the disk image.
   */
  public int mapAddress(int address) throws IOException;

  /**
   * Returns <code>TRUE</code> if this file represents a directory.
   */
  public boolean isDirectory();

  /**
   * Returns the time of the last modification of this file.
   * 
   * @return The last modification time.
   */
  public Time getLastModificationTime();

  /**
   * Returns the files of this directory.
   */
  public List<File> listFiles() throws IOException;

  /**
   * Returns the parent of this file.
   * 
   * @return The parent of this file.
   */
  public File getParent();
}
