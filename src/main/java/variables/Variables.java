package variables;

/** An object with variables. */
public interface Variables {

    /** Returns the scopes/groups of the object. */
    String[] getScopes();

    /** Returns the variables of a scope. */
    Variable[] getVariables(String scope);

    /** Returns the variables of a scope. */
    Variable[] getVariables(int i);

}
