/*
 * Tracks what is known about a value as an inclusive range min..max, a multiplier giving the step
 * between possible values, and an optional source Address, with one method per arithmetic, logic
 * and shift operation. Instances are immutable: operations build their results through newValue,
 * which returns this when nothing changed. Subclasses override newValue to decide what kind of
 * value comes out. Unknown marks a value with no fixed content and widens most results to 0..0xff;
 * CalculatedValue records left + right and turns nearly every operation into an Unknown;
 * StackPointerValue is a CalculatedValue whose offset counts increments.
 */
package disassembler;

public class Value {
	public static final Value ZERO = new Value(0);
	/**
	 * Unlike new Value(1), this reports an offset of 1, which newCalculatedIncValue relies on;
	 * because it is an anonymous subclass, it never equals a plain Value(1).
	 */
	public static final Value ONE = new Value(1) {
		@Override
		public int getOffset() {
			return 1;
		}
	};
	public static final Value TWO = new Value(2);
	private static final Address NO_SOURCE = null;
	/**
	 * Shared instance handed out by newUnknownValue(255).
	 */
	private static final Value UNKNOWN_BYTE = new Unknown(NO_SOURCE, 255);

	protected final int min;
	protected final int max;
	protected final Address source;
	/**
	 * Step between possible values, at least 1.
	 */
	protected final int multiplier;

	protected Value(int min, int max, int multiplier, Address source) {
		if (multiplier < 1)
			throw new IllegalArgumentException("multiplier must not be negative.");
		// A step larger than the upper bound falls back to 1, so Value(0, 3, 4, s) keeps
		// multiplier 1.
		if (multiplier > max)
			multiplier = 1;

		this.min = min;
		this.max = max;
		this.multiplier = multiplier;
		this.source = source;
	}

	public Value(int min, Address source) {
		this(min, min, 1, source);
	}

	public Value(int min) {
		this(min, NO_SOURCE);
	}

	public Value add(Value other) {
		int multiplier = Math.min(this.multiplier, other.multiplier);
		// When one side is a single value, the other side's multiplier is kept if that value is a
		// multiple of it, as in add(int); otherwise the smaller multiplier is taken.
		if (isUnique())
			multiplier = min % other.multiplier != 0 ? 1 : other.multiplier;
		else if (other.isUnique())
			multiplier = other.min % this.multiplier != 0 ? 1 : this.multiplier;

		// A shared non-null source means both operands are the same quantity, so the steps add:
		// [0..3 *1] plus itself gives [0..6 *2].
		if (source != null && source.equals(other.source))
			return newValue(min + other.min, max + other.max, multiplier + other.multiplier);
		else
			return new Value(min + other.min, max + other.max, multiplier, Address.combine(source, other.source));
	}

	public Value add(int a) {
		// The step survives only if a is a multiple of it: [0..6 *2] plus 4 gives [4..10 *2],
		// while plus 3 gives step 1.
		return newValue(min + a, max + a, a % multiplier != 0 ? 1 : multiplier);
	}

	public Value adc(Value other) {
		// The extra 1 on max covers a carry that may or may not be set.
		if (source != null && source.equals(other.source))
			return newValue(min + other.min, max + other.max + 1, multiplier + other.multiplier);
		else
			return newValue(min + other.min, max + other.max + 1);
	}

	public Value adc(int a) {
		return newValue(min + a, max + a + 1, a % multiplier != 0 ? 1 : multiplier);
	}

	/**
	 * Independent operands give the widest result, so [5..10] minus [1..3] gives [2..9]; the step
	 * always resets to 1.
	 */
	public Value sub(Value other) {
		if (source != null && source.equals(other.source)) {
			// With a shared source the bounds subtract pairwise; if max would fall below min, a
			// two-value range from the min difference is used, so [2..5] minus [1..6] gives
			// [1..2].
			if (max - other.max < min - other.min)
				return newValue(min - other.min, min - other.min + 1, 1);
			else
				return newValue(min - other.min, max - other.max, 1);
		} else
			return newValue(min - other.max, max - other.min, 1);
	}

	public Value sub(int a) {
		return newValue(min - a, max - a, a % multiplier != 0 ? 1 : multiplier);
	}

	public Value and(Value other) {
		// Unknown handles mixed pairs itself, whichever side it is on.
		if (other instanceof Unknown)
			return other.and(this);

		// min becomes the AND of every value in the other range, stopping once it reaches 0; for
		// [4..6] that is 4.
		int min = other.getMin();
		for (int i = other.getMin(); i <= other.getMax() && min > 0; i++)
			min = min & i;
		// max starts at half of other.max and gains low bits until it reaches other.max; for 6 it
		// goes from 3 to 7, a mask covering every value up to 6.
		int max = other.getMax() >> 1;
		for (int i = 0; i < 32 && max < other.getMax(); i++)
			max = max | 1 << i;

		return newValue(this.min & min, this.max & max);
	}

	public Value and(int a) {
		int multiplier = this.multiplier;
		// The step moves up to the lowest bit the mask keeps, capped at 0x100: step 1 with mask
		// 0xf0 gives step 16, so [0x12..0x37] becomes [0x10..0x30 *16].
		while ((multiplier & a) == 0 && multiplier < 0x100)
			multiplier <<= 1;
		return newValue(min & a, max & a, multiplier);
	}

	public Value bound(int lower, int upper) {
		// The upper bound is clamped and then masked: [0..0x1ff] bounded to 0..0xff gives
		// [0..0xff].
		return newValue(Math.max(lower, min), Math.min(upper, max) & upper);
	}

	public Value xor(Value other) {
		// x xor x is zero, so an equal operand short-circuits to ZERO.
		if (this.equals(other))
			return ZERO;
		else if (other instanceof Unknown)
			return other.xor(this);
		else
			return newValue(min ^ other.min, max ^ other.max, 1);
	}

	public Value xor(int a) {
		return newValue(min ^ a, max ^ a, 1);
	}

	public Value or(Value other) {
		if (other instanceof Unknown)
			return other.or(this);
		else
			return newValue(min | other.min, max | other.max, 1);
	}

	public Value or(int a) {
		return newValue(min | a, max | a, 1);
	}

	public Value inc() {
		return inc(false);
	}
	
	public Value inc(boolean carry) {
		// With carry the result may or may not be one higher, so only max grows.
		if (carry)
			return newValue(min, max + 1);
		else
			return newValue(min + 1, max + 1);
	}

	public Value dec() {
		return newValue(min - 1, max - 1);
	}

	public Value neg() {
		// The bounds swap, so [2..5] negates to [-5..-2].
		return newValue(-max, -min);
	}

	public Value resBit(int bit) {
		return newValue(min & ~(1 << bit), max & ~(1 << bit));
	}

	public Value setBit(int bit) {
		return newValue(min | 1 << bit, max | 1 << bit);
	}

	public Value rlc() {
		// Bit 7 of each bound feeds into bit 0, and the step resets.
		return newValue(min << 1 | min >> 7, max << 1 | max >> 7, 1);
	}

	public Value rrc() {
		// Only max receives its bit 0 in bit 7; the step halves but never drops below 1.
		return newValue(min >> 1, (max & 1) << 7 | max >> 1, Math.max(1, multiplier >> 1));
	}

	public Value rl() {
		// max assumes a carry of 1 is shifted in, and min a carry of 0.
		return newValue(min << 1, max << 1 | 1, 1);
	}

	public Value rr() {
		// 0x80 on max covers a carry shifted into bit 7.
		return newValue(min >> 1, 0x80 | max >> 1, Math.max(1, multiplier >> 1));
	}

	public Value sla() {
		// Doubling through add(this) also doubles the step when the source is non-null.
		return add(this);
	}

	public Value sra() {
		// Bit 7 of each bound is kept, as in an arithmetic shift of a byte.
		return newValue(min & 0x80 | min >> 1, max & 0x80 | max >> 1, Math.max(1, multiplier >> 1));
	}

	public Value sll() {
		return sla();
	}

	public Value srl() {
		return srl(1);
	}

	public Value srl(int shift) {
		return newValue(min >> shift, max >> shift, Math.max(1, multiplier >> shift));
	}

	public Value swap() {
		// Nibbles are swapped only for a single value, so 0x3a gives 0xa3; a range becomes an
		// Unknown from 0 to max with this source.
		if (isUnique())
			return newValue((min & 0xf) << 4 | min >> 4, (max & 0xf) << 4 | max >> 4, 1);
		else
			return new Unknown(source, max);
	}

	public Value mapToBank(int bank, int bankSize) {
		// Rebases the range onto bank: [0x4100..0x4120] with bank 3 and size 0x4000 loses 0x4000
		// and gains 0xc000, giving [0xc100..0xc120]. The original step is restored because sub and
		// add may reset it.
		return sub(getMin() / bankSize * bankSize).add(bank * bankSize).newMultiplier(multiplier);
	}

	public static Value newUnknownValue(Address address, int max) {
		return new Unknown(address, max);
	}

	public static Value newUnknownValue(int max) {
		if (max == 255)
			return UNKNOWN_BYTE;
		else
			return newUnknownValue(NO_SOURCE, max);
	}

	public static Value newStackPointerValue(int offset) {
		return new StackPointerValue(offset);
	}

	public static Value newCalculatedIncValue(Value left) {
		// Each call wraps left in an ADD with ONE, raising the offset by one. From an offset of
		// 0x50 upward left is returned unchanged, so chains stop growing there.
		if (left.getOffset() < 0x50)
			return new CalculatedValue(left, CalculatedValue.Operator.ADD, ONE);
		else
			return left;
	}

	public static Value newCalculatedDecValue(Value left) {
		// Undoes one wrap by returning left. A StackPointerValue is also a CalculatedValue and so
		// unwraps to ZERO; other values come back unchanged.
		if (left instanceof CalculatedValue)
			return ((CalculatedValue) left).getLeft();
		else
			return left;
	}

	/**
	 * Every operation ends here; it returns this when nothing changed and keeps the source, and
	 * subclasses override it to pick the result type.
	 */
	public Value newValue(int min, int max, int multiplier) {
		if (min == this.min && max == this.max && multiplier == this.multiplier)
			return this;
		else
			return new Value(min, max, multiplier, source);
	}

	public Value newValue(int min, int max) {
		if (min == this.min && max == this.max)
			return this;
		else
			return new Value(min, max, multiplier, source);
	}

	public Value newSource(Address newAddress) {
		if (newAddress == source)
			return this;
		else
			return new Value(min, max, multiplier, newAddress);
	}

	public Value newMultiplier(int newMultiplier) {
		if (newMultiplier == multiplier)
			return this;
		else
			return new Value(min, max, newMultiplier, source);
	}

	public boolean isStackPointerValue() {
		return (this instanceof StackPointerValue);
	}

	public boolean isUnique() {
		if (min == max)
			return true;
		else
			return false;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public Address getSource() {
		return source;
	}

	/**
	 * Plain values report 0; ONE, stack pointer offsets and calculated sums report their own
	 * offsets.
	 */
	public int getOffset() {
		return 0;
	}

	@Override
	public int hashCode() {
		// Source and multiplier are left out; values that are equal still hash alike, because
		// equals also compares the bounds and the offset.
		final int prime = 31;
		int result = 1;
		result = prime * result + max;
		result = prime * result + min;
		result = prime * result + getOffset();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A plain Value never equals an Unknown, and the class test also separates anonymous
		// subclasses such as ONE; the multiplier is not compared.
		if (obj instanceof Unknown)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Value other = (Value) obj;
		if (max != other.max)
			return false;
		if (min != other.min)
			return false;
		if (getOffset() != other.getOffset())
			return false;
		if (source == null) {
			if (other.source == null)
				return true;
			else
				return false;
		} else
			return source.equals(other.source);
	}

	@Override
	public String toString() {
		// Prints the bounds in hex, e.g. [10..30 * 16], plus the source when there is one.
		if (isUnique())
			if (source != null)
				return String.format("%02x from " + source, min);
			else
				return String.format("%02x", min);
		else if (source != null)
			return String.format("[%02x..%02x * %d] from " + source, min, max, multiplier);
		else
			return String.format("[%02x..%02x * %d]", min, max, multiplier);
	}

	/**
	 * Stack pointer at a fixed offset: ZERO plus a value whose offset is its own number, so
	 * getOffset returns that offset.
	 */
	private static class StackPointerValue extends CalculatedValue {

		public StackPointerValue(int offset) {
			super(ZERO, Operator.ADD, new Value(offset) {
				@Override
				public int getOffset() {
					return getMin();
				}
			});
		}

		/**
		 * Carry is ignored, and the offset always grows by one.
		 */
		@Override
		public Value inc(boolean carry) {
			return new StackPointerValue(getOffset() + 1);
		}

		/**
		 * Inherited CalculatedValue operations call newValue(getMin(), getMax()) with equal
		 * bounds, so they return this value unchanged.
		 */
		@Override
		public Value newValue(int min, int max) {
			if (min == max)
				return this;
			else
				return super.newValue(min, max);
		}

		/**
		 * The inherited min and max fields stay those of ZERO; only these getters report the
		 * offset.
		 */
		@Override
		public int getMin() {
			return getOffset();
		}

		@Override
		public int getMax() {
			return getOffset();
		}
	}

	/**
	 * Expression left + right that carries the range, step and source of left; its offset is the
	 * sum of both offsets.
	 */
	private static class CalculatedValue extends Value {
		protected enum Operator {
			ADD;
		}

		private final Value left;
		private final Operator operator;
		private final Value right;

		public CalculatedValue(Value left, Operator operator, Value right) {
			super(left.min, left.max, left.multiplier, left.source);
			this.left = left;
			this.operator = operator;
			this.right = right;
		}

		public Value getLeft() {
			return left;
		}

		/**
		 * Almost every operation drops the expression and returns an Unknown through newValue.
		 */
		@Override
		public Value add(Value other) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value add(int a) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value sub(Value other) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value sub(int a) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value and(Value other) {
			return newValue(getMin(), getMax());
		}

		/**
		 * bound and mapToBank keep the expression as it is.
		 */
		@Override
		public Value bound(int lower, int upper) {
			return this;
		}

		@Override
		public Value and(int a) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value xor(Value other) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value xor(int a) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value or(Value other) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value or(int a) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value dec() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value inc(boolean carry) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value resBit(int bit) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value setBit(int bit) {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value rlc() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value rrc() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value rl() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value rr() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value sla() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value sra() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value sll() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value srl() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value swap() {
			return newValue(getMin(), getMax());
		}

		@Override
		public Value mapToBank(int bank, int bankSize) {
			return this;
		}

		@Override
		public int getOffset() {
			switch (operator) {
			case ADD:
				return left.getOffset() + right.getOffset();
			default:
				return super.getOffset();
			}
		}

		/**
		 * The result is an Unknown that starts at this value's own min, not at the min argument.
		 */
		@Override
		public Value newValue(int min, int max, int multiplier) {
			return new Unknown(this.min, max, multiplier, source);
		}

		@Override
		public Value newValue(int min, int max) {
			return new Unknown(this.min, max, multiplier, source);
		}

		@Override
		public Value newMultiplier(int newMultiplier) {
			return new Unknown(min, max, newMultiplier, source);
		}

		@Override
		public int hashCode() {
			return 0;
		}

		/**
		 * Never equal, not even to itself; hashCode is constant accordingly.
		 */
		@Override
		public boolean equals(Object obj) {
			return false;
		}

		/**
		 * Prints as ADD(left, right).
		 */
		@Override
		public String toString() {
			return operator + "(" + left + ", " + right + ")";
		}
	}

	/**
	 * Value whose content is not known beyond a range, usually 0..max, tied to the Address it came
	 * from.
	 */
	private static class Unknown extends Value {

		public Unknown(Address address, int max) {
			this(0, max, 1, address);
		}

		public Unknown(int min, int max, int multiplier, Address address) {
			super(min, max, multiplier, address);
		}

		/**
		 * A non-Unknown operand whose source isUnique does the addition itself, and same-source
		 * Unknowns add their bounds and steps. Otherwise the result is the whole byte 0..0xff with
		 * the combined source.
		 */
		@Override
		public Value add(Value other) {
			if (!(other instanceof Unknown) && other.getSource() != null && other.getSource().isUnique())
				return other.add(this);
			else if (source != null && source.equals(other.source))
				return new Unknown(min + other.min, max + other.max, multiplier + other.multiplier, source);
			else
				return newValue(0, 0xff).newSource(Address.combine(source, other.source));
		}

		/**
		 * Most operations widen to 0..0xff and keep the source and step.
		 */
		@Override
		public Value add(int a) {
			return newValue(0, 0xff);
		}

		@Override
		public Value sub(Value other) {
			return newValue(0, 0xff);
		}

		@Override
		public Value sub(int a) {
			return newValue(0, 0xff);
		}

		@Override
		public Value and(Value other) {
			return newValue(0, 0xff);
		}

		@Override
		public Value and(int a) {
			// Uses the same step search as Value.and(int), but the result stays Unknown.
			int multiplier = this.multiplier;
			while ((multiplier & a) == 0 && multiplier < 0x100)
				multiplier <<= 1;
			return new Unknown(min & a, max & a, multiplier, source);
		}

		@Override
		public Value xor(Value other) {
			return newValue(0, 0xff);
		}

		@Override
		public Value xor(int a) {
			return newValue(0, 0xff);
		}

		@Override
		public Value or(Value other) {
			return newValue(0, 0xff);
		}

		@Override
		public Value or(int a) {
			// Or-ing sets the bits of a, so a becomes the lower bound.
			return new Unknown(a, 0xff, 1, source);
		}

		@Override
		public Value dec() {
			return newValue(0, 0xff);
		}

		@Override
		public Value inc(boolean carry) {
			return newValue(0, 0xff);
		}

		@Override
		public Value neg() {
			return newValue(0, 0xff);
		}

		@Override
		public Value resBit(int bit) {
			return newValue(0, 0xff);
		}

		@Override
		public Value setBit(int bit) {
			return newValue(0, 0xff);
		}

		@Override
		public Value rlc() {
			return newValue(0, 0xff);
		}

		@Override
		public Value rrc() {
			return newValue(0, 0xff);
		}

		@Override
		public Value rl() {
			return newValue(0, 0xff);
		}

		@Override
		public Value rr() {
			// Only rr keeps the step, halved.
			return newValue(0, 0xff, Math.max(1, multiplier >> 1));
		}

		@Override
		public Value sla() {
			return newValue(0, 0xff);
		}

		@Override
		public Value sra() {
			return newValue(0, 0xff);
		}

		@Override
		public Value sll() {
			return newValue(0, 0xff);
		}

		@Override
		public Value srl() {
			return newValue(0, 0xff);
		}

		@Override
		public Value swap() {
			return newValue(0, 0xff);
		}

		@Override
		public Value mapToBank(int bank, int bankSize) {
			// Keeps the offset within the bank and puts bank on top: bank 2, size 0x4000 and min
			// 0x4100 give 0x8100. bankSize - 1 works as a mask only when bankSize is a power of
			// two.
			return new Unknown(bank * bankSize | min & bankSize - 1, bank * bankSize | max & bankSize - 1, multiplier,
					source);
		}

		@Override
		public Value newValue(int min, int max, int multiplier) {
			// A max below the low byte of the current max narrows to a plain Value with the
			// current step, so [0..0xff] narrowed to [0..0x0f] becomes a plain Value. Otherwise
			// the result stays Unknown.
			if (min == this.min && max == this.max && multiplier == this.multiplier)
				return this;
			else if (max < (getMax() & 0xff))
				return super.newValue(min, max);
			else
				return new Unknown(min, max, multiplier, source);
		}

		@Override
		public Value newValue(int min, int max) {
			if (min == this.min && max == this.max)
				return this;
			else if (max < (getMax() & 0xff))
				return super.newValue(min, max);
			else
				return new Unknown(min, max, multiplier, source);
		}

		@Override
		public Value newMultiplier(int newMultiplier) {
			if (newMultiplier == multiplier)
				return this;
			else
				return new Unknown(min, max, newMultiplier, source);
		}

		/**
		 * Unknowns hash and compare by source alone, so two with the same source are equal
		 * whatever their ranges.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((source == null) ? 0 : source.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;

			Value other = (Value) obj;
			if (source == null) {
				if (other.source != null)
					return false;
			} else if (!source.equals(other.source))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Unknown(" + super.toString() + ")";
		}
	}
}
