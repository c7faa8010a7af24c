/*
 * Base for read-only leaf variables. It stores a name and an optional type, reports no children,
 * and refuses edits, so a subclass only has to supply getValue unless it overrides isEditable and
 * setValue together.
 */
package variables;

/**
 * A base implementation for most <code>Variable</code>s.
 */
public abstract class AbstractVariable implements Variable
{
    private final String name;
    private final String type;
    
    protected AbstractVariable(String name)
    {
        // The type stays null for variables built with only a name.
        this(name, null);
    }
    
    protected AbstractVariable(String name, String type)
    {
        this.name = name;
        this.type = type;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public String getType()
    {
        return type;
    }
    
    @Override
    public Variable[] getVariables()
    {
        return Variable.NO_VARIABLES;
    }
    
    @Override
    public boolean isEditable()
    {
        return false;
    }
    
    @Override
    public void setValue(final String s)
    {
        // A subclass that reports isEditable as true must also override this method, or every edit
        // throws here.
        throw new UnsupportedOperationException("Variable '" + this.getName() + "' is not editable.");
    }
    
    @Override
    public String getDisplayValue()
    {
        return this.getValue();
    }
    
    protected static String toEnabledString(final boolean enabled)
    {
        // Turns a flag into "Enabled" or "Disabled" text for status-style values.
        return enabled ? "Enabled" : "Disabled";
    }
    
    /**
     * Outputs the name of this <code>Variable</code>.
     */
    @Override
    public String toString()
    {
        return this.getName();
    }
}
