package assembler;

/**
 * Description of a Section for a RGBDS (GB assembly) Z80 source file.
 *
 */
public class Section
{
	/** Name of this Section. */
	private final CharSequence		name;
	/** Mode of this Section. */
	private final Mode				mode;
	/** Size of this Section in byte. */
	private final int				size;
	/** ORG offset from the beginning of the Section. */
	private final int				org;
	/** Bank number of this Section. */
	private final int				bank;
	/** ROM address where this Section begins. */
	private final int				begin;
	/** ROM address where this Section ends. */
	private final int				end;


	/**
	 * Creates a new Section with the given name, mode, size,
	 * ORG, bank, begin address and end address.
	 *
	 * @param name Name of this Section.
	 * @param mode Mode of this Section.
	 * @param size Size of this Section in byte.
	 * @param org ORG offset from the beginning of the Section.
	 * @param bank Bank number of this Section.
	 * @param begin ROM address where this Section begins.
	 * @param end ROM address where this Section ends.
	 */
	public Section(CharSequence name, Mode mode, int size, int org, int bank, int begin, int end)
	{
		//test Section name
		if(name == null || name.length() <= 0)
			throw new IllegalArgumentException("name must not be null or empty");
		// The name is stored as given, without trimming.
		this.name = name;

		//test Section mode
		if(mode == null)
			throw new IllegalArgumentException("mode must not be null");
		this.mode = mode;

		//test size of the Section
		if(size < 0)
			throw new IllegalArgumentException("size of section must be positive but was " + size + " for section " + name);
		this.size = size;

		// Org and bank are not validated and may be any value.
		this.org = org;
		this.bank = bank;

		//test begin address of the Section
		if(begin < 0)
			throw new IllegalArgumentException("begin must be greater or equal 0");
		this.begin = begin;

		//test end address of the Section
		if(end < begin)
			throw new IllegalArgumentException("end must be greater or equal begin");
		this.end = end;
	}


	/**
	 * Returns the name of this Section.
	 *
	 * @return Name of this Section.
	 */
	public CharSequence getName()
	{
		return name;
	}


	/**
	 * Returns the mode of this Section.
	 *
	 * @return Mode of this Section.
	 */
	public Mode getMode()
	{
		return mode;
	}


	/**
	 * Returns the size of this Section, in byte.
	 *
	 * @return Size of this Section.
	 */
	public int getSize()
	{
		return size;
	}


	/**
	 * Returns the ORG offset from the beginning of the Section.
	 *
	 * @return ORG offset from the beginning of the Section.
	 */
	public int getOrg()
	{
		return org;
	}


	/**
	 * Returns the bank number of this Section.
	 *
	 * @return Bank number of this Section.
	 */
	public int getBank()
	{
		return bank;
	}


	/**
	 * Returns the ROM address where this Section begins.
	 *
	 * @return ROM address where this Section begins.
	 */
	public int getBegin()
	{
		return begin;
	}


	/**
	 * Returns the ROM address where this Section ends.
	 *
	 * @return ROM address where this Section ends.
	 */
	public int getEnd()
	{
		return end;
	}


	/**
	 * Returns a String representation of this Section.
	 */
	@Override
	public String toString()
	{
		return "Section \"" + name + "\" " + mode;
	}


	/**
	 * Inner class enumeration listing all possible modes for a
	 * Section of an RGBDS Z80 source.
	 *
	 */
	public enum Mode
	{
		FORCE,
		SEMISUBFREE,
		SEMIFREE,
		FREE,
		SUPERFREE,
		OVERWRITE
	}
}
