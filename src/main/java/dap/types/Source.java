package dap.types;

import java.io.File;
import java.io.IOException;

import json.JSONArray;
import json.JSONObject;

/**
 * A Source is a descriptor for source code. It is returned from the debug adapter as part of a StackFrame and it is used by clients when specifying breakpoints.
 */
public class Source extends JSONObject {
	
	/**
	 * Creates a new reference to a Source object local to the debug adapter.
	 * 
	 * @param file
	 * The file of the source. Its name is used as the short name of the source and its canonical path as the path.
	 */
	public Source(final File file) {
		// Reference 0 means the client loads the content through the path.
		this(file.getName(), tryCanonicalPath(file), 0, null, null, null, null, null);
	}
	
	/**
	 * Falls back to the absolute path when canonical resolution throws, so a path is always
	 * produced.
	 */
	private static String tryCanonicalPath(final File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return file.getAbsolutePath();
		}
	}
	
	/**
	 * Creates a new reference to a file-based Source object
	 * 
	 * @param file
	 * The file of the source. Its name is used as the short name of the source and its canonical path as the path.
	 * @param sourceReference
	 * If sourceReference > 0 the contents of the source must be retrieved through the {@link SourceRequest source} request (even if a path is specified).
	 * A sourceReference is only valid for a session, so it can not be used to persist a source.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 */
	public Source(final File file, final int sourceReference) {
		this(file.getName(), tryCanonicalPath(file), sourceReference, null, null, null, null, null);
	}

	/**
	 * Stores the given values as they are under their property names.
	 */
	private Source(final Object name, final Object path, final Object sourceReference, final Object presentationHint, final Object origin, final Object sources, final Object adapterData,
			final Object checksums) {
		put("name", name);
		put("path", path);
		put("sourceReference", sourceReference);
		put("presentationHint", presentationHint);
		put("origin", origin);
		put("sources", sources);
		put("adapterData", adapterData);
		put("checksums", checksums);
	}
	
	/**
	 * Creates a new Source object
	 * 
	 * @param name
	 * The short name of the source. Every source returned from the debug adapter has a name. When sending a source to the debug adapter this name is optional.
	 * @param path
	 * The path of the source to be shown in the UI. It is only used to locate and load the content of the source if no sourceReference is specified (or its value is 0).
	 * @param sourceReference
	 * If sourceReference > 0 the contents of the source must be retrieved through the {@link SourceRequest source} request (even if a path is specified).
	 * A sourceReference is only valid for a session, so it can not be used to persist a source.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 * @param presentationHint
	 * An optional hint for how to present the source in the UI. A value of deemphasize can be used to indicate that the source is not available or that it is
	 * skipped on stepping.
	 * @param origin
	 * The (optional) origin of this source: possible values "internal module", "inlined content from source map", etc.
	 * @param sources
	 * Optional array of sources that are related to this source
	 * @param adapterData
	 * Optional data that a debug adapter might want to loop through the client. The client should leave the data intact and persist it across
	 * sessions. The client should not interpret the data.
	 * @param checksums
	 * The checksums associated with this file.
	 */
	public Source(final String name, final String path, final int sourceReference, final PresentationHint presentationHint, final String origin, final Source[] sources, 
			final JSONObject adapterData, final Checksum[] checksums) {
		// A negative reference becomes null instead of a number, and the hint is lower-cased, e.g.
		// DEEMPHASIZE becomes "deemphasize".
		this(name, path, (sourceReference >= 0) ? Integer.valueOf(sourceReference) : null, (presentationHint != null) ? presentationHint.toString().toLowerCase() : null, origin,
				toArray(sources), adapterData, toArray(checksums));
	}
	
	/**
	 * Creates a Source object from the properties of the given json.JSONObject
	 * 
	 * @param object
	 */
	private Source(final JSONObject object) {
		// Copies properties without type checks, so values keep whatever form the client sent.
		this(object.get("name"), object.get("path"), object.get("sourceReference"), object.get("presentationHint"), object.get("origin"), object.get("sources"), object.get("adapterData"), 
				object.get("checksums"));
	}
	
	/**
	 * A null array gives null, so the property stays unset; an empty array gives an empty JSON
	 * array.
	 */
	private static JSONArray toArray(final Source[] sources) {
		if (sources == null) {
			return null;
		}
		final JSONArray array = new JSONArray();
		// Null entries in the array are added as they are.
		for (final Source source : sources) {
			array.add(source);
		}
		return array;
	}
	
	private static JSONArray toArray(final Checksum[] checksums) {
		if (checksums == null) {
			return null;
		}
		final JSONArray array = new JSONArray();
		for (final Checksum checksum : checksums) {
			array.add(checksum);
		}
		return array;
	}
	
	/**
	 * Creates an {@code Source} object from an json.JSONObject 
	 * 
	 * @param object
	 * json.JSONObject to create the Source object from
	 * @return
	 * {@code Source} object, or {@code null} if the given object was {@code null}
	 */
	public static Source from(final JSONObject object) {
		if (object == null) {
			return null;
		} else {
			return new Source(object);
		}
	}
	
	/**
	 * Retrieves the name of this {@code Source}
	 * 
	 * @return
	 * name of this {@code Source}
	 */
	public String getName() {
		return getString("name");
	}

	/**
	 * The path of the source to be shown in the UI. It is only used to locate and load the content of the source if no sourceReference is specified (or its value is 0).
	 * 
	 * @return
	 * The path of the source to be shown in the UI
	 */
	public String getPath() {
		return getString("path");
	}

	/**
	 * ({@code >= 0}) If sourceReference > 0 the contents of the source must be retrieved through the {@link SourceRequest source} request (even if a path is specified).
	 * A sourceReference is only valid for a session, so it can not be used to persist a source.
	 * The value should be less than or equal to 2147483647 (2^31-1).
	 * 
	 * @return
	 * ({@code >= 0}) I source must retrieved with {@link SourceRequest}, {@code 0} otherwise
	 */
	public int getSourceReference() {
		// A missing reference reads as 0, which means the content is found through the path.
		return getInt("sourceReference", 0);
	}
	
	/**
	 * Only reachable from this package, so callers elsewhere can only use the constructors that
	 * take no hint.
	 */
	enum PresentationHint {NORMAL, EMPHASIZE, DEEMPHASIZE};
	
}
