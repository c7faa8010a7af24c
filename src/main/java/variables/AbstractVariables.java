/*
 * Copies a map of scope name to variable array into two parallel arrays. A scope can then be found
 * by its position or by a linear search on its name, and positions follow the map's iteration
 * order.
 */
package variables;

import java.util.Map;

/**
 * A base implementation for <code>Variables</code>.
 */
public abstract class AbstractVariables implements Variables
{
    private final String[] scopes;
    private final Variable[][] variables;
    
    protected AbstractVariables(final Map<String, Variable[]> variables)
    {
        this.scopes = new String[variables.size()];
        this.variables = new Variable[this.scopes.length][];
        
        // i advances once per entry, which keeps scopes[i] and variables[i] paired for the same
        // map entry.
        int i = 0;
        for (Map.Entry<String, Variable[]> entry : variables.entrySet())
        {
            this.scopes[i] = entry.getKey();
            this.variables[i++] = entry.getValue();
        }
    }
    
    @Override
    public String[] getScopes()
    {
        return this.scopes;
    }

    @Override
    public Variable[] getVariables(final int scopeIndex)
    {
        return this.variables[scopeIndex];
    }

    @Override
    public Variable[] getVariables(final String scopeName)
    {
        for (int i = 0; i < this.scopes.length; i++)
        {
            if (this.scopes[i].equals(scopeName))
            {
                return this.variables[i];
            }
        }
        
        // Reached when no scope name matches, including a null scopeName, because equals(null) is
        // false.
        return null;
    }
}
