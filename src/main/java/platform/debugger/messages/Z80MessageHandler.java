/*
 * Expands %...% placeholders in a message into values read from a debuggable system. handleMessage
 * finds each placeholder and passes its text to evaluate, which handles the ZEROCLKS and ALLREGS
 * keywords. Otherwise evaluate parses an expression whose variables resolve to registers, register
 * halves, memory bytes and named counters and banks. A placeholder followed by two semicolons
 * becomes a conditional that picks one of two texts. ZEROCLKS stores the current counter in
 * counterReference for a later LASTCLKS, so that field carries state between messages handled by
 * the same instance; subclasses change values through the protected hooks.
 */
package platform.debugger.messages;

import components.video.TMS9918A;

import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import platform.debugger.SystemDebugger;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.MSX;
import system.MasterSystem;

public class Z80MessageHandler implements MessageHandler {

    private static Z80MessageHandler instance;

    /**
     * Every function call in an expression evaluates to 0 and is reported as constant and
     * non-boolean.
     */
    private static final FunctionProvider functions = new FunctionProvider() {

        @Override
        public int call(String function, int[] params) {
            return 0;
        }

        @Override
        public boolean isConstant(String function) {
            return true;
        }

        @Override
        public boolean isBoolean(String function) {
            return false;
        }

    };

    /**
     * Counter value saved by ZEROCLKS; LASTCLKS reports the masked distance from it.
     */
    protected int counterReference;

    /**
     * Package-private, so outside code obtains the handler through getInstance.
     */
    Z80MessageHandler() {}

    public static Z80MessageHandler getInstance() {
        if (instance == null)
            instance = new Z80MessageHandler();

        return instance;
    }

    @Override
    public String handleMessage(EmulatableSystem system, String message) {
        // A lone % with no partner stays in the text unchanged.
        int index = message.indexOf('%');
        int end = message.indexOf('%', index + 1);
        while (end >= 0) {
            // Finds the second semicolon after the closing percent; if there is no first one,
            // next is -1.
            int first = message.indexOf(';', end + 1);
            int next = first < 0 ? -1 : message.indexOf(';', first + 1);
            int rest;
            // The two semicolons may sit anywhere after the closing percent. For example, "%A%1;0;
            // end" has percents at 0 and 2 and semicolons at 4 and 6, so end becomes 7 and
            // "A%1;0;" is evaluated as a conditional.
            if (next > 0)
                rest = end = next + 1; // Skip past second semicolon
            else
                rest = end + 1; // Skip past closing percent sign

            // The system must be a DebuggableSystem or this cast throws, and an empty "%%" expands
            // to nothing.
            message = message.substring(0, index) + evaluate((DebuggableSystem) system,
                    message.substring(index + 1, end)) + message.substring(Math.min(message.length(), rest));

            // Scanning restarts at the beginning of the rewritten message, so a replacement
            // containing '%' is scanned again.
            index = message.indexOf('%'); end = message.indexOf('%', index + 1);
        }

        return message;
    }

    private String evaluate(DebuggableSystem system, String message) {
        // Returning early on empty text also keeps the charAt calls below from failing.
        if (message.isEmpty())
            return message;

        if ("ZEROCLKS".equals(message)) {
            // Yields no text and only records the reference point for LASTCLKS.
            counterReference = getCounter(system);
            return "";
        } else if ("ALLREGS".equals(message))
            return allRegsToString(system);

        final VariableProvider provider = new VariableProvider() {

            @Override
            public int readValue(int address, boolean dm, boolean opcode) {
                // Memory reads go through peekByte, and every other lookup except getValue throws
                // UnsupportedOperationException.
                return system.peekByte(address);
            }

            @Override
            public int readLocation(String device, int offset, boolean decimal) throws UnknownVariableException {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getBankAt(int address) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int mapBank(int memoryBank, int page) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isConstantRead(int address) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isConstant(String variable) throws UnknownVariableException {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getValue(String variable, boolean subElements) throws UnknownVariableException {
                // Names of one or two letters match register names case-insensitively, in array
                // order, and one letter of a two-letter register selects its high or low byte. For
                // example, BC = 0x1234 gives B = 0x12 and C = 0x34.
                if (variable.length() <= 2) {
                    final String[] registers = system.getRegisterNames();
                    for (int i = 0; i < registers.length; i++)
                        if (registers[i].equalsIgnoreCase(variable))
                            return system.getRegisterValue(i);
                        else if (registers[i].length() == 2) {
                            if (registers[i].substring(0, 1).equalsIgnoreCase(variable))
                                return system.getRegisterValue(i) >> 8;
                            else if (registers[i].substring(1).equalsIgnoreCase(variable))
                                return system.getRegisterValue(i) & 0xFF;
                        }
                }

                // The remaining names must match exactly, including case.
                if ("SCANLINE".equals(variable))
                    return system.getScanline();
                if ("ROMBANK".equals(variable))
                    return getRomBank(system);
                if ("SRAMBANK".equals(variable))
                    return getSramBank(system);
                if ("VRAMBANK".equals(variable))
                    return getVramBank(system);
                if ("WRAMBANK".equals(variable))
                    return getWramBank(system);
                if ("TOTALCLKS".equals(variable))
                    return getCounter(system);
                if ("CLKS2VBLANK".equals(variable))
                    return calcCyclesUntilVBlank((DebuggableSystem) system);
                // Masking lets the difference wrap with the counter: with mask 0x1FFFF, reference
                // 0x1FFF0 and counter 10, the result is 26.
                if ("LASTCLKS".equals(variable))
                    return (getCounter(system) - counterReference) & getCounterMask(system);

                throw new UnknownVariableException(variable);
            }

        };

        // Conditional specified as <expression>%<true text>;<false text>;
        if (message.charAt(message.length() - 1) == ';') {
            // For "A%1;0;", the expression is "A", the true text is "1" and the false text is "0".
            final int firstPercent = message.indexOf('%'),
                    secondPercent = message.indexOf(';', firstPercent),
                    thirdPercent = message.indexOf(';', secondPercent + 1);
            final String trueValue = message.substring(firstPercent + 1, secondPercent),
                    falseValue = message.substring(secondPercent + 1, thirdPercent);
            message = message.substring(0, firstPercent);
            try {
                // Expressions starting with '(' get an "@" prefix before parsing. An unknown
                // variable returns the expression text, while a parse error is printed and the
                // expression falls through to numeric evaluation below.
                return new Expression(message.charAt(0) == '(' ? "@" + message : message, SystemDebugger.getTokenizer())
                        .isTrue(provider, functions) ? trueValue : falseValue;
            } catch (UnknownVariableException e) {
                return message;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        try {
            // Values print as uppercase hex with at least two digits, so 5 gives "05" and 0x1234
            // gives "1234".
            return String.format("%02X", new Expression(message.charAt(0) == '(' ? "@" + message : message, SystemDebugger.getTokenizer())
                    .getValue(provider, functions));
        } catch (UnknownVariableException e) {
            return message;
        } catch (ParseException e) {
            e.printStackTrace();
            return message;
        }
    }

    protected String allRegsToString(DebuggableSystem system) {
        // AF, BC, DE, HL, IX, IY, SP, PC
        return String.format("af=%04X bc=%04X de=%04X hl=%04X ix=%04X iy=%04X sp=%04X pc=%04X",
                system.getRegisterValue(3),
                system.getRegisterValue(0),
                system.getRegisterValue(1),
                system.getRegisterValue(2),
                system.getRegisterValue(4),
                system.getRegisterValue(5),
                system.getRegisterValue(6),
                system.getPrevPC());
    }

    protected int calcCyclesUntilVBlank(DebuggableSystem system) {
        // MasterSystem is tested first, and systems of neither kind return 0.
        if (system instanceof MasterSystem)
            return calcCyclesUntilVBlank((MasterSystem) system);
        else if (system instanceof MSX)
            return calcCyclesUntilVBlank((MSX) system);
        else
            return 0;
    }

    private static int calcCyclesUntilVBlank(MasterSystem system) {
        // Exactly 3,546,895 cycles per second selects 313 lines and any other rate selects 262;
        // the MSX version below tests its rate the other way round.
        final int lines = (system.getCyclesPerSecond() == 3_546_895 ? 313 : 262);
        final TMS9918A.State vdp = system.getState().getVDPstate();
        final int timer = vdp.getTimer();
        if (vdp.getLine() > 192)
            return timer + ((lines - vdp.getLine() - 1) + 192) * 228;
        else if (vdp.getLine() < 192)
            return timer + ((192 - vdp.getLine() - 1) * 228);
        else
            return timer;
    }

    private static int calcCyclesUntilVBlank(MSX msx) {
        // Any rate other than 3,579,545 selects 313 lines; the rest of the calculation matches the
        // MasterSystem version.
        final int lines = (msx.getCyclesPerSecond() != 3_579_545 ? 313 : 262);
        final TMS9918A.State vdp = msx.getState().getVDPstate();
        final int timer = vdp.getTimer();
        if (vdp.getLine() > 192)
            return timer + ((lines - vdp.getLine() - 1) + 192) * 228;
        else if (vdp.getLine() < 192)
            return timer + ((192 - vdp.getLine() - 1) * 228);
        else
            return timer;
    }

    protected int getRomBank(DebuggableSystem system) {
        return system.getBank2();
    }

    protected int getSramBank(DebuggableSystem system) {
        return system.getSRAMbank();
    }

    protected int getVramBank(DebuggableSystem system) {
        return 0;
    }

    protected int getWramBank(DebuggableSystem system) {
        return 0;
    }

    protected int getCounter(DebuggableSystem system) {
        // Cycles into the current frame, taken as the frame length minus the distance to VBlank.
        return system.getCyclesPerFrame() - calcCyclesUntilVBlank(system);
    }

    protected int getCounterMask(DebuggableSystem system) {
        // Wraps LASTCLKS to 17 bits.
        return 0x1FFFF;
    }

}
