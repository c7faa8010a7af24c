package variables;

/** A variable. */
public interface Variable {

    /**
     * Shared zero-length array for variables without children; being empty, it can be handed out
     * to every caller.
     */
    public static final Variable[] NO_VARIABLES = new Variable[0];

    /** Returns the name of this variable. */
    String getName();

    /** Returns the type of this variable. */
    String getType();

    /** Returns the value of this variable. */
    String getValue();

    /** Returns the display value of this variable. */
    String getDisplayValue();

    /** Returns true if this variable is editable. */
    boolean isEditable();

    /** Sets the value of this variable. */
    void setValue(String value);

    /** Returns the sub variables of this variable or zero-length array if no sub variables. */
    Variable[] getVariables();

}
