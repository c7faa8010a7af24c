/*
 * Turns one line of Z80 assembly text into a Z80Instruction. The parser first splits the text into
 * tokens, and the first token is always the opcode. assemble(Token[]) switches on that opcode and
 * picks an encoding from the types of the operand tokens that follow. It builds the opcode value
 * by OR-ing a fixed bit pattern with register, register-pair, condition or bit-number indices from
 * the static helpers. Prefix bytes (0xcb, 0xed, 0xdd, 0xfd) and any evaluated constants go to the
 * protected createInstruction overloads, which all delegate to Z80Instruction.getInstance.
 */
package assembler;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;
import assembler.parsers.Z80Parser;
import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;
import platform.debugger.EvaluateException;

/**
 * Z80 assembler that can convert assembly code into machine code.
 */
public class Z80Assembler {

    /**
     * Used only by assemble(String) to turn source text into the token array that the token-based
     * assemble switches on.
     */
    private final Z80Parser parser;
    /**
     * Resolves the raw text of constant tokens to ints in evaluate; unknown-identifier and
     * evaluate failures from it become 0 there.
     */
    private final ExpressionEvaluator expressionEvaluator;

    /**
     * Takes any parser, so a subclass can supply its own; the public constructor always passes a
     * new Z80Parser.
     */
    protected Z80Assembler(Z80Parser parser, ExpressionEvaluator expressionEvaluator) {
        this.parser = parser;
        this.expressionEvaluator = expressionEvaluator;
    }

    /**
     * Create a Z80 assembler.
     *
     * @param expressionEvaluator  Expression evaluator that can evaluate constants and expressions during assembling.
     */
    public Z80Assembler(ExpressionEvaluator expressionEvaluator) {
        this(new Z80Parser(), expressionEvaluator);
    }

    /**
     * Assemble assembly code into machine code.
     *
     * @param assemblyCode  A string containing a Z80 instruction written in assembly code.
     * @return              The resulting instruction, represented by a Z80Instruction object.
     * @throws ParseException  Parsing exception that is thrown when the provided code was incorrect assembly code.
     */
    public Z80Instruction assemble(String assemblyCode) throws ParseException {
        // A ParseException can only come from the parser here. The token-based overload declares
        // no checked exceptions, but its index helpers throw IllegalArgumentException for operands
        // they have no index for.
        return assemble(parser.parse(assemblyCode));
    }

    // Convert the tokens into valid machine code
    protected Z80Instruction assemble(Token[] tokens) {
        // tokens[0] is cast straight to OpCode. Every case returns, so an opcode without a case
        // falls through to the final return.
        switch ((Z80Parser.OpCode) tokens[0]) {
            case ADC:
                if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // ADC HL,rr uses the 0xed prefix, with the source pair index in bits 4-5. ADC
                    // HL,DE gives 0x40 | 1<<4 | 0xa = 0x5a.
                    return createInstruction(0x40 | registerPairIndex(tokens[2]) << 4 | 0xa, 0xed);
                } else if (tokens[2] instanceof ConstantToken) {
                    // ADC A,n gives 0xce with a one-byte immediate. The value goes in the second
                    // operand slot, and 0x100 fills the first.
                    return createInstruction(0xce, 0, 0x100, evaluate((ConstantToken) tokens[2]), 1);
                } else {
                    // Register or (HL)/(IX+d)/(IY+d) source. The displacement constant, when
                    // present, is tokens[3]; otherwise 0x100 is passed. ADC A,(IX+5) gives 0x88|6
                    // = 0x8e with prefix 0xdd and operand 5.
                    return createInstruction(0x88 | registerIndex(tokens[2]), registerPrefix(tokens[2]),
                            tokens.length > 3 ? evaluate((ConstantToken) tokens[3]) : 0x100);
                }
            case ADD:
                if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // The prefix comes from the destination pair and the index from the source
                    // pair. ADD IX,BC gives 0x09 with prefix 0xdd, and ADD IX,IX gives 0x29
                    // because IX shares HL's index 2.
                    return createInstruction(registerPairIndex(tokens[2]) << 4 | 9, registerPairPrefix(tokens[1]));
                } else if (tokens[2] instanceof ConstantToken) {
                    // ADD A,n gives 0xc6 with a one-byte immediate, laid out like ADC A,n.
                    return createInstruction(0xc6, 0, 0x100, evaluate((ConstantToken) tokens[2]), 1);
                } else {
                    // Same layout as ADC A,r, with base 0x80. ADD A,IYL gives 0x85 with prefix
                    // 0xfd.
                    return createInstruction(0x80 | registerIndex(tokens[2]), registerPrefix(tokens[2]),
                            tokens.length > 3 ? evaluate((ConstantToken) tokens[3]) : 0x100);
                }
            case AND:
                if (tokens[1] instanceof ConstantToken) {
                    // AND has a single operand, so the constant is tokens[1], not tokens[2] as in
                    // ADD/ADC. AND n gives 0xe6.
                    return createInstruction(0xe6, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                } else {
                    // The displacement for AND (IX+d) is tokens[2], one position earlier than in
                    // the two-operand ADD/ADC forms.
                    return createInstruction(0xa0 | registerIndex(tokens[1]), registerPrefix(tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0x100);
                }
            case BIT:
                // Only an indirect pair other than HL takes this indexed form. (HL) and plain
                // registers go to the else branch.
                if (tokens[2] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[2]).getRegisterPair() !=
                        Z80Parser.RegisterPair.HL) {
                    // The 0xcb byte and the 0x46 pattern are packed into one opcode value, while
                    // the index prefix goes separately. BIT 3,(IY+2) gives 0xcb46 | 3<<3 = 0xcb5e,
                    // with prefix 0xfd and operand 2.
                    return createInstruction(0xcb46 | evaluateBitNumber(tokens[1]) << 3,
                            registerPairPrefix((IndirectRegisterPair) tokens[2]), evaluate((ConstantToken) tokens[3]));
                } else {
                    // registerIndex maps (HL) to 6. BIT 7,A gives 0x40 | 7<<3 | 7 = 0x7f, and BIT
                    // 0,(HL) gives 0x46, both with prefix 0xcb.
                    return createInstruction(0x40 | evaluateBitNumber(tokens[1]) << 3 | registerIndex(tokens[2]), 0xcb);
                }
            case CALL:
                if (tokens[1] instanceof Z80Parser.Condition) {
                    // The condition index sits in bits 3-5 and the address is a two-byte operand.
                    // CALL NC,nn gives 0xc4 | 2<<3 = 0xd4.
                    return createInstruction(0xc4 | conditionIndex((Z80Parser.Condition) tokens[1]) << 3, 0, 0,
                            evaluate((ConstantToken) tokens[2]), 2);
                } else {
                    // CALL nn gives 0xcd with a two-byte address.
                    return createInstruction(0xcd, 0, 0, evaluate((ConstantToken) tokens[1]), 2);
                }
            case CCF:
                return createInstruction(0x3f);
            // The block compare group carries prefix 0xed. Repeating forms are 0x10 above the
            // single-step ones (CPIR 0xb1, CPI 0xa1), and decrementing forms 0x08 above the
            // incrementing ones.
            case CPDR:
                return createInstruction(0xb9, 0xed);
            case CPD:
                return createInstruction(0xa9, 0xed);
            case CPIR:
                return createInstruction(0xb1, 0xed);
            case CPI:
                return createInstruction(0xa1, 0xed);
            case CPL:
                return createInstruction(0x2f);
            case CP:
                if (tokens[1] instanceof ConstantToken) {
                    // CP n gives 0xfe. Like AND, it takes its single operand from tokens[1].
                    return createInstruction(0xfe, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                } else {
                    // CP r gives 0xb8|r. CP (IX+d) takes its displacement from tokens[2].
                    return createInstruction(0xb8 | registerIndex(tokens[1]), registerPrefix(tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0x100);
                }
            case DAA:
                return createInstruction(0x27);
            case DEC:
                // Covers (HL), (IX+d) and (IY+d). A missing displacement is passed as 0 here, not
                // 0x100 as in the arithmetic group.
                if (tokens[1] instanceof IndirectRegisterPair) {
                    return createInstruction(0x35, registerPairPrefix((IndirectRegisterPair) tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0);
                } else if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // DEC rr puts the pair index in bits 4-5. DEC SP gives 3<<4 | 0xb = 0x3b, and
                    // DEC IX gives 0x2b with prefix 0xdd.
                    return createInstruction(registerPairIndex(tokens[1]) << 4 | 0xb, registerPairPrefix(tokens[1]));
                } else {
                    // DEC r puts the register index in bits 3-5. DEC A gives 7<<3 | 5 = 0x3d, and
                    // DEC IXH gives 0x25 with prefix 0xdd.
                    return createInstruction(registerIndex(tokens[1]) << 3 | 5, registerPrefix(tokens[1]));
                }
            case DI:
                return createInstruction(0xf3);
            case DJNZ:
                // The evaluated value is passed as-is as a one-byte operand. No offset from the
                // current address is computed here.
                return createInstruction(0x10, 0, 0, evaluate((ConstantToken) tokens[1]), 1);
            case EI:
                return createInstruction(0xfb);
            case EXX:
                return createInstruction(0xd9);
            case EX:
                // EX AF,AF' and EX DE,HL are picked by the identity of the first operand. Any
                // other first operand is treated as EX (SP),HL/IX/IY, and its prefix comes from
                // tokens[2].
                if (tokens[1] == Z80Parser.RegisterPair.AF) {
                    return createInstruction(0x08);
                } else if (tokens[1] == Z80Parser.RegisterPair.DE) {
                    return createInstruction(0xeb);
                } else {
                    return createInstruction(0xe3, registerPairPrefix(tokens[2]));
                }
            case HALT:
                return createInstruction(0x76);
            case IM:
                // The interrupt mode is read from the first character of the constant's text and
                // does not go through the evaluator. IM 0 gives 0x46, IM 1 gives 0x56 | 0 = 0x56,
                // and IM 2 gives 0x56 | 1<<3 = 0x5e.
                int digit = ((ConstantToken) tokens[1]).getConstant().charAt(0) - '0';
                if (digit == 0) {
                    return createInstruction(0x46, 0xed);
                } else {
                    return createInstruction(0x56 | (digit - 1) << 3, 0xed);
                }
            case INC:
                // INC (HL)/(IX+d)/(IY+d) gives 0x34 with the index prefix. The displacement is
                // tokens[2], or 0 when it is absent.
                if (tokens[1] instanceof IndirectRegisterPair) {
                    return createInstruction(0x34, registerPairPrefix((IndirectRegisterPair) tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0);
                } else if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // INC rr gives pair<<4 | 3. INC HL gives 0x23 and INC SP gives 0x33.
                    return createInstruction(registerPairIndex(tokens[1]) << 4 | 3, registerPairPrefix(tokens[1]));
                } else {
                    // INC r gives r<<3 | 4. INC A gives 0x3c, and INC IYL gives 0x2c with prefix
                    // 0xfd.
                    return createInstruction(registerIndex(tokens[1]) << 3 | 4, registerPrefix(tokens[1]));
                }
            // The block input group follows the same pattern as the compare group, with base 0xa2:
            // INI 0xa2, IND 0xaa, INIR 0xb2, INDR 0xba.
            case INDR:
                return createInstruction(0xba, 0xed);
            case IND:
                return createInstruction(0xaa, 0xed);
            case INIR:
                return createInstruction(0xb2, 0xed);
            case INI:
                return createInstruction(0xa2, 0xed);
            case IN:
                // A single operand means IN (C)
                if (tokens.length < 3) {
                    // IN (C) gives 0x70 with prefix 0xed, which is the (HL) register slot 6 in the
                    // IN r,(C) pattern.
                    return createInstruction(0x70, 0xed);
                } else if (tokens[2] instanceof IndirectConstantToken) {
                    // IN A,(n) gives 0xdb with a one-byte port. The destination token is not
                    // examined.
                    return createInstruction(0xdb, 0, 0, evaluate((IndirectConstantToken) tokens[2]), 1);
                } else {
                    // IN r,(C) puts the destination register in bits 3-5. IN B,(C) gives 0x40 and
                    // IN A,(C) gives 0x78, both with prefix 0xed.
                    return createInstruction(0x40 | registerIndex(tokens[1]) << 3, 0xed);
                }
            case JP:
                if (tokens[1] instanceof Z80Parser.Condition) {
                    // JP cc,nn gives 0xc2 | cc<<3. JP Z,nn gives 0xca with a two-byte address.
                    return createInstruction(0xc2 | conditionIndex((Z80Parser.Condition) tokens[1]) << 3, 0, 0,
                            evaluate((ConstantToken) tokens[2]), 2);
                } else if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // A register-pair operand means a jump through HL, IX or IY. It gives 0xe9,
                    // and the prefix tells the three apart.
                    return createInstruction(0xe9, registerPairPrefix(tokens[1]));
                } else {
                    return createInstruction(0xc3, 0, 0, evaluate((ConstantToken) tokens[1]), 2);
                }
            case JR:
                if (tokens[1] instanceof Z80Parser.Condition) {
                    // JR cc gives 0x20 | cc<<3. JR C gives 0x20 | 3<<3 = 0x38. The evaluated value
                    // is passed unchanged as the one-byte operand.
                    return createInstruction(0x20 | conditionIndex((Z80Parser.Condition) tokens[1]) << 3, 0, 0,
                            evaluate((ConstantToken) tokens[2]), 1);
                } else {
                    return createInstruction(0x18, 0, 0, evaluate((ConstantToken) tokens[1]), 1);
                }
            // The block load group is laid out like the compare group, with base 0xa0: LDI 0xa0,
            // LDD 0xa8, LDIR 0xb0, LDDR 0xb8.
            case LDDR:
                return createInstruction(0xb8, 0xed);
            case LDD:
                return createInstruction(0xa8, 0xed);
            case LDIR:
                return createInstruction(0xb0, 0xed);
            case LDI:
                return createInstruction(0xa0, 0xed);
            case LD:
                if (tokens[1] == Z80Parser.Register.I) {
                    return createInstruction(0x47, 0xed);
                } else if (tokens[1] == Z80Parser.Register.R) {
                    return createInstruction(0x4f, 0xed);
                } else if (tokens[2] == Z80Parser.Register.I) {
                    return createInstruction(0x57, 0xed);
                } else if (tokens[2] == Z80Parser.Register.R) {
                    return createInstruction(0x5f, 0xed);
                } else if (tokens[1] == Z80Parser.RegisterPair.SP && tokens[2] instanceof Z80Parser.RegisterPair) {
                    return createInstruction(0xf9, registerPairPrefix(tokens[2]));
                } else if (tokens[2] instanceof IndirectConstantToken) {
                    if (tokens[1] == Z80Parser.Register.A) {
                        return createInstruction(0x3a, 0, 0x100, evaluate((IndirectConstantToken) tokens[2]), 2);
                    } else if (tokens[1] == Z80Parser.RegisterPair.HL || tokens[1] == Z80Parser.RegisterPair.IX ||
                            tokens[1] == Z80Parser.RegisterPair.IY) {
                        return createInstruction(0x2a, registerPairPrefix(tokens[1]), 0x100,
                                evaluate((IndirectConstantToken) tokens[2]), 2);
                    } else {
                        return createInstruction(0x4b | registerPairIndex(tokens[1]) << 4, 0xed, 0x100,
                                evaluate((IndirectConstantToken) tokens[2]), 2);
                    }
                } else if (tokens[1] instanceof IndirectRegisterPair) {
                    // Stores through a register pair. A constant as the last token marks an
                    // immediate store, where tokens[2] is read as the displacement and the last
                    // token as the value.
                    Token registerPair = ((IndirectRegisterPair) tokens[1]).getRegisterPair();
                    if (tokens[tokens.length - 1] instanceof ConstantToken) {
                        return createInstruction(0x36, registerPairPrefix(registerPair),
                                evaluate((ConstantToken) tokens[2]), evaluate((ConstantToken) tokens[tokens.length - 1]),1);
                    } else if (registerPair == Z80Parser.RegisterPair.HL || registerPair == Z80Parser.RegisterPair.IX ||
                            registerPair == Z80Parser.RegisterPair.IY) {
                        // A register source through HL, IX or IY gives 0x70|r. The displacement is
                        // used only when tokens[2] is a constant. LD (IX+3),B gives 0x70 with
                        // prefix 0xdd and operand 3.
                        return createInstruction(0x70 | registerIndex(tokens[tokens.length - 1]),
                                registerPairPrefix(registerPair), tokens[2] instanceof ConstantToken ?
                                evaluate((ConstantToken) tokens[2]) : 0);
                    } else {
                        // Store through BC or DE. (BC) gives 0x02 and (DE) gives 0x12. The source
                        // token is not examined.
                        return createInstruction(registerPairIndex(registerPair) << 4 | 2);
                    }
                } else if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // LD rr,nn gives pair<<4 | 1 with a two-byte immediate. LD SP,nn gives 0x31,
                    // and LD IY,nn gives 0x21 with prefix 0xfd.
                    return createInstruction(registerPairIndex(tokens[1]) << 4 | 1, registerPairPrefix(tokens[1]), 0x100,
                            evaluate((ConstantToken) tokens[2]), 2);
                } else if (tokens[1] instanceof IndirectConstantToken) {
                    if (tokens[2] == Z80Parser.Register.A) {
                        return createInstruction(0x32, 0, 0x100, evaluate((IndirectConstantToken) tokens[1]), 2);
                    } else if (tokens[2] == Z80Parser.RegisterPair.HL || tokens[2] == Z80Parser.RegisterPair.IX ||
                            tokens[2] == Z80Parser.RegisterPair.IY) {
                        return createInstruction(0x22, registerPairPrefix(tokens[2]), 0x100,
                                evaluate((IndirectConstantToken) tokens[1]), 2);
                    } else {
                        return createInstruction(0x43 | registerPairIndex(tokens[2]) << 4, 0xed, 0x100,
                                evaluate((IndirectConstantToken) tokens[1]), 2);
                    }
                } else if (tokens[2] instanceof IndirectRegisterPair) {
                    // Loads through a register pair. (HL) gives 0x46 | r<<3, so LD A,(HL) gives
                    // 0x7e.
                    Token registerPair = ((IndirectRegisterPair) tokens[2]).getRegisterPair();
                    if (registerPair == Z80Parser.RegisterPair.HL) {
                        return createInstruction(0x40 | registerIndex(tokens[1]) << 3 | 6, registerPrefix(tokens[1]));
                    } else if (registerPair == Z80Parser.RegisterPair.IX || registerPair == Z80Parser.RegisterPair.IY) {
                        // Same opcode as the (HL) form. The pair's prefix selects IX or IY, and
                        // the displacement comes from tokens[3].
                        return createInstruction(0x40 | registerIndex(tokens[1]) << 3 | 6,
                                registerPairPrefix(registerPair), evaluate((ConstantToken) tokens[3]));
                    } else {
                        // Loads through BC or DE. (BC) gives 0x0a and (DE) gives 0x1a.
                        return createInstruction(registerPairIndex(registerPair) << 4 | 0xa);
                    }
                } else if (tokens[2] instanceof Z80Parser.Register) {
                    // Register to register. The prefixes of both operands are OR-ed, so one IX
                    // half and one plain register give 0xdd. LD A,IXL gives 0x40 | 7<<3 | 5 = 0x7d
                    // with prefix 0xdd.
                    return createInstruction(0x40 | registerIndex(tokens[1]) << 3 | registerIndex(tokens[2]),
                            registerPrefix(tokens[1]) | registerPrefix(tokens[2]));
                } else {
                    // The remaining case is LD r,n, which gives r<<3 | 6. LD B,n gives 0x06, and
                    // LD IXH,n gives 0x26 with prefix 0xdd.
                    return createInstruction(registerIndex(tokens[1]) << 3 | 6, registerPrefix(tokens[1]),
                            0x100, evaluate((ConstantToken) tokens[2]), 1);
                }
            case NEG:
                return createInstruction(0x44, 0xed);
            case NOP:
                return createInstruction(0x00);
            case OR:
                if (tokens[1] instanceof ConstantToken) {
                    // OR n gives 0xf6 with a one-byte immediate.
                    return createInstruction(0xf6, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                } else {
                    // OR r gives 0xb0|r. The displacement for (IX+d) is tokens[2].
                    return createInstruction(0xb0 | registerIndex(tokens[1]), registerPrefix(tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0x100);
                }
            // The block output group uses base 0xa3, laid out like the other block groups: OUTI
            // 0xa3, OUTD 0xab, OTIR 0xb3, OTDR 0xbb.
            case OTDR:
                return createInstruction(0xbb, 0xed);
            case OTIR:
                return createInstruction(0xb3, 0xed);
            case OUTI:
                return createInstruction(0xa3, 0xed);
            case OUTD:
                return createInstruction(0xab, 0xed);
            case OUT:
                if (tokens[1] instanceof IndirectConstantToken) {
                    // OUT (n),A gives 0xd3 with a one-byte port. The source token is not examined.
                    return createInstruction(0xd3, 0, 0, evaluate((IndirectConstantToken) tokens[1]), 1);
                } else if (tokens[2] instanceof ConstantToken) {
                    // OUT (C),0
                    return createInstruction(0x71, 0xed);
                } else {
                    // OUT (C),r puts the register in bits 3-5. OUT (C),A gives 0x41 | 7<<3 = 0x79
                    // with prefix 0xed.
                    return createInstruction(0x41 | registerIndex(tokens[2]) << 3, 0xed);
                }
            case POP:
                // AF and SP share index 3. POP AF gives 0xc1 | 3<<4 = 0xf1, and POP IX gives 0xe1
                // with prefix 0xdd.
                return createInstruction(0xc1 | registerPairIndex(tokens[1]) << 4, registerPairPrefix(tokens[1]));
            case PUSH:
                // PUSH uses the same layout with base 0xc5. PUSH BC gives 0xc5 and PUSH AF gives
                // 0xf5.
                return createInstruction(0xc5 | registerPairIndex(tokens[1]) << 4, registerPairPrefix(tokens[1]));
            case RES:
                if (tokens[2] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[2]).getRegisterPair() !=
                        Z80Parser.RegisterPair.HL) {
                    // The optional register in tokens[4] fills the low three bits, otherwise they
                    // are 6. RES 2,(IX+4) gives 0xcb80 | 2<<3 | 6 = 0xcb96, with prefix 0xdd and
                    // operand 4.
                    return createInstruction(0xcb80 | evaluateBitNumber(tokens[1]) << 3 | (tokens.length > 4 ?
                            registerIndex(tokens[4]) : 6), registerPairPrefix((IndirectRegisterPair) tokens[2]),
                            evaluate((ConstantToken) tokens[3]));
                } else {
                    // RES b,r or RES b,(HL) gives 0x80 | b<<3 | r with prefix 0xcb. RES 0,(HL)
                    // gives 0x86.
                    return createInstruction(0x80 | evaluateBitNumber(tokens[1]) << 3 | registerIndex(tokens[2]), 0xcb);
                }
            case RETI:
                return createInstruction(0x4d, 0xed);
            case RETN:
                return createInstruction(0x45, 0xed);
            case RET:
                // RET cc gives 0xc0 | cc<<3. RET M gives 0xc0 | 7<<3 = 0xf8. The cast means any
                // operand must be a condition.
                if (tokens.length > 1) {
                    return createInstruction(0xc0 | conditionIndex((Z80Parser.Condition) tokens[1]) << 3);
                } else {
                    return createInstruction(0xc9);
                }
            case RLA:
                return createInstruction(0x17);
            case RLCA:
                return createInstruction(0x7);
            case RLC:
                // The rotate/shift group shares one pattern: RLC 0x00, RRC 0x08, RL 0x10, RR 0x18,
                // SLA 0x20, SRA 0x28, SLL 0x30, SRL 0x38, OR-ed with the register index. A bare HL
                // pair token encodes like (HL), giving slot 6.
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x6, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // The indexed form packs 0xcb into the opcode value. An optional register in
                    // tokens[3] replaces slot 6. RLC (IX+2) gives 0xcb06 with prefix 0xdd and
                    // operand 2.
                    return createInstruction(tokens.length > 3 ? 0xcb00 | registerIndex(tokens[3]) : 0xcb06,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    // RLC r gives the register index alone after 0xcb. RLC B gives 0x00 and RLC
                    // (HL) gives 0x06.
                    return createInstruction(registerIndex(tokens[1]), 0xcb);
                }
            case RLD:
                return createInstruction(0x6f, 0xed);
            case RL:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x16, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // RL (IY+1) gives 0xcb16 with prefix 0xfd. RL (IX+1),C gives 0xcb11.
                    return createInstruction(tokens.length > 3 ? 0xcb10 | registerIndex(tokens[3]) : 0xcb16,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    // RL r gives 0x10|r. RL A gives 0x17 with prefix 0xcb.
                    return createInstruction(registerIndex(tokens[1]) | 0x10, 0xcb);
                }
            case RRA:
                return createInstruction(0x1f);
            case RRCA:
                return createInstruction(0xf);
            case RRC:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0xe, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // RRC (IX+d) gives 0xcb0e, or 0xcb08|r when a register follows the
                    // displacement.
                    return createInstruction(tokens.length > 3 ? 0xcb08 | registerIndex(tokens[3]) : 0xcb0e,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    // RRC r gives 0x08|r. RRC A gives 0x0f with prefix 0xcb.
                    return createInstruction(registerIndex(tokens[1]) | 8, 0xcb);
                }
            case RRD:
                return createInstruction(0x67, 0xed);
            case RR:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x1e, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // RR (IX+d) gives 0xcb1e, or 0xcb18|r when a register follows.
                    return createInstruction(tokens.length > 3 ? 0xcb18 | registerIndex(tokens[3]) : 0xcb1e,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    // RR r gives 0x18|r. RR E gives 0x1b with prefix 0xcb.
                    return createInstruction(registerIndex(tokens[1]) | 0x18, 0xcb);
                }
            case RST:
                // RST validates its target before encoding, so it has its own method.
                return createRSTInstruction(tokens);
            case SBC:
                if (tokens[1] instanceof Z80Parser.RegisterPair) {
                    // SBC HL,rr gives 0x42 | pair<<4 with prefix 0xed. SBC HL,SP gives 0x72.
                    return createInstruction(0x40 | registerPairIndex(tokens[2]) << 4 | 2, 0xed);
                } else if (tokens[2] instanceof ConstantToken) {
                    // SBC A,n gives 0xde with a one-byte immediate.
                    return createInstruction(0xde, 0, 0x100, evaluate((ConstantToken) tokens[2]), 1);
                } else {
                    // SBC A,r gives 0x98|r. The displacement for (IX+d) is tokens[3], as in ADC.
                    return createInstruction(0x98 | registerIndex(tokens[2]), registerPrefix(tokens[2]),
                            tokens.length > 3 ? evaluate((ConstantToken) tokens[3]) : 0x100);
                }
            case SCF:
                return createInstruction(0x37);
            case SET:
                if (tokens[2] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[2]).getRegisterPair() !=
                        Z80Parser.RegisterPair.HL) {
                    // Same layout as RES, with base 0xcbc0. SET 7,(IY+0) gives 0xcbc0 | 7<<3 | 6 =
                    // 0xcbfe with prefix 0xfd.
                    return createInstruction(0xcbc0 | evaluateBitNumber(tokens[1]) << 3 | (tokens.length > 4 ?
                            registerIndex(tokens[4]) : 6), registerPairPrefix((IndirectRegisterPair) tokens[2]),
                            evaluate((ConstantToken) tokens[3]));
                } else {
                    // SET b,r gives 0xc0 | b<<3 | r. SET 1,A gives 0xcf with prefix 0xcb.
                    return createInstruction(0xc0 | evaluateBitNumber(tokens[1]) << 3 | registerIndex(tokens[2]), 0xcb);
                }
            case SLA:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x26, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // SLA (IX+d) gives 0xcb26, or 0xcb20|r when a register follows.
                    return createInstruction(tokens.length > 3 ? 0xcb20 | registerIndex(tokens[3]) : 0xcb26,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    return createInstruction(registerIndex(tokens[1]) | 0x20, 0xcb);
                }
            case SLL:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x36, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // SLL (IX+d) gives 0xcb36, or 0xcb30|r when a register follows.
                    return createInstruction(tokens.length > 3 ? 0xcb30 | registerIndex(tokens[3]) : 0xcb36,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    return createInstruction(registerIndex(tokens[1]) | 0x30, 0xcb);
                }
            case SRA:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x2e, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // SRA (IX+d) gives 0xcb2e, or 0xcb28|r when a register follows.
                    return createInstruction(tokens.length > 3 ? 0xcb28 | registerIndex(tokens[3]) : 0xcb2e,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    return createInstruction(registerIndex(tokens[1]) | 0x28, 0xcb);
                }
            case SRL:
                if (tokens[1] == Z80Parser.RegisterPair.HL) {
                    return createInstruction(0x3e, 0xcb);
                } else if (tokens[1] instanceof IndirectRegisterPair && ((IndirectRegisterPair) tokens[1]).getRegisterPair()
                        != Z80Parser.RegisterPair.HL) {
                    // SRL (IX+d) gives 0xcb3e, or 0xcb38|r when a register follows.
                    return createInstruction(tokens.length > 3 ? 0xcb38 | registerIndex(tokens[3]) : 0xcb3e,
                            registerPairPrefix((IndirectRegisterPair) tokens[1]), evaluate((ConstantToken) tokens[2]));
                } else {
                    return createInstruction(registerIndex(tokens[1]) | 0x38, 0xcb);
                }
            case SUB:
                if (tokens[1] instanceof ConstantToken) {
                    // SUB n gives 0xd6, with its single operand in tokens[1].
                    return createInstruction(0xd6, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                } else {
                    // SUB r gives 0x90|r. The displacement for (IX+d) is tokens[2].
                    return createInstruction(0x90 | registerIndex(tokens[1]), registerPrefix(tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0x100);
                }
            case XOR:
                if (tokens[1] instanceof ConstantToken) {
                    // XOR n gives 0xee with a one-byte immediate.
                    return createInstruction(0xee, 0, 0x100, evaluate((ConstantToken) tokens[1]), 1);
                } else {
                    // XOR r gives 0xa8|r. XOR A gives 0xaf.
                    return createInstruction(0xa8 | registerIndex(tokens[1]), registerPrefix(tokens[1]),
                            tokens.length > 2 ? evaluate((ConstantToken) tokens[2]) : 0x100);
                }
        }
        // Reached only for an opcode without a case above. It produces the same bare opcode 0 that
        // NOP does.
        return createInstruction(0);
    }

    /**
     * Evaluates a bit number. Bit numbers must be a value in the range 0-7 inclusive, otherwise an exception is
     * thrown.
     *
     * @param token  The token to get the bit number value out of
     * @return       The bit number
     */
    private int evaluateBitNumber(Token token) {
        // Goes through evaluate, so an unresolved identifier yields bit 0 rather than an error.
        int bit = evaluate((ConstantToken) token);
        if (bit < 0 || bit > 7) {
            throw new IndexOutOfBoundsException("Bit number " + bit + " is out of range: " + token);
        }
        return bit;
    }

    /**
     * Converts the tokens from an RST instruction into machine code. Accepts only values valid for an actual RST
     * instruction.
     *
     * @param tokens  The tokens to convert
     * @return        The resulting machine code
     */
    private Z80Instruction createRSTInstruction(Token[] tokens) {
        // An unresolved target evaluates to 0 and so passes the check as RST 0.
        int vector = evaluate((ConstantToken) tokens[1]);
        // Valid RST targets are the multiples of 8 from 0 to 0x38, and they OR directly into 0xc7,
        // so RST 0x28 becomes 0xef. Any other value is rejected.
        if (vector < 0 || vector > 0x38 || (vector & 7) != 0) {
            // vector value out of range
            throw new IllegalArgumentException("RST vector " + vector + " is not valid: " + tokens[1]);
        }
        // A valid vector only sets bits 3-5, so RST 0 gives 0xc7 and RST 0x38 gives 0xff.
        return createInstruction(0xc7 | vector);
    }

    /**
     * Creates a new instruction.
     *
     * @param opcode   the opcode
     * @param prefix   prefixing opcode (0 = no prefix)
     * @param operand1 first operand
     * @param operand2 second operand
     * @param length   the operand length in bytes
     * @return the instruction
     */
    protected Z80Instruction createInstruction(int opcode, int prefix, int operand1, int operand2, int length) {
        // Every encoding in assemble is built through these protected overloads. A subclass that
        // overrides them changes the output for every opcode.
        return Z80Instruction.getInstance(opcode, prefix, operand1, operand2, length);
    }

    /**
     * Creates a new instruction with one operand.
     *
     * @param opcode   the opcode
     * @param prefix   prefixing opcode (0 = no prefix)
     * @param operand  first operand
     * @return         the instruction
     */
    protected Z80Instruction createInstruction(int opcode, int prefix, int operand) {
        // Passes one operand, used for displacements of indexed and indirect forms.
        return Z80Instruction.getInstance(opcode, prefix, operand);
    }

    /**
     * Creates a new instruction without operands.
     *
     * @param opcode  the opcode
     * @param prefix  prefixing opcode (0 = no prefix)
     * @return        the instruction
     */
    protected Z80Instruction createInstruction(int opcode, int prefix) {
        // Passes only opcode and prefix, for encodings without operands.
        return Z80Instruction.getInstance(opcode, prefix);
    }

    /**
     * Creates a new instruction without prefix or operands.
     *
     * @param opcode  the opcode
     * @return        the instruction
     */
    protected Z80Instruction createInstruction(int opcode) {
        // Used for single-byte unprefixed opcodes and the values assembled from index bits.
        return Z80Instruction.getInstance(opcode);
    }

    /**
     * Helper method to get the value of a constant, using the ExpressionEvaluator.
     *
     * @param constant  the constant
     * @return the value
     */
    protected int evaluate(ConstantToken constant) {
        // An unknown symbol (a forward label in a first pass) or a word the debugger's evaluator
        // cannot read yields 0, so the instruction keeps its size; any other failure, such as the
        // assembler window's unknown name or bad expression in its second pass, is thrown and
        // reported as the line's error.
        try {
            // The token's raw text goes to the evaluator, so symbols and expressions are resolved
            // at the moment each line is assembled.
            return expressionEvaluator.evaluate(constant.getConstant());
        } catch (UnknownIdentifierException | EvaluateException e) {
            return 0;
        }
    }

    /**
     * Returns the index of a register token.
     *
     * @param token  the token
     * @return the index
     */
    protected static int registerIndex(Token token) {
        // Any indirect pair maps to slot 6, the (HL) position. For (IX+d) and (IY+d) the prefix,
        // not the index, tells them apart.
        if (token instanceof IndirectRegisterPair) {
            return 6;
        } else {
            return registerIndex((Z80Parser.Register) token);
        }
    }

    /**
     * Returns the index of a register token.
     *
     * @param register  the register
     * @return the index
     */
    private static int registerIndex(Z80Parser.Register register) {
        // The 3-bit register codes, with slot 6 left for (HL). IX and IY halves reuse the H and L
        // slots and are told apart by registerPrefix. I, R and any other register throw.
        switch (register) {
            case A:
                return 7;
            case B:
                return 0;
            case C:
                return 1;
            case D:
                return 2;
            case E:
                return 3;
            case H:
                return 4;
            case L:
                return 5;
            case IXH:
            case IYH:
                return 4;
            case IXL:
            case IYL:
                return 5;
            default:
                throw new IllegalArgumentException(register + " doesn't have an index");
        }
    }

    /**
     * Returns the index of a register pair token.
     *
     * @param token  the token
     * @return       the index
     */
    private static int registerPairIndex(Token token) {
        // HL, IX and IY share 2, and their prefix separates them. SP and AF share 3, so the opcode
        // chosen by the caller decides which one the value means.
        switch ((Z80Parser.RegisterPair) token) {
            case BC:
                return 0;
            case DE:
                return 1;
            case HL:
            case IX:
            case IY:
                return 2;
            case SP:
            case AF:
                return 3;
            default:
                throw new IllegalArgumentException(token + " doesn't have an index");
        }
    }

    /**
     * Returns the index of a condition.
     *
     * @param condition  the condition
     * @return           the index
     */
    private static int conditionIndex(Z80Parser.Condition condition) {
        // Condition codes 0-7. Callers shift this value into bits 3-5.
        switch (condition) {
            case NZ:
                return 0;
            case Z:
                return 1;
            case NC:
                return 2;
            case C:
                return 3;
            case PO:
                return 4;
            case PE:
                return 5;
            case P:
                return 6;
            case M:
                return 7;
            default:
                throw new IllegalArgumentException(condition + " doesn't have an index");
        }
    }

    /**
     * Returns the prefixing opcode for an indirect register pair,
     *
     * @param token  the token
     * @return       the prefixing opcode (0 = no prefix, $DD for IX, $FD for IY)
     */
    private static int registerPairPrefix(IndirectRegisterPair token) {
        // Unwraps the indirect token so that (IX) and (IY) get the same prefix as IX and IY.
        return registerPairPrefix(token.getRegisterPair());
    }

    /**
     * Returns the prefixing opcode for a register pair,
     *
     * @param token  the token
     * @return       the prefixing opcode (0 = no prefix, $DD for IX, $FD for IY)
     */
    private static int registerPairPrefix(Token token) {
        // Compares by identity, so any token that is not IX or IY gives 0, including plain
        // registers.
        return token == Z80Parser.RegisterPair.IX ? 0xdd : token == Z80Parser.RegisterPair.IY ? 0xfd : 0;
    }

    /**
     * Returns the prefix for a register.
     *
     * @param token  the token
     * @return the prefix
     */
    private static int registerPrefix(Token token) {
        // Dispatches on token type so that pairs, indirect pairs and registers each get their
        // prefix. Any other token type is cast to Register.
        if (token instanceof Z80Parser.RegisterPair) {
            return registerPrefix((Z80Parser.RegisterPair) token);
        } else if (token instanceof IndirectRegisterPair) {
            return registerPrefix(((IndirectRegisterPair) token).getRegisterPair());
        } else {
            return registerPrefix((Z80Parser.Register) token);
        }
    }

    /**
     * Returns the prefix for a register pair,
     *
     * @param register  the register
     * @return          the prefix
     */
    private static int registerPrefix(Z80Parser.RegisterPair register) {
        // IX gives 0xdd, IY gives 0xfd, and every other pair gives 0.
        if (register == Z80Parser.RegisterPair.IX) {
            return 0xdd;
        } else if (register == Z80Parser.RegisterPair.IY) {
            return 0xfd;
        }
        return 0;
    }

    /**
     * Returns the prefix for a register,
     *
     * @param register  the register
     * @return          the prefix
     */
    private static int registerPrefix(Z80Parser.Register register) {
        // (undocumented instructions exist for e.g. ADC A,IXH)
        if (register == Z80Parser.Register.IXH || register == Z80Parser.Register.IXL) {
            // Only the four IX and IY halves carry a prefix. Every other register gives 0.
            return 0xdd;
        } else if (register == Z80Parser.Register.IYH || register == Z80Parser.Register.IYL) {
            return 0xfd;
        }
        return 0;
    }
}
