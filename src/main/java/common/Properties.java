/*
 * Adds numeric getters to java.util.Properties. One-argument getters fall back to the defaults
 * table when the stored text won't parse. Two-argument getters return the caller's value instead.
 */
package common;

/**
 * Subclass of {@link java.util.Properties} with some additional methods.
 * 
 */
public class Properties extends java.util.Properties {

	public Properties() {
		super();
	}

	public Properties(Properties defaults) {
		super(defaults);
	}

	/**
	 * @see #getInt(String, int)
	 */
	public int getInt(String key) {
		try {
			return Integer.parseInt(getProperty(key));
		} catch (NumberFormatException ignored) {
		}
		// Reached when this table's value is malformed; the raw defaults value is parsed and may
		// throw again.
		return Integer.parseInt(defaults.getProperty(key));
	}

	public int getInt(String key, int defaultValue) {
		try {
			String value=getProperty(key);
			// An absent key or text such as "abc" both yield defaultValue.
			return value!=null ? Integer.parseInt(value) : defaultValue;
		} catch (NumberFormatException ignored) {
		}
		return defaultValue;
	}

	public double getDouble(String key) {
		try {
			return Double.parseDouble(getProperty(key));
		} catch (NumberFormatException ignored) {
		}
		return Double.parseDouble(defaults.getProperty(key));
	}

	public double getDouble(String key, double defaultValue) {
		try {
			String value = getProperty(key);
			return value!=null ? Double.parseDouble(value) : defaultValue;
		} catch (NumberFormatException ignored) {
		}
		return defaultValue;
	}

}
