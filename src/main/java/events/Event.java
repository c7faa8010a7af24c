/*
 * Mutable record of one event: its type ordinal, scanline and dot position, old and new values,
 * PC, an extra int and an optional details string. Instances are reused, and only code in this
 * package can overwrite them through set.
 */
package events;

/**
 * 
 * Event.
 *
 */
@SuppressWarnings("javadoc")
public class Event {
	private int type;
	private int scanline;
	private int dot;
	private int oldValue;
	private int newValue;
	private int pc;
	private int detailsData;
	/**
	 * May be null, and AbstractArrayListEventModel then asks its subclass for details.
	 */
	private String details;

	public int getType() {
		return type;
	}

	public int getScanline() {
		return scanline;
	}

	public int getDot() {
		return dot;
	}

	public int getOldValue() {
		return oldValue;
	}

	public int getNewValue() {
		return newValue;
	}

	public int getPC() {
		return pc;
	}

	public int getDetailsData() {
		return detailsData;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Assigns every field, so nothing from the instance's previous use survives.
	 */
	void set(int type, int scanline, int dot, int oldValue, int newValue, int pc, int detailsData, String details) {
		this.type = type;
		this.scanline = scanline;
		this.dot = dot;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.pc = pc;
		this.detailsData = detailsData;
		this.details = details;
	}
}
