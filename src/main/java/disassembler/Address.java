package disassembler;

/**
 * The source of a tracked value: the range of (ROM) addresses of the instructions that produced
 * it. A null Address means the source is unknown.
 */
public class Address {
	private final int min;
	private final int max;

	public Address(int address) {
		this(address, address);
	}

	public Address(int min, int max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * The union of both ranges, or null when either source is unknown.
	 */
	public static Address combine(Address a, Address b) {
		// An unknown source absorbs any other: the result is unknown too.
		if (a == null || b == null)
			return null;
		if (a.equals(b))
			return a;
		// The union covers any gap between both: 0x100 with 0x180..0x190 gives 0x100..0x190.
		return new Address(Math.min(a.min, b.min), Math.max(a.max, b.max));
	}

	public boolean isUnique() {
		return min == max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals.
		return 31 * min + max;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Address))
			return false;
		Address other = (Address) obj;
		return min == other.min && max == other.max;
	}

	@Override
	public String toString() {
		// Four lower-case hex digits, e.g. 0x1a2 prints as "01a2".
		if (isUnique())
			return String.format("%04x", min);
		return String.format("%04x..%04x", min, max);
	}
}
