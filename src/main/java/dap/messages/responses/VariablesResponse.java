/*
 * Answers a variables request: getBody copies each stored Variable, in order, into a new JSONArray
 * and passes it to wrap with the key "variables" to form the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Variable;

import json.JSONArray;
import json.JSONObject;

public class VariablesResponse extends Response {

    private final Variable[] variables;

    public VariablesResponse(Request request, String message, Variable[] variables) {
        super(request, message);
        this.variables = variables;
    }

    @Override
    public JSONObject getBody() {
        JSONArray variables = new JSONArray();

        // A null array throws NullPointerException here; an empty one gives an empty list.
        for (Variable variable : this.variables) {
            variables.add(variable);
        }

        return variables.wrap("variables");
    }
}
