/*
 * Wraps a checksum as a JSON object with "algorithm" and "checksum" properties, built from typed
 * values or copied from an incoming JSON object.
 */
package dap.types;

import json.JSONObject;

public class Checksum extends JSONObject {

	private Checksum(final Object algorithm, final Object checksum) {
		put("algorithm", algorithm);
		put("checksum", checksum);
	}

	public Checksum(final ChecksumAlgorithm algorithm, final String checksum) {
		// The algorithm is stored in lower case, e.g. SHA256 becomes "sha256".
		this(algorithm != null ? algorithm.toString().toLowerCase() : null, checksum);
	}
	
	public Checksum(final JSONObject object) {
		this(object.getString("algorithm"), object.getString("checksum"));
	}
	
	public enum ChecksumAlgorithm {MD5, SHA1, SHA256, TIMESTAMP};
	
}
