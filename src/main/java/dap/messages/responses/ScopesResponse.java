/*
 * Answers a scopes request: getBody copies each stored Scope, in order, into a new JSONArray and
 * passes it to wrap with the key "scopes" to form the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Scope;

import json.JSONArray;
import json.JSONObject;

public class ScopesResponse extends Response {

    private final Scope[] scopes;

    public ScopesResponse(Request request, String message, Scope[] scopes) {
        super(request, message);
        this.scopes = scopes;
    }

    @Override
    public JSONObject getBody() {
        JSONArray scopes = new JSONArray();

        // A null array throws NullPointerException here; an empty one gives an empty list.
        for (Scope scope : this.scopes) {
            scopes.add(scope);
        }

        return scopes.wrap("scopes");
    }
}
