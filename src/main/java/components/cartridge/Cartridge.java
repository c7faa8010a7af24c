package components.cartridge;

import cheats.CheatHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import patching.IPS;

import util.io.IOUtilities;

/**
 * 
 * The representation of an inserted cartridge.
 * <p>
 * Instances of this class contain the ROM data as well as the memory-bank controller chip that was inside the
 * cartridge. Anything that relates to reading from or writing to the cartridge does so through this class.
 * 
 */
public abstract class Cartridge {
    
    /**
     * The amount of time to wait before writing SRAM contents to file again
     */
    protected static final long WRITE_TO_FILE_THROTTLE = 5000L;
    
    /**
     * Each element holds one unsigned byte in the range 0 to 255.
     */
    protected int[] rom;
    private Thread shutdownHook;
    
    protected final String ramFilename;
    
    protected CheatHandler cheatHandler;
    
    private File ramFolder;
    
    private final LinkedList<CartridgeEventListener> listenerList = new LinkedList<>();
    /**
     * A snapshot of listenerList, rebuilt on every change, so that firing events can iterate
     * without touching the list while it is being modified.
     */
    private CartridgeEventListener[] listeners = new CartridgeEventListener[0];
    
    protected Cartridge(final int[] rom) {
        this.rom = rom;
        // With no file name the cartridge has no save file, so makeRAMfile must not be called.
        ramFilename = null;
    }
    
    protected Cartridge(final String filePath, final IPS ips) throws IOException {
        ZipFile zipFile = null;
        InputStream romFileStream;
        if (filePath.toLowerCase().contains(".zip")) {
            
            // get the zip file
            int splitIndex = filePath.lastIndexOf(File.separatorChar);
            if (splitIndex < 0) {
                throw new FileNotFoundException("File within zip file is unspecified.");
            }
            String zipFileName = filePath.substring(0, splitIndex);
            String zipEntryName = filePath.substring(splitIndex + 1);
            zipFile = new ZipFile(zipFileName);
            ZipEntry zipEntry = zipFile.getEntry(zipEntryName);
            // A missing entry makes getEntry return null, and getInputStream then fails.
            romFileStream = zipFile.getInputStream(zipEntry);
            
            // get just the file name of the ROM
            int dotIndex = zipEntryName.lastIndexOf(".");
            String fileName = dotIndex > 0 ? zipEntryName.substring(0, dotIndex) : zipEntryName;
            
            // the RAM file goes into a folder named after the zip file
            ramFilename = zipFileName.substring(0, zipFileName.lastIndexOf(".")) + File.separatorChar + fileName
                    + ".sav";
        } else if (filePath.startsWith("resource:")) {
            String resourcePath = filePath.substring("resource:".length());
            // A missing resource yields a null stream, which then fails when it is read.
            romFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
            ramFilename = makeRamFilename(resourcePath);
        } else {
            romFileStream = new FileInputStream(new File(filePath));
            ramFilename = makeRamFilename(filePath);
        }
        
        // The zip is closed only after its entry stream has been fully read. The streams
        // themselves are not closed here.
        byte[] romData = IOUtilities.toByteArray(romFileStream);
        if (zipFile != null) {
            zipFile.close();
        }
        
        // get the rom bytes
        rom = new int[romData.length];
        for (int i = 0; i < romData.length; i++) {
            // Masking turns a signed byte into 0 to 255; for example, -1 becomes 255.
            rom[i] = romData[i] & 0xFF;
        }
        
        // apply an ips patch, if given
        if (ips != null) {
            applyPatch(ips, false);
        }
    }
    
    public static final String makeRamFilename(final String romFilePath) {
        int dotIndex = romFilePath.lastIndexOf(".");
        // A dot at index 0 is kept, so ".gb" becomes ".gb.sav". A dot inside a directory name is
        // also cut, for example "a.b/rom" becomes "a.sav".
        String fileName = dotIndex > 0 ? romFilePath.substring(0, dotIndex) : romFilePath;
        return fileName + ".sav";
    }
    
    /**
     * Constructs a new File for use in the loading/saving of RAM. If no such file exists next to the ROM file and a
     * RAM folder is set, the file is placed in that folder.
     * 
     * @return the File
     */
    protected File makeRAMfile() {
        File ramFile = new File(ramFilename);
        if (ramFile.exists()) {
            return ramFile;
        }
        // A save file that already sits next to the ROM takes priority over the RAM folder.
        return ramFolder != null ? new File(ramFolder, ramFile.getName()) : ramFile;
    }
    
    /**
     * Sets a directory in which to store all the save (*.sav) files. If not set, the home directory of the ROM will be
     * used.
     * 
     * @param ramFolder
     *            the new folder
     */
    public void setRamFolder(final File ramFolder) {
        this.ramFolder = ramFolder;
    }
    
    /**
     * Applies an IPS patch to the ROM.
     * 
     * @param ips
     *            the IPS patch to apply
     * @param modifyBuffer
     *            whether the new ROM data can be placed in the original buffer instead of instantiating an
     *            entirely-new array (sometimes the patched ROM will have to be a different size from the original
     *            buffer)
     * @return {@code false} if the buffer was to be modified but a brand-new ROM buffer had to be used to hold the
     *         patched data; {@code true} otherwise
     */
    public boolean applyPatch(final IPS ips, final boolean modifyBuffer) {
        int[] patchedROM = ips.apply(rom);
        // The existing array is reused only when the sizes match, so anyone holding getRom() still
        // sees the patched data.
        if (modifyBuffer && patchedROM.length == rom.length) {
            System.arraycopy(patchedROM, 0, rom, 0, patchedROM.length);
        } else {
            rom = patchedROM;
        }
        // Returns false only when an in-place update was requested but the size changed.
        return !modifyBuffer || (patchedROM != rom);
    }
    
    /**
     * Calculates the CRC32 of the ROM.
     * 
     * @return the CRC32
     */
    public int calcCRC32() {
        CRC32 crc32 = new CRC32();
        for (int element : rom) {
            // update(int) feeds only the low 8 bits, which equal the original byte.
            crc32.update(element);
        }
        // The unsigned 32-bit CRC is narrowed to int, so values of 2^31 and above come out
        // negative.
        return (int) crc32.getValue();
    }
    
    /**
     * Calculates the MD5 hash of the ROM.
     * 
     * @return the MD5 hash
     */
    public byte[] calcMD5() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (int element : rom) {
                digest.update((byte) element);
            }
            return digest.digest();
        } catch (final NoSuchAlgorithmException ex) {
            ex.printStackTrace(); // this should never happen
            return null;
        }
    }
    
    /**
     * Gets the rom.
     * 
     * @return the rom
     */
    public int[] getRom() {
        return rom;
    }
    
    protected void enableShutdownHook() {
        // Guarded so the hook is registered at most once.
        if (shutdownHook == null) {
            shutdownHook = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors are swallowed so that a failing save cannot disturb JVM shutdown.
                        shutdown();
                    } catch (final Throwable t) {
                        // ignore
                    }
                }
            });
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }
    
    /**
     * Ejects the cartridge; shuts it down and removes its listeners, cheats and shutdown hook. The {@link Cartridge}
     * object should <b>not</b> be used after calling this method.
     */
    public void eject() {
        shutdown();
        
        // clear the cartridge event listeners
        listenerList.clear();
        listeners = new CartridgeEventListener[0];
        
        // clear the cheats
        cheatHandler = null;
        
        if (shutdownHook != null) {
            try {
                // Unregistering the hook prevents shutdown() from running a second time at exit
                // after eject.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (final IllegalStateException ex) {
                // ignore. The VM is already shutting down.
            }
            shutdownHook = null;
        }
    }
    
    /**
     * Performs any activities needed for the given number of cycles.
     * 
     * @param cycles
     *            the current amount of cycles to emulate
     */
    public void update(final int cycles) {
        // default empty body
    }
    
    /**
     * Sets the cheat handler to intercept all writes before they happen. The cheat handler will keep track of
     * registered cheats and apply them to the cartridge if needed.
     * 
     * @param cheatHandler
     *            the cheat handler to use for cheats
     */
    public void setCheatHandler(final CheatHandler cheatHandler) {
        this.cheatHandler = cheatHandler;
    }
    
    /**
     * Resets the cartridge to a default state (only the static data from the ROM banks is retained).
     */
    public abstract void reset();
    
    /**
     * Returns whether the cartridge has SRAM.
     * 
     * @return {@code true} if the cartridge has SRAM; {@code false} otherwise
     */
    public abstract boolean hasSRAM();
    
    /**
     * Returns the SRAM.
     * 
     * @return the SRAM
     * @throws UnsupportedOperationException
     *             if the cartridge does not have SRAM
     */
    public abstract int[] getSRAM();
    
    /**
     * Returns the 8 bits of data located at the given address in this cartridge. If reading a value from SRAM and a
     * BATTERY or a non-functional RTC is present in the cartridge, this class also has to handle the values that
     * continue to be counted in the RTC.
     * 
     * @param address
     *            the address within the cartridge as if mapped into main memory. This is different from its physical
     *            address within the ROM data or SRAM.
     * @param cyclesPassed
     *            the time in cycles since the last time this method was called (to be used for updating the current RTC
     *            register. Does not have to be accurate.
     * @return the memory value at the given cartridge address
     * @throws IllegalArgumentException
     *             - if the given address is not an address within this cartridge
     */
    public abstract int readByte(int address, int cyclesPassed);
    
    /**
     * Notifies the listeners that a write to a non-standard address occurred.
     * 
     * @param address
     *            the address that was written to
     */
    protected final void fireNonStandardAddressWrite(final int address) {
        for (CartridgeEventListener listener : listeners) {
            listener.nonStandardAddressWrite(address);
        }
    }
    
    /**
     * Adds the specified listener to receive events from the {@code Cartridge}.
     * 
     * @param listener
     *            the {@code listener} to add
     */
    public final void addCartridgeEventListener(final CartridgeEventListener listener) {
        if (!listenerList.contains(listener)) {
            // New listeners are notified first. Adding a listener that is already present does
            // nothing.
            listenerList.addFirst(listener);
            listeners = listenerList.toArray(new CartridgeEventListener[listenerList.size()]);
        }
    }
    
    /**
     * Removes the specified listener so that it no longer receives events from the {@code Cartridge}.
     * 
     * @param listener
     *            the {@code listener} to remove
     */
    public final void removeCartridgeEventListener(final CartridgeEventListener listener) {
        if (listenerList.remove(listener)) {
            listeners = listenerList.toArray(new CartridgeEventListener[listenerList.size()]);
        }
    }
    
    /**
     * Writes the given data to the given address within the cartridge.
     * 
     * @param address
     *            the address within the cartridge as if mapped into main memory. This is different from its physical
     *            address within the ROM data or SRAM.
     * @param data
     *            the 8-bit value to write
     * @param numCyclesSinceLastUpdate
     *            the number of cycles that have passed since the last time that this method was called for the current
     *            <i>burst</i> of writes. This is used to track the number of cycles passed between each individual
     *            write e.g. in the case where disabling the RAM enable flag and disabling the BATTERY cartridge should
     *            only occur if both writes happened close enough to each other in time.
     * @throw IllegalArgumentException - if the given address is not an address within this cartridge
     */
    public abstract void processWrite(int address, int data, int numCyclesSinceLastUpdate);
    
    /**
     * Returns whether the given address represents a location in memory where only external bus reads occur. This is
     * easier to manage than returning which locations do allow writes already.
     * 
     * @param address
     *            the address in question
     * @return {@code true} if the given address is in ROM address space; {@code false} otherwise
     */
    public abstract boolean isROMaddress(int address);
    
    /**
     * Returns whether the given address represents a location in memory where SRAM is located. This is
     * easier to manage than returning which locations do allow writes already.
     * 
     * @param address
     *            the address in question
     * @return {@code true} if the given address is in SRAM address space; {@code false} otherwise
     */
    public abstract boolean isSRAMaddress(int address);
    
    /**
     * Maps the given address to its (first) physical location in memory.
     * 
     * @param address
     *            the address (within the cartridge's address space) to map
     * @return the corresponding address within the ROM buffer
     */
    public abstract int mapAddress(int address);
    
    /**
     * Maps the given address to its physical location in memory. This can be useful for games with more than one ROM
     * bank mapped to regular address ranges.
     * 
     * @param address
     *            the address (within the cartridge's address space) to map
     * @param offset
     *            the number of banks to offset the address's location by (this value should be determined by trial and
     *            error); specify {@code 0} to get the first physical location representing this cartridge address
     * @return the corresponding address within the ROM buffer.
     */
    public abstract int mapAddress(int address, int offset);
    
    /**
     * Shuts the cartridge down. This method is invoked when the cartridge is ejected and by the shutdown hook.
     */
    protected abstract void shutdown();
    
    public abstract int getBank0();
    
    public abstract int getBank1();
    
    public abstract int getBank2();
    
    public abstract int getBank3();
    
    public abstract int getBank(int ind);
    
    public abstract int getBankSize();
    
    public abstract boolean isSRAMenabled();
    
    public abstract int getSRAMbank();
    
    public abstract void setBank0(int num);
    
    public abstract void setBank1(int num);
    
    public abstract void setBank2(int num);
    
    public abstract void setBank3(int num);
    
    public abstract void setBank(int ind, int num);
    
    public abstract void setSRAMenabled(boolean on);
    
    public abstract void setSRAMbank(int num);
    
}
