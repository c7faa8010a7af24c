package common;

import javax.swing.KeyStroke;

/**
 * This interface is supposed to be integrated into properties objects to provide access to key bindings.
 * 
 */
public interface KeySettings {
	
	/**
	 * Returns the key stroke for the specified key.
	 * @param key the name of the key, may not be {@code null}
	 * @return the key stroke associated with the specified key, or {@code null} if the key is unassigned
	 */
	public KeyStroke getKeyStroke(String key);
	
	/**
	 * Assigns a key stroke to a specified key.
	 * @param key the name of the key to assign the key stroke to, may not be {@code null}
	 * @param keyStroke the key stroke to assign to the key, or {@code null} to make the key unassigned
	 */
	public void setKeyStroke(String key, KeyStroke keyStroke);
	
}
