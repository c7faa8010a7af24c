/*
 * Builds a tree of Variable objects that shows a Master System's state as text: which slots and
 * devices are enabled, the video chip's scanline, address and eleven registers, and the PSG and FM
 * sound registers. createVariables fills an ordered map, adding the FM group only when the machine
 * reports FM hardware, and passes it to the superclass. Each entry is an anonymous
 * AbstractVariable that reads the state objects fetched once at construction each time its value
 * is asked for. Register entries parse hex text and write through the MasterSystem object.
 */
package variables;

import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.LinkedHashMap;
import java.util.Map;

import system.MasterSystem;

/** Variables for Master system. */
public final class MasterSystemVariables extends AbstractVariables {

    /**
     * The length of this array (11) sets how many video registers are listed, and its entries
     * label them in order.
     */
    private static final String[] VDP_REGISTER_NAMES = { "Mode Control No. 1", "Mode Control No. 2", "Name Table Base Address", "Color Table Base Address", "Pattern Generator Table Base Address", "Sprite Attribute Table Base Address", "Sprite Pattern Generator Table Base Address", "Overscan/Backdrop Color", "Background X Scroll", "Background Y Scroll", "Line counter" };

    /** Creates a new MasterSystemVariables instance. */
    protected MasterSystemVariables(final MasterSystem sms) {
        super(createVariables(sms));
    }

    /** Creates the variables. */
    private static Map<String, Variable[]> createVariables(final MasterSystem sms) {
        // Insertion order fixes the group order. "FM" is absent, not empty, when hasFM() is false.
        final Map<String, Variable[]> variables = new LinkedHashMap<>();
        variables.put("Master System", createSystemVariables(sms));
        variables.put("VDP", createVDPVariables(sms));
        variables.put("PSG", createPSGVariables(sms));
        if (sms.hasFM()) {
            variables.put("FM", createFMVariables(sms));
        }
        return variables;
    }

    /** Creates the VDP variables. */
    private static Variable[] createVDPVariables(final MasterSystem sms) {
        final TMS9918A.State vdp = sms.getState().getVDPstate();
        final Variable[] registers = createVDPRegisterVariables(vdp, sms);
        // Unlike the MSX version, the count shown here is the label table length, which always
        // matches the number of register entries.
        final String lengthString = "[" + VDP_REGISTER_NAMES.length + "]";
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
    private static Variable[] createVDPRegisterVariables(final TMS9918A.State vdp, final MasterSystem sms) {
        // One entry per named register, indices 0 to 10.
        final Variable[] variables = new Variable[VDP_REGISTER_NAMES.length];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = createVDPRegisterVariable(vdp, i, sms);
        }
        return variables;
    }

    /** Creates a VDP register variable. */
    private static Variable createVDPRegisterVariable(final TMS9918A.State vdp, final int index, final MasterSystem sms) {
        // Bit names for registers 0 and 1, lowest bit first. Register 1 has seven names, so its
        // bit 7 gets no child.
        final String[][] bits = {
                { "Sync enable", "Extra height enable/TMS9918 mode select", "Mode 4 enable", "Shift sprites left 8 pixels", "Enable line interrupts", "Hide leftmost 8 pixels", "Horizontal scroll lock", "Vertical scroll lock" },
                { "Doubled (stretched) sprites", "Large (tiled) sprites", "Unused", "240-line mode/TMS9918 mode select", "224-line mode/TMS9918 mode select", "Enable frame interrupts", "Enable display" }
            };
        final Variable[] subVariables;
        // Only registers 0 and 1 get per-bit children. Here name j maps straight to bit j, with no
        // two-bit fields.
        if (index < bits.length) {
            subVariables = new Variable[bits[index].length];
            for (int i = 0; i < subVariables.length; i++) {
                final int j = subVariables.length - 1 - i;
                // j counts down from the top name, so the children are listed highest bit first.
                subVariables[i] = new AbstractVariable("Bit " + j + " - " + bits[index][j]) {

                    @Override
                    public String getValue() {
                        // For example, register 1 holding 0x60 shows "1" for bits 6 and 5 and "0"
                        // for the rest.
                        return Integer.toString((vdp.getReg(index) >> j) & 1);
                    }

                };
            }
        } else {
            subVariables = Variable.NO_VARIABLES;
        }
        // Labels use two hex digits, for example "[$0A] - Line counter".
        return new AbstractVariable(String.format("[$%02X] - %s", Integer.valueOf(index), VDP_REGISTER_NAMES[index])) {

            @Override
            public String getValue() {
                return String.format("$%02X", Integer.valueOf(vdp.getReg(index)));
            }

            @Override
            public String getDisplayValue() {
                // Registers 2 to 6 show their table address after the byte. All others show only
                // the byte.
                int address = toVDPaddress(sms, index);
                return address >= 0 ? String.format("$%02X ($%04X)", Integer.valueOf(vdp.getReg(index)), Integer.valueOf(address)) : String.format("$%02X", Integer.valueOf(vdp.getReg(index)));
            }

            @Override
            public boolean isEditable() {
                return true;
            }

            @Override
            public void setValue(final String value) {
                try {
                    // A leading "$" is stripped and the rest is parsed as hex. Any exception is
                    // caught, so bad text writes nothing.
                    final int val = Integer.parseInt(value.replace("$", ""), 16);
                    sms.setVdpReg(index, val);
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
    static int toVDPaddress(final MasterSystem sms, final int index) {
        // Each of registers 2 to 6 maps to exactly one table address. A result of -1 tells
        // getDisplayValue to show the byte alone.
        switch (index) {
        case 0x02:
            return sms.getScreenMapBaseAddress();
        case 0x03:
            return sms.getColorTableAddress();
        case 0x04:
            return sms.getPatternGeneratorTableAddress();
        case 0x05:
            return sms.getSpriteAttributeTableAddress();
        case 0x06:
            return sms.getSpritePatternAddress();
        default:
            return -1;
        }
    }

    /** Creates the PSG variables. */
    private static Variable[] createPSGVariables(final MasterSystem sms) {
        final SN76489.State psg = sms.getState().getPSGstate();
        // Eight PSG entries: volume and tone for each of three channels, then noise volume and
        // noise.
        final Variable[] variables = new Variable[8];
        for (int i = 0; i < variables.length; i++) {
            final int index = i;
            variables[i] = new AbstractVariable(getPSGRegisterName(index)) {

                @Override
                public String getValue() {
                    // Index 7 is the noise register and is checked first, so the tone rule below
                    // never reads a fourth tone channel.
                    if (index == 7) {
                        return String.format("$%02X", Integer.valueOf(psg.getRegNoise()));
                    }
                    // Odd indices show channel index/2's tone in four hex digits, and even indices
                    // show its volume in decimal. For example, index 3 reads tone 1 and index 6
                    // reads volume 3, the noise channel's volume.
                    return (index & 1) != 0 ? String.format("$%04X", Integer.valueOf(psg.getRegTone(index / 2))) : Integer.toString(psg.getRegVolume(index / 2));
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public void setValue(final String value) {
                    try {
                        final int val = Integer.parseInt(value.replace("$", ""), 16);
                        sms.setPsgReg(index, val);
                    } catch (Exception e) {
                        // just ignore it
                    }
                }

            };
        }
        return variables;
    }

    /** Returns the name for the given register index. */
    private static String getPSGRegisterName(final int i) {
        // Indices 6 and 7 are named for the noise channel. Below that, index 4 gives "Square Wave
        // Channel 3 Volume" and index 5 gives "Square Wave Channel 3 Frequency".
        if (i >= 6) {
            return (i & 1) != 0 ? "Noise Channel" : "Noise Channel Volume";
        } else {
            return "Square Wave Channel " + (i / 2 + 1) + ((i & 1) != 0 ? " Frequency" : " Volume");
        }
    }

    /** Creates the FM variables. */
    private static Variable[] createFMVariables(final MasterSystem sms) {
        final YM2413.State fm = sms.getState().getFMstate();
        // This follows the same 64-register layout as the MSX FM group, but writes through
        // sms.setFmReg.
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
                        sms.setFmReg(index, val);
                    } catch (Exception e) {
                        // just ignore it
                    }
                }

            };
        }
        return variables;
    }

    /** Creates the system variables. */
    private static Variable[] createSystemVariables(final MasterSystem sms) {
        final MasterSystem.State state = sms.getState();
        // These entries are read-only. Each reads one flag from the state fetched above.
        return new Variable[] {
            new AbstractVariable("Enabled Slots") {

                @Override
                public String getValue() {
                    // Each enabled slot adds its name and a space, so the text keeps a trailing
                    // space and is empty when no slot is enabled.
                    String s = "";
                    if (state.isBiosEnabled()) {
                        s += "BIOS ";
                    }
                    if (state.isCardEnabled()) {
                        s += "Card ";
                    }
                    if (state.isCartridgeEnabled()) {
                        s += "Cartridge ";
                    }
                    return s;
                }

            },
            new AbstractVariable("RAM") {

                @Override
                public String getValue() {
                    // toEnabledString comes from the superclass and turns the flag into the text
                    // shown.
                    return toEnabledString(state.isRamEnabled());
                }

            },
            new AbstractVariable("IO") {

                @Override
                public String getValue() {
                    return toEnabledString(state.isIoEnabled());
                }

            },
            new AbstractVariable("PSG") {

                @Override
                public String getValue() {
                    return toEnabledString(state.isPsgEnabled());
                }

            },
            new AbstractVariable("FM") {

                @Override
                public String getValue() {
                    return toEnabledString(state.isFmEnabled());
                }

            },
        };
    }

}
