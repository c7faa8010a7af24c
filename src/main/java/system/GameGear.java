package system;

import components.cartridge.SMSCartridge;
import components.communication.GearToGear;
import components.video.GGVDP;
import components.video.SMS2VDP;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

/**
 * Game Gear built on the Master System. Outside SMS mode it handles ports 0-6 itself. In SMS mode
 * only writes to port 2 stay here, and everything else goes to MasterSystem.
 */
public class GameGear extends MasterSystem {

    /**
     * Values of ports $00-$06.
     */
    private final int regs[] = {0xC0, 0x7F, 0xFF, 0x00, 0xFF, 0x00, 0xFF};
    /**
     * Region to report for reads to port $00.
     */
    private final int region;
    /**
     * Whether to support SMS-mode or not.
     */
    private final boolean smsMode;
    /**
     * Returned by getErrorCodes() as this shared array, so it is the same for every instance.
     */
    private static final int ERROR_CODES[] = {3, 0, 1};
    /**
     * Cached so that createEmuliciousBIOS() always returns one instance. isEmuliciousBIOS()
     * depends on that identity.
     */
    private static SMSCartridge emuliciousBIOSgg;
    /**
     * The GearToGear instance.
     */
    private GearToGear gearToGear;

    public GameGear(SMSDisplayWindow parent, SMSSoundOutput audio, int region, boolean inSMSmode) {
        super(parent, audio);

        this.region = region;
        // vdp comes from createVDP(), which returns a GGVDP, so the cast holds.
        this.smsMode = inSMSmode;
        ((GGVDP) vdp).setSMSmode(inSMSmode);
    }

    /**
     * A BIOS similar to the Emulicious BIOS, but simplified.
     */
    public static SMSCartridge createEmuliciousBIOS() {
        // Return the cached image so that the identity check in isEmuliciousBIOS() keeps working.
        if (emuliciousBIOSgg != null) {
            return emuliciousBIOSgg;
        }
        // 0x400 bytes fills the 0x0000-0x03FF BIOS window used by readByte and isROMaddress. Unset
        // bytes stay 0, the Z80 NOP, so gaps in the code run through.
        int[] rom = new int[0x400];

        // ---------------- Code start
        // Disable interrupts
        rom[0x0000] = 0xF3; // 0f3 - DI

        // ---------------- Clear WorkRAM 0xC000 - 0xDFFF
        // Fill with 0
        rom[0x000D] = 0x21; // 021 - LD HL,0C000h
        // Z80 operands are little-endian, so 0x00, 0xC0 is 0xC000. The routine writes L (0x00) to
        // 0xC000. LDIR then copies each byte one address up. BC = 0x1FEF copies fill
        // 0xC001-0xDFEF, leaving 0xDFF0-0xDFFF untouched.
        rom[0x000E] = 0x00;
        rom[0x000F] = 0xC0;
        rom[0x0010] = 0x11; // 011 - LD DE,0C001h
        rom[0x0011] = 0x01;
        rom[0x0012] = 0xC0;
        rom[0x0013] = 0x01; // 001 - LD BC,01FEF
        rom[0x0014] = 0xEF;
        rom[0x0015] = 0x1F;
        rom[0x0016] = 0x75; // 075 - LD [HL],L
        rom[0x0017] = 0xED; // 0ED
        rom[0x0018] = 0xB0; // 0B0 - LDIR

        // ---------------- Initialise stack pointer
        rom[0x0019] = 0x31; // 031 - LD SP,0DFF0
        // Bytes 0xF0, 0xDF give SP = 0xDFF0, the first byte above the cleared area.
        rom[0x001A] = 0xF0;
        rom[0x001B] = 0xDF;

        // ---------------- Write VDP register data to the control port
        rom[0x0048] = 0x21; // 021 - LD HL,03E9
        // HL points at the table at 0x03E9. In BC, C = 0xBF is the output port and B = 0x16 the
        // count: 22 bytes, 0x03E9-0x03FE, so 11 value/register pairs.
        rom[0x0049] = 0xE9;
        rom[0x004A] = 0x03;
        rom[0x004B] = 0x01; // 001 - LD BC,016BF
        rom[0x004C] = 0xBF;
        rom[0x004D] = 0x16;
        rom[0x004E] = 0xED; // 0ED
        rom[0x004F] = 0xB3; // 0B3 - OTIR

        // ---------------- Copy the routine at 0x00F2 into RAM
        rom[0x00E4] = 0x21; // 021 - LD HL,00F2
        // Copies 8 bytes, exactly 0x00F2-0x00F9. If that routine grows, BC must grow with it.
        rom[0x00E5] = 0xF2;
        rom[0x00E6] = 0x00;
        rom[0x00E7] = 0x11; // 011 - LD DE,0C800
        rom[0x00E8] = 0x00;
        rom[0x00E9] = 0xC8;
        rom[0x00EA] = 0x01; // 001 - LD BC,8
        rom[0x00EB] = 0x08;
        rom[0x00EC] = 0x00;
        rom[0x00ED] = 0xED; // 0ED
        rom[0x00EE] = 0xB0; // 0B0 - LDIR

        // ---------------- Continue in RAM
        rom[0x00EF] = 0xC3; // 0C3 - JP 0C800
        // Jump to the copy at 0xC800, so the routine keeps running from RAM while it writes port
        // 0x3E and then restarts at 0x0000.
        rom[0x00F0] = 0x00;
        rom[0x00F1] = 0xC8;

        // ---------------- Routine run from RAM
        rom[0x00F2] = 0x3E; // 03E - LD A,0A8
        rom[0x00F3] = 0xA8;
        rom[0x00F4] = 0x32; // 032 - LD [0C000],A
        rom[0x00F5] = 0x00;
        rom[0x00F6] = 0xC0;
        rom[0x00F7] = 0xD3; // 0D3 - OUT [03E],A
        rom[0x00F8] = 0x3E;
        // RST 0 continues at address 0x0000.
        rom[0x00F9] = 0xC7; // 0C7 - RST 0

        // ---------------- VDP register data (value, register)
        rom[0x03E9] = 0x16;
        // Each register index is sent as 0x80 plus the register number, 0x80-0x8A, after its
        // value. Byte 0x03FF is not part of the table.
        rom[0x03EA] = 0x80;
        rom[0x03EB] = 0xA0;
        rom[0x03EC] = 0x81;
        rom[0x03ED] = 0xFF;
        rom[0x03EE] = 0x82;
        rom[0x03EF] = 0xFF;
        rom[0x03F0] = 0x83;
        rom[0x03F1] = 0xFF;
        rom[0x03F2] = 0x84;
        rom[0x03F3] = 0xFF;
        rom[0x03F4] = 0x85;
        rom[0x03F5] = 0xFF;
        rom[0x03F6] = 0x86;
        rom[0x03F7] = 0x00;
        rom[0x03F8] = 0x87;
        rom[0x03F9] = 0x00;
        rom[0x03FA] = 0x88;
        rom[0x03FB] = 0x00;
        rom[0x03FC] = 0x89;
        rom[0x03FD] = 0xFF;
        rom[0x03FE] = 0x8A;

        emuliciousBIOSgg = new SMSCartridge(rom) {

            @Override
            public int readByte(int address, int time) {
                // Reads beyond the 1 KiB image give 0xFF instead of indexing past the array.
                if (address < getRom().length) {
                    return super.readByte(address, time);
                }

                return 0xFF;
            }

            /**
             * ROM - only allows reads.
             */
            @Override
            public void processWrite(int address, int value, int time) {
            }
        };

        return emuliciousBIOSgg;
    }

    /**
     * Returns false, and does nothing, while an NMI is still pending, so repeated requests do not
     * pile up.
     */
    public boolean assertNmi() {
        if (cpu.getState().isNmiPending()) {
            // already generating an NMI
            return false;
        }

        // clear then assert the NMI line
        cpu.setInterruptLine(2, false);
        // Dropping the line first means this assert is always a change from low to high, even if
        // the line was left high.
        cpu.setInterruptLine(2, true);

        return true;
    }

    public void setGearToGear(GearToGear gearToGear) {
        this.gearToGear = gearToGear;
    }

    @Override
    protected boolean isEmuliciousBIOS() {
        // Identity check. It only works because createEmuliciousBIOS() hands out one cached
        // instance.
        return bios == emuliciousBIOSgg;
    }

    @Override
    protected SMS2VDP createVDP() {
        // Used by the MasterSystem setup. The constructor casts the result to GGVDP.
        return new GGVDP();
    }

    @Override
    protected boolean isPauseButtonPressed() {
        if (smsMode) {
            return super.isPauseButtonPressed();
        }

        // no pause button outside SMS mode
        return false;
    }

    /**
     * Derived only from the BIOS flag. The cartridgeEnabled field is not consulted.
     */
    @Override
    public boolean isCartridgeEnabled() {
        // cartridge enabled if the BIOS is not
        return !isBiosEnabled();
    }

    @Override
    public void reset() {
        super.reset();

        // After the base reset the cartridge is switched on again.
        cartridgeEnabled = true;
    }

    @Override
    public boolean isROMaddress(int addr) {
        // With the BIOS on, 0x0000-0x03FF belongs to the BIOS, so only addresses from 0x400 up can
        // count as ROM.
        if (isBiosEnabled()) {
            // BIOS mapped from 0x0000-0x03FF
            if (addr >= 0x400 && super.isROMaddress(addr)) {
                return true;
            }

            return false;
        }

        return super.isROMaddress(addr);
    }

    @Override
    public int readByte(int addr, int time) {
        // The flags are narrowed so that the base read picks the source by address. For example,
        // 0x0200 reads the BIOS and 0x8000 reads the cartridge. Both flags are set true
        // afterwards, whatever cartridgeEnabled was before.
        if (isBiosEnabled()) {
            // BIOS mapped from 0x0000-0x03FF
            biosEnabled = addr < 0x400;
            cartridgeEnabled = addr >= 0x400;

            int value = super.readByte(addr, time);

            // re-enable the BIOS / cartridge
            cartridgeEnabled = true;
            biosEnabled = true;

            return value;
        }

        return super.readByte(addr, time);
    }

    @Override
    public int readPort(int port, int time) {
        if (!smsMode) {
            // Console trace of port reads while no link is attached. Port 0 is left out.
            if (port > 0 && port < 0x40 && this.gearToGear == null) {
                System.out.println("Read from port " + Integer.toHexString(port));
            }

            // Port 6 fires its read event here, and its case below returns without firing again.
            // Ports 0-5 fire inside their own paths, so each read fires once.
            if (port == 6) {
                firePortRead(port, regs[port], time);
            }

            switch (port) {
                case 0:
                    // start button
                    // 0 is pressed
                    firePortRead(port, region | ((buttons.isStartButtonPressed() ? 0 : 1) << 7), time);
                    // Bit 7 is 0 while Start is held and 1 otherwise, ORed over region. Start up
                    // gives region | 0x80, and Start held gives region unchanged. regs[0] is never
                    // read back.
                    return region | ((buttons.isStartButtonPressed() ? 0 : 1) << 7);
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return readGearToGear(port, time);
                case 6:
                    return regs[6];
                default:
                    // do nothing
            }
        }

        return super.readPort(port, time);
    }

    /**
     * Ports 1-5. With a link, the value comes from the other unit. Without one, it is whatever was
     * last written to regs.
     */
    private int readGearToGear(int port, int time) {
        // If Gear to Gear mode is enabled, read the input from the linked Game Gear.
        // Otherwise, return the last value stored for the port.
        int data = this.gearToGear != null ? gearToGear.readPort(port, time) : regs[port];

        firePortRead(port, data, time);

        return data;
    }

    @Override
    public void writePort(int port, int value, int time) {
        // Port 2 is handled here even in SMS mode. All other SMS-mode writes go to MasterSystem.
        if (!smsMode || port == 0x02) {
            // Events only for ports 0-6. Other ports are left to the base class.
            if (port <= 6) {
                firePortWritten(port, value, time);
            }

            switch (port) {
                case 0:
                    // update the value
                    regs[port] = value;
                    System.out.println(Integer.toHexString(value) + "\t-->\t" + Integer.toHexString(port));
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // If Gear to Gear mode is enabled, write the data to the linked Game Gear.
                    if (this.gearToGear != null) {
                        // notify GearToGear to offload the data
                        gearToGear.writePort(port, value, time);
                    } else {
                        // The value is kept so that a later read of this port returns it.
                        regs[port] = value;
                        System.out.println(Integer.toHexString(value) + "\t-->\t" + Integer.toHexString(port));
                    }
                    break;
                case 6:
                    // update the value
                    regs[port] = value;
                    // PSG input
                    psg.processInput(port, value, time);
                    break;
                default:
                    // Ports above 6 outside SMS mode.
                    super.writePort(port, value, time);
            }
        } else {
            // SMS mode
            super.writePort(port, value, time);
        }

        // Every port write, in either mode, leaves the cartridge enabled.
        cartridgeEnabled = true;
    }

    @Override
    public int execute(int cycles) {
        int remainder = super.execute(cycles);

        if (gearToGear != null) {
            // super.execute returns the unused cycles, so the link advances by the cycles actually
            // run. For example, 1000 requested with 12 left advances it by 988.
            gearToGear.update(cycles - remainder);
        }

        return remainder;
    }

    @Override
    public void shutdown() {
        super.shutdown();

        if (gearToGear != null) {
            // The link is closed after the system.
            gearToGear.shutdown();
        }
    }

    @Override
    public String palAddressToString(int absoluteAddress) {
        // 32 bytes per palette. Address 0x45 gives "PAL2:05".
        return String.format("PAL%X:%02X", absoluteAddress / 32,
                absoluteAddress & 0x1F);
    }

    @Override
    public int[] getErrorCodes() {
        return ERROR_CODES;
    }

}
