package melvovo;

/** An inclusive range of addresses; a missing end (null) means a single address. */
public class AddressRange {
	private final Address from;
	/**
	 * Null for a single address; otherwise both ends belong to the range.
	 */
	private final Address to;
	
	public AddressRange (Address from, Address to) {
		this.from = from;
		this.to = to;
	}
	
	public Address getFrom () {
		return from;
	}
	
	public Address getTo () {
		return to;
	}
}
