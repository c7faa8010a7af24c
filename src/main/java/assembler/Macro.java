package assembler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.string.StringUtilities;

/**
 * Container for a Z80 macro.
 *
 */
public class Macro
{
	/** Name of the Macro. */
	private final CharSequence		name;
	/** Names of the parameters for the Macro. */
	private final CharSequence[]	params;
	/** List of all Source Lines included in the Macro. */
	private final List<Z80SourceLine>		lines = new ArrayList<Z80SourceLine>();

	/**
	 * Creates a new Macro with the given name and parameter
	 * names.
	 *
	 * @param name Name of the Macro.
	 * @param params Parameter names of the Macro.
	 */
	public Macro(CharSequence name, CharSequence[] params)
	{
		//test name
		if(name == null)
			throw new IllegalArgumentException("name of Macro must not be null");
		// Trimming comes before the empty check, so a name of only whitespace is rejected.
		name = StringUtilities.trim(name);
		if(name.length() == 0)
			throw new IllegalArgumentException("name of Macro must not be empty");
		this.name = name;

		//copy and trim parameter names
		if(params != null)
		{
			// Copies into a new array so later changes to the caller's array do not affect this
			// Macro; a null params entry is passed to trim as is.
			this.params = new CharSequence[params.length];
			for(int i=0; i<params.length; i++)
				this.params[i] = StringUtilities.trim(params[i]);
		}
		else
			this.params = new CharSequence[0];
	}

	/**
	 * Returns the name of this Macro.
	 *
	 * @return Name of this Macro.
	 */
	public CharSequence getName()
	{
		return name;
	}

	/**
	 * Returns the parameter names of this Macro.
	 *
	 * @return Parameter names of this Macro.
	 */
	public CharSequence[] getParams()
	{
		// Returns the internal array itself; changes by the caller alter this Macro.
		return params;
	}

	/**
	 * Adds the given Source Line to this Macro.
	 *
	 * @param line Source Line to add to this Macro.
	 */
	public void addLine(Z80SourceLine line)
	{
		lines.add(line);
	}

	/**
	 * Returns a List of all Source Lines of this Macro.
	 *
	 * @return List of all Source Lines of this Macro.
	 */
	public List<Z80SourceLine> getLines()
	{
		// Read-only view; later addLine calls remain visible through it.
		return Collections.unmodifiableList(lines);
	}

	/**
	 * Returns the name and parameters of this Macro.
	 */
	@Override
	public String toString()
	{
		return getName() + Arrays.toString(params);
	}
}
