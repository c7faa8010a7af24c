/*
 * Assembles LR35902 source by extending the Z80 assembler: mnemonics and operand forms specific to
 * this CPU are matched first and turned into opcodes here, and everything else falls through to
 * the inherited Z80 `assemble`. The `createInstruction` overrides build every instruction through
 * `LR35902Instruction`, dropping prefix and displacement where those are not forwarded. After the
 * Z80 fallback, a result with opcode 0x32 or 0x3A is re-encoded as 0xEA or 0xFA, keeping its
 * argument. The forms handled directly return early, so they never reach that remapping.
 */
package assembler;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.LR35902Parser;
import assembler.parsers.Z80Parser;
import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;

public class LR35902Assembler extends Z80Assembler {

    /**
     * The `LR35902Parser` supplied here produces the LR35902 opcode and register-pair tokens that
     * `assemble` tests for before falling back.
     */
    public LR35902Assembler(ExpressionEvaluator evaluator) {
        super(new LR35902Parser(), evaluator);
    }
    
    @Override
    protected Z80Instruction createInstruction(int opCode) {
        return LR35902Instruction.getInstance(opCode);
    }
    
    @Override
    protected Z80Instruction createInstruction(int opCode, int prefix) {
        return LR35902Instruction.getInstance(opCode, prefix);
    }
    
    /**
     * The operand is dropped, so this yields the same instruction as the opcode with only the
     * prefix.
     */
    @Override
    protected Z80Instruction createInstruction(int opCode, int prefix, int operand) {
        return LR35902Instruction.getInstance(opCode, prefix);
    }
    
    /**
     * Only opcode, operand and length are forwarded; prefix and displacement are ignored. Callers
     * here pass 0x100 (no displacement) as displacement and the operand's width of 1 or 2 as
     * length.
     */
    @Override
    protected Z80Instruction createInstruction(
            int opCode, int prefix, int displacement, int operand, int length) {
        return LR35902Instruction.getInstance(opCode, operand, length);
    }
    
    @Override
    protected Z80Instruction assemble(Token[] tokens) {

        // Mnemonics that exist only on the LR35902 are checked first and always return from inside
        // this switch.
        if (tokens[0] instanceof LR35902Parser.OpCode) {

            switch ((LR35902Parser.OpCode) tokens[0]) {

                // Register A as the first operand selects 0x3A, and any other first operand
                // selects 0x32. Returning here bypasses the 0x32/0x3A remapping at the end of the
                // method.
                case LDD:

                    if (tokens[1] == Z80Parser.Register.A) {
                        return createInstruction(0x3A);
                    }

                    return createInstruction(0x32);

                case LDI:
                    
                    if (tokens[1] == Z80Parser.Register.A) {
                        return createInstruction(0x2A);
                    }

                    return createInstruction(0x22);

                case LDH:
                    
                    // With A first, the source is either register C (0xF2) or a one-byte constant
                    // (0xF0). Otherwise the destination decides between 0xE2 and 0xE0 in the same
                    // way.
                    if (tokens[1] == Z80Parser.Register.A) {
                        
                        if (tokens[2] == Z80Parser.Register.C) {
                            return createInstruction(0xF2);
                        }
                        
                        return createInstruction(
                                0xF0, 0, 0x100, evaluate((ConstantToken) tokens[2]), 1);
                    }

                    if (tokens[1] == Z80Parser.Register.C) {
                        return createInstruction(0xE2);
                    }

                    return createInstruction(
                            0xE0, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);

                case STOP:
                    return createInstruction(0x10);
                    
                case SWAP:
                    // 0xCB is passed as the prefix, which the override above forwards as the
                    // instruction's prefix. The register index fills the low bits, so
                    // register index 7 gives 0x37.
                    return createInstruction(0x30 | registerIndex(tokens[1]), 0xCB);
                    
                case RETI:
                    return createInstruction(0xD9);

                default:
                    break;
            }
        }

        // Shared Z80 mnemonics that have LR35902-only forms are matched here; any form not matched
        // breaks out to the base assembler.
        switch ((Z80Parser.OpCode) tokens[0]) {

            case LD:

                // An indirect HLI or HLD destination gives 0x22 or 0x32, and the same pairs as a
                // source give 0x2A or 0x3A below, matching the LDI and LDD encodings.
                if (tokens[1] instanceof IndirectRegisterPair) {

                    Token registerPair =
                            ((IndirectRegisterPair) tokens[1]).getRegisterPair();

                    if (registerPair == LR35902Parser.LR35902RegisterPair.HLI) {
                        return createInstruction(0x22);
                    }

                    if (registerPair == LR35902Parser.LR35902RegisterPair.HLD) {
                        return createInstruction(0x32);
                    }
                }

                // The length check comes before `tokens[2]` is read, so shorter token arrays skip
                // this test.
                if (tokens.length == 3 &&
                        tokens[2] instanceof IndirectRegisterPair) {

                    Token registerPair =
                            ((IndirectRegisterPair) tokens[2]).getRegisterPair();

                    if (registerPair == LR35902Parser.LR35902RegisterPair.HLI) {
                        return createInstruction(0x2A);
                    }

                    if (registerPair == LR35902Parser.LR35902RegisterPair.HLD) {
                        return createInstruction(0x3A);
                    }
                }

                // A constant address with SP as the source takes a two-byte operand.
                if (tokens[1] instanceof IndirectConstantToken &&
                        tokens[2] == Z80Parser.RegisterPair.SP) {

                    return createInstruction(0x08, 0,
                            0x100, evaluate((IndirectConstantToken) tokens[1]), 2);
                }

                // Four-token forms: register C first chooses 0xE2 or 0xF2 by whether the next
                // token is an indirect constant, and HL first takes `tokens[3]` as a one-byte
                // operand for 0xF8.
                if (tokens.length == 4) {

                    if (tokens[1] == Z80Parser.Register.C) {

                        if (tokens[2] instanceof IndirectConstantToken) {
                            return createInstruction(0xE2);
                        }

                        return createInstruction(0xF2);
                    }

                    if (tokens[1] == Z80Parser.RegisterPair.HL) {
                        return createInstruction(
                                0xF8, 0, 0x100, evaluate((ConstantToken) tokens[3]), 1);
                    }
                }

                break;

            case ADD:

                // With one operand, a constant gives 0xC6 with a byte, and a register ORs its
                // index into 0x80, so index 2 gives 0x82.
                if (tokens.length == 2) {

                    if (tokens[1] instanceof ConstantToken) {
                        return createInstruction(
                                0xC6, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                    }

                    return createInstruction(0x80 | registerIndex(tokens[1]));

                } else {

                    // Only SP plus a constant is handled here (0xE8); other two-operand ADD forms
                    // go to the base assembler.
                    if (tokens[1] == Z80Parser.RegisterPair.SP) {
                        return createInstruction(
                                0xE8, 0, 0x100, evaluate((ConstantToken) tokens[2]), 1);
                    }
                }

                break;

            case ADC:

                // Reading the last token accepts both the one-operand and the two-operand
                // spelling. A register at index 3 gives 0x88 | 3 = 0x8B.
                if (tokens[tokens.length - 1] instanceof ConstantToken) {
                    return createInstruction(
                            0xCE, 0, 0x100, evaluate((ConstantToken) tokens[tokens.length - 1]), 1);
                }

                return createInstruction(0x88 | registerIndex(tokens[tokens.length - 1]));

            case SBC:

                if (tokens[tokens.length - 1] instanceof ConstantToken) {
                    return createInstruction(
                            0xDE, 0, 0x100, evaluate((ConstantToken) tokens[tokens.length - 1]), 1);
                }

                return createInstruction(0x98 | registerIndex(tokens[tokens.length - 1]));

            default:
                break;
        }

        // The Z80 encoding is used for everything not matched above, through the overridden
        // `createInstruction` hooks.
        Z80Instruction instruction = super.assemble(tokens);
        
        // Z80 "LD (nn),A" and "LD A,(nn)" map to different opcodes on the LR35902
        if (instruction.getOpCode() == 0x32) {
            // The address argument from the Z80 result is carried over with a length of two bytes.
            return createInstruction(0xEA, 0, 0x100, instruction.getArg(), 2);
        }
        
        if (instruction.getOpCode() == 0x3A) {
            return createInstruction(0xFA, 0, 0x100, instruction.getArg(), 2);
        }
        
        // Every other opcode from the base assembler is returned unchanged.
        return instruction;
    }
}
