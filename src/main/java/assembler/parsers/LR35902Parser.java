/*
 * Parses Game Boy (LR35902) instruction operands on top of the Z80 parser. The constructor builds
 * the token patterns from the enums below, and the parse hooks map matched text onto Z80 tokens
 * wherever a name is shared. parse handles LDI, LDD, LDH, RETI, STOP and SWAP itself and rewrites
 * a few Z80 opcodes whose operand forms differ: ADD SP, LD with pairs, LD with (C) and JP HL.
 * Everything else is passed to the superclass. Tokens are appended to the caller's consumed list,
 * which is returned as an array.
 */
package assembler.parsers;

import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;

import java.util.List;
import java.util.regex.Matcher;

public class LR35902Parser extends Z80Parser {
	
	/**
	 * LR35902-specific opCodes.
	 */
	public static enum OpCode implements Token {
		/**
		 * Names that share a prefix are listed longer first, LDD/LDI/LDH before LD and RETI before
		 * RET, and values() hands this order to the constructor's pattern.
		 */
		ADC, ADD, AND, BIT, CALL, CCF, CPL, CP, DAA, DEC, DI,
		EI, HALT, INC, JP, JR,
		LDD, LDI, LDH, LD, NOP, OR, POP, PUSH, RES, RETI, RET, RLA, RLCA, RLC, RL, RRA, RRCA, RRC, RR, RST,
		SBC, SCF, SET, SLA, SRA, SRL, STOP, SUB, SWAP, XOR;
		
		/**
		 * Returns the constant itself for the six Game Boy-only mnemonics and the Z80 opcode of
		 * the same name for the rest. Every other constant here must therefore exist in
		 * Z80Parser.OpCode, or valueOf throws IllegalArgumentException.
		 */
		public Token toZ80() {
			if (this == LDI || this == LDD || this == LDH || this == RETI || this == STOP || this == SWAP)
				return this;
			return Z80Parser.OpCode.valueOf( this.toString() );
		}
	};
	
	/**
	 * LR35902-specific registers.
	 */
	public static enum LR35902Register implements Token {
		A, B, C, D, E, H, L;
	}
	
	/**
	 * LR35902-specific 16-bit register pairs.
	 */
	public static enum LR35902RegisterPair implements Token {
		AF, BC, DE, HLI, HLD, HL, SP;
		
		/**
		 * HLI and HLD stay Game Boy tokens, and any other pair maps to the Z80 RegisterPair of the
		 * same name. If no such pair exists, the catch returns the constant unchanged.
		 */
		public Token toZ80() {
			try {
				if (this == HLI || this == HLD)
					return this;
				return RegisterPair.valueOf(this.toString());
			} catch (IllegalArgumentException e) {
				return this;
			}		}
	};
	
	/**
	 * LR35902-specific conditions.
	 */
	public static enum LR35902Condition  implements Token {
		C, NC, NZ, Z;		
	}

	/**
	 * Passes four patterns built from this file's enums to the Z80 parser, in opcode, register,
	 * register pair and condition order.
	 */
	public LR35902Parser( ) {
		super( enumToRegEx( OpCode.values( ) ),
				enumToRegEx( LR35902Register.values( ) ),
				enumToRegEx( LR35902RegisterPair.values( ) ),
				enumToRegEx( LR35902Condition.values( ) ) );
	}

	/**
	 * find() takes the first match anywhere in the token, uppercases it and converts it through
	 * toZ80. For example, "ld" yields the Z80 LD token, while "ldh" stays LDH; text with no match
	 * yields null.
	 */
	@Override
	protected Token parseOpCode( final String token ) {
		final Matcher match = opCodePattern.matcher( token );
		if( match.find( ) ) {
			final OpCode opCode = OpCode.valueOf( match.group( ).toUpperCase( ) );
			return opCode.toZ80( );
		}
		return null;
	}

	/**
	 * Looks the matched name up in the Z80 Register enum, so callers compare the result against
	 * Register constants such as Register.A.
	 */
	@Override
	protected Token parseRegister( final String token ) {
		final Matcher match = registerPattern.matcher( token );
		if( match.find( ) ) {
			final Token register = Register.valueOf( match.group( ).toUpperCase( ) );
			return register;
		}
		return null;
	}

	/**
	 * HL directly followed by '+' or '-' at index 2 becomes HLI or HLD, so "hl+)" yields HLI while
	 * "hl), a" yields the Z80 HL pair. The check assumes HL starts the token.
	 */
	@Override
	protected Token parseRegisterPair( final String token ) {
		final Matcher match = registerPairPattern.matcher( token );
		if( match.find( ) ) {
			final LR35902RegisterPair registerPairLR35902 = LR35902RegisterPair.valueOf( match.group( ).toUpperCase( ) );
			if ( registerPairLR35902 == LR35902RegisterPair.HL && token.length( ) >= 3 ) {
				if ( token.charAt( 2 ) == '+' )
					return LR35902RegisterPair.HLI;
				if ( token.charAt( 2 ) == '-' )
					return LR35902RegisterPair.HLD;
			}
			return registerPairLR35902.toZ80( );
		}
		return null;
	}

	@Override
	protected Token parseCondition( final String token ) {
		final Matcher match = conditionPattern.matcher( token );
		if( match.find( ) ) {
			final Token condition = Condition.valueOf( match.group( ).toUpperCase( ) );
			return condition;
		}
		return null;
	}

	@Override
	protected Token[] parse( final Token op, String token, final List<Token> consumed ) throws ParseException {
		// Game Boy-only mnemonics are parsed entirely here and must leave nothing but whitespace
		// behind.
		if( op instanceof OpCode ) {
			final OpCode opCodeLR35902 = (OpCode) op;
			Token r1, r2;
			switch( opCodeLR35902 ) {
				case LDI:
				case LDD:
					// op: LDI / LDD (HL), A / op: LDI / LDD A, (HL)
					if ( token.isEmpty( ) )
						throw new ParseException( "Operand is missing." );
					// A leading '(' means the memory operand (HL) comes first, so A must be the
					// second operand.
					if ( token.charAt( 0 ) == '(' ) {
						// LDI (HL), A
						String p = token.substring( 1 ).trim( );
						final Token r1Token = this.parseRegisterPair( p );
						if ( r1Token != RegisterPair.HL )
							throw new ParseException( "Illegal token encountered: " + p );
						r1 = r1Token;
						// The pair is recorded as plain HL with no indirect wrapper, and
						// substring(1) drops the ')' that follows it.
						p = this.consumeToken( r1, consumed, p );
						token = p.substring( 1 );
					} else {
						// LDI A, (HL)
						final Token r1Token = this.parseRegister( token );
						if ( r1Token != Register.A )
							throw new ParseException( "Illegal token encountered: " + token );
						r1 = r1Token;
						token = this.consumeToken( r1, consumed, token );
					}
					token = this.parseComma( token );
					if ( token.isEmpty( ) )
						throw new ParseException( "Second operand is missing." );
					// Whichever operand was read first decides the second: after A it must be
					// (HL), and after (HL) it must be A.
					if ( r1 == Register.A ) {
						// op: LDI / LDD A, (HL)
						if ( token.charAt( 0 ) != '(' )
							throw new ParseException( "(hl) expected: " + token );
						String p = token.substring( 1 ).trim( );
						final Token r2Token = this.parseRegisterPair( p );
						if ( r2Token != RegisterPair.HL )
							throw new ParseException( "Illegal token encountered: " + p );
						r2 = r2Token;
						p = this.consumeToken( r2, consumed, p );
						token = p.substring( 1 );
					} else {
						// op: LDI / LDD (HL), A
						final Token r2Token = this.parseRegister( token );
						if ( r2Token != Register.A )
							throw new ParseException( "Illegal token encountered: " + token );
						r2 = r2Token;
						token = this.consumeToken( r2, consumed, token );
					}
					break;
				case LDH:
					// op: LDH (n), A or LDH (C), A / op: LDH A, (n) or LDH A, (C)
					if ( token.isEmpty( ) )
						throw new ParseException( "Operand is missing." );
					// The comma is checked up front because the parenthesised operand is cut at
					// its last ')' before parseComma runs.
					if ( token.indexOf( ',' ) < 0 )
						throw new ParseException( "Comma is missing: " + token );
					if ( token.charAt( 0 ) == '(' ) {
						// LDH (n)/(C), A
						String p = token.substring( 1 ).trim( );
						// The text inside the parentheses becomes either a register or a constant,
						// and the only register allowed is C. For "($40), a", p is "$40), a" and
						// "$40" is parsed.
						final Token r1Token = this.parseRegisterOrConstant( p.substring( 0, p.lastIndexOf( ')' ) ) );
						if ( r1Token instanceof Register && r1Token != Register.C )
							throw new ParseException( "Illegal token encountered: " + p );
						r1 = r1Token;
						p = this.consumeToken( r1, consumed, p );
						token = p.substring( 1 );
					} else {
						// LDH A, (n)/(C)
						final Token r1Token = this.parseRegister( token );
						if ( r1Token != Register.A )
							throw new ParseException( "Illegal token encountered: " + token );
						r1 = r1Token;
						token = this.consumeToken( r1, consumed, token );
					}
					token = this.parseComma( token );
					if ( token.isEmpty( ) )
						throw new ParseException( "Second operand is missing." );
					// As with LDI/LDD, A as the first operand requires a parenthesised second
					// operand, and any other first operand requires A second.
					if ( r1 == Register.A ) {
						// op: LDH A, (n)/(C)
						if ( token.charAt( 0 ) != '(' )
							throw new ParseException( "( expected: " + token );
						String p = token.substring( 1 ).trim( );
						final Token r2Token = this.parseRegisterOrConstant( p.substring( 0, p.lastIndexOf( ')' ) ) );
						if ( r2Token instanceof Register && r2Token != Register.C )
							throw new ParseException( "Illegal token encountered: " + p );
						r2 = r2Token;
						p = this.consumeToken( r2, consumed, p );
						token = p.substring( 1 );
					} else {
						// op: LDH (n)/(C), A
						final Token r2Token = this.parseRegister( token );
						if ( r2Token != Register.A )
							throw new ParseException( "Illegal token encountered: " + token );
						r2 = r2Token;
						token = this.consumeToken( r2, consumed, token );
					}
					break;
				// Neither takes an operand, so any text left over fails the completeness check
				// below.
				case RETI:
				case STOP:
					// no-op
					break;
				case SWAP:
					if ( token.isEmpty( ) )
						throw new ParseException( "Operand is missing." );
					if ( token.charAt( 0 ) == '(' ) {
						// SWAP (HL)
						String p = token.substring( 1 ).trim( );
						final Token r1Token = this.parseRegisterPair( p );
						if ( r1Token != RegisterPair.HL )
							throw new ParseException( "Illegal token encountered: " + p );
						// Unlike LDI/LDD, the memory form is recorded wrapped in
						// IndirectRegisterPair.
						p = this.consumeToken( new IndirectRegisterPair( r1Token ), consumed, p );
						token = p.substring( 1 );
					} else {
						// SWAP r
						r1 = this.parseRegister( token );
						if ( r1 == null )
							throw new ParseException( "Illegal token encountered: " + token );
						token = this.consumeToken( r1, consumed, token );
					}
					break;
				default:
					// May never reach this point.
					throw new ParseException( "Unhandled opcode: " + opCodeLR35902 + " " + token );
			}
			// Throw an exception if the line wasn't consumed completely.
			if( !token.isEmpty( ) && !token.trim( ).isEmpty( ) )
				throw new ParseException( "Line didn't get consumed completely: " + token );
			// The array includes any tokens the caller had already put into consumed.
			return consumed.toArray( new Token[ consumed.size( ) ] );
		} // Differences in opcodes
		else if( op == Z80Parser.OpCode.ADD && this.parseRegisterPair( token ) == RegisterPair.SP ) {
			// ADD SP, n: add 8-bit signed constant to SP register and store the result again in SP
			token = this.parseComma( this.consumeToken( RegisterPair.SP, consumed, token ) );
			// Everything after the comma becomes a single constant, so "sp, -2" yields SP and then
			// the constant "-2" without the superclass.
			token = this.consumeToken( new ConstantToken( token ), consumed, token );
			if( !token.isEmpty( ) && !token.trim( ).isEmpty( ) )
				throw new ParseException( "Line didn't get consumed completely: " + token );
			return consumed.toArray( new Token[ consumed.size( ) ] );
		} // Differences in LD opcodes
		else if ( op == Z80Parser.OpCode.LD ) {
			final Token registerPairToken = this.parseRegisterPair( token );
			if ( registerPairToken != null ) {
				// Found a register pair, consume the parsed token and remove from string:
				token = this.consumeToken( registerPairToken, consumed, token );
				// Parse comma
				token = this.parseComma( token );
				// With HL as destination, only a following SP gets special handling, and other
				// sources fall through to the constant below.
				if ( registerPairToken == RegisterPair.HL ) {
					// Parse second register pair
					final Token secondRegisterPairToken = this.parseRegisterPair( token );
					if ( secondRegisterPairToken == RegisterPair.SP ) {
						// LD HL, SP + n
						token = this.consumeToken( secondRegisterPairToken, consumed, token );
						// A '+' is stripped, while a '-' is kept as the constant's sign. "sp+4"
						// yields constant "4", "sp-4" yields "-4", and any other character is
						// rejected.
						if ( token.charAt( 0 ) == '+' ) {
							// They meant LD HL, SP + n
							token = token.substring( 1 ).trim( );
						} else if ( token.charAt( 0 ) == '-' ) {
							// They meant LD HL, SP - n
							// LD HL, SP - n -> LD HL, SP + (-n)
							// no-op
						} else {
							throw new ParseException( "Illegal character encountered: " + token );
						}
						consumed.add( new ConstantToken( token ) );
						return consumed.toArray( new Token[ consumed.size( ) ] );
					}
				} else if ( registerPairToken == RegisterPair.SP ) {
					// Parse second register pair
					final Token secondRegisterPairToken = this.parseRegisterPair( token );
					// LD SP, HL is returned right after consuming HL, without a leftover-text
					// check.
					if ( secondRegisterPairToken == RegisterPair.HL ) {
						// op: LD SP, HL
						token = this.consumeToken( secondRegisterPairToken, consumed, token );
						return consumed.toArray( new Token[ consumed.size( ) ] );
					}
				}
				// Any other pair destination takes the rest of the line as one constant; for "bc,
				// $1234", BC is followed by ConstantToken("$1234").
				token = this.consumeToken( new ConstantToken( token ), consumed, token );
				return consumed.toArray( new Token[ consumed.size( ) ] );
			}
			// Whitespace is removed and the text uppercased, so "( $ff00 + c )" matches.
			// Register.C is pushed before the superclass parses the untouched operand text, so it
			// precedes the operands the superclass appends.
			final String compact = token.replaceAll( "\\s", "" ).toUpperCase( );
			if ( compact.contains( "$FF00+C)" ) || compact.contains( "(C+$FF00" ) || token.contains( "(c)" ) || token.contains( "(C)" ) ) {
				consumed.add( Register.C );
				return super.parse( op, token, consumed );
			}
			if ( token.length( ) > 2 && token.charAt( 0 ) == '(' && token.charAt( 2 ) == ')' ) {
				final Token indirectRegister = this.parseRegister( token.substring( 1 ) );
				if ( indirectRegister == Register.C ) {
					token = token.substring( 1 );
					token = this.consumeToken( indirectRegister, consumed, token );
					token = token.substring( 1 );
					token = this.parseComma( token );
					final Token sourceRegister = this.parseRegister( token );
					if ( sourceRegister == Register.A ) {
						consumed.add( new IndirectConstantToken( "$FF00+C" ) );
						token = this.consumeToken( sourceRegister, consumed, token );
						return consumed.toArray( new Token[ consumed.size( ) ] );
					}
				}
			}
		} else if ( op == Z80Parser.OpCode.JP ) {
			// Only the bare two-character "hl" is taken as JP HL. "(hl)" has length 4 and goes to
			// the superclass.
			if ( token.length( ) == 2 ) {
				final Token secondToken = this.parseRegisterPair( token );
				if ( secondToken == RegisterPair.HL ) {
					consumed.add( RegisterPair.HL );
					return consumed.toArray( new Token[ consumed.size( ) ] );
				}
			}
		}
		// ADD, ADC or SBC whose operand text holds no register pair is parsed by the superclass
		// with SUB passed as the opcode.
		if ( ( op == Z80Parser.OpCode.ADD || op == Z80Parser.OpCode.ADC || op == Z80Parser.OpCode.SBC ) && this.parseRegisterPair( token ) == null )
			return super.parse( Z80Parser.OpCode.SUB, token, consumed );
		// The remaining Z80 opcodes, and LD or JP forms not matched above, go to the superclass
		// unchanged.
		return super.parse( op, token, consumed );
	}

}
