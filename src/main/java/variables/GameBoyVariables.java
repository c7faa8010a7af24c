/*
 * Builds the debugger variable tree for a Game Boy with three scopes, PPU, APU and Game Boy, whose
 * arrays the static factories below create once and pass to AbstractVariables. Each register
 * variable is an anonymous AbstractVariable. Its getValue reads emulator state on every call, and
 * its setValue parses hex text and writes it back through gb.pokeByte. LCDC, STAT, IE and IF also
 * expose children that decode single bits, and the Input entry groups one child per button. For a
 * GameBoyColor the Game Boy scope gains two extra entries, and for a plain GameBoy it drops its
 * last three registers.
 */
package variables;

import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.util.LinkedHashMap;
import java.util.Map;

import system.GameBoy;
import system.GameBoyColor;

/**
 * An implementation of <code>Variables</code> for the Game Boy and
 * Game Boy Color systems.
 */
public final class GameBoyVariables extends AbstractVariables
{
    /**
     * Position i is the index passed to createPPURegisterVariable, so this order must match its
     * switch cases, and positions 0 and 1 also select the LCDC and STAT bit breakdowns.
     */
    private static final String[] PPU_REGISTER_NAMES =
    {
        "LCDC ($FF40)", "STAT ($FF41)", "SCY  ($FF42)", "SCX  ($FF43)",
        "LY   ($FF44)", "LYC  ($FF45)", "BGP  ($FF47)", "OBP0 ($FF48)",
        "OBP1 ($FF49)", "WY   ($FF4A)", "WX   ($FF4B)", 
    };
    /**
     * Position i must match case i in both switches of createAPUVariable, so NR50-NR52 come first
     * here rather than in address order.
     */
    private static final String[] APU_REGISTER_NAMES =
    {
        "NR50 ($FF24)", "NR51 ($FF25)", "NR52 ($FF26)", "NR10 ($FF10)",
        "NR11 ($FF11)", "NR12 ($FF12)", "NR13 ($FF13)", "NR14 ($FF14)",
        "NR21 ($FF16)", "NR22 ($FF17)", "NR23 ($FF18)", "NR24 ($FF19)",
        "NR30 ($FF1A)", "NR31 ($FF1B)", "NR32 ($FF1C)", "NR33 ($FF1D)",
        "NR34 ($FF1E)", "NR41 ($FF20)", "NR42 ($FF21)", "NR43 ($FF22)",
        "NR44 ($FF23)"
    };
    /**
     * The position is the button number passed to isButtonDown and setButtonDownOverride, and the
     * names are padded to equal width.
     */
    private static final String[] BUTTON_NAMES =
    {
        "A     ", "B     ", "SELECT", "START ", "RIGHT ", "LEFT  ", "UP    ", "DOWN  "
    };
    /**
     * Parallel to SYSTEM_VARIABLE_ADDRESS, and the last NUM_GAME_BOY_COLOR_VARIABLES names appear
     * only for a GameBoyColor.
     */
    private static final String[] SYSTEM_VARIABLE_NAMES =
    {
        "IE  ", "IF  ", "DIV ", "TIMA", "TMA ", "TAC ", "JOYP", "SB  ",
        "SC  ", "SVBK", "KEY1", "VBK ",
    };
    /**
     * Offsets below 0xFF00. createSystemVariable ORs them with 0xFF00 for the label and for
     * pokeByte, but reads gb.getMemory() at the bare offset. Entries 0 and 1 are also the bytes
     * that createInterruptVariables decodes.
     */
    private static final int[] SYSTEM_VARIABLE_ADDRESS =
    {
        0x00FF, 0x000F, 0x0004, 0x0005, 0x0006, 0x0007,
        0x0000, 0x0001, 0x0002, 0x0070, 0x004D, 0x004F
    };
    /**
     * Number of trailing SYSTEM_VARIABLE_NAMES entries (SVBK, KEY1, VBK) left out for a plain
     * GameBoy; the GameBoyColor array size also uses it.
     */
    private static final int NUM_GAME_BOY_COLOR_VARIABLES = 3;
    
    protected GameBoyVariables(final GameBoy gb)
    {
        super(GameBoyVariables.createVariables(gb));
    }
    
    private static Map<String, Variable[]> createVariables(final GameBoy gb)
    {
        // LinkedHashMap keeps insertion order, so in AbstractVariables scope 0 is PPU, 1 is APU
        // and 2 is Game Boy.
        final Map<String, Variable[]> variables = new LinkedHashMap<String, Variable[]>();
        
         variables.put("PPU", GameBoyVariables.createPPUVariables(gb));
         variables.put("APU", GameBoyVariables.createAPUVariables(gb));
         variables.put("Game Boy", GameBoyVariables.createSystemVariables(gb));
        
        return variables;
    }
    
    private static Variable[] createPPUVariables(final GameBoy gb)
    {
        final Variable[] variables = new Variable[PPU_REGISTER_NAMES.length];
        
        for (int i = 0; i < variables.length; i++)
        {
            variables[i] = GameBoyVariables.createPPURegisterVariable(gb, i);
        }
        
        return variables;
    }
    
    private static Variable createPPURegisterVariable(final GameBoy gb, final int index)
    {
        // The State is fetched once and captured by every variable built here, and each getValue
        // call reads the current register from it.
        final GBLCDController.State ppu = gb.getState().getLCDstate();
        // Bit names indexed by bit number, with row 0 for LCDC and row 1 for STAT. STAT's bit 0 is
        // null because bits 0 and 1 are shown together under Mode Flag.
        final String[][] bitNames =
        {
            {
                "BG/Window Display/Priority", "OBJ (Sprite) Display Enable",
                "OBJ (Sprite) Size", "BG Tile Map Display Select",
                "BG & Window Tile Data Select", "Window Display Enable",
                "Window Tile Map Display Select", "LCD Display Enable"
            },
            {
                null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt",
                "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt", "LYC=LY Coincidence Interrupt"
            }
        };
        // For each LCDC bit, the text for a 0 and for a 1, indexed by bit number.
        final String[][] lcdcBitValues =
        {
            {"Off", "On"}, {"Off", "On"}, {"8x8", "8x16"}, {"$9800-$9BFF", "$9C00-$9FFF"},
            {"$8800-97FF", "$8000-$8FFF"}, {"Off", "On"}, {"$9800-$9BFF", "$9C00-$9FFF"},
            {"Off", "On"}
        };
        // Indexed by STAT bits 0-1, so the values 0 to 3 pick one of these four names.
        final String[] modeNames = {"H-Blank", "V-Blank", "OAM", "Render"};
        Variable[] subVariables;
        
        // Only LCDC (index 0) and STAT (index 1) get bit children, and every other register gets
        // the empty array.
        if (index < bitNames.length)
        {
            // STAT drops the slot for its null bit 0, giving 6 children against LCDC's 8.
            subVariables = new Variable[index == 0 ? bitNames[index].length : bitNames[index].length - 1];
            
            for (int subIndex = 0; subIndex < subVariables.length; subIndex++)
            {
                // Children run from the high bit down. For LCDC, subIndex 0 is bit 7; for STAT,
                // subIndex 0 is bit 6 and subIndex 5 is bit 1.
                final int bitIndex = bitNames[index].length - 1 - subIndex;
                
                subVariables[subIndex] = new AbstractVariable("Bit " + bitIndex + " - " + bitNames[index][bitIndex])
                {
                    @Override
                    public String getValue()
                    {
                        if (index == 0) //LCDC
                        {
                            // Example: with LCDC at $91, bit 7 reads "1 (On)" and bit 4 reads "1
                            // ($8000-$8FFF)".
                            final int i = (ppu.getRegLCDC() >> bitIndex) & 0x01;
                            
                            return i + " (" + lcdcBitValues[bitIndex][i] + ")";
                        }
                        else
                        {
                            // Bits 3-6 are enable flags, bit 2 compares LYC with LY, and the bit-1
                            // entry shows the two mode bits together. For example, STAT at $85
                            // gives "1 (V-Blank)" for the mode and "LYC=LY" for bit 2.
                            if (bitIndex > 2)
                            {
                                return toEnabledString((ppu.getRegSTAT() & (0x01 << bitIndex)) != 0);
                            }
                            else if (bitIndex == 2)
                            {
                                return (ppu.getRegSTAT() & (0x01 << bitIndex)) != 0 ? "LYC=LY" : "LYC<>LY";
                            }
                            else
                            {
                                final int i = ppu.getRegSTAT() & 0x03;
                                
                                return i + " (" + modeNames[i] + ")";
                            }
                        }
                    }
                };
            }
        }
        else
        {
            subVariables = Variable.NO_VARIABLES;
        }
        
        return new AbstractVariable(String.format("%s", PPU_REGISTER_NAMES[index]))
        {
            @Override
            public String getValue()
            {
                int value;
                
                switch (index)
                {
                case 0: value = ppu.getRegLCDC(); break;
                case 1: value = ppu.getRegSTAT(); break;
                case 2: value = ppu.getRegSCY(); break;
                case 3: value = ppu.getRegSCX(); break;
                case 4: value = ppu.getRegLY(); break;
                case 5: value = ppu.getRegLYC(); break;
                case 6: value = ppu.getRegBGP(); break;
                case 7: value = ppu.getRegOBP0(); break;
                case 8: value = ppu.getRegOBP1(); break;
                case 9: value = ppu.getRegWY(); break;
                case 10: value = ppu.getRegWX(); break;
                // Not reached for the indices built from PPU_REGISTER_NAMES, whose 11 entries
                // match cases 0-10.
                default: throw new ArrayIndexOutOfBoundsException(index);
                }
                
                // Always "$" plus at least two uppercase hex digits, so 145 shows as "$91".
                return "$" + String.format("%02X", value);
            }
            
            @Override
            public boolean isEditable()
            {
                return true;
            }
            
            @Override
            public void setValue(final String s)
            {
                try
                {
                    // Every "$" is stripped and the rest is read as base 16, so "$91" and "91"
                    // both write 145. Null or unparsable text is caught below and nothing is
                    // written.
                    final int value = Integer.parseInt(s.replace("$", ""), 16);
                    
                    switch (index)
                    {
                    // Each case writes to the address shown in the matching PPU_REGISTER_NAMES
                    // label, so reordering that array means reordering these cases too.
                    case 0: gb.pokeByte(0xFF40, value); break;
                    case 1: gb.pokeByte(0xFF41, value); break;
                    case 2: gb.pokeByte(0xFF42, value); break;
                    case 3: gb.pokeByte(0xFF43, value); break;
                    case 4: gb.pokeByte(0xFF44, value); break;
                    case 5: gb.pokeByte(0xFF45, value); break;
                    case 6: gb.pokeByte(0xFF47, value); break;
                    case 7: gb.pokeByte(0xFF48, value); break;
                    case 8: gb.pokeByte(0xFF49, value); break;
                    case 9: gb.pokeByte(0xFF4A, value); break;
                    case 10: gb.pokeByte(0xFF4B, value); break;
                    default: break;
                    }
                }
                catch (final Exception e)
                {
                    
                }
            }

            @Override
            public Variable[] getVariables()
            {
                // Returns the same array on every call, which is the bit breakdown for LCDC and
                // STAT and empty for the other registers.
                return subVariables;
            }
        };
    }
    
    private static Variable[] createAPUVariables(final GameBoy gb)
    {
        final Variable[] variables = new Variable[APU_REGISTER_NAMES.length];
        
        for (int i = 0; i < variables.length; i++)
        {
            variables[i] = GameBoyVariables.createAPUVariable(gb, i);
        }
        
        return variables;
    }
    
    private static Variable createAPUVariable(final GameBoy gb, final int index)
    {
        // Captured once, like the PPU state, and read on each getValue call.
        final GBSoundController.State apu = gb.getState().getSoundState();
        
        return new AbstractVariable(String.format("%s", APU_REGISTER_NAMES[index]))
        {
            @Override
            public String getValue()
            {
                int value;
                
                // Case numbers are positions in APU_REGISTER_NAMES, so this order must follow that
                // array.
                switch (index)
                {
                case 0: value = apu.getRegNR50(); break;
                case 1: value = apu.getRegNR51(); break;
                case 2: value = apu.getRegNR52(); break;
                case 3: value = apu.getRegNR10(); break;
                case 4: value = apu.getRegNR11(); break;
                case 5: value = apu.getRegNR12(); break;
                case 6: value = apu.getRegNR13(); break;
                case 7: value = apu.getRegNR14(); break;
                case 8: value = apu.getRegNR21(); break;
                case 9: value = apu.getRegNR22(); break;
                case 10: value = apu.getRegNR23(); break;
                case 11: value = apu.getRegNR24(); break;
                case 12: value = apu.getRegNR30(); break;
                case 13: value = apu.getRegNR31(); break;
                case 14: value = apu.getRegNR32(); break;
                case 15: value = apu.getRegNR33(); break;
                case 16: value = apu.getRegNR34(); break;
                case 17: value = apu.getRegNR41(); break;
                case 18: value = apu.getRegNR42(); break;
                case 19: value = apu.getRegNR43(); break;
                case 20: value = apu.getRegNR44(); break;
                default: throw new ArrayIndexOutOfBoundsException(index);
                }
                
                return "$" + String.format("%02X", value);
            }
            
            @Override
            public boolean isEditable()
            {
                return true;
            }
            
            @Override
            public void setValue(final String s)
            {
                try
                {
                    // Same parsing as the PPU setter: "$" is removed, the text is read as hex, and
                    // failures write nothing.
                    final int value = Integer.parseInt(s.replace("$", ""), 16);
                    
                    switch (index)
                    {
                    // Each case writes to the address shown in the matching APU_REGISTER_NAMES
                    // label.
                    case 0: gb.pokeByte(0xFF24, value); break;
                    case 1: gb.pokeByte(0xFF25, value); break;
                    case 2: gb.pokeByte(0xFF26, value); break;
                    case 3: gb.pokeByte(0xFF10, value); break;
                    case 4: gb.pokeByte(0xFF11, value); break;
                    case 5: gb.pokeByte(0xFF12, value); break;
                    case 6: gb.pokeByte(0xFF13, value); break;
                    case 7: gb.pokeByte(0xFF14, value); break;
                    case 8: gb.pokeByte(0xFF16, value); break;
                    case 9: gb.pokeByte(0xFF17, value); break;
                    case 10: gb.pokeByte(0xFF18, value); break;
                    case 11: gb.pokeByte(0xFF19, value); break;
                    case 12: gb.pokeByte(0xFF1A, value); break;
                    case 13: gb.pokeByte(0xFF1B, value); break;
                    case 14: gb.pokeByte(0xFF1C, value); break;
                    case 15: gb.pokeByte(0xFF1D, value); break;
                    case 16: gb.pokeByte(0xFF1E, value); break;
                    case 17: gb.pokeByte(0xFF20, value); break;
                    case 18: gb.pokeByte(0xFF21, value); break;
                    case 19: gb.pokeByte(0xFF22, value); break;
                    case 20: gb.pokeByte(0xFF23, value); break;
                    default: break;
                    }
                }
                catch (final Exception e)
                {
                    
                }
            }
        };
    }
    
    private static Variable[] createSystemVariables(final GameBoy gb)
    {
        final GameBoy.State gbState = gb.getState();
        // The runtime class alone decides whether the color-only registers and the Double Speed
        // and DMG Mode entries appear.
        final boolean isColor = gb instanceof GameBoyColor;
        // Slot 0 holds Input. A GameBoyColor gets 1 + 12 + 3 - 1 = 15 slots, and a plain GameBoy
        // gets 1 + 12 - 3 = 10.
        final Variable[] variables =
            new Variable[1 + (isColor ? SYSTEM_VARIABLE_NAMES.length + NUM_GAME_BOY_COLOR_VARIABLES - 1 :
                                        SYSTEM_VARIABLE_NAMES.length - NUM_GAME_BOY_COLOR_VARIABLES)];
        
        variables[0] = GameBoyVariables.createInputVariable(gb);
        
        for (int i = 1; i < variables.length; i++)
        {
            // With 15 slots, slots 1-12 hold the 12 registers. Slot 13 first receives the null
            // that index 12 returns, and on this last pass Double Speed overwrites it and DMG Mode
            // fills slot 14.
            if (i + 1 == variables.length && isColor)
            {
                variables[variables.length - 2] = new AbstractVariable("Double Speed")
                {
                    @Override
                    public String getValue()
                    {
                        // Bit 0 of the high-RAM byte at $4D, the KEY1 offset in
                        // SYSTEM_VARIABLE_ADDRESS, appends " (Preparing Switch)".
                        return (gbState.isDoubleSpeed() ? "Enabled" : "Disabled") +
                                ((gbState.getHRam()[0x4D] & 0x01) != 0 ? " (Preparing Switch)" : "");
                    }
                };
                variables[variables.length - 1] = new AbstractVariable("DMG Mode")
                {
                    @Override
                    public String getValue()
                    {
                        return toEnabledString(gbState.isDmgMode());
                    }
                };
            }
            else
            {
                // For a plain GameBoy, i runs from 1 to 9, so only registers 0-8 (IE through SC)
                // are shown.
                variables[i] = GameBoyVariables.createSystemVariable(gb, i - 1); //minus one for button state
            }
        }
        
        return variables;
    }
    
    private static Variable createInputVariable(final GameBoy gb)
    {
        final Variable[] variables = new Variable[BUTTON_NAMES.length];
        
        for (int i = 0; i < variables.length; i++)
        {
            // An anonymous class can capture only an effectively final local, so each button keeps
            // its own copy of the changing loop index.
            final int button = i;
            
            variables[button] = new AbstractVariable(BUTTON_NAMES[button], "Boolean")
            {
                @Override
                public String getValue()
                {
                    return Boolean.toString(gb.isButtonDown(button));
                }

                @Override
                public boolean isEditable()
                {
                    return true;
                }

                @Override
                public void setValue(final String s)
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other text, null included, sets the override to false.
                    gb.setButtonDownOverride(button, Boolean.parseBoolean(s));
                }
            };
        }
        return new AbstractVariable("Input")
        {
            @Override
            public String getValue()
            {
                // The group node has no value of its own, so the inherited getDisplayValue also
                // returns null.
                return null;
            }
            
            @Override
            public Variable[] getVariables()
            {
                return variables;
            }
        };
    }
    
    private static Variable createSystemVariable(final GameBoy gb, final int i)
    {
        // Indices past the address table return null, and createSystemVariables reaches this once
        // for a GameBoyColor, where the null is overwritten.
        if (i >= SYSTEM_VARIABLE_ADDRESS.length)
        {
            return null;
        }
        
        final int[] memory = gb.getMemory();
        final int address = SYSTEM_VARIABLE_ADDRESS[i];
        final Variable[] subVariables;
        
        // Only IE (0) and IF (1) get per-interrupt bit children.
        switch (i)
        {
        case 0: case 1: subVariables = createInterruptVariables(gb, i); break;
        default: subVariables = Variable.NO_VARIABLES; break;
        }
        // The label adds the full address, so the DIV offset 0x0004 becomes "DIV  ($FF04)".
        return new AbstractVariable(String.format("%s ($%04X)", SYSTEM_VARIABLE_NAMES[i], 0xFF00 | address))
        {
            @Override
            public String getValue()
            {
                // Reads the memory array at the bare offset, while setValue writes through
                // pokeByte at 0xFF00 | offset.
                return "$" + String.format("%02X", memory[address]);
            }
            
            @Override
            public boolean isEditable()
            {
                return true;
            }
            
            @Override
            public void setValue(final String s)
            {
                try
                {
                    // Same hex parsing as the register setters, and text that does not parse
                    // writes nothing.
                    final int value = Integer.parseInt(s.replace("$", ""), 16);
                    
                    gb.pokeByte(0xFF00 | address, value);
                }
                catch (final Exception e)
                {
                    
                }
            }
            
            @Override
            public Variable[] getVariables()
            {
                return subVariables;
            }
        };
    }
    
    private static Variable[] createInterruptVariables(final GameBoy gb, final int msbAddressIndex)
    {
        final String[] interruptNames =
            {
                "V-Blank Interrupt", "LCD STAT Interrupt", "Timer Interrupt",
                "Serial Interrupt", "Joypad Interrupt",
            };
        final Variable[] variables = new Variable[interruptNames.length];
        // Index 0 is IE, so a set bit reads as enabled; index 1 is IF, so a set bit reads as
        // requested.
        final String meaning = msbAddressIndex == 0 ? " (Enabled)" : " (Requested)";
        final int[] memory = gb.getMemory();
        final int address = SYSTEM_VARIABLE_ADDRESS[msbAddressIndex];
        
        for (int i = 0; i < interruptNames.length; i++)
        {
            final int bitIndex = i;

            variables[i] = new AbstractVariable(interruptNames[i])
            {
                @Override
                public String getValue()
                {
                    // Example: if the byte is $05, V-Blank (bit 0) reads "1 (Enabled)" under IE
                    // and Serial (bit 3) reads "0".
                    final int bit = (memory[address] >> bitIndex) & 0x01;
                    
                    return bit + (bit != 0 ? meaning : "");
                }
            };
        }
        
        return variables;
    }
}
