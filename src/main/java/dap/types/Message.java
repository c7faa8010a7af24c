/*
 * Builds a message object holding an id, format text, variables, telemetry and display flags, and
 * an optional link with its label.
 */
package dap.types;

import java.util.Map;

import json.JSONObject;

public class Message extends JSONObject {
	
	public Message(final int id, final String format, final boolean showUser)  {
		// The short form sends no variables, link or label and never asks for telemetry.
		this(id, format, null, false, showUser, null, null);
	}

	public Message(final int id, final String format, final Map<String, String> variables, final boolean sendTelemetry, final boolean showUser,
			final String url, final String urlLabel) {
		put("id", id);
		put("format", format);
		put("variables", variables);
		put("sendTelemetry", sendTelemetry);
		put("showUser", showUser);
		put("url", url);
		put("urlLabel", urlLabel);
	}
	
}
