package common;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A utility class for wrapping Components inside a JPanel to ensure that
 * the Component does not get electively scaled.
 *
 * @see JPanel#add(java.awt.Component)
 */
public final class ComponentWrapper {
    // Only static methods; no need to be instantiated!

    /**
     * No instances.
     */
    private ComponentWrapper(){}

    /**
     * Wraps a JComponent inside a JPanel.
     *
     * @param component the JComponent to wrap
     * @return a JPanel wrapping the given JComponent
     * @see JPanel#add(java.awt.Component)
     */
    public static JPanel wrapComponent(JComponent component) {
	// The JPanel's default FlowLayout keeps the child at its preferred size while the panel
	// absorbs any stretching.
	JPanel panel = new JPanel();
	panel.add(component);
	return panel;
    }
}
