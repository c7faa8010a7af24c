/*
 * Splits one line of Z80 assembly into a Token array: the opcode first, then its operands.
 * Operands come out as register, register-pair or condition enum constants, or as constant,
 * indirect-constant or indirect-register-pair tokens. Four case-insensitive patterns, compiled
 * once in the constructor from the enum names, recognize a word at the front of the remaining
 * text. Parsing works on a shrinking string: each helper appends a token to a shared list and
 * returns the rest with leading whitespace skipped, so helpers must be called in left-to-right
 * operand order. The opcode selects a switch case that checks which operand forms it accepts and
 * throws ParseException otherwise, and any text left over is an error too.
 */
package assembler.parsers;

import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * After construction the only state is the four compiled patterns; each parse call makes its own
 * Matchers and token list, so one instance can be reused for many lines.
 */
public class Z80Parser {

  /**
   * Each constant's name is its mnemonic text; parseOpCode maps an upper-cased regex match back
   * through valueOf, so a name here must equal its source spelling.
   */
  public enum OpCode implements Token {
    ADC
    , ADD
    , AND
    , BIT
    , CALL
    , CCF
    , CPDR
    , CPD
    , CPIR
    , CPI
    , CPL
    , CP    // cp n8      cp (hl)
    , DAA
    , DEC
    , DI
    , DJNZ
    , EI
    , EXX
    , EX    // ex af,af'  ex de,hl    ex (sp),hl
    , HALT
    , IM
    , INC
    , INDR
    , IND
    , INIR
    , INI
    , IN
    , JP
    , JR
    , LDDR
    , LDD
    , LDIR
    , LDI
    , LD
    , NEG
    , NOP
    , OR
    , OTDR
    , OTIR
    , OUTI
    , OUTD
    , OUT
    , POP
    , PUSH
    , RES
    , RETI
    , RETN
    , RET
    , RLA
    , RLCA
    , RLC
    , RLD
    , RL
    , RRA
    , RRCA
    , RRC
    , RRD
    , RR
    , RST
    , SBC
    , SCF
    , SET
    , SLA
    , SLL
    , SRA
    , SRL
    , SUB
    , XOR
    ;
  }

  public enum Register implements Token {
    A
    , B
    , C
    , D
    , E
    , H
    , IXH
    , IXL
    , IYH
    , IYL
    , I     // 8-bit Interrupt Vector Register - high interrupt page address for vector table address
    , L
    , R     // 7-bit Memory Refresh Counter - lower 7 bits of RAM refresh address
    ;
  }

  /**
   * The patterns are built from toString, so every constant except AFprime is matched by its own
   * name.
   */
  public enum RegisterPair implements Token {
    // AF' is the alternate accumulator/flags pair.
    AFprime {
      @Override
      public String toString() {
        return "AF'";
      }
    }
    , AF
    , BC
    , DE
    , HL
    , IX
    , IY
    , SP
    ;
  }

  /**
   * JR accepts only C, NC, Z and NZ, while CALL, JP and RET take any of these. C also names a
   * register, and which meaning it gets depends on which parse method the opcode case calls.
   */
  public enum Condition implements Token {
    C         // z80 carry flag set
    , M       // z80 minus sign flag set
    , NC      // z80 not carry flag
    , NZ      // z80 not zero flag
    , PE      // z80 even parity flag set
    , PO      // z80 odd parity (parity flag clear)
    , P       // z80 positive sign flag
    , Z       // z80 zero flag
    ;
  }

  /**
   * Joins the string forms of the given constants into a regex alternation, quoting each one so
   * characters such as the quote in AF' are taken literally. For {A, B, C} the result is the three
   * quoted names separated by '|'; an empty array gives an empty string.
   */
  protected static String enumToRegEx(final Object[] tokens) {
    final StringBuilder regEx = new StringBuilder();
    for (final Object token : tokens) {
      if (regEx.length() > 0) {
        regEx.append('|');
      }
      regEx.append(Pattern.quote(token.toString()));
    }
    return regEx.toString();
  }

  /**
   * Each pattern is anchored at the start and ends in a word boundary, so it only recognizes a
   * whole word at the front of the remaining text: "ld a" yields LD, while "lda" matches no opcode
   * and parse reports an illegal opcode.
   */
  protected final Pattern opCodePattern;
  protected final Pattern registerPattern;
  protected final Pattern registerPairPattern;
  protected final Pattern conditionPattern;

  /**
   * Builds the patterns from all constants of the four enums.
   */
  public Z80Parser() {
    this(
        Z80Parser.enumToRegEx(Z80Parser.OpCode.values())
        , Z80Parser.enumToRegEx(Z80Parser.Register.values())
        , Z80Parser.enumToRegEx(Z80Parser.RegisterPair.values())
        , Z80Parser.enumToRegEx(Z80Parser.Condition.values())
        );
  }

  /**
   * The arguments are regex alternations inserted unquoted between "^(" and ")\b", so a subclass
   * may pass its own vocabularies. The parse methods shown turn a match into a constant with the
   * enums' valueOf, so each alternative they see has to spell an existing constant name.
   */
  protected Z80Parser(final String opcode
      , final String register
      , final String registerPair
      , final String condition) {
    this.opCodePattern = Pattern.compile(("^(" + opcode + ")\\b"), Pattern.CASE_INSENSITIVE);
    this.registerPattern = Pattern.compile(("^(" + register + ")\\b"), Pattern.CASE_INSENSITIVE);
    this.registerPairPattern = Pattern.compile(("^(" + registerPair + ")\\b"), Pattern.CASE_INSENSITIVE);
    this.conditionPattern = Pattern.compile(("^(" + condition + ")\\b"), Pattern.CASE_INSENSITIVE);
  }

  /**
   * Returns the opcode at the start of line, or null when none matches. Because the pattern is
   * anchored, line must not begin with whitespace.
   */
  protected Token parseOpCode(final String line) {
    Token token = null;
    final Matcher matcher = this.opCodePattern.matcher(line);
    if (matcher.find()) {
      // Upper-casing lets lower- or mixed-case source map onto the constant name.
      token = Z80Parser.OpCode.valueOf(matcher.group().toUpperCase());
    }
    return token;
  }

  protected Token parseRegister(final String line) {
    Token token = null;
    final Matcher matcher = this.registerPattern.matcher(line);
    if (matcher.find()) {
      token = Z80Parser.Register.valueOf(matcher.group().toUpperCase());
    }
    return token;
  }

  /**
   * Returns the pair at the start of line, or null if there is none.
   */
  protected Token parseRegisterPair(final String line) {
    Token token = null;
    final Matcher matcher = this.registerPairPattern.matcher(line);
    if (matcher.find()) {
      token = Z80Parser.RegisterPair.valueOf(matcher.group().toUpperCase());
      // Example: on "af',x" the pattern matches "af", valueOf gives AF, and the quote at index 2
      // turns it into AFprime. The three-character toString of AFprime then lets consumeToken skip
      // the quote as well.
      if (token == Z80Parser.RegisterPair.AF
          && line.length() >= 3 && line.charAt(2) == '\'') {
        token = Z80Parser.RegisterPair.AFprime;
      }
    }
    return token;
  }

  protected Token parseCondition(final String line) {
    Token token = null;
    final Matcher matcher = this.conditionPattern.matcher(line);
    if (matcher.find()) {
      token = Z80Parser.Condition.valueOf(matcher.group().toUpperCase());
    }
    return token;
  }

  /**
   * Returns the first token unless it is null. Both arguments are evaluated before the call, so
   * the fallback is always built.
   */
  private static Token orToken(final Token token
      , final Token fallbackToken) {
    return (token != null ? token : fallbackToken);
  }

  /**
   * The register is tried first, so "ixh" is a Register while "ix" is a RegisterPair, because the
   * register pattern finds no whole word in "ix".
   */
  private Token parseRegisterOrRegisterPair(final String line) {
    return orToken(parseRegister(line), parseRegisterPair(line));
  }

  /**
   * Never returns null: whatever is not a register at the front becomes a ConstantToken holding
   * all of the remaining text.
   */
  protected Token parseRegisterOrConstant(final String line) {
    Token token = parseRegister(line);
    if (token == null) {
      token = new ConstantToken(line);
    }
    return token;
  }

  /**
   * Like parseRegisterOrConstant, but a register pair is tried before falling back to a constant;
   * LD uses it for its source so that "ld sp,hl" and "ld bc,1234" both parse.
   */
  private Token parseRegisterOrRegisterPairOrConstant(final String line) {
    Token token = parseRegister(line);
    if (token == null) {
      token = parseRegisterPair(line);
      if (token == null) {
        token = new ConstantToken(line);
      }
    }
    return token;
  }

  /**
   * For text starting with '(' returns an IndirectConstantToken of what lies between it and its
   * matching ')': "(1234h),a" gives "1234h". Returns null when the text does not start with '('
   * and throws when the parenthesis is never closed.
   */
  private static Token parseIndirectConstant(final String line) throws ParseException {
    if (!line.isEmpty() && line.charAt(0) == '(') {
      final int n = indexOfMatchingClosingParenthesis(line);
      if (n < 0) {
        throw new ParseException(("Closing parenthesis is missing: " + line));
      }
      return new IndirectConstantToken(line.substring(1, n));
    }
    return null;
  }

  /**
   * Records token, unless tokens is null, which lets a caller consume without emitting. It returns
   * line after as many characters as token.toString() has, plus any following characters at or
   * below space. No comparison is made, so the caller must make sure line starts with exactly that
   * text.
   */
  protected static String consumeToken(final Token token
      , final List<Token> tokens
      , final String line) {
    if (tokens != null) {
      tokens.add(token);
    }
    // Example: token LD on "ld  a,b" skips 2 characters, then the two blanks, and returns "a,b".
    int i = token.toString().length();
    final int n = line.length();
    while (i < n) {
      if (line.charAt(i) > ' ') {
        break;
      }
      ++i;
    }
    return line.substring(i);
  }

  /**
   * Drops a leading '(' and the whitespace after it. Text not starting with '(' comes back
   * unchanged, which is why callers check the first character before calling.
   */
  protected static String consumeOpeningParenthesis(final String line) {
    if (!line.isEmpty() && line.charAt(0) == '(') {
      int i = 1;
      final int n = line.length();
      while (i < n) {
        if (line.charAt(i) > ' ') {
          break;
        }
        ++i;
      }
      return line.substring(i);
    }
    return line;
  }

  /**
   * Skips whitespace, requires a comma, then skips the whitespace after it: " , b" gives "b".
   * Empty text or any other character throws "Comma is missing".
   */
  protected static String parseComma(final String line) throws ParseException {
    int i = 0;
    final int n = line.length();
    while (i < n) {
      if (line.charAt(i) > ' ') {
        break;
      }
      ++i;
    }
    if (!line.isEmpty() && line.charAt(i++) == ',') {
      while (i < n) {
        if (line.charAt(i) > ' ') {
          break;
        }
        ++i;
      }
    } else {
      throw new ParseException(("Comma is missing: " + line));
    }
    return line.substring(i);
  }

  /**
   * Entry point: strips the comment, trims, reads the opcode and hands the rest to the operand
   * parser. Example: "LD A,B ; copy" becomes "LD A,B", then "A,B" after the opcode, and ends as
   * [LD, A, B]. An unknown or absent first word throws.
   */
  public Token[] parse(final String line) throws ParseException {
    final ArrayList<Token> tokens = new ArrayList<>();
    // Everything from the first semicolon on is a comment; with no semicolon the whole line is
    // code.
    final int n = line.indexOf(';');
    String allCode
        = (n >= 0 ? line.substring(0, n) : line);
    allCode = allCode.trim();
    final Token opCode = parseOpCode(allCode);
    if (opCode == null) {
      throw new ParseException(("Illegal opcode encountered: " + allCode));
    }
    allCode
        = consumeToken(opCode, tokens, allCode);
    return this.parse(opCode, allCode, tokens);
  }

  /**
   * Parses the operands of an opcode that has already been consumed into tokens, and returns the
   * full array. opCode must be an OpCode constant because the switch casts it, and operandCode
   * should have no leading whitespace, as consumeToken leaves it.
   */
  protected Token[] parse(final Token opCode
      , final String operandCode
      , final List<Token> tokens) throws ParseException {
    String allCode = operandCode;

    {
      // These are declared once for the whole switch; each case assigns them before reading them.
      final Token destinationToken, sourceToken;

      switch ((OpCode) opCode) {
        // SUB without a comma has the implicit destination A, which is not added to tokens.
        // Written as "sub a,x", the A is consumed with a null list, so both spellings yield the
        // same tokens. ADC, ADD and SBC need an explicit A, HL, IX or IY destination.
        case ADC:
        case ADD:
        case SBC:
        case SUB:
          // adc a,n8     adc a,(hl)    adc a,(ix+d)   adc a,r
          // adc hl,ss
          // add a,n8     add a,(hl)    add a,(ix+d)   add a,r
          // add hl,ss    add ix,pp
          // sbc a,n8     sbc a,(hl)    sbc a,(ix+d)   sbc a,r
          // sbc hl,ss
          // sub n8       sub (hl)      sub (ix+d)     sub r
          if (((OpCode) opCode) == Z80Parser.OpCode.SUB
              && allCode.indexOf(',') < 0) {
            // sub n8       sub (hl)      sub (ix+d)     sub r
            destinationToken = Z80Parser.Register.A;
          } else {
            // parseRegisterOrRegisterPair returns null for a non-register, and null fails every
            // comparison here, so a missing or unknown destination is reported as an illegal
            // token.
            destinationToken = parseRegisterOrRegisterPair(allCode);
            if (destinationToken != Z80Parser.Register.A
                && destinationToken != Z80Parser.RegisterPair.HL
                && destinationToken != Z80Parser.RegisterPair.IX
                && destinationToken != Z80Parser.RegisterPair.IY) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(destinationToken
                    , (((OpCode) opCode) != Z80Parser.OpCode.SUB ? tokens : null)
                    , allCode);
            allCode = parseComma(allCode);
          }
          if (destinationToken == Z80Parser.Register.A) {
            if (allCode.isEmpty()) {
              throw new ParseException(("Operand is missing: " + allCode));
            } else if (allCode.charAt(0) == '(') {
              // adc a,(hl)    adc a,(ix+d) 
              // add a,(hl)    add a,(ix+d)
              // sbc a,(hl)    sbc a,(ix+d)
              // sub (hl)      sub (ix+d)
              allCode = parseIndirectHLorIndexWithDisplacementOrConstant(allCode, tokens);
            } else {
              // adc a,n8
              // add a,n8
              // sbc a,n8
              // sub n8       
              // adc a,r
              // add a,r
              // sbc a,r
              // sub r        
              sourceToken = parseRegisterOrConstant(allCode);
              // Example: "add a,r" throws here with R, while "add a,ixh" is accepted.
              if (sourceToken == null 
                  || sourceToken == Z80Parser.Register.I 
                  || sourceToken == Z80Parser.Register.R) {
                throw new ParseException(("Illegal token encountered: " + allCode));
              }
              allCode = consumeToken(sourceToken, tokens, allCode);
            }
          } else {
            // A 16-bit destination needs a register-pair source other than AF and AF', so "add
            // hl,de" passes, while "add hl,af" and "adc hl,5" throw.
            sourceToken = parseRegisterPair(allCode);
            if (sourceToken == null
                || (destinationToken != Z80Parser.RegisterPair.HL
                && destinationToken != Z80Parser.RegisterPair.IX
                && destinationToken != Z80Parser.RegisterPair.IY)
                || sourceToken == Z80Parser.RegisterPair.AF                  
                || sourceToken == Z80Parser.RegisterPair.AFprime                  
                ) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            // adc hl,ss
            // add hl,ss
            // add ix,pp
            // sbc hl,ss            
            allCode = consumeToken(sourceToken, tokens, allCode);
          }
          break;
          
        // These four accept an optional "a," prefix. When it is present the A is checked and
        // skipped without being added, so "and b" and "and a,b" both yield [AND, B].
        case AND:
        case CP:
        case OR:
        case XOR:
          if (allCode.isEmpty()) {
            throw new ParseException(("Operand is missing: " + allCode));
          }

          if (allCode.indexOf(',') >= 0) {
            // and a,(hl)    and a,(ix+d)   and a,r
            // and a,n8
            // cp a,(hl)     cp a,(ix+d)    cp a,r 
            // cp a,n8
            // or a,(hl)     or a,(ix+d)    or a,r   
            // or a,n8
            // xor a,(hl)    xor a,(ix+d)   xor a,r
            // xor a,n8
            destinationToken = parseRegister(allCode);
            if (destinationToken != Z80Parser.Register.A) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            // The A is skipped by hand instead of through consumeToken, so it stays out of tokens.
            int i = destinationToken.toString().length();
            final int n = allCode.length();
            while (i < n) {
              if (allCode.charAt(i) > ' ') {
                break;
              }
              ++i;
            }
             allCode = allCode.substring(i);           
             allCode = parseComma(allCode);
          }
          // The source rules are those of the 8-bit ADD case: "(hl)", "(ix+d)" and "(iy+d)" become
          // indirect tokens, and other parenthesized text becomes a constant.
          if (allCode.charAt(0) == '(') {
            allCode = parseIndirectHLorIndexWithDisplacementOrConstant(allCode, tokens);
          } else {
            sourceToken = parseRegisterOrConstant(allCode);
            if (sourceToken == null
                || sourceToken == Z80Parser.Register.I 
                || sourceToken == Z80Parser.Register.R) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode = consumeToken(sourceToken, tokens, allCode);
          }
          break;
          
        // The bit number is the text before the first comma, taken as written into a
        // ConstantToken. Control then falls through into the rotate and shift case to parse the
        // target operand.
        case BIT:
        case RES:
        case SET:
          // bit 0~7,(hl)    bit 0~7,(ix+d)   bit 0~7,r  
          // res 0~7,(hl)    res 0~7,(ix+d)   res 0~7,r
          //                 res 0~7,(ix+d),r
          // set 0~7,(hl)    set 0~7,(ix+d)   set 0~7,r
          //                 set 0~7,(ix+d),r
          int n = allCode.indexOf(',');
          if (n < 0) {
            throw new ParseException(("Comma is missing: " + allCode));
          }
          allCode
              = consumeToken(new ConstantToken(allCode.substring(0, n)), tokens, allCode);
          allCode = parseComma(allCode);

        // Reached directly by the rotate and shift opcodes, and by fall-through from BIT, RES and
        // SET with the bit number already consumed.
        case RLC:
        case RL:
        case RRC:
        case RR:
        case SLA:
        case SLL:
        case SRA:
        case SRL:
          // RLC    r
          //        (HL)
          //        (IX+?),r
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          } else if (allCode.charAt(0) == '(') {
            // bit 0~7,(hl)    bit 0~7,(ix+d)   bit 0~7,r  
            // res 0~7,(hl)    res 0~7,(ix+d)   res 0~7,r
            //                 res 0~7,(ix+d),r
            // set 0~7,(hl)    set 0~7,(ix+d)   set 0~7,r
            //                 set 0~7,(ix+d),r
            // rlc (hl)    rlc (ix+d)    rlc (ix+d),r
            // rl  (hl)    rl  (ix+d)    rl  (ix+d),r
            // rrc (hl)    rrc (ix+d)    rrc (ix+d),r
            // rr  (hl)    rr  (ix+d)    rr  (ix+d),r
            // sla (hl)    sla (ix+d)    sla (ix+d),r
            // sll (hl)    sll (ix+d)    sll (ix+d),r
            // sra (hl)    sra (ix+d)    sra (ix+d),r
            // srl (hl)    srl (ix+d)    srl (ix+d),r
            allCode = parseIndirectHLorIndexWithDisplacement(allCode, tokens);
            // After a parenthesized operand, every opcode here except BIT accepts an optional
            // ",r", whose register is added last. For BIT such text stays unconsumed and the check
            // after the switch rejects the line.
            if (((OpCode) opCode) != OpCode.BIT
                && allCode.indexOf(',') >= 0) {
              allCode = parseComma(allCode);
              destinationToken = parseRegister(allCode);
              if (destinationToken == null) {
                throw new ParseException("Operand is missing.");
              }
              allCode = consumeToken(destinationToken, tokens, allCode);
            }
          } else {
            // bit 0~7,r
            // res 0~7,r
            // set 0~7,r
            // rlc r
            // rl  r
            // rrc r
            // rr  r
            // sla r
            // sll r
            // sra r
            // srl r
            destinationToken = parseRegister(allCode);
            // Only the seven general 8-bit registers are allowed; null, I, R and the index halves
            // all throw, so "rl ixh" is rejected.
            if (destinationToken != Z80Parser.Register.A
                && destinationToken != Z80Parser.Register.B
                && destinationToken != Z80Parser.Register.C
                && destinationToken != Z80Parser.Register.D
                && destinationToken != Z80Parser.Register.E
                && destinationToken != Z80Parser.Register.H
                && destinationToken != Z80Parser.Register.L) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode = consumeToken(destinationToken, tokens, allCode);
          }
          break;
          
        // An optional condition, any of the eight, is consumed together with its comma, and the
        // rest of the operand text becomes one ConstantToken target. A target spelled exactly like
        // a condition, as in "call z", is read as a condition and then throws for the missing
        // comma.
        case CALL:
          // call c,a8    call a16
          destinationToken = parseCondition(allCode);
          if (destinationToken != null) {
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            allCode = parseComma(allCode);
          }
          allCode
              = consumeToken(new ConstantToken(allCode), tokens, allCode);
          break;
          
        // A '(' operand must be (hl), (ix+d) or (iy+d), so "inc (bc)" throws. Otherwise any
        // register or pair except I, R and AF' is taken.
        case DEC:
        case INC:
          // dec (hl)    dec (ix+d)   dec r
          //             dec ss       dec (ix+d)
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          }
          if (allCode.charAt(0) == '(') {
            allCode = parseIndirectHLorIndexWithDisplacement(allCode, tokens);
          } else {
            destinationToken = parseRegisterOrRegisterPair(allCode);
            if (destinationToken == null
                || destinationToken == Z80Parser.Register.I 
                || destinationToken == Z80Parser.Register.R 
                || destinationToken == Z80Parser.RegisterPair.AFprime 
                ) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode = consumeToken(destinationToken, tokens, allCode);
          }
          break;
          
        // The whole operand text becomes the target constant.
        case DJNZ:
          // djnz a8
          allCode 
              = consumeToken(new ConstantToken(allCode), tokens, allCode);
          break;
          
        // The accepted pairings are AF with AF', DE with HL, and (SP) with HL, IX or IY. For
        // "(sp)" the destination is emitted as plain SP, so "ex (sp),hl" yields [EX, SP, HL].
        case EX:
          // ex af,af'  ex (sp),hl    ex (sp),ix   ex (sp),iy
          // ex de,hl
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          } else if (allCode.charAt(0) == '(') {
            allCode = consumeOpeningParenthesis(allCode);
            destinationToken = parseRegisterPair(allCode);
            if (destinationToken != Z80Parser.RegisterPair.SP) {
              throw new ParseException(("Illegal token encountered: " + operandCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            // consumeToken has already skipped the blanks after SP, so the next character is taken
            // to be the ')' and dropped.
            allCode = allCode.substring(1);  // Skip ')'.
          } else {
            destinationToken = parseRegisterPair(allCode);
            if (destinationToken == null
                || (destinationToken != Z80Parser.RegisterPair.AF
                && destinationToken != Z80Parser.RegisterPair.DE)) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
          }
          allCode = parseComma(allCode);
          sourceToken = parseRegisterPair(allCode);
          // Rejects any pairing other than the three accepted ones; "ex de,ix" and "ex af,af" both
          // throw.
          if (sourceToken == null
              || ((destinationToken != Z80Parser.RegisterPair.AF || sourceToken != Z80Parser.RegisterPair.AFprime)
              && (destinationToken != Z80Parser.RegisterPair.DE || sourceToken != Z80Parser.RegisterPair.HL)
              && (destinationToken != Z80Parser.RegisterPair.SP || (sourceToken != Z80Parser.RegisterPair.HL
              && sourceToken != Z80Parser.RegisterPair.IX
              && sourceToken != Z80Parser.RegisterPair.IY)))) {
            throw new ParseException(("Illegal token encountered: " + allCode));
          }
          allCode = consumeToken(sourceToken, tokens, allCode);
          break;
          
        // These take no operand. Any text after them is left in allCode and rejected by the check
        // after the switch, so "nop 1" throws.
        case HALT:
        case RETI:
        case RETN:
        case RLA:
        case RLCA:
        case RRA:
        case RRCA:
          // halt
          // reti
          // retn
          // rla
          // rlca
          // rra
          // rrca
        case CPD:
        case CPDR:
        case CPI:
        case CPIR:
        case CPL:
        case CCF:
        case DAA:
        case EXX:
        case DI:
        case EI:
        case INDR:
        case IND:
        case INIR:
        case INI:
        case LDDR:
        case LDD:
        case LDIR:
        case LDI:
        case NEG:
        case NOP:
        case OTDR:
        case OTIR:
        case OUTI:
        case OUTD:
        case SCF:
          break;  // Nothing to be done here.
        // The port operand is "(c)" or a parenthesized constant. The source is a register from A
        // through L, or a literal starting with '0' for "out (c),0".
        case OUT:
          // out (c),r    out (a8),a    out (c),0
          if (allCode.charAt(0) != '(') {
            throw new ParseException(("Missing parenthesis: " + allCode));
          }
          allCode = consumeOpeningParenthesis(allCode);
          // The last ')' in the rest of the line, not the matching one, ends the port text.
          n = allCode.lastIndexOf(')');
          if (n < 0) {
            throw new ParseException(("Closing parenthesis is missing: " + allCode));
          }
          // A register at the front of the port text, such as C in "(c)", wins; otherwise the port
          // becomes an IndirectConstantToken of the text up to the ')'.
          destinationToken
              = orToken(parseRegister(allCode), new IndirectConstantToken(allCode.substring(0, n)));
          allCode
              = consumeToken(destinationToken, tokens, allCode);
          // Drops the ')' that is expected at the front after the port token is consumed.
          allCode = allCode.substring(1);  // Skip ')'.
          allCode = parseComma(allCode);
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          }
          sourceToken = parseRegister(allCode);
          // A null source fails every register comparison, so a non-register source is accepted
          // only when its first character is '0'.
          if (sourceToken != Z80Parser.Register.A
              && sourceToken != Z80Parser.Register.B
              && sourceToken != Z80Parser.Register.C
              && sourceToken != Z80Parser.Register.D
              && sourceToken != Z80Parser.Register.E
              && sourceToken != Z80Parser.Register.H
              && sourceToken != Z80Parser.Register.L
              && allCode.charAt(0) != '0') {
            throw new ParseException(("Illegal token encountered: " + allCode));
          }
          if (sourceToken != null) {
            allCode
                = consumeToken(sourceToken, tokens, allCode);
          } else {
            // Only the first character is wrapped in the ConstantToken.
            allCode
                = consumeToken(new ConstantToken(Character.toString(allCode.charAt(0))), tokens, allCode);
          }
          break;
          
        // Only AF, BC, DE, HL, IX and IY are allowed, so "push sp" and "pop af'" throw. An empty
        // operand throws before any match is tried.
        case POP:
        case PUSH:
          // pop qq
          // push qq
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          }
          sourceToken = parseRegisterPair(allCode);
          if (sourceToken != Z80Parser.RegisterPair.AF
              && sourceToken != Z80Parser.RegisterPair.BC
              && sourceToken != Z80Parser.RegisterPair.DE
              && sourceToken != Z80Parser.RegisterPair.HL
              && sourceToken != Z80Parser.RegisterPair.IX
              && sourceToken != Z80Parser.RegisterPair.IY) {
            throw new ParseException(("Illegal token encountered: " + allCode));
          }
          allCode = consumeToken(sourceToken, tokens, allCode);
          break;
          
        // The mode must start with 0, 1 or 2, so "im 3" throws here.
        case IM:
          if (allCode.isEmpty()) {
            throw new ParseException(("Operand is missing: " + allCode));
          } else if (("012"
              .indexOf(allCode.charAt(0)) < 0)) {
            throw new ParseException(("Illegal token encountered: " + allCode));
          }
          // Only that one character becomes the ConstantToken.
          allCode
              = consumeToken(new ConstantToken(Character.toString(allCode.charAt(0))), tokens, allCode);
          break;
          
        // The restart target is taken whole as a ConstantToken, with no range check here.
        case RST:
          allCode
              = consumeToken(new ConstantToken(allCode), tokens, allCode);
          break;
        // An optional condition of any kind is consumed. With no operand the text is left as it
        // is, so a plain "ret" yields just [RET].
        case RET:
          allCode
              = (((destinationToken = parseCondition(allCode)) != null)
              ? consumeToken(destinationToken, tokens, allCode)
              : allCode);
          break;
        // Only C, NC, Z and NZ are valid before a relative jump, so "jr po,label" throws. With no
        // condition, the whole text is the target constant.
        case JR:
          // jr c,a8 jr a8 jr nc,a8 jr nz,a8
          destinationToken = parseCondition(allCode);
          if (destinationToken != null) {
            if (destinationToken != Z80Parser.Condition.C
                && destinationToken != Z80Parser.Condition.NC
                && destinationToken != Z80Parser.Condition.Z
                && destinationToken != Z80Parser.Condition.NZ) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            allCode = parseComma(allCode);
          }
          allCode
              = consumeToken(new ConstantToken(allCode), tokens, allCode);
          break;
        // There are two forms. "in (c)" yields [IN, C]. "in r,..." takes a register from A through
        // L, then either a register source or, for an A destination only, a port constant.
        case IN:
          if (allCode.charAt(0) == '(') {
            allCode = consumeOpeningParenthesis(allCode);
            destinationToken = parseRegister(allCode);
            if (destinationToken != Z80Parser.Register.C) {
              throw new ParseException(("Illegal token encountered: " + operandCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            allCode = allCode.substring(1);  // Skip ')'.
          } else {
            destinationToken = parseRegister(allCode);
            if (destinationToken != Z80Parser.Register.A
                && destinationToken != Z80Parser.Register.B
                && destinationToken != Z80Parser.Register.C
                && destinationToken != Z80Parser.Register.D
                && destinationToken != Z80Parser.Register.E
                && destinationToken != Z80Parser.Register.H
                && destinationToken != Z80Parser.Register.L) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            allCode = parseComma(allCode);

            // For a parenthesized source, n is the position of the last ')'; otherwise it is the
            // text length, so the whole text is the port.
            final boolean isIndirect = (allCode.charAt(0) == '(');
            if (isIndirect) {
              allCode = consumeOpeningParenthesis(allCode);
              if ((n = (allCode.lastIndexOf(')'))) < 0) {
                throw new ParseException(("Closing parenthesis is missing: " + allCode));
              }
            } else {
              n = allCode.length();
            }
            
            // A register source such as C in "in b,(c)" yields [IN, B, C]; the character dropped
            // after it is expected to be the ')'.
            sourceToken = parseRegister(allCode);
            if (sourceToken != null) {
              allCode
                  = consumeToken(sourceToken, tokens, allCode);
              allCode = allCode.substring(1);  // Skip ')'.
            } else if (destinationToken == Z80Parser.Register.A) {
              // With destination A, a non-register source becomes an IndirectConstantToken, with
              // or without parentheses: "in a,(0feh)" gives the port text "0feh".
              allCode
                  = consumeToken(new IndirectConstantToken(allCode.substring(0, n))
                      , tokens, allCode);
              allCode = allCode.substring((isIndirect ? 1 : 0));  // Skip ')'.
            } else {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
          }
          break;
        // Takes an optional condition, any of the eight, then "(hl)", "(ix)" or "(iy)", a bare HL,
        // IX or IY, or a constant target. Both "jp (hl)" and "jp hl" yield [JP, HL], because the
        // parenthesized form is emitted as the plain pair.
        case JP:
          // jp cc,a16    jp a16    jp (hl)    jp (ix)    jp (iy)
          destinationToken = parseCondition(allCode);
          if (destinationToken != null) {
            allCode
                = consumeToken(destinationToken, tokens, allCode);
            allCode = parseComma(allCode);
          }
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          }
          // Inside the parentheses only HL, IX or IY are allowed. The '(' is stripped into
          // indirectCode, so an error message still shows allCode with its '('.
          if (allCode.charAt(0) == '(') {
            final String indirectCode = consumeOpeningParenthesis(allCode);
            sourceToken = parseRegisterPair(indirectCode);
            if (sourceToken != Z80Parser.RegisterPair.HL
                && sourceToken != Z80Parser.RegisterPair.IX
                && sourceToken != Z80Parser.RegisterPair.IY) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(sourceToken, tokens, indirectCode);
            allCode = allCode.substring(1);  // Skip ')'.
          } else {
            // A pair other than HL, IX or IY, or none at all, sends the whole text to a constant
            // target. A label like "bc_loop" is therefore a constant, because the pattern needs a
            // word boundary after "bc".
            sourceToken = parseRegisterPair(allCode);
            if (sourceToken != Z80Parser.RegisterPair.HL
                && sourceToken != Z80Parser.RegisterPair.IX
                && sourceToken != Z80Parser.RegisterPair.IY) {
              allCode
                  = consumeToken(new ConstantToken(allCode), tokens, allCode);
            } else {
              allCode
                  = consumeToken(sourceToken, tokens, allCode);
            }
          }
          break;
        // The destination is read first, and destinationToken then steers the source rules. For a
        // parenthesized destination, destinationToken holds the plain pair or the address token,
        // not the IndirectRegisterPair that was emitted.
        case LD:
          // ld r,r'      ld r,n8       ld r,(hl)     ld r,(ix+d)
          // ld (hl),r    ld (ix+d),r   ld (a16),a    ld (a16),dd
          // ld dd,a16    ld dd,(a16)   ld a,(bc)     ld sp,hl
          if (allCode.isEmpty()) {
            throw new ParseException("Operand is missing.");
          }
          // "(bc)", "(de)" and "(hl)" become IndirectRegisterPair, "(ix+d)" and "(iy+d)" add a
          // displacement, and any other parenthesized text is an address; "(af)", "(af')" and
          // "(sp)" throw.
          if (allCode.charAt(0) == '(') {
            final String indirectCode = consumeOpeningParenthesis(allCode);
            final Token registerPairToken = parseRegisterPair(indirectCode);
            if (registerPairToken == null) {
              // ld (a16),...
              destinationToken = parseIndirectConstant(allCode);
              allCode
                  = consumeToken(destinationToken, tokens, indirectCode);
              allCode = allCode.substring(1);  // Skip ')'.
            } else {
              if (registerPairToken == Z80Parser.RegisterPair.AF
                  || registerPairToken == Z80Parser.RegisterPair.AFprime
                  || registerPairToken == Z80Parser.RegisterPair.SP) {
                throw new ParseException(("Illegal token encountered: " + allCode));
              }
              if (registerPairToken != Z80Parser.RegisterPair.IX
                  && registerPairToken != Z80Parser.RegisterPair.IY) {
                allCode
                    = consumeToken(new IndirectRegisterPair(registerPairToken), tokens, indirectCode);
                allCode = allCode.substring(1);  // Skip ')'.
              } else {
                allCode
                    = parseDisplacement(consumeToken(new IndirectRegisterPair(registerPairToken), tokens, indirectCode), tokens);
              }
              // Keeps the pair itself, so the source branches below see a RegisterPair
              // destination.
              destinationToken = registerPairToken;
            }
          } else {
            // Any register or pair except AF and AF' may be an unparenthesized destination, as in
            // "ld i,a" or "ld sp,hl".
            destinationToken = parseRegisterOrRegisterPair(allCode);
            if (destinationToken == null
                || destinationToken == Z80Parser.RegisterPair.AFprime
                || destinationToken == Z80Parser.RegisterPair.AF) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode
                = consumeToken(destinationToken, tokens, allCode);
          }
          allCode = parseComma(allCode);
          if (allCode.isEmpty()) {
            throw new ParseException("Second operand is missing.");
          }
          // When destinationToken is a ConstantToken instance, the source must be A or a register
          // pair other than AF and AF', as in "ld (a16),a" or "ld (a16),hl".
          if (destinationToken instanceof ConstantToken) {
            // ld (a16),a    ld (a16),dd
            sourceToken = parseRegisterOrRegisterPair(allCode);
            if (sourceToken == null
                || (sourceToken instanceof Register && sourceToken != Z80Parser.Register.A)
                || sourceToken == Z80Parser.RegisterPair.AF
                || sourceToken == Z80Parser.RegisterPair.AFprime) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode = consumeToken(sourceToken, tokens, allCode);
          } else if (allCode.charAt(0) == '('
              && indexOfMatchingClosingParenthesis(allCode) == allCode.length() - 1) {
            // Reached only when the source's '(' is matched by its last character. "(2+3)*4" does
            // not come here and is read as a constant below, while "(1234h)" and "(hl)" do.
            final String indirectCode = consumeOpeningParenthesis(allCode);
            sourceToken = parseRegisterPair(indirectCode);
            // With no pair inside, the parenthesized text is a memory operand only for destination
            // A or a register pair other than AF and AF'; for other destinations it stays a
            // constant expression. So "ld b,(1+2)" gives ConstantToken "(1+2)", and "ld a,(1234h)"
            // gives IndirectConstantToken "1234h".
            if (sourceToken == null) {
              n = indirectCode.lastIndexOf(')');
              if (n < 0) {
                throw new ParseException(("Closing parenthesis is missing: " + indirectCode));
              }
              if ((destinationToken != Z80Parser.Register.A
                  && (!(destinationToken instanceof RegisterPair)
                  || destinationToken == Z80Parser.RegisterPair.AF
                  || destinationToken == Z80Parser.RegisterPair.AFprime))
                  || n != indirectCode.length() - 1) {
                // A parenthesized expression, not a memory operand.
                allCode
                    = consumeToken(new ConstantToken(("(" + indirectCode)), tokens, ("(" + indirectCode));
              } else {
                allCode
                    = consumeToken(new IndirectConstantToken(indirectCode.substring(0, n)), tokens, indirectCode);
                allCode = allCode.substring(1);  // Skip ')'.
              }
            } else if (sourceToken != Z80Parser.RegisterPair.AF
                && sourceToken != Z80Parser.RegisterPair.AFprime
                && sourceToken != Z80Parser.RegisterPair.SP) {
              if (indirectCode.lastIndexOf(')') < 0) {
                throw new ParseException(("Closing parenthesis is missing: " + indirectCode));
              }
              // A pair inside must be BC, DE, HL, IX or IY; IX and IY also go through
              // parseDisplacement.
              if (sourceToken != Z80Parser.RegisterPair.IX
                  && sourceToken != Z80Parser.RegisterPair.IY) {
                allCode
                    = consumeToken(new IndirectRegisterPair(sourceToken), tokens, indirectCode);
                allCode = allCode.substring(1);  // Skip ')'.
              } else {
                allCode
                    = parseDisplacement(consumeToken(new IndirectRegisterPair(sourceToken), tokens, indirectCode), tokens);
              }
            } else {
              // AF, AF' and SP cannot be read through memory here.
              throw new ParseException(("Illegal token encountered: " + indirectCode));
            }
          } else {
            // The remaining form is a register, a register pair limited to HL, IX and IY, or a
            // constant, as in "ld sp,hl", "ld bc,1234" or "ld a,(2+3)*4".
            sourceToken = parseRegisterOrRegisterPairOrConstant(allCode);
            if (sourceToken == null
                || (sourceToken instanceof RegisterPair
                && sourceToken != Z80Parser.RegisterPair.HL
                && sourceToken != Z80Parser.RegisterPair.IX
                && sourceToken != Z80Parser.RegisterPair.IY)) {
              throw new ParseException(("Illegal token encountered: " + allCode));
            }
            allCode = consumeToken(sourceToken, tokens, allCode);
          }
          break;

        default:
          break;
      }
    }

    // Every case must consume its operands fully; any leftover non-blank text, such as an extra
    // operand, rejects the whole line.
    if (!allCode.trim().isEmpty()) {
      throw new ParseException(("Line didn't get consumed completely: " + allCode));
    }

    // When called from parse(String), the opcode is the first element, followed by the emitted
    // operands in source order.
    return tokens.toArray(new Token[tokens.size()]);
  }

  //
  // (hl), (ix+d) or (iy+d); anything else is an error.
  //

  private String parseIndirectHLorIndexWithDisplacement(final String allCode0
      , final List<Token> tokens) throws ParseException {
    // Handles "(hl)", "(ix+d)" and "(iy+d)" for the cases that allow no constant. For HL the ')'
    // is dropped here, while IX and IY hand off to parseDisplacement, which consumes the ')'
    // itself.
    String allCode = consumeOpeningParenthesis(allCode0);
    final Token registerPairToken = parseRegisterPair(allCode);
    if (registerPairToken != Z80Parser.RegisterPair.HL
        && registerPairToken != Z80Parser.RegisterPair.IX
        && registerPairToken != Z80Parser.RegisterPair.IY) {
      throw new ParseException(("Illegal token encountered: " + allCode0));
    }
    allCode
        = (registerPairToken == Z80Parser.RegisterPair.HL
            ? consumeToken(new IndirectRegisterPair(registerPairToken), tokens, allCode).substring(1)
            : parseDisplacement(consumeToken(new IndirectRegisterPair(registerPairToken), tokens, allCode), tokens));
    return allCode;
  }

  /**
   * Like the method above, except that parenthesized text with no HL, IX or IY at the front
   * becomes a ConstantToken of the whole original text, parentheses included, as in "add a,(5+3)".
   */
  private String parseIndirectHLorIndexWithDisplacementOrConstant(final String allCode0
      , final List<Token> tokens) throws ParseException {
    final Token registerPairToken;
    String allCode = consumeOpeningParenthesis(allCode0);
    registerPairToken = parseRegisterPair(allCode);
    if (registerPairToken == Z80Parser.RegisterPair.HL
        || registerPairToken == Z80Parser.RegisterPair.IX
        || registerPairToken == Z80Parser.RegisterPair.IY) {
      allCode
          = (registerPairToken == Z80Parser.RegisterPair.HL
              ? consumeToken(new IndirectRegisterPair(registerPairToken), tokens, allCode).substring(1)
              : parseDisplacement(consumeToken(new IndirectRegisterPair(registerPairToken), tokens, allCode), tokens));
    } else {
      allCode = consumeToken(new ConstantToken(allCode0), tokens, allCode0);
    }
    return allCode;
  }

  /**
   * Returns the index of the ')' that closes the nesting opened before it, or -1 if there is none:
   * "(a(b))c" gives 5. Text with no leading '(' returns its first ')', which parseDisplacement
   * relies on: "5)" gives 1.
   */
  private static int indexOfMatchingClosingParenthesis(final String text) {
    int index = -1
        , level = 0;
    for (int i = 0, n = text.length(); i < n; ++i) {
      final char c = text.charAt(i);
      if (c == '(') {
        ++level;
      } else if (c == ')' && --level <= 0) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Reads the displacement after IX or IY up to its closing ')', emits it as a ConstantToken and
   * returns the text after the ')'. A leading '+' is dropped and a '-' kept, so "+5)" gives "5"
   * and "-3)" gives "-3". Any other first character, such as a ')' right after the register,
   * throws.
   */
  private static String parseDisplacement(String allCode
      , final List<Token> tokens) throws ParseException {
    if (allCode.isEmpty()) {
      throw new ParseException("Displacement is missing.");
    } else if (allCode.charAt(0) == '+') {
      allCode = allCode.substring(1);
    } else if (allCode.charAt(0) != '-') {
      throw new ParseException(("Illegal character encountered: " + allCode));
    }
    // With no '(' in the displacement this is simply the first ')'.
    final int n = indexOfMatchingClosingParenthesis(allCode);
    allCode
        = consumeToken(new ConstantToken(allCode.substring(0, n)), tokens, allCode);
    allCode = allCode.substring(1);  // Skip ')'.
    return allCode;
  }

}
