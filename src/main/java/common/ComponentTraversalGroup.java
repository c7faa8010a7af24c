package common;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Group a number of components by modifying the arrow keys to allow navigation
 * between the components and providing non-arrow key navigation to other
 * components.
 */
public class ComponentTraversalGroup {

    /**
     * The order of addition defines the arrow-key order.
     */
    private final List<Component> components = new ArrayList<>();

    public void add(JComponent component) {
	this.components.add(component);
	// Tab and Shift-Tab must reach the bindings below instead of the focus manager.
	component.setFocusTraversalKeysEnabled(false);
	Set<AWTKeyStroke> emptyKeys = Collections.emptySet();
	component.setFocusTraversalKeys(
		KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptyKeys);
	component.setFocusTraversalKeys(
		KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptyKeys);
	component.getActionMap().put("Previous", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		ComponentTraversalGroup.this.focusOtherComponentInGroup(false);
	    }
	});
	component.getActionMap().put("Next", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		ComponentTraversalGroup.this.focusOtherComponentInGroup(true);
	    }
	});
	component.getActionMap().put("PreviousComponent",
		new AbstractAction() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			ComponentTraversalGroup.this.focusOtherComponent(false);
		    }
		});
	component.getActionMap().put("NextComponent", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		ComponentTraversalGroup.this.focusOtherComponent(true);
	    }
	});
	// Ancestor bindings also fire while a child of the component has focus. The arrow keys cycle
	// within the group, and Tab and Shift-Tab leave it.
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("UP"), "Previous");
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("DOWN"), "Next");
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("LEFT"), "Previous");
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("RIGHT"), "Next");
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("shift TAB"), "PreviousComponent");
	component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke("TAB"), "NextComponent");
    }

    /**
     * Returns the currently active component associated with the current group
     * instance.
     *
     * @return the currently active component
     */
    private Component getActiveComponent() {
	// Returns null when no member itself has focus, for example when a child of one does.
	for (Component component : this.components)
	    if (component.hasFocus())
		return component;
	return null;
    }

    /**
     * Returns the first component associated with the current group instance.
     *
     * @return the first component added to this group
     */
    private Component getFirstComponent() {
	// The group is never empty when an action fires, since bindings exist only on added
	// components.
	return this.components.get(0);
    }

    /**
     * Returns the last component associated with the current group instance.
     *
     * @return the last component added to this group
     */
    private Component getLastComponent() {
	return this.components.get(this.components.size() - 1);
    }

    /**
     * Returns the previous component associated with the current group
     * instance indicated by the locally active component.
     *
     * @return the previous component to the locally active one
     */
    private Component getPrevComponent() {
	// indexOf gives -1 when no member is active, so Previous lands on the last component. The
	// first component wraps to the last.
	int index = this.components.indexOf(this.getActiveComponent());
	return ((index > 0) ? this.components.get(index - 1)
		: this.getLastComponent());
    }

    /**
     * Returns the next component associated with the current group instance
     * indicated by the locally active component.
     *
     * @return the next component to the locally active one
     */
    private Component getNextComponent() {
	// An index of -1 leads to index 0 here, and the last component wraps to the first.
	int index = this.components.indexOf(this.getActiveComponent());
	return ((index < this.components.size() - 1)
		? this.components.get(index + 1)
		: this.getFirstComponent());
    }

    /**
     * Returns the component from which the focus transfer out of this group
     * starts: the last or first component of the group if the focus
     * traversal policy would move to another component of the group,
     * otherwise the locally active component.
     *
     * @param forward whether or not a forward focus transfer is intended
     * @return the base component
     */
    private Component getFocusTransferBaseComponent(boolean forward) {
	// Example: group A, B, C, consecutive in the traversal order, with focus on A. The policy's
	// next component is B, a member, so the transfer starts from C and leaves the group. Only one
	// step is checked, so this assumes the members are consecutive.
	Component comp = this.getActiveComponent();
	if (comp == null) {
	    // A child of a member has focus, so the transfer starts from that child.
	    comp = KeyboardFocusManager.getCurrentKeyboardFocusManager()
		    .getFocusOwner();
	    if (comp == null)
		return null;
	}
	FocusTraversalPolicy policy;
	Container focusCycleRoot = comp.getFocusCycleRootAncestor();
	if (focusCycleRoot != null) {
	    policy = focusCycleRoot.getFocusTraversalPolicy();
	    Component transferComp
		    = forward ? policy.getComponentAfter(focusCycleRoot,
			    comp)
			    : policy.getComponentBefore(focusCycleRoot,
				    comp);
	    /*
	     * We have to check, whether our group contains the new component,
	     * which
	     * would indicate an invalid applied focus cycle.
	     */
	    if (this.components.contains(transferComp)) {
		return forward ? this.getLastComponent()
			: this.getFirstComponent();
	    }
	}
	return comp;
    }

    /**
     * Focuses the former or respectively next component associated with the
     * current group instance from the locally active component.
     *
     * @param forward whether or not to get the next component
     */
    void focusOtherComponentInGroup(boolean forward) {
	Component c
		= forward ? this.getNextComponent() : this.getPrevComponent();
	// In a group of one, the next component is the active one itself, and nothing happens.
	if ((c != null) && (c != this.getActiveComponent())) {
	    c.requestFocusInWindow();
	}
    }

    /**
     * Focuses the former or respectively next component referred by the focus
     * traversal policy relative to the componentsgroup
     *
     * @param forward whether or not to get the next component
     * @see ComponentTraversalGroup#getFocusTransferBaseComponent(boolean)
     */
    void focusOtherComponent(boolean forward) {
	// focusNextComponent moves to the component after the base, not to the base itself.
	Component c = this.getFocusTransferBaseComponent(forward);
	if (c != null) {
	    if (forward) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.focusNextComponent(c);
	    } else {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.focusPreviousComponent(c);
	    }
	}
    }
}
