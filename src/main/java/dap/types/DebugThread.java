package dap.types;

import json.JSONObject;

/**
 * A Thread
 */
public class DebugThread extends JSONObject {

	/**
	 * Creates a new DebugThread
	 * 
	 * @param id
	 * ({@code >= 0}) unique identifier for the thread
	 * @param name
	 * A name of the thread
	 */
	public DebugThread(final int id, final String name) {
		// The id is always written, even when negative.
		put("id", id);
		put("name", name);
	}
	
}
