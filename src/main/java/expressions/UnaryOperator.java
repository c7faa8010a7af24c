package expressions;

/**
 * The unary operators of the expression language.
 */
public enum UnaryOperator {
    
    /** <code>#</code>: the value itself. */
    NUMBER_PREFIX,
    /** <code>+</code>: the value itself. */
    PLUS,
    /** <code>-</code>: negation. */
    MINUS,
    /** <code>~</code>: bitwise complement. */
    COMPLEMENT,
    /** <code>&lt;</code>: the low byte. */
    LOW_BYTE,
    /** <code>&gt;</code>: the high byte. */
    HIGH_BYTE,
    /** <code>&amp;&amp;</code>: the bank part of a banked address. */
    BANK_OF,
    /** <code>&amp;</code>: the bank mapped at an address. */
    BANK_AT,
    /** <code>@</code>: the byte read from an address. */
    READ_BYTE,
    /** <code>!</code>: logical not. */
    NOT
    
}
