/*
 * Carries the text of a source and its MIME type as JSON.
 */
package dap.types;

import json.JSONObject;

public class SourceResult extends JSONObject {
	
	public SourceResult(final String content, final String mimeType) {
		put("content", content);
		put("mimeType", mimeType);
	}

}
