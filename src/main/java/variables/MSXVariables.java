/*
 * Builds a tree of Variable objects that shows an MSX machine's state as text: the device in each
 * memory page, the video chip's scanline, address and registers, and the 64 FM sound registers.
 * createVariables puts the three groups into an ordered map and hands it to the superclass. Each
 * entry is an anonymous AbstractVariable whose getValue reads, on every call, the state objects
 * fetched once when the tree is built. Register entries are editable, and setValue writes through
 * the MSX object rather than the state object. Registers 0, 1, 8 and 9 get one child per bit, and
 * register 0x12 gets two signed offsets.
 */
package variables;

import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import system.MSX;

/** Variables for MSX systems. */
public final class MSXVariables extends AbstractVariables {

    private static final int NUM_MSX1_REGISTERS = 8;
    /**
     * Register labels indexed by register number. Slots 0x18 to 0x1F are never filled and stay
     * null, so those registers are labelled with their number alone.
     */
    private static final String[] VDP_REGISTER_NAMES;

    static {
        VDP_REGISTER_NAMES = new String[47];
        VDP_REGISTER_NAMES[0x00] = "Mode register 0";
        VDP_REGISTER_NAMES[0x01] = "Mode register 1";
        VDP_REGISTER_NAMES[0x02] = "Name Table Base Address";
        VDP_REGISTER_NAMES[0x03] = "Color Table Base Address";
        VDP_REGISTER_NAMES[0x04] = "Pattern Generator Table Base Address";
        VDP_REGISTER_NAMES[0x05] = "Sprite Attribute Table Base Address";
        VDP_REGISTER_NAMES[0x06] = "Sprite Pattern Generator Table Base Address";
        VDP_REGISTER_NAMES[0x07] = "Color Register";
        VDP_REGISTER_NAMES[0x08] = "Mode register 2";
        VDP_REGISTER_NAMES[0x09] = "Mode register 3";
        VDP_REGISTER_NAMES[0x0A] = "Color Table Base Address High";
        VDP_REGISTER_NAMES[0x0B] = "Sprite Attribute Base Address High";
        VDP_REGISTER_NAMES[0x0C] = "Inverse/Blink Text Color";
        VDP_REGISTER_NAMES[0x0D] = "Blinking Period";
        VDP_REGISTER_NAMES[0x0E] = "VRAM Address High";
        VDP_REGISTER_NAMES[0x0F] = "Status Register Index";
        VDP_REGISTER_NAMES[0x10] = "Palette Index";
        VDP_REGISTER_NAMES[0x11] = "Register Pointer";
        VDP_REGISTER_NAMES[0x12] = "Display Adjust";
        VDP_REGISTER_NAMES[0x13] = "Interrupt Line";
        VDP_REGISTER_NAMES[0x14] = "Color Burst Register 1";
        VDP_REGISTER_NAMES[0x15] = "Color Burst Register 2";
        VDP_REGISTER_NAMES[0x16] = "Color Burst Register 3";
        VDP_REGISTER_NAMES[0x17] = "Display Offset";
        VDP_REGISTER_NAMES[0x20] = "Source X Low";
        VDP_REGISTER_NAMES[0x21] = "Source X High";
        VDP_REGISTER_NAMES[0x22] = "Source Y Low";
        VDP_REGISTER_NAMES[0x23] = "Source Y High";
        VDP_REGISTER_NAMES[0x24] = "Destination X Low";
        VDP_REGISTER_NAMES[0x25] = "Destination X High";
        VDP_REGISTER_NAMES[0x26] = "Destination Y Low";
        VDP_REGISTER_NAMES[0x27] = "Destination Y High";
        VDP_REGISTER_NAMES[0x28] = "Number of X Dots Low";
        VDP_REGISTER_NAMES[0x29] = "Number of X Dots High";
        VDP_REGISTER_NAMES[0x2A] = "Number of Y Dots Low";
        VDP_REGISTER_NAMES[0x2B] = "Number of Y Dots High";
        VDP_REGISTER_NAMES[0x2C] = "Data";
        VDP_REGISTER_NAMES[0x2D] = "Argument Register";
        VDP_REGISTER_NAMES[0x2E] = "Command Register";
    }

    /** Creates a new MSXVariables instance. */
    protected MSXVariables(final MSX msx) {
        // The map is built by a static method because it must exist before the superclass
        // constructor runs.
        super(createVariables(msx));
    }

    /** Creates the variables. */
    private static Map<String, Variable[]> createVariables(final MSX msx) {
        // A LinkedHashMap keeps the groups in insertion order: MSX, then VDP, then YM2413.
        final Map<String, Variable[]> variables = new LinkedHashMap<>();
        variables.put("MSX", createSystemVariables(msx));
        variables.put("VDP", createVDPVariables(msx));
        variables.put("YM2413", createFMVariables(msx));
        return variables;
    }

    /** Creates the VDP variables. */
    private static Variable[] createVDPVariables(final MSX msx) {
        final TMS9918A.State vdp = msx.getState().getVDPstate();
        final Variable[] registers = createVDPRegisterVariables(vdp, msx);
        // The count in this text comes from msx.getNumberOfVdpRegisters() and is fixed when the
        // tree is built, so it does not follow later changes.
        final String lengthString = "[" + registers.length + "]";
        final Variable[] variables = new Variable[] {
                new AbstractVariable("Scanline") {

                    @Override
                    public String getValue() {
                        return Integer.toString(vdp.getLine());
                    }

                },
                new AbstractVariable("VDP Address") {

                    @Override
                    public String getValue() {
                        // The register address is shown as four hex digits with a "$" prefix, for
                        // example 0x3800 becomes "$3800".
                        return String.format("$%04X", Integer.valueOf(vdp.getRegAddress()));
                    }

                },
                new AbstractVariable("VDP Registers") {

                    @Override
                    public String getValue() {
                        return lengthString;
                    }

                    @Override
                    public Variable[] getVariables() {
                        return registers;
                    }

                }
            };
        return variables;
    }

    /** Creates the VDP register variables. */
    private static Variable[] createVDPRegisterVariables(final TMS9918A.State vdp, final MSX msx) {
        // The number of entries comes from the machine, not from the label table, so registers
        // past the named ones are still listed.
        final Variable[] variables = new Variable[msx.getNumberOfVdpRegisters()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = createVDPRegisterVariable(vdp, i, msx);
        }
        return variables;
    }

    /** Creates a VDP register variable. */
    private static Variable createVDPRegisterVariable(final TMS9918A.State vdp, final int index, final MSX msx) {
        // Name rows for registers 0 and 1, lowest bit first. Since the two-bit marker is
        // Integer.MAX_VALUE for these rows, each name j is labelled and read as bit j.
        String[][] bits = {
                { "External video input", "Mode M3", "Mode M4",   "Mode M5", "H-Blank Interrupt Enable", "Light pen/mouse on", "DiGitize mode" },
                { "Sprite zoom", "Sprite size", "Unused", "Mode M2", "Mode M1", "V-Blank Interrupt Enable", "Screen output control", "VRAM size control" }
            };
        // Name rows for registers 8 and 9. Each row has seven names for eight bits, because one
        // name covers a two-bit field whose position is set at the marker below.
        String[][] bits1 = {
                { "BW", "Disable OBJ Sprites", "VRAM Size and Speed", "Color Bus Direction", "Transparent From Palette", "Lightpen Select", "Mouse Select" },
                { "Dot Clock Direction", "NTSC", "Even Odd Display", "Interlace", "Simultaneous Mode", "Unused", "Overscan" }
            };
        // Without MSX2, register 0 keeps only its first two names (bits 0 and 1) and register 1
        // keeps seven (bits 0 to 6).
        if (!msx.isMSX2()) {
            bits[0] = Arrays.copyOf(bits[0], 2);
            bits[1] = Arrays.copyOf(bits[1], 7);
        }
        final Variable[] subVariables;
        // Only registers 0, 1, 8 and 9 match, because bits has 2 rows and bits1 has 2 rows.
        if (index < bits.length || (index >= 8 && index - 8 < bits1.length)) {
            final int row = index < bits.length ? index : index - 8;
            final String[][] selBits = index < bits.length ? bits : bits1;
            // The marker is the name index of the two-bit field: 2 for register 8 and 4 for
            // register 9. Names above it are shifted up one bit. For register 8, name 2 reads bits
            // 2 and 3 together, name 3 is labelled and read as bit 4, and name 6 is bit 7.
            final int indexOf2bits = index < bits.length ? Integer.MAX_VALUE : index == 8 ? 2 : 4;
            subVariables = new Variable[selBits[row].length];
            for (int i = 0; i < subVariables.length; i++) {
                // Children are filled from the highest name down, so the top bit is listed first.
                final int j = subVariables.length - 1 - i;
                subVariables[i] = new AbstractVariable("Bit " + (j > indexOf2bits ? j + 1 : j) + " - " + selBits[row][j]) {

                    @Override
                    public String getValue() {
                        // Worked example: register 9 holds 0x30 and j is 4, the two-bit field. The
                        // shift by 4 gives 3, and masking with 0b11 shows "3". For j = 5 the code
                        // reads bit 6, which is 0.
                        return Integer.toString((vdp.getReg(index) >> (j > indexOf2bits ? j + 1 : j)) & (j == indexOf2bits ? 0b11 : 1));
                    }

                };
            }
        } else if (index == 0x12) {
            // Register 0x12 holds two signed 4-bit values: the low nibble is horizontal and the
            // high nibble is vertical.
            Variable[] sub = {
                    new AbstractVariable("Horizontal") {

                        @Override
                        public String getValue() {
                            int value = vdp.getReg(index);
                            // The nibble is sign-extended by negating its bit 3. For value 0x0E:
                            // value & 8 is 8, which becomes -8, and -8 | 6 gives -2.
                            return Integer.toString((-(value & 8)) | (value & 7));
                        }

                    },
                    new AbstractVariable("Vertical") {

                        @Override
                        public String getValue() {
                            int value = vdp.getReg(index);
                            return Integer.toString((-((value >> 4) & 8)) | ((value >> 4) & 7));
                        }

                    }
                };

            // This branch returns its own variable early, so subVariables is never assigned on
            // this path.
            return new AbstractVariable(VDP_REGISTER_NAMES[index] != null ? "[" + index + "] - " + VDP_REGISTER_NAMES[index] : "[" + index + "]") {

                @Override
                public String getValue() {
                    return String.format("$%02X", Integer.valueOf(vdp.getReg(index)));
                }

                @Override
                public String getDisplayValue() {
                    int b = vdp.getReg(index);
                    // Both offsets are shown after the raw byte. For 0x3E this gives "$3E (-2,
                    // 3)".
                    return String.format("$%02X (%d, %d)", Integer.valueOf(b), Integer.valueOf((-(b & 8)) | (b & 7)), Integer.valueOf((-((b >> 4) & 8)) | ((b >> 4) & 7)));
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public void setValue(final String value) {
                    try {
                        // A leading "$" is stripped and the rest is read as hex, so "$1F" and "1F"
                        // both write 31. Any exception from parsing or writing is caught, so input
                        // that is not hex writes nothing.
                        final int val = Integer.parseInt(value.replace("$", ""), 16);
                        msx.setVdpReg(index, val);
                    } catch (Exception e) {
                        // just ignore it
                    }
                }

                @Override
                public Variable[] getVariables() {
                    return sub;
                }

            };
        } else {
            // All other registers have no child variables.
            subVariables = Variable.NO_VARIABLES;
        }

        return new AbstractVariable(VDP_REGISTER_NAMES[index] != null ? "[" + index + "] - " + VDP_REGISTER_NAMES[index] : "[" + index + "]") {

            @Override
            public String getValue() {
                return String.format("$%02X", Integer.valueOf(vdp.getReg(index)));
            }

            @Override
            public String getDisplayValue() {
                int address = toVDPaddress(msx, index);
                // When the register maps to a table address, that address is shown after the byte,
                // for example "$0E ($3800)". A result of -1 shows only the byte.
                return address >= 0 ? String.format("$%02X ($%04X)", Integer.valueOf(vdp.getReg(index)), Integer.valueOf(address)) : String.format("$%02X", Integer.valueOf(vdp.getReg(index)));
            }

            @Override
            public boolean isEditable() {
                return true;
            }

            @Override
            public void setValue(final String value) {
                try {
                    final int val = Integer.parseInt(value.replace("$", ""), 16);
                    msx.setVdpReg(index, val);
                } catch (Exception e) {
                    // just ignore it
                }
            }

            @Override
            public Variable[] getVariables() {
                return subVariables;
            }

        };
    }

    /** Returns the corresponding VDP address for the VDP register index. */
    static int toVDPaddress(final MSX msx, final int index) {
        // Pairs of registers share an address getter: 0x03 and 0x0A both give the color table
        // address, and 0x05 and 0x0B both give the sprite attribute table address. Every other
        // register returns -1.
        switch (index) {
        case 0x02:
            return msx.getScreenMapBaseAddress();
        case 0x03:
        case 0x0A:
            return msx.getColorTableAddress();
        case 0x04:
            return msx.getPatternGeneratorTableAddress();
        case 0x05:
        case 0x0B:
            return msx.getSpriteAttributeTableAddress();
        case 0x06:
            return msx.getSpritePatternAddress();
        case 0x0E:
            return msx.getVRAMaddress();
        default:
            return -1;
        }
    }

    /** Creates the FM variables. */
    private static Variable[] createFMVariables(final MSX msx) {
        final YM2413.State fm = msx.getState().getFMstate();
        // The 64 FM registers are labelled "[0]" to "[63]". Each one reads from the FM state and
        // writes through msx.setFmReg.
        final Variable[] variables = new Variable[64];
        for (int i = 0; i < variables.length; i++) {
            final int index = i;
            variables[i] = new AbstractVariable("[" + i + "]") {

                @Override
                public String getValue() {
                    return String.format("$%02X", Integer.valueOf(fm.getReg(index)));
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public void setValue(final String value) {
                    try {
                        final int val = Integer.parseInt(value.replace("$", ""), 16);
                        msx.setFmReg(index, val);
                    } catch (Exception e) {
                        // just ignore it
                    }
                }

            };
        }
        return variables;
    }

    /** Creates the system variables. */
    private static Variable[] createSystemVariables(final MSX msx) {
        // There is one read-only entry for each of the four memory pages, 0 to 3.
        final Variable[] variables = new Variable[4];
        for (int i = 0; i < variables.length; i++) {
            final int index = i;
            variables[i] = new AbstractVariable("Page " + i) {

                @Override
                public String getValue() {
                    // The text shown is the name the MSX object reports for the device currently
                    // in this page.
                    return msx.getDeviceName(index);
                }

            };
        }
        return variables;
    }

}
