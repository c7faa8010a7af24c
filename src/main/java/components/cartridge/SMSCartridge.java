package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import patching.IPS;

import util.io.IOUtilities;

/**
 * Cartridge emulation with memory mapper emulation.
 * Presents a 48K virtual memory address space.
 * <p>
 * The mapper decides how reads from and writes to $0000-$BFFF are routed
 * to ROM pages and to the cartridge RAM (SRAM).
 */
public class SMSCartridge extends Cartridge
{
  /** The SRAM. */
  private int[] ram;
  
  /** The mask used to wrap the bank number to the number of banks available in the ROM. */
  final private int MASK_BANK;
  
  /** The bank number for frame 3. */
  private int frame3ROMPageNumber;
  /** The bank number for frame 2. */
  private int frame2ROMPageNumber;
  /** The bank number for frame 1. */
  private int frame1ROMPageNumber;
  /** The bank number for frame 0. */
  private int frame0ROMPageNumber;
  /** The page number of the SRAM currently switched in. */
  private int ramPageNumber;

  /** The write protection flag from the mapper; prevents writes to RAM. */
  private boolean ramWriteProtect;
  /** The enabled flag from the mapper for controlling RAM. */
  private boolean ramEnabled;
  /** The RAM changed flag. If true, the game has overwritten the SRAM. */
  private boolean ramChanged;
  /** The time in milliseconds that the SRAM was last written back to file storage. */
  protected long lastWriteMillis;
  /** Flag to indicate ROM dump is from an SG-1000 game. Affects the Auto Detect Mapper. */
  private boolean sgROM;

  /** CRC32 checksums of ROMs that use the Hi-Com N in 1 mapper. */
  private static final HashSet<Integer> checksumsHiComNin1mapper = new HashSet<Integer>(Arrays.asList(
      -1733361098,
      1858068931,
      -2119996849,
      -1926403747,
      -2101306537,
      1082715828,
      -72793784,
      -2093758354,
      15302815
      ));

  /** CRC32 checksums of ROMs that use the Korean Super Game mapper. */
  private static final HashSet<Integer> checksumsKoreanSuperGameMapper = new HashSet<Integer>(Arrays.asList(
      1310730914,
      -1168300170,
      -1472085833
      ));
  
  /** CRC32 checksums of ROMs that use the Korean Super Game mapper 2. */
  private static final HashSet<Integer> checksumsKoreanSuperGameMapper2 = new HashSet<Integer>(Arrays.asList(
      951297839,
      -754621294,
      -1425543980,
      215877944,
      -1029982003,
      1712060140,
      -344485666,
      -424850101
      ));
  
  /** CRC32 checksums of ROMs that use the Korean Super Game mapper 3. */
  private static final HashSet<Integer> checksumsKoreanSuperGameMapper3 = new HashSet<Integer>(Arrays.asList(
      461985489,
      -638616215));
  
  /** CRC32 checksums of ROMs that use the Jaemiissneun mapper. */
  private static final HashSet<Integer> checksumsJaemiissneunMapper = new HashSet<Integer>(Arrays.asList(
      -166825492,
      1401962855,
      2137420933,
      -1062442666
      ));
  
  /** The Memory Mapper. */
  private Mapper mapper;

  /**
   * Constructs an SMSCartridge.
   */
  public SMSCartridge(int[] rom)
  {
    super(rom);
    ram = new int[0];
    mapper = new AutoDetectMapper();
    
    // sgROM is always false in this constructor, so any image of 48 KB or less uses NoMapper.
    if (!sgROM && rom.length <= 0xC000)
    {
      // Use no mapper for ROM images 48KB or less.
      mapper = new NoMapper();
    }
    
    // Images with the TMR SEGA signature skip the checksum table and stay with the size-based
    // choice.
    if (!this.hasSEGAbranding())
    {
      // find out if this ROM requires a different mapper
      int crc32 = calcCRC32();
      if (crc32 == -307152825)
      {
        System.out.println("Super Game 45 mapper detected");
        mapper = new SuperGame45Mapper();
      }
      else if (crc32 == 2094339175)
      {
        System.out.println("Zemina 4-in-1 mapper detected");
        mapper = new Zemina4in1mapper();
      }
      else if (crc32 == -1852093586) {
        System.out.println("Mega Mode Super Game 30 mapper detected");
        mapper = new MegaModeSuperGame30mapper();
      }
      else if (crc32 == -1059022682)
      {
        System.out.println("Jiphap mapper detected");
        mapper = new JiphapMapper();
      }
      else if (checksumsHiComNin1mapper.contains(crc32))
      {
        System.out.println("Hi-Com N in 1 mapper detected");
        mapper = new HiComNin1mapper();
      }
      else if (checksumsKoreanSuperGameMapper.contains(crc32))
      {
        System.out.println("Korean Super Game mapper detected");
        mapper = new KoreanSuperGameMapper();
      }
      else if (checksumsKoreanSuperGameMapper2.contains(crc32))
      {
        System.out.println("Korean Super Game mapper 2 detected");
        mapper = new KoreanSuperGameMapper2();
      }
      else if (checksumsKoreanSuperGameMapper3.contains(crc32))
      {
        System.out.println("Korean Super Game mapper 3 detected");
        mapper = new KoreanSuperGameMapper3();
      }
      else if (checksumsJaemiissneunMapper.contains(crc32))
      {
        System.out.println("Jaemiissneun mapper detected");
        mapper = new JaemiissneunMapper();
      }
      // MSX cartridge compatibility.
      else if (rom.length == 0x20000 && rom[0x00000] == 0x00 && rom[0x00001] == 0x00 && rom[0x00002] == 0x00 && rom[0x1E000] == 0xF3 && rom[0x1E001] == 0xED && rom[0x1E002] == 0x56)
      {
        mapper = new NemesisMapper();
      }
    }
    
    // round the highest page number up to an all-ones bank mask
    int pageLimit;
    // Rounds the highest page index up to the next value of the form 2^n-1, so that AND-ing a page
    // number with it wraps the number into the ROM. Examples: 32 KB gives (0x7FFF/0x4000)=1,
    // already all ones, mask 1. 160 KB gives 9, which counts up to mask 15. 16 KB gives mask 0, so
    // every page number folds to page 0.
    for (pageLimit = (rom.length - 1) / 0x4000; (pageLimit & (pageLimit + 1)) != 0; pageLimit++)
    {
    }
    MASK_BANK = pageLimit;
    
    // reset() asks the mapper for its start-up pages and flushes any changed SRAM first.
    reset();
  }
  
  /**
   * Constructs an SMSCartridge from a file and patch.
   * @param filename  the System-dependent pathname of the ROM file
   * @param patch  an IPS object or <code>null</code>
   * @throws IOException when unable to load the ROM file
   */
  public SMSCartridge(String filename, IPS patch) throws IOException
  {
    super(filename, patch);
    ram = new int[0];
    mapper = new AutoDetectMapper();

    // SG-1000 ROM images
    sgROM = filename.endsWith(".sg");

    // The save file is read before the image is resized, so SRAM is present before the mapper is
    // chosen.
    readRAMfromFile();
    
    // strip any 512 byte header
    if ((rom.length & 0x3FF) == 512)
    {
      rom = Arrays.copyOfRange(rom, 512, rom.length);
      System.out.println("Header removed");
    }
    
    // check for a small ROM image and pad memory
    if (rom.length < 0x4000)
    {
      // A short image is mirrored through 16 KB of $FF. The copy stride is the next power of two
      // at or above its length. Example: 3 KB is copied to 0, 4K, 8K and 12K.
      int[] newROM = new int[0x4000];
      Arrays.fill(newROM, 0xFF); // fill with $FF
      int fill = 1;
      while (fill < rom.length)
      {
        fill <<= 1;
      }
      for (int i = 0; i + fill <= newROM.length; i += fill)
      {
        System.arraycopy(rom, 0, newROM, i, rom.length);
      }
      rom = newROM;
    }
    // for real ROMs, just ensure the ROM ends on a page boundary
    else
    {
      if ((rom.length & (0x4000 - 1)) != 0)
      {
        // Images that are not a multiple of 16 KB are padded with $FF to the next page. Example:
        // 0x9000 becomes 0xC000.
        int[] newROM = new int[rom.length
          + (0x4000 - (rom.length & (0x4000 - 1)))];
        Arrays.fill(newROM, 0xFF); // fill with $FF
        System.arraycopy(rom, 0, newROM, 0, rom.length);
        rom = newROM;
      }
    }

    // sgROM is known by this point, so SG-1000 images keep auto-detection and can still get a RAM
    // add-on.
    if (!sgROM && rom.length <= 0xC000)
    {
      // Use no mapper for ROM images 48KB or less.
      mapper = new NoMapper();
    }

    // Checksum and MSX matches override the size-based choice. They are only tried when the SEGA
    // signature is absent.
    if (!this.hasSEGAbranding())
    {
      // find out if this ROM requires a different mapper
      int crc32 = calcCRC32();
      if (crc32 == -307152825)
      {
        System.out.println("Super Game 45 mapper detected");
        mapper = new SuperGame45Mapper();
      }
      else if (crc32 == 2094339175)
      {
        System.out.println("Zemina 4-in-1 mapper detected");
        mapper = new Zemina4in1mapper();
      }
      else if (crc32 == -1852093586) {
        System.out.println("Mega Mode Super Game 30 mapper detected");
        mapper = new MegaModeSuperGame30mapper();
      }
      else if (crc32 == -1059022682)
      {
        System.out.println("Jiphap mapper detected");
        mapper = new JiphapMapper();
      }
      else if (checksumsHiComNin1mapper.contains(crc32))
      {
        System.out.println("Hi-Com N in 1 mapper detected");
        mapper = new HiComNin1mapper();
      }
      else if (checksumsKoreanSuperGameMapper.contains(crc32))
      {
        System.out.println("Korean Super Game mapper detected");
        mapper = new KoreanSuperGameMapper();
      }
      else if (checksumsKoreanSuperGameMapper2.contains(crc32))
      {
        System.out.println("Korean Super Game mapper 2 detected");
        mapper = new KoreanSuperGameMapper2();
      }
      else if (checksumsKoreanSuperGameMapper3.contains(crc32))
      {
        System.out.println("Korean Super Game mapper 3 detected");
        mapper = new KoreanSuperGameMapper3();
      }
      else if (checksumsJaemiissneunMapper.contains(crc32))
      {
        System.out.println("Jaemiissneun mapper detected");
        mapper = new JaemiissneunMapper();
      }
      // MSX cartridge compatibility.
      else if (rom.length == 0x20000 && rom[0x00000] == 0x00 && rom[0x00001] == 0x00 && rom[0x00002] == 0x00 && rom[0x1E000] == 0xF3 && rom[0x1E001] == 0xED && rom[0x1E002] == 0x56)
      {
        mapper = new NemesisMapper();
      }
    }

    // round the highest page number up to an all-ones bank mask
    int pageLimit;
    // Same rounding as in the other constructor. It must run after the padding above, so that
    // rom.length is a whole number of 16 KB pages. Example: a 0x28000 byte image has a highest
    // page of 9 and a mask of 15.
    for(pageLimit = (rom.length - 1) / 0x4000;(pageLimit & (pageLimit + 1)) != 0; pageLimit++)
    {
    }
    MASK_BANK = pageLimit;
    
    reset();
  }

  /**
   * Gets the SEGA copyright branding, if any.
   * @return  8 characters found at $7FF0 in the ROM
   */
  public String getBranding()
  {
    String sig = "";
    // Stops at the image end, so a short ROM yields fewer than 8 characters.
    for (int b = 0x7FF0; b < 0x7FF8 && b < rom.length; b++)
    {
      sig += (char)rom[b];
    }
    return sig;
  }
  
  /**
   * Determines whether the header matches the Codemasters format.
   * Codemasters games do not use the default Sega mapper,
   * so this header can be used to detect games that must use
   * the Codemasters mapper.
   * @return <code>true</code> if the ROM image has the Codemasters header
   */
  public boolean hasCodemastersHeader()
  {
    // The byte at $7FE0 must be a page count between 1 and the number of pages in the image.
    if (rom.length >= 0x8000 && rom[0x7FE0] > 0 && rom[0x7FE0] <= rom.length / 0x4000)
    {
      for (int b = 0x7FE1; b < 0x7FE6; b++)
      {
        // Each nibble of $7FE1-$7FE5 must be a decimal digit.
        if ((rom[b] & 0x0F) < 10 && (rom[b] & 0xF0) < 10 * 16)
        {
          continue; // valid BCD digits
        }
        else
        {
          return false; // not BCD
        }
      }
      // $7FEA-$7FEF must all be zero.
      for (int b = 0x7FEA; b < 0x7FF0; b++)
      {
        if (rom[b] == 0)
        {
          continue; // zeroes detected
        }
        else
        {
          return false; // contains non-zero byte
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns true if the SEGA copyright branding exists.
   * @return whether the SEGA copyright branding exists
   */
  public boolean hasSEGAbranding()
  {
    return "TMR SEGA".equals(getBranding());
  }

  /**
   * Gets the checksum stored in the SEGA header.
   * @return the 16-bit checksum at $7FFA-$7FFB
   */
  public int getChecksum()
  {
    return (rom[0x7FFB] << 8) | rom[0x7FFA];
  }

  /**
   * Gets the product code.
   * @return the product code from $7FFC-$7FFE
   */
  public String getProductCode()
  {
    // Prints the high nibble of $7FFE in decimal, then $7FFD:$7FFC as four hex digits.
    return String.format("%d%04X", rom[0x7FFE] >> 4, (rom[0x7FFD] << 8) | rom[0x7FFC]);
  }

  /**
   * Gets the version.
   * @return $7FFE (low 4-bits)
   */
  public int getVersion()
  {
    return rom[0x7FFE] & 0xF;
  }

  /**
   * Gets the region code.
   * @return $7FFF (high 4-bits)
   */
  public int getRegion()
  {
    return rom[0x7FFF] >> 4;
  }

  /**
   * Gets the ROM size ID.
   * @return $7FFF (low 4-bits)
   */
  public int getROMsizeID()
  {
    return rom[0x7FFF] & 0xF;
  }

  @Override
  public boolean isROMaddress(int address)
  {
    return mapper.isROMaddress(address);
  }

  @Override
  public boolean isSRAMaddress(int address)
  {
    return mapper.isSRAMaddress(address);
  }

  @Override
  public int mapAddress(int pc)
  {
    return mapper.mapAddress(pc);
  }

  @Override
  public int mapAddress(int pc, int page)
  {
    return mapper.mapAddress(pc, page);
  }

  @Override
  public void setBank0(int page)
  {
    // Wraps the page into the image with MASK_BANK.
    frame0ROMPageNumber = page & MASK_BANK;
  }

  @Override
  public void setBank1(int page)
  {
    frame1ROMPageNumber = page & MASK_BANK;
  }

  @Override
  public void setBank2(int page)
  {
    frame2ROMPageNumber = page & MASK_BANK;
  }

  @Override
  public void setBank3(int page)
  {
    frame3ROMPageNumber = page & MASK_BANK;
  }

  @Override
  public void setSRAMenabled(boolean status)
  {
    ramEnabled = status;
  }
  
  @Override
  public void setSRAMbank(int page)
  {
    // SRAM page numbers are stored without masking.
    ramPageNumber = page;
  }

  @Override
  public int getBank0()
  {
    return frame0ROMPageNumber;
  }

  @Override
  public int getBank1()
  {
    return frame1ROMPageNumber;
  }

  @Override
  public int getBank2()
  {
    return frame2ROMPageNumber;
  }

  @Override
  public int getBank3()
  {
    return frame3ROMPageNumber;
  }

  @Override
  public int getBank(int pc)
  {
    if (pc < 0x4000)
    {
      return getBank0();
    }
    if (pc < 0x8000)
    {
      return getBank1();
    }
    if (pc < 0xC000)
    {
      return getBank2();
    }
    // Addresses from $C000 up have no cartridge bank.
    throw new ArrayIndexOutOfBoundsException(pc);
  }
  
  @Override
  public void setBank(int address, int num)
  {
    if (address < 0x4000)
    {
      setBank0(num);
    }
    else if (address < 0x8000)
    {
      setBank1(num);
    }
    else if (address < 0xC000)
    {
      setBank2(num);
    }
  }
  
  @Override
  public int getBankSize()
  {
    // if using a mapper that uses 8K pages, return that size instead
    if (mapper instanceof KoreanMsxMapper || mapper instanceof Total128mapper)
    {
      return 0x2000;
    }
    return 0x4000;
  }

  @Override
  public boolean isSRAMenabled()
  {
    return ramEnabled;
  }

  @Override
  public int getSRAMbank()
  {
    return ramPageNumber;
  }

  @Override
  public void shutdown()
  {
    writeRAMtoFile();
  }

  /**
   * Gets a code to represent the Mapper type.
   * @return 10 for no mapper, 9 for Total 128 mapper, 8 for Korean MSX mapper,
   * 7 for Dahjee Adapter, 6 for DB mapper, 5 for Hi-Com N in 1 mapper,
   * 4 for 4 Pak All Action mapper, 3 for Korean mapper, 2 for Codemasters mapper,
   * 1 for Sega mapper, 0 for undecided or any other mapper
   */
  public int getMapper()
  {
    if (this.mapper instanceof NoMapper)
    {
      return 10;
    }
    else if (mapper instanceof Total128mapper)
    {
      return 9;
    }
    else if (mapper instanceof KoreanMsxMapper)
    {
      return 8;
    }
    else if (mapper instanceof DbMapper)
    {
      return 6;
    }
    else if (mapper instanceof HiComNin1mapper)
    {
      return 5;
    }
    else if (mapper instanceof FourPakAllActionMapper)
    {
      return 4;
    }
    else if (mapper instanceof KoreanMapper)
    {
      return 3;
    }
    else if (mapper instanceof CodemastersMapper)
    {
      return 2;
    }
    else if (mapper instanceof SegaMapper)
    {
      return 1;
    }
    else if (!(mapper instanceof AutoDetectMapper))
    {
      return 0;
    }
    // An undecided auto-detector reports 7 once it has found the Dahjee Adapter, otherwise 0.
    return ((AutoDetectMapper) mapper).getMapper();
  }
  
  /**
   * Read RAM image from file on disk
   * @return false if the file was not found, otherwise true
   */
  protected boolean readRAMfromFile()
  {
    File file;
    FileInputStream in;
    try
    {
      file = makeRAMfile();
      in = new FileInputStream(file);
      // ram takes the file's length as it is. A missing file returns false and keeps the current
      // buffer. Other read errors are printed and still return true.
      byte[] arr = IOUtilities.toByteArray(in);
      ram = new int[arr.length];
      for (int b = 0; b < ram.length; b++)
      {
        ram[b] = arr[b] & 0xFF;
      }
    }
    catch (FileNotFoundException e)
    {
      return false;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Write RAM image to file
   */
  protected void writeRAMtoFile()
  {
    // Nothing is written unless a game write changed a byte.
    if (!ramChanged)
    { // optimization: only writes to file when it has been modified
      return;
    }
    if (ramFilename != null)
    {
      try
      {
        File file = makeRAMfile();
        if (!file.exists() && file.getParentFile() != null)
        { // make directories if needed
          // Creates the parent directories on the first save.
          file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        byte[] barr = new byte[ram.length];
        for (int b = 0; b < barr.length; b++)
        {
          barr[b] = (byte) ram[b];
        }
        out.write(barr);
        out.close();
      }
      catch (FileNotFoundException e)
      {
        System.err.println(e.getMessage());
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // The flag is cleared even when no file name is set or the write failed, so the same data is
    // not retried.
    ramChanged = false;
  }

  @Override
  public boolean hasSRAM()
  {
    if (ram == null || ram.length <= 0)
      return false;
    return true;
  }

  @Override
  public int[] getSRAM()
  {
    return ram;
  }

  @Override
  public void reset()
  {
    // SRAM is saved before the mapper state is cleared.
    writeRAMtoFile();
    
    ramEnabled = false;
    ramWriteProtect = false;
    mapper.reset();
  }

  @Override
  public int readByte(int pc, int frame)
  {
    if (this.cheatHandler != null && frame > 0)
    {
      // $0038 is the interrupt vector, so cheats are reapplied once per interrupt when a frame is
      // running.
      if (pc == 0x38) // apply cheats during frame interrupt
      {
        cheatHandler.applyCheats();
      }
      int next = mapper.readByte(pc);
      int replace = cheatHandler.readCheat(pc, next);
      // A negative result from the cheat handler means no override, and the real byte is returned.
      return replace >= 0 ? replace : next;
    }
    return mapper.readByte(pc);
  }
  
  @Override
  public void processWrite(int pc, int data, int frame)
  {
    mapper.processWrite(pc, data);
  }
  
  /**
   * Gets whether the cartridge has a Sega mapper.
   * @return <code>true</code> if the SegaMapper is being used.
   */
  public boolean isSEGAmapper()
  {
    return getMapper() == 1;
  }
  
  public boolean isDBMapper()
  {
    return getMapper() == 6;
  }
  
  public int getDBbankShift()
  {
    return mapper instanceof DbMapper ? ((DbMapper) mapper).getBankShift() : 0;
  }
  
  public State getState()
  {
    // This view reads the live fields, so it changes as emulation runs. clone() gives a fixed
    // copy.
    return new State()
    {
      @Override
      public State clone()
      {
        return new StateClone(this);
      }
      
      @Override
      public int getFrame3ROMPageNumber()
      {
        return frame3ROMPageNumber;
      }
      
      @Override
      public int getFrame2ROMPageNumber()
      {
        return frame2ROMPageNumber;
      }
      
      @Override
      public int getFrame1ROMPageNumber()
      {
        return frame1ROMPageNumber;
      }
      
      @Override
      public int getFrame0ROMPageNumber()
      {
        return frame0ROMPageNumber;
      }
      
      @Override
      public int getRamPageNumber()
      {
        return ramPageNumber;
      }
      
      @Override
      public boolean isRamWriteProtect()
      {
        return ramWriteProtect;
      }
      
      @Override
      public boolean isRamEnabled()
      {
        return ramEnabled;
      }
      
      @Override
      public int[] getRAM()
      {
        return ram;
      }
    };
  }

  public void setState(State state, boolean skipRAM)
  {
    this.frame3ROMPageNumber = state.getFrame3ROMPageNumber();
    this.frame2ROMPageNumber = state.getFrame2ROMPageNumber();
    this.frame1ROMPageNumber = state.getFrame1ROMPageNumber();
    this.frame0ROMPageNumber = state.getFrame0ROMPageNumber();
    this.ramPageNumber = state.getRamPageNumber();
    this.ramWriteProtect = state.isRamWriteProtect();
    this.ramEnabled = state.isRamEnabled();
    // Restores the RAM flags and the shutdown hook first, so the buffer can be sized for the
    // restored page.
    if (ramEnabled)
    {
      enableShutdownHook();
    }
    // Adjust amount of RAM to suit mapper
    if ((ramEnabled) && (ram.length < (16384 * (ramPageNumber + 1))))
    {
      // Ensure RAM has enough space
      int[] newRAM = ram;
      ram = new int[16384 * (ramPageNumber + 1)];
      // Fill new RAM with $FF
      Arrays.fill(ram, 0xFF);
      // Restore the data that was there after a file load
      System.arraycopy(newRAM, 0, ram, 0, newRAM.length);

      if (newRAM.length > 0)
      {
        System.out.println(newRAM.length + " bytes of RAM copied.");
      }
    }

    // skipRAM keeps the current contents, for example those from the save file. Otherwise as many
    // bytes as fit are copied from the state.
    if (!skipRAM)
    {
      System.arraycopy(state.getRAM(), 0, ram, 0, Math.min(ram.length, state.getRAM().length));
    }
  }

  /**
   * The Memory Mapper when it is uncertain what kind of mapper the ROM uses.
   * Attempts to detect and use the proper mapper for the ROM.
   */
  public class AutoDetectMapper implements Mapper
  {
    /** Count the number of writes to $FFFC-$FFFF. */
    private int segaMapperWrites;
    
    private int dbSequence;
    
    /**
     * Dahjee Adapter detected: 8 KB of RAM is mapped at $2000-$3FFF.
     */
    private boolean dahjeeAdapter;

    /**
     * Set when a write to $3B00 rules out the Dahjee Adapter.
     */
    private boolean notDahjeeAdapater;

    @Override
    public void reset()
    {
      // set default page numbers, except page 0
      // only if the ROM size actually supports the default page
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      
      frame0ROMPageNumber = 0;
      ramPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int pc)
    {
      // While the Dahjee Adapter is active, $2000-$3FFF is RAM rather than ROM.
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return !dahjeeAdapter || pc < 0x2000;
      case 1: // $4000 to $7FFF (frame 1)
        return true;
      case 2: // $8000 to $BFFF (frame 2)
        // Frame 2 is ROM unless SRAM is enabled.
        return !ramEnabled;
      default: // invalid address space
        return false;
      }
    }
    
    @Override
    public boolean isSRAMaddress(int pc)
    {
      // An address counts as SRAM only if RAM exists, it lies below $C000, and it is not ROM.
      return hasSRAM() && pc < 0xC000 && !isROMaddress(pc);
    }
    
    @Override
    public int mapAddress(int pc)
    {
      switch (pc >> 14)
      {
      // Uses same logic as SegaMapper
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (dahjeeAdapter && pc >= 0x2000) ? (pc & 0x1FFF) : (0x4000 * frame0ROMPageNumber) | pc;
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return ramEnabled ? (0x4000 * ramPageNumber) | (pc & 0x3FFF)
          : (0x4000 * frame2ROMPageNumber) | (pc & 0x3FFF);
      }
      return pc;
    }
    
    @Override
    public int mapAddress(int pc, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (dahjeeAdapter && pc >= 0x2000) ? (pc & 0x1FFF) : (0x4000 * page) | pc;
      case 1: // $4000 to $7FFF (frame 1)
        // Every frame has the same formula with the given page. The ramEnabled branches give the
        // same result.
        return (0x4000 * page) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return ramEnabled ? (0x4000 * page) | (pc & 0x3FFF)
          : (0x4000 * page) | (pc & 0x3FFF);
      }
      return pc;
    }
    
    /**
     * Read the memory from the Mapper at the specified address.
     * Uses the same logic as the SegaMapper.
     * @param address the address to read
     * @return byte at address unless nothing is mapped there - returns 0 then
     */
    @Override
    public int readByte(int address)
    {
      int bits = address >> 14; // use only the 2 MSBs
      switch(bits)
      {
        case 0:
          // address bits 0-13 index into memory
          return dahjeeAdapter && address >= 0x2000 ? ram[address & 0x1FFF] : rom[(0x4000 * frame0ROMPageNumber) | address];
        case 1:
          // address bits 0-13 index into memory
          return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
        case 2:
          return ramEnabled ?
            // address bits 0-13 index into memory
            ram[(0x4000 * ramPageNumber) | (address & 0x3FFF)] :
            rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
        default: // invalid address space
          return 0;
      }
    }
    
    /**
     * Write to the Mapper and detect the mapper type from the write pattern.
     * @param address
     * @param value
     */
    @Override
    public void processWrite(int address, int value)
    {
      if(ramEnabled && !ramWriteProtect && address >= 0x8000 && address < 0xC000)
      {
        // A write to enabled, unprotected SRAM in frame 2 settles detection on the Sega mapper.
        // The write still goes through here, and the replay at the end of the method writes it
        // again.
        mapper = new SegaMapper();
        if (ram[(ramPageNumber * 0x4000) | (address & 0x3FFF)] != value)
        {
          ramChanged = true;
        }
        ram[(ramPageNumber * 0x4000) | (address & 0x3FFF)] = value;
      }
      
      // SG-1000 images are only checked for RAM add-ons. The mapper detection further down is
      // never reached for them.
      if (sgROM)
      {
        // a write to $3B00 rules out the Dahjee Adapter
        if (!notDahjeeAdapater && !dahjeeAdapter && address == 0x3B00)
        {
          notDahjeeAdapater = true;
        }
        // writes to $2000-$3FFF indicate a Dahjee Adapter
        if (!notDahjeeAdapater && address < 0x4000 && address >= 0x2000)
        {
          // Dahjee Adapter uses RAM at $2000 to $3FFF if it is not already loaded
          if (ram.length < 0x2000)
          {
            System.out.println("Dahjee Adapter detected");
            ram = new int[0x2000];
            dahjeeAdapter = true;
          }
          // address bits 0-12 index into memory
          ram[address & 0x1FFF] = value;
          return;
        }
        
        // SG-1000 images larger than 32 KB never get the RAM extension.
        if (rom.length > 0x8000)
        {
          return; // 32 KB and up SG-1000 ROMs override any operations here
        }
        
        // if the ROM image is small, assume a simple RAM extension to be loaded
        if (!ramEnabled && address >= 0x8000 && address < 0xC000)
        {
          // RAM Extension uses RAM at $8000 to $BFFF if it is not already loaded
          System.out.println("SG-1000 RAM Extension detected");
          ramEnabled = true;
          enableShutdownHook();
          // if RAM Extension has not already been loaded
          if (ram.length < 0x4000)
          {
            // create SG-1000 RAM Extension
            ram = new int[0x4000];
            Arrays.fill(ram, 0xFF); // fill with $FF
          }
          if (ram[address & 0x3FFF] != value)
          {
            ramChanged = true;
          }
          ram[address & 0x3FFF] = value;
          return;
        }
        
        return;
      }
      
      // Writes to $0000-$0003 select Korean MSX pages. Branded ROMs and ROMs with a Codemasters
      // header are excluded, because they can write there for other reasons.
      if (address <= 0x0003 && hasSEGAbranding() == false && hasCodemastersHeader() == false)
      {
        System.out.println("Korean MSX mapper detected");
        mapper = new KoreanMsxMapper();
      }
      else if (address == 0x2000 && value == 0x1F && hasCodemastersHeader() == false)
      {
        System.out.println("Total 128 mapper detected");
        mapper = new Total128mapper();
      }
      else if (address <= 0x8000 && (address & 0x3FFF) == 0)
      // match strict Codemasters mapper writes to 0x0000, 0x4000, 0x8000
      {
        switch (address)
        {
        case 0x0000:
          // writes to $0000 are ignored
          return;
        case 0x4000:
          // A write that reselects the page already mapped is ignored and does not switch to the
          // Codemasters mapper.
          if (frame1ROMPageNumber == value)
          {
            return;
          }
          break;
        case 0x8000:
          // ignore writes that select the current page
          if (frame2ROMPageNumber == (value & MASK_BANK))
          {
            return;
          }
          break;
        }
        System.out.println("Codemasters mapper detected");
        mapper = new CodemastersMapper();
      }
      else if (segaMapperWrites <= 0 && (address == 0x3FFE || address == 0x7FFF))
      {
        System.out.println("4 Pak All Action Mapper detected");
        mapper = new FourPakAllActionMapper();
      }
      else if (segaMapperWrites <= 0 && !ramEnabled && address == 0xA000)
      {
        System.out.println("Korean mapper detected");
        mapper = new KoreanMapper();
      }
      else if (address >= 0xFFFC)
      // match strict Sega mapper writes to 0xFFFC, 0xFFFD, 0xFFFE and 0xFFFF
      {
        segaMapperWrites++;
        // with a Codemasters header, more Sega mapper writes are needed
        if (segaMapperWrites >= 3 &&
            (segaMapperWrites >= 5 || !hasCodemastersHeader()))
        {
          mapper = new SegaMapper();
        }
        switch (address & 3)
        {
        case 0:
          // Disabling RAM flushes it to file at most once every 5000 ms, so repeated toggling does
          // not cause a write each time.
          if (ramEnabled && (value & 0x8) == 0)
          {
            long millis = System.currentTimeMillis();
            if (millis - lastWriteMillis >= 5000)
            {
              writeRAMtoFile();
              lastWriteMillis = millis;
            }
          }
          ramWriteProtect = (value & 0x10) != 0;
          ramEnabled = (value & 0x08) != 0;
          if (ramEnabled)
          {
            enableShutdownHook();
          }
          // Bit 2 selects SRAM page 0 or 1, so up to 32 KB of SRAM can be addressed.
          ramPageNumber = (value & 0x04) >> 2;

          // Adjust amount of RAM to suit mapper
          if ((ramEnabled) && (ram.length < (0x4000 * (ramPageNumber + 1))))
          {
            // Ensure RAM has enough space
            int[] newRAM = ram;
            ram = new int[0x4000 * (ramPageNumber + 1)];
            // Fill new RAM with $FF
            Arrays.fill(ram, 0xFF);
            // Restore the data that was there after a file load
            System.arraycopy(newRAM, 0, ram, 0, newRAM.length);

            if (newRAM.length > 0)
            {
              System.out.println(newRAM.length + " bytes of RAM copied.");
            }
          }
          // ~0xFFFFFF73 is 0x8C. Any bit set outside 0x04, 0x08 and 0x80 is logged, and the write
          // is taken back from the Sega count.
          if ((value & 0xFFFFFF73) != 0)
          {
            System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
            segaMapperWrites--;
          }
          break;
        case 1:
          frame0ROMPageNumber = value & MASK_BANK;
          if (frame0ROMPageNumber != 0)
          {
            mapper = new SegaMapper(); // use regular Sega mapper
          }
          else
          {
            // A frame-0 write of page 0 does not count toward the Sega threshold. This keeps the
            // counter at or below 0, which the 4 Pak and Korean tests need.
            segaMapperWrites--; // don't trigger Korean mapper tests
          }
          // Packs the top two bits of each bank write into one 6-bit pattern: $FFFD goes to bits
          // 0-1, $FFFE to bits 2-3 and $FFFF to bits 4-5. The value 0x2D (10 11 01) is reached
          // when $FFFF, $FFFE and $FFFD were last written with top bits 10, 11 and 01.
          dbSequence = dbSequence & 0x3C | ((value & 0xC0) >> 6);
          break;
        case 2:
          frame1ROMPageNumber = value & MASK_BANK;
          if (frame1ROMPageNumber > 1)
          {
            mapper = new SegaMapper(); // use regular Sega mapper
          }
          dbSequence = dbSequence & 0x33 | ((value & 0xC0) >> 4);
          break;
        case 3:
          frame2ROMPageNumber = value & MASK_BANK;
          if (frame2ROMPageNumber > 2)
          {
            mapper = new SegaMapper(); // use regular Sega mapper
          }
          dbSequence = dbSequence & 0xF | ((value & 0xC0) >> 2);
          break;
        default:
          System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
          break;
        }
        // The DB mapper is chosen only when the three top-bit pairs form 0x2D. Sega mapper writes
        // that leave those bits clear never match.
        if (dbSequence == 0x2D)
        {
          System.out.println("DB Mapper detected");
          mapper = new DbMapper();
        }
      }
      // After a switch, the write that caused it is replayed to the new mapper so its effect is
      // not lost. While still auto-detecting, the method stops here instead of calling itself.
      if (mapper instanceof AutoDetectMapper) return; // don't recursively call this method
      mapper.processWrite(address, value);
    }

    public int getMapper()
    {
      if (dahjeeAdapter)
      {
        return 7; // custom SG-1000 Dahjee Adapter
      }
      return 0; // undecided
    }
  }
  
  /**
   * Sega Mapper.
   * <br>SRAM is mapped to $8000-$BFFF when enabled.
   */
  public class SegaMapper implements Mapper
  {
    /** Flag for when the first 1 KB follows the page mapped into frame 0. */
    private boolean slot0unprotected;

    @Override
    public boolean isROMaddress(int pc)
    {
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return true;
      case 1: // $4000 to $7FFF (frame 1)
        return true;
      case 2: // $8000 to $BFFF (frame 2)
        return !ramEnabled;
      default: // invalid address space
        return false;
      }
    }
    @Override
    public boolean isSRAMaddress(int pc)
    {
      return hasSRAM() && pc < 0xC000 && !isROMaddress(pc);
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // The first kilobyte is read from page 0 of the cartridge
        // until slot 0 is unprotected.
        if (address < 0x400 && !slot0unprotected)
        {
          return address;
        }
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | address;
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return ramEnabled ? (0x4000 * ramPageNumber) | (address & 0x3FFF)
          : (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        if (address < 0x400 && !slot0unprotected)
        {
          return address;
        }
        // address bits 0-13 index into memory
        return (0x4000 * page) | address;
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return ramEnabled ? (0x4000 * page) | (address & 0x3FFF)
          : (0x4000 * page) | (address & 0x3FFF);
      }
      return address;
    }
    @Override
    public void reset()
    {
      // set default page numbers, except page 0
      // only if the ROM size actually supports the default page
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      
      frame0ROMPageNumber = 0;
      ramPageNumber = 0;
    }
    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // The first kilobyte is read from page 0 of the cartridge
        // until slot 0 is unprotected.
        if (address < 0x400 && !slot0unprotected)
        {
          return rom[address];
        }
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1: // $4000 to $7FFF (frame 1)
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2: // $8000 to $BFFF (frame 2)
        return ramEnabled ?
          // address bits 0-13 index into memory
          ram[(0x4000 * ramPageNumber) | (address & 0x3FFF)] :
            rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default: // invalid address space
        return 0;
      }
    }
    @Override
    public void processWrite(int address, int value)
    {
      // Unprotect the first 1 KB once frame 2's page number is written to $8000.
      if (!slot0unprotected && address == 0x8000 && value == frame2ROMPageNumber)
      {
        slot0unprotected = true;
      }
      
      if (ramEnabled && !ramWriteProtect && address >= 0x8000 && address < 0xC000)
      {
        // if RAM is enabled and not write protected, we write to RAM instead
        if (ram[(ramPageNumber * 0x4000) | (address & 0x3FFF)] != value)
        {
          ramChanged = true;
        }
        ram[(ramPageNumber * 0x4000) | (address & 0x3FFF)] = value;
      }
      
      // for mapping control
      if (address >= 0xFFFC)
      {
        switch (address & 3)
        {
        case 0: // $FFFC
          // Same 5000 ms flush throttle as in auto-detection, so SRAM reaches the file when the
          // game turns it off.
          if (ramEnabled && (value & 0x8) == 0)
          {
            long millis = System.currentTimeMillis();
            if (millis - lastWriteMillis >= 5000)
            {
              writeRAMtoFile();
              lastWriteMillis = millis;
            }
          }
          ramWriteProtect = (value & 0x10) != 0;
          ramEnabled = (value & 0x08) != 0;
          if (ramEnabled)
          {
            enableShutdownHook();
          }
          ramPageNumber = (value & 0x04) >> 2;
          
          // Adjust amount of RAM to suit mapper
          if ((ramEnabled) && (ram.length < (0x4000 * (ramPageNumber + 1))))
          {
            // Ensure RAM has enough space
            int[] newRAM = ram;
            ram = new int[0x4000 * (ramPageNumber + 1)];
            // Fill new RAM with $FF
            Arrays.fill(ram, 0xFF);
            // Restore the data that was there after a file load
            System.arraycopy(newRAM, 0, ram, 0, newRAM.length);

            if (newRAM.length > 0)
            {
              System.out.println(newRAM.length + " bytes of RAM copied.");
            }
          }
          if ((value & 0xFFFFFF73) != 0)
          {
            System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
          }
          break;
        case 1: // $FFFD
          frame0ROMPageNumber = value & MASK_BANK;
          break;
        case 2: // $FFFE
          frame1ROMPageNumber = value & MASK_BANK;
          break;
        case 3: // $FFFF
          frame2ROMPageNumber = value & MASK_BANK;
          break;
        default:
          System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
          break;
        }
      }
    }
  }
  
  public class CodemastersMapper implements Mapper
  {
    @Override
    public void reset()
    {
      // set default page numbers
      // only if the ROM size actually supports the default page
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      
      frame0ROMPageNumber = 0;
      frame2ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return true;
      case 1: // $4000 to $7FFF (frame 1)
        return true;
      case 2: // $8000 to $BFFF (frame 2)
        // Only the upper 8 KB of frame 2 ($A000-$BFFF) becomes RAM. $8000-$9FFF stays ROM even
        // when RAM is enabled.
        return !ramEnabled || address < 0xA000;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return hasSRAM() && address < 0xC000 && !isROMaddress(address);
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | address;
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        if (ramEnabled && address >= 0xA000)
        {
          // address bits 0-12 index into memory
          return address & 0x1FFF;
        }
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return (0x4000 * page) | address;
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        if (ramEnabled && address >= 0xA000)
        {
          // address bits 0-12 index into memory
          return address & 0x1FFF;
        }
        return (0x4000 * page) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1: // $4000 to $7FFF (frame 1)
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2: // $8000 to $BFFF (frame 2)
        if (ramEnabled && address >= 0xA000)
        {
          // address bits 0-12 index into memory
          return ram[address & 0x1FFF];
        }
        return rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      if (ramEnabled && !ramWriteProtect && address >= 0xA000 && address < 0xC000)
      {
        // if RAM is enabled and not write protected, we write to RAM instead
        if (ram[address & 0x1FFF] != value)
        {
          ramChanged = true;
        }
        ram[address & 0x1FFF] = value;
      }
      
      // for regular mapping:
      // match strict Codemasters mapper writes to 0x0000, 0x4000, 0x8000
      if (address <= 0x8000 && (address & 0x3FFF) == 0)
      {
        switch (address)
        {
        case 0x0000: // $0000
          frame0ROMPageNumber = value & MASK_BANK;
          break;
        case 0x4000: // $4000
          // Bit 7 of a $4000 write turns on 8 KB of cartridge RAM and leaves frame 1's page
          // unchanged. A write without bit 7 selects a page and turns the RAM off. RAM that is
          // already large enough, for example from the save file, is kept.
          if ((value & 0x80) != 0)
          {
            ramEnabled = true;
            enableShutdownHook();
            // create Codemasters RAM
            if (ram.length < 0x2000)
            {
              ram = new int[0x2000];
              Arrays.fill(ram, 0xFF);
            }
          }
          else
          {
            frame1ROMPageNumber = value & MASK_BANK;
            ramEnabled = false;
          }
          break;
        case 0x8000: // $8000
          frame2ROMPageNumber = value & MASK_BANK;
          break;
        }
      }
    }
  }

  public class KoreanMapper implements Mapper
  {
    @Override
    public void reset()
    {
      // set default page numbers, except page 0, if ROM size can hold more data
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      frame0ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return true;
      case 1: // $4000 to $7FFF (frame 1)
        return true;
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are extracted, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      return (0x4000 * page) | (address & 0x3FFF);
    }
    
    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1: // $4000 to $7FFF (frame 1)
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2: // $8000 to $BFFF (frame 2)
        return rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xA000)
      {
        frame2ROMPageNumber = value & MASK_BANK;
      }
    }
  }
  
  /**
   * Korean MSX Mapper
   */
  public class KoreanMsxMapper implements Mapper
  {
    @Override
    public void reset()
    {
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 0;
      frame2ROMPageNumber = 0;
      frame3ROMPageNumber = 0;
    }

    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      // $0000-$3FFF is never banked. The four 8 KB windows from $4000 take their pages from the
      // writes to $0000-$0003.
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return address;
      case 2: // $4000 to $5FFF
        // address bits 0-12 index into memory (08K pages)
        return (0x2000 * frame0ROMPageNumber) | (address & 0x1FFF);
      case 3: // $6000 to $7FFF
        return (0x2000 * frame1ROMPageNumber) | (address & 0x1FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * frame2ROMPageNumber) | (address & 0x1FFF);
      case 5: // $A000 to $BFFF
        return (0x2000 * frame3ROMPageNumber) | (address & 0x1FFF);
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      return (0x2000 * page) | (address & 0x1FFF);
    }

    @Override
    public int readByte(int address)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return rom[address];
      case 2: // $4000 to $5FFF
        // address bits 0-12 index into memory (08K pages)
        return rom[(0x2000 * frame0ROMPageNumber) | (address & 0x1FFF)];
      case 3: // $6000 to $7FFF
        return rom[(0x2000 * frame1ROMPageNumber) | (address & 0x1FFF)];
      case 4: // $8000 to $9FFF
        return rom[(0x2000 * frame2ROMPageNumber) | (address & 0x1FFF)];
      case 5: // $A000 to $BFFF
        return rom[(0x2000 * frame3ROMPageNumber) | (address & 0x1FFF)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      switch (address)
      {
      case 0x0000:
        // Page numbers are stored without masking, so a value past the ROM end is not wrapped.
        frame2ROMPageNumber = value;
        break;
      case 0x0001:
        frame3ROMPageNumber = value;
        break;
      case 0x0002:
        frame0ROMPageNumber = value;
        break;
      case 0x0003:
        frame1ROMPageNumber = value;
        break;
      }
    }
  }
  
  /**
   * Korean Super Game Mapper
   */
  public class KoreanSuperGameMapper implements Mapper
  {
    @Override
    public void reset()
    {
      // set default page numbers, except last pages
      frame0ROMPageNumber = 0;
      // Starts with pages 0 and 1 and leaves $8000-$BFFF unmapped.
      frame1ROMPageNumber = 1;
      frame2ROMPageNumber = -1;
      frame3ROMPageNumber = -1;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF);
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * frame2ROMPageNumber) | (address & 0x1FFF);
      case 5: // $A000 to $BFFF
        return (0x2000 * frame3ROMPageNumber) | (address & 0x1FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return (0x4000 * page) | address;
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * page) | (address & 0x3FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * page) | (address & 0x1FFF);
      case 5: // $A000 to $BFFF
        return (0x2000 * page) | (address & 0x1FFF);
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      int pc = mapAddress(address);
      // A negative mapped address comes from a frame set to -1, and it is reported as -1 instead
      // of being used as an index.
      if (pc < 0) return -1; // Invalid address
      return rom[pc];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xBFFC)
      {
        // The top two bits choose the layout. Mode 0 maps a 32 KB pair starting at an even page.
        // Mode 1 maps one 16 KB page twice. Modes 2 and 3 fix page 0x20 (after masking) in frame
        // 0. Mode 3 also fills $8000-$BFFF with the two 8 KB halves of frame 1's page, in swapped
        // order.
        switch (value >> 6) {
        case 0:
          frame0ROMPageNumber = value & 0x3E & MASK_BANK; // $0000-
          frame1ROMPageNumber = frame0ROMPageNumber + 1; // $4000-
          // -1 leaves $8000-$BFFF unmapped. The mapped address then comes out negative, and
          // readByte returns -1 for it.
          frame2ROMPageNumber = -1; // $8000-
          frame3ROMPageNumber = -1; // $A000-
          break;
          
        case 1:
          frame0ROMPageNumber = value & 0x3F & MASK_BANK;
          frame1ROMPageNumber = frame0ROMPageNumber;
          frame2ROMPageNumber = -1;
          frame3ROMPageNumber = -1;
          break;
          
        case 2:
          frame0ROMPageNumber = 0x20 & MASK_BANK;
          frame1ROMPageNumber = value & 0x3F & MASK_BANK;
          frame2ROMPageNumber = -1;
          frame3ROMPageNumber = -1;
          break;
          
        case 3: // (value & $C0) == $C0
          frame0ROMPageNumber = 0x20 & MASK_BANK;
          frame1ROMPageNumber = value & 0x3F & MASK_BANK;
          // Frames 2 and 3 count in 8 KB units. Example: 16 KB page 5 covers 8 KB pages 10 and 11,
          // so $8000 gets 11 and $A000 gets 10.
          frame2ROMPageNumber = frame1ROMPageNumber*2+1;
          frame3ROMPageNumber = frame1ROMPageNumber*2;
          break;
        }
      }
    }
  }

  /**
   * Korean Super Game Mapper 2
   */
  public class KoreanSuperGameMapper2 implements Mapper
  {
    @Override
    public void reset()
    {
      // set all page numbers to 0
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 0;
      frame2ROMPageNumber = 0;
      frame3ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      // Each 8 KB window has its own page number. $0000-$1FFF is always the first 8 KB of the ROM,
      // and $2000-$3FFF shares frame 2's page with $A000-$BFFF.
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
        // address bits 0-12 index into memory (08K pages)
        return address & 0x1FFF;
      case 1: // $2000 to $3FFF
      case 5: // $A000 to $BFFF
        return (0x2000 * frame2ROMPageNumber) | (address & 0x1FFF);
      case 2: // $4000 to $5FFF
        return (0x2000 * frame1ROMPageNumber) | (address & 0x1FFF);
      case 3: // $6000 to $7FFF
        return (0x2000 * frame3ROMPageNumber) | (address & 0x1FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * frame0ROMPageNumber) | (address & 0x1FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
        return address & 0x1FFF;
      case 1: // $2000 to $3FFF
      case 5: // $A000 to $BFFF
        return (0x2000 * page) | (address & 0x1FFF);
      case 2: // $4000 to $5FFF
        return (0x2000 * page) | (address & 0x1FFF);
      case 3: // $6000 to $7FFF
        return (0x2000 * page) | (address & 0x1FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * page) | (address & 0x1FFF);
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      switch (address >> 8)
      {
      case 0x00: // $0000 to $00FF (frame 0)
        // Frames here use 8 KB pages, so the 16 KB mask is widened by one bit. Example: a mask of
        // 7 becomes 15.
        frame0ROMPageNumber = value & ((MASK_BANK << 1) | 1);
        break;
      case 0x01: // $0100 to $01FF (frame 1)
        frame1ROMPageNumber = value & ((MASK_BANK << 1) | 1);
        break;
      case 0x02: // $0200 to $02FF (frame 2)
        frame2ROMPageNumber = value & ((MASK_BANK << 1) | 1);
        break;
      case 0x03: // $0300 to $03FF (frame 3)
        frame3ROMPageNumber = value & ((MASK_BANK << 1) | 1);
        break;
      }
    }
  }
  
  /**
   * Korean Super Game Mapper 3
   */
  public class KoreanSuperGameMapper3 implements Mapper
  {
    private int mapper;
    private int mode;

    @Override
    public void reset()
    {
      // set default page numbers
      mapper = 0;
      mode = 0;
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 0;
      frame2ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF); // $0000-
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF); // $4000-
      case 4: // $8000 to $9FFF
      case 5: // $A000 to $BFFF
        // mode 4 swaps the two 8K halves
        return (0x2000 * (frame2ROMPageNumber*2 + ((mode >> 5 == 4 ? (address >> 13)^1 : (address >> 13))-4))) | (address & 0x1FFF); // $8000-
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return (0x4000 * page) | (address & 0x3FFF); // $0000-
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * page) | (address & 0x3FFF); // $4000-
      case 4: // $8000 to $9FFF
      case 5: // $A000 to $BFFF
        return (0x2000 * (page*2 + ((mode >> 5 == 4 ? (address >> 13)^1 : (address >> 13))-4))) | (address & 0x1FFF); // $8000-
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // Bit 14 is ignored, so $BFF3/$FFF3 set the mapper register and $BFFC/$FFFC set the mode
      // register. The banks are recomputed on every write, even writes to other addresses.
      if ((address & 0xBFFF) == 0xBFF3 || (address & 0xBFFF) == 0xBFFC)
      {
        if ((address & 0xF) == 3)
        {
          // Mapper register
          mapper = value;
        }
        else if ((address & 0xF) == 0xC)
        {
          // Mode register
          mode = value;
        }
      }
      // Mode bit 4 adds 0x40 to the even part of the mapper register. Example: mode 0x10 and
      // mapper 0x05 give a base of 0x44, and with the low bit added, page 0x45.
      int register_1_base = ((mode & 0x10) << 2) + (mapper & 0x3E);
      switch (mode >> 5)
      {
      case 0:
        frame0ROMPageNumber = (register_1_base +((mapper & 1) >> 0)) & MASK_BANK; // $0000-
        frame1ROMPageNumber = frame0ROMPageNumber; // $4000-
        frame2ROMPageNumber = (0xFF) & MASK_BANK; // $8000-
        break;
      case 1:
        frame0ROMPageNumber = (register_1_base) & MASK_BANK; // $0000-
        frame1ROMPageNumber = frame0ROMPageNumber + 1; // $4000-
        frame2ROMPageNumber = (0xFF) & MASK_BANK; // $8000-
        break;
      case 2:
        frame0ROMPageNumber = (0x40) & MASK_BANK;
        frame1ROMPageNumber = (register_1_base +((mapper & 1) >> 0)) & MASK_BANK;
        frame2ROMPageNumber = (0xFF) & MASK_BANK;
        break;
      case 3:
        frame0ROMPageNumber = (0x40) & MASK_BANK;
        frame1ROMPageNumber = (0xFE) & MASK_BANK;
        frame2ROMPageNumber = (register_1_base +((mapper & 1) >> 0)) & MASK_BANK;
        break;
      case 4:
        frame0ROMPageNumber = (0x40) & MASK_BANK;
        frame1ROMPageNumber = (register_1_base +((mapper & 1) >> 0)) & MASK_BANK;
        frame2ROMPageNumber = frame1ROMPageNumber;
        break;
      case 5:
        frame0ROMPageNumber = (0x40) & MASK_BANK;
        frame1ROMPageNumber = (register_1_base +((mapper & 1) >> 0)) & MASK_BANK;
        frame2ROMPageNumber = frame1ROMPageNumber ^ 1;
        break;
      }
    }
  }
  
  /**
   * Jiphap Mapper (multi-page ROMs)
   */
  public class JiphapMapper implements Mapper
  {
    @Override
    public void reset()
    {
      // Frame 2 starts on page 0, the same page as frame 0.
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 1;
      frame2ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int pc)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int pc)
    {
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // Note that when mapping a page of ROM into a region, the fourteen least
        // significant bits of the address are preserved, so two successive
        // kilobytes of ROM will actually come from two noncontiguous pages.
        // If you want to map two successive pages of data, either initialise them
        // with data in two successive kilobytes (i.e. $4000 bytes), or within a
        // single page of ROM.
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (pc & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (pc & 0x3FFF);
      }
      return pc;
    }
    
    @Override
    public int mapAddress(int pc, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * page) | (pc & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * page) | (pc & 0x3FFF);
      }
      return pc;
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xFFFA)
      {
        frame0ROMPageNumber = value & MASK_BANK;
        frame1ROMPageNumber = frame0ROMPageNumber + 1;
        frame2ROMPageNumber = frame0ROMPageNumber;
      }
      else if (address == 0xFFFE)
      {
        // The offset is relative to frame 0's page. Because + binds tighter than &, the sum is
        // masked as a whole.
        frame1ROMPageNumber = frame0ROMPageNumber + (value & 0xF) & MASK_BANK;
      }
      else if (address == 0xFFFF)
      {
        frame2ROMPageNumber = frame0ROMPageNumber + (value & 0xF) & MASK_BANK;
      }
    }
  }
  
  /**
   * NemesisMapper
   */
  public class NemesisMapper extends KoreanMsxMapper 
  {
    @Override
    public int mapAddress(int address)
    {
      // Addresses from $2000 up use the Korean MSX 8 KB page mapping.
      if (address < 0x2000) // address bits 0-12 index into memory
      {
        // The first 8 KB is fixed to the 8 KB page at 0x1E000, the page the constructor test
        // checks for its opening bytes.
        return 0x1e000 | (address & 0x1FFF);
      }
      return super.mapAddress(address);
    }
    
    @Override
    public int readByte(int address)
    {
      if (address < 0x2000) // address bits 0-12 index into memory
      {
        return rom[0x1e000 | (address & 0x1FFF)];
      }
      return super.readByte(address);
    }
  }
  
  /**
   * No Mapper
   */
  public class NoMapper implements Mapper
  {
    @Override
    public void reset()
    {
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      // Only addresses inside the image count as ROM. The SG-1000 RAM extension is never mapped
      // here.
      return address < rom.length;
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      return address;
    }

    @Override
    public int readByte(int address)
    {
      // Addresses past the end of the image read as $FF.
      return address < rom.length ? rom[address] : 0xFF;
    }
    
    @Override
    public void processWrite(int address, int value)
    {
    }
  }
  
  /**
   * Hi-Com N in 1 mapper
   */
  public class HiComNin1mapper implements Mapper
  {
    @Override
    public void reset()
    {
      // Frame 2 is never banked after reset and stays on page 0.
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      frame0ROMPageNumber = 0;
      frame2ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      return (0x4000 * page) | (address & 0x3FFF);
    }

    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1: // $4000 to $7FFF (frame 1)
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2: // $8000 to $BFFF (frame 2)
        return rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xFFFF)
      {
        // One write selects a 32 KB block: frame 0 gets the even page and frame 1 the odd page
        // after it. Frame 2 is not changed.
        frame0ROMPageNumber = value * 2 & MASK_BANK;
        frame1ROMPageNumber = value * 2 + 1 & MASK_BANK;
      }
    }
  }

  /**
   * Zemina 4 in 1 mapper
   */
  public class Zemina4in1mapper implements Mapper
  {
    @Override
    public void reset()
    {
      // Frames 1 and 2 both start on page 1.
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 1;
      frame2ROMPageNumber = 1;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      // frame 0 ($0000 to $3FFF) is fixed and maps straight through
      switch (address >> 14)
      {
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * page) | (address & 0x3FFF);
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0x0000)
      {
        if ((value & 0xF0) == 0xF0) {
          frame1ROMPageNumber = 1;
          frame2ROMPageNumber = 1;
        }
        else {
          // The inverted high nibble, shifted right by 3, picks an even page. Example: value 0xE0
          // gives 0x10>>3 = page 2, with page 3 in frame 2. A high nibble of 0xF restores pages 1
          // and 1.
          frame1ROMPageNumber = ((value ^ 0xF0) & 0xF0) >> 3 & MASK_BANK;
          frame2ROMPageNumber = frame1ROMPageNumber + 1;
        }
      }
    }
  }

  /**
   * Super Game 45 mapper
   */
  public class SuperGame45Mapper implements Mapper
  {
    @Override
    public void reset()
    {
      // Frames 2 and 3 start unmapped (-1).
      frame0ROMPageNumber = 0; // $0000-
      frame1ROMPageNumber = 1; // $4000-
      frame2ROMPageNumber = -1; // $8000-
      frame3ROMPageNumber = -1; // $A000-
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | address;
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * frame2ROMPageNumber) | (address & 0x1FFF);
      case 5: // $A000 to $BFFF
        return (0x2000 * frame3ROMPageNumber) | (address & 0x1FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (address >> 13)
      {
      case 0: // $0000 to $1FFF
      case 1: // $2000 to $3FFF
        return (0x4000 * page) | address;
      case 2: // $4000 to $5FFF
      case 3: // $6000 to $7FFF
        return (0x4000 * page) | (address & 0x3FFF);
      case 4: // $8000 to $9FFF
        return (0x2000 * page) | (address & 0x1FFF);
      case 5: // $A000 to $BFFF
        return (0x2000 * page) | (address & 0x1FFF);
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      int pc = mapAddress(address);
      if (pc < 0) return -1; // Invalid address
      return rom[pc];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xFFFE)
      {
        // Bit 6 selects one 32 KB pair, with the even page at $0000 and the odd page at $4000.
        // Otherwise frame 0 stays at page 0 and frame 1 takes the low five bits.
        frame0ROMPageNumber = ((value & 0x40) == 0x40 ? (value & 0x1E) : 0x00) & MASK_BANK; // $0000-
        frame1ROMPageNumber = ((value & 0x40) == 0x40 ? (value & 0x1E) | 0x1 : (value & 0x1F)) & MASK_BANK; // $4000-
        // When bits 5-6 are exactly 01, $8000-$BFFF gets the two 8 KB halves of the 16 KB page, in
        // swapped order. In every other case it is unmapped (-1).
        frame2ROMPageNumber = (value & 0x60) == 0x20 ? ((value & 0x1F) * 2 + 1) & ((MASK_BANK << 1) | 1) : -1; // $8000-
        frame3ROMPageNumber = (value & 0x60) == 0x20 ? ((value & 0x1F) * 2) & ((MASK_BANK << 1) | 1) : -1; // $A000-
      }
    }
  }
  
  /**
   * Mega Mode Super Game 30 mapper
   */
  public class MegaModeSuperGame30mapper implements Mapper
  {
    @Override
    public void reset()
    {
      frame0ROMPageNumber = 0;
      // Frame 2 starts on page 0, the same page as frame 0.
      frame1ROMPageNumber = 1;
      frame2ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int pc)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int pc)
    {
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // Note that when mapping a page of ROM into a region, the fourteen least
        // significant bits of the address are preserved, so two successive
        // kilobytes of ROM will actually come from two noncontiguous pages.
        // If you want to map two successive pages of data, either initialise them
        // with data in two successive kilobytes (i.e. $4000 bytes), or within a
        // single page of ROM.
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (pc & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (pc & 0x3FFF);
      }
      return pc;
    }
    
    @Override
    public int mapAddress(int pc, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      switch (pc >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * page) | (pc & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (pc & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * page) | (pc & 0x3FFF);
      }
      return pc;
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      if (address == 0xFFF0)
      {
        // The value selects a 32 KB block, and frame 2 repeats frame 0 until $FFFF is written.
        frame0ROMPageNumber = value * 2 & MASK_BANK;
        frame1ROMPageNumber = frame0ROMPageNumber + 1;
        frame2ROMPageNumber = frame0ROMPageNumber;
      }
      else if (address == 0xFFFE)
      {
        frame1ROMPageNumber = frame0ROMPageNumber + (value & 0xF) & MASK_BANK;
      }
      else if (address == 0xFFFF)
      {
        frame2ROMPageNumber = frame0ROMPageNumber + (value & 0xF) & MASK_BANK;
      }
    }
  }
  
  /**
   * Jaemiissneun mapper
   */
  public class JaemiissneunMapper implements Mapper
  {
    @Override
    public void reset()
    {
      // Frames 1 and 2 both start on page 1.
      frame0ROMPageNumber = 0;
      frame1ROMPageNumber = 1;
      frame2ROMPageNumber = 1;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      default: // invalid address space
        return address;
      }
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return (0x4000 * page) | (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * page) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * page) | (address & 0x3FFF);
      default: // invalid address space
        return address;
      }
    }

    @Override
    public int readByte(int address)
    {
      return rom[mapAddress(address)];
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // OR-ing 0x4010 into the address makes bits 4 and 14 irrelevant. Example: $BFE5, $BFF5,
      // $FFE5 and $FFF5 all reach the first register.
      if ((address | 0x4010) == 0xFFF5) {
        // Each base step is 32 KB, and frames 1 and 2 both start on the page after the base.
        frame0ROMPageNumber = (value << 1) & MASK_BANK;
        frame1ROMPageNumber = frame0ROMPageNumber + 1;
        frame2ROMPageNumber = frame0ROMPageNumber + 1;
      }
      else if ((address | 0x4010) == 0xFFFE) {
        frame1ROMPageNumber = frame0ROMPageNumber + (value & 0x1F) & MASK_BANK;
      }
      else if ((address | 0x4010) == 0xFFFF) {
        frame2ROMPageNumber = frame0ROMPageNumber + (value & 0x1F) & MASK_BANK;
      }
    }
  }

  /**
   * Total 128 mapper (8 KB pages)
   */
  public class Total128mapper implements Mapper
  {
    /** Page number */
    private int pageNumber;
    
    @Override
    public void reset()
    {
      frame0ROMPageNumber = 0;
      // pageNumber counts 8 KB pages. The default 96 starts the window at 0xC0000.
      pageNumber = 96;
      frame1ROMPageNumber = pageNumber / 2 & MASK_BANK; // $4000-
      frame2ROMPageNumber = pageNumber / 2 + 1 & MASK_BANK; // $8000-
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        // $4000-$BFFF is one contiguous 32 KB window. Example: pageNumber 96 and address $8000
        // give 0xC0000 | 0x4000 = 0xC4000.
        return (0x2000 * pageNumber) | (address - 0x4000);
      default: // invalid address space
        return address;
      }
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        return address & 0x3FFF;
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return (0x2000 * page) | (address - 0x4000);
      }
      return address;
    }

    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return rom[address];
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return rom[(0x2000 * pageNumber) | (address - 0x4000)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // Register at 0x2000 - 0x3FFF
      if ((address & 0xE000) == 0x2000)
      {
        // invert bits 0-4
        pageNumber = value ^ 31;
        // The frame fields only mirror the window in 16 KB units for the bank getters. Reads use
        // pageNumber.
        frame1ROMPageNumber = pageNumber / 2 & MASK_BANK; // $4000-
        frame2ROMPageNumber = pageNumber / 2 + 1 & MASK_BANK; // $8000-
      }
      // Register at 0x6000 - 0x7FFF
      else if ((address & 0xE000) == 0x6000)
      {
        pageNumber = value;
        frame1ROMPageNumber = pageNumber / 2 & MASK_BANK; // $4000-
        frame2ROMPageNumber = pageNumber / 2 + 1 & MASK_BANK; // $8000-
      }
    }
  }

  /**
   * 4 Pak All Action mapper
   */
  public class FourPakAllActionMapper implements Mapper
  {
    @Override
    public void reset()
    {
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      frame0ROMPageNumber = 0;
    }
    
    @Override
    public boolean isROMaddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
      case 1: // $4000 to $7FFF (frame 1)
      case 2: // $8000 to $BFFF (frame 2)
        return true;
      default: // invalid address space
        return false;
      }
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return (0x4000 * frame0ROMPageNumber) | (address & 0x3FFF);
      case 1: // $4000 to $7FFF (frame 1)
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2: // $8000 to $BFFF (frame 2)
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }
    
    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      return (0x4000 * page) | (address & 0x3FFF);
    }

    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0: // $0000 to $3FFF (frame 0)
        // address bits 0-13 index into memory
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1: // $4000 to $7FFF (frame 1)
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2: // $8000 to $BFFF (frame 2)
        return rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default: // invalid address space
        return 0;
      }
    }
    
    @Override
    public void processWrite(int address, int value)
    {
      // for mapping control
      // $0000 to $3FFF (frame 0)
      // $4000 to $7FFF (frame 1)
      // $8000 to $BFFF (frame 2)
      switch (address) {
      // Only these exact addresses act as registers. All other writes are ignored.
      case 0x3FFE:
        frame0ROMPageNumber = value & MASK_BANK;
        break;
        
      case 0x7FFF:
        frame1ROMPageNumber = value & MASK_BANK;
        break;
      
      case 0xBFFF:
        // The frame 2 page keeps bits 4-5 of frame 0's page and adds the written value to them.
        frame2ROMPageNumber = ((frame0ROMPageNumber & 0x30) + value) & MASK_BANK;
        break;
      }
    }
  }
  
  /**
   * DB Mapper
   */
  public class DbMapper implements Mapper
  {
    /** bank shift */
    private int bankShift;
    /** sequence of the top two bits written to $FFFD-$FFFF */
    private int dbSequence = 0x2D;
    
    /**
     * Read by getDBbankShift. It stays 0 until a $FFFC write is accepted while the sequence equals
     * 0x2D.
     */
    public int getBankShift() {
      return bankShift;
    }
    
    @Override
    public void reset()
    {
      if(rom.length > 0x4000*2) frame2ROMPageNumber = 2;
      if(rom.length > 0x4000) frame1ROMPageNumber = 1;
      frame0ROMPageNumber = 0;
      ramPageNumber = 0;
      dbSequence = 0;
      bankShift = 0;
    }

    @Override
    public boolean isROMaddress(int address)
    {
      // All of $0000-$BFFF is ROM. This mapper has no SRAM.
      if (address < 0xC000)
        return true;
      return false;
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
      return false;
    }
    
    @Override
    public int mapAddress(int address)
    {
      switch (address >> 14)
      {
      case 0:
        return (0x4000 * frame0ROMPageNumber) | address;
      case 1:
        return (0x4000 * frame1ROMPageNumber) | (address & 0x3FFF);
      case 2:
        return (0x4000 * frame2ROMPageNumber) | (address & 0x3FFF);
      }
      return address;
    }

    @Override
    public int mapAddress(int address, int page)
    {
      // Note that when mapping a page of ROM into a region, the fourteen least
      // significant bits of the address are preserved, so two successive
      // kilobytes of ROM will actually come from two noncontiguous pages.
      // If you want to map two successive pages of data, either initialise them
      // with data in two successive kilobytes (i.e. $4000 bytes), or within a
      // single page of ROM.
      return (0x4000 * page) | (address & 0x3FFF);
    }

    @Override
    public int readByte(int address)
    {
      switch (address >> 14)
      {
      case 0:
        return rom[(0x4000 * frame0ROMPageNumber) | address];
      case 1:
        return rom[(0x4000 * frame1ROMPageNumber) | (address & 0x3FFF)];
      case 2:
        return rom[(0x4000 * frame2ROMPageNumber) | (address & 0x3FFF)];
      default:
        return 0;
      }
    }

    @Override
    public void processWrite(int address, int value)
    {
      // DB mapper
      if(address >= 0xFFFC)
      {
        switch (address & 0x3)
        {
        case 0:
          // the bank shift is only accepted after the matching sequence
          if (dbSequence == 0x2D)
          {
            bankShift = value & 0x3F;
            // The shift is added on top of the pages already selected, and every result is wrapped
            // by MASK_BANK. Example: shift 4 with a mask of 15 moves page 13 to page 1.
            frame0ROMPageNumber = ((frame0ROMPageNumber + bankShift) & MASK_BANK);
            frame1ROMPageNumber = ((frame1ROMPageNumber + bankShift) & MASK_BANK);
            frame2ROMPageNumber = ((frame2ROMPageNumber + bankShift) & MASK_BANK);
            dbSequence = 0;
          }
          break;
        case 1: 
          // Later bank writes are offset by the current shift. The top two bits still land in the
          // page number before masking.
          frame0ROMPageNumber = ((bankShift + value) & MASK_BANK);
          dbSequence = (dbSequence & 0x3C) | ((value & 0xC0) >> 6);
          break;
        case 2:
          frame1ROMPageNumber = ((bankShift + value) & MASK_BANK);
          dbSequence = (dbSequence & 0x33) | ((value & 0xC0) >> 4);
          break;
        case 3:
          frame2ROMPageNumber = ((bankShift + value) & MASK_BANK);
          dbSequence = (dbSequence & 0x0F) | ((value & 0xC0) >> 2);
          break;
        default:
          System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
          break;
        }
      }
    }

  }

  /**
   * State interface
   */
  public interface State
  {

    public State clone();

    public int getFrame3ROMPageNumber();

    public int getFrame2ROMPageNumber();

    public int getFrame1ROMPageNumber();

    public int getFrame0ROMPageNumber();

    public int getRamPageNumber();

    public boolean isRamWriteProtect();

    public boolean isRamEnabled();

    public int[] getRAM();
  }

  private static class StateClone implements State
  {
    private final int frame3ROMPageNumber;
    private final int frame2ROMPageNumber;
    private final int frame1ROMPageNumber;
    private final int frame0ROMPageNumber;
    private final int ramPageNumber;
    private final boolean ramWriteProtect;
    private final boolean ramEnabled;
    private final int[] ram;

    public StateClone(State state)
    {
      frame3ROMPageNumber = state.getFrame3ROMPageNumber();
      frame2ROMPageNumber = state.getFrame2ROMPageNumber();
      frame1ROMPageNumber = state.getFrame1ROMPageNumber();
      frame0ROMPageNumber = state.getFrame0ROMPageNumber();
      ramPageNumber = state.getRamPageNumber();
      ramWriteProtect = state.isRamWriteProtect();
      ramEnabled = state.isRamEnabled();
      // Copies the RAM array, so later writes to SRAM do not change a saved state.
      ram = new int[state.getRAM().length];
      System.arraycopy(state.getRAM(), 0, ram, 0, ram.length);
    }

    @Override
    public State clone()
    {
      return new StateClone(this);
    }

    @Override
    public int getFrame3ROMPageNumber()
    {
      return frame3ROMPageNumber;
    }

    @Override
    public int getFrame2ROMPageNumber()
    {
      return frame2ROMPageNumber;
    }

    @Override
    public int getFrame1ROMPageNumber()
    {
      return frame1ROMPageNumber;
    }

    @Override
    public int getFrame0ROMPageNumber()
    {
      return frame0ROMPageNumber;
    }

    @Override
    public int getRamPageNumber()
    {
      return ramPageNumber;
    }

    @Override
    public boolean isRamWriteProtect()
    {
      return ramWriteProtect;
    }

    @Override
    public boolean isRamEnabled()
    {
      return ramEnabled;
    }

    @Override
    public int[] getRAM()
    {
      return ram;
    }
  }
}
