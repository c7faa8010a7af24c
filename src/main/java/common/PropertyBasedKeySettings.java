package common;

import javax.swing.KeyStroke;

/**
 * This option facility implementation is based on a {@code java.util.Properties}-implementation.
 *
 */
public class PropertyBasedKeySettings implements KeySettings {
	
	private final java.util.Properties properties;
	private final String propertyPrefix;
	
	/**
	 * Creates a key setting facility based on the given {@code java.util.Properties} object.
	 * To distinguish key settings from options from other applications,
	 * the specified prefix is used for all key settings properties. 
	 * 
	 * @param properties the underlying properties
	 * @param propertyPrefix the prefix to be used
	 */
	public PropertyBasedKeySettings(java.util.Properties properties, String propertyPrefix) {
		if (properties == null) throw new IllegalArgumentException("properties must not be null");
		this.properties = properties;
		// A null prefix is treated as no prefix.
		this.propertyPrefix = (propertyPrefix != null) ? propertyPrefix : "";
	}
	
	@Override
	public KeyStroke getKeyStroke(String key) {
		String def = properties.getProperty(propertyPrefix+key);
		// The "<unassigned>" marker distinguishes a deliberately cleared binding from a missing
		// key. A missing key passes null to KeyStroke.getKeyStroke, which returns null.
		return (!"<unassigned>".equals(def)) ? KeyStroke.getKeyStroke(def) : null;
	}

	@Override
	public void setKeyStroke(String key, KeyStroke keyStroke) {
		// Stored in KeyStroke's string form, which getKeyStroke parses back.
		properties.setProperty(propertyPrefix+key, (keyStroke!=null) ? keyStroke.toString() : "<unassigned>");
	}

}
