/*
 * Answers a threads request: getBody copies each stored DebugThread, in order, into a new
 * JSONArray and passes it to wrap with the key "threads" to form the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.DebugThread;

import json.JSONArray;
import json.JSONObject;

public class ThreadsResponse extends Response {

    private final DebugThread[] threads;

    public ThreadsResponse(Request request, String message, DebugThread[] threads) {
        super(request, message);
        this.threads = threads;
    }

    @Override
    public JSONObject getBody() {
        JSONArray threads = new JSONArray();

        // A null array throws NullPointerException here; an empty one gives an empty list.
        for (DebugThread thread : this.threads) {
            threads.add(thread);
        }

        return threads.wrap("threads");
    }
}
