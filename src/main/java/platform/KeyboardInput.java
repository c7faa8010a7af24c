/*
 * Tracks which keys are held by feeding key events from a component, each of its ancestors and the
 * global keyboard focus manager into one listener that updates two bit sets. The keys set holds
 * every held key code: Ctrl together with Alt becomes AltGr, and some typed punctuation characters
 * are recorded as a fixed key code plus a forced Shift state. The keysWithoutModifiers set holds
 * only keys pressed without Ctrl, Alt, Meta or AltGr. Buttons are read from keysWithoutModifiers
 * through a two-row button map, and pressing a mapped key fires a button-pressed notification.
 * When requireWindowFocus is set, presses count only while the root component has focus, and
 * losing focus clears both sets.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.KeyInputProvider;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.BitSet;

import javax.swing.SwingUtilities;

public class KeyboardInput extends AbstractButtonInputProvider implements KeyInputProvider
{
	/**
	 * Shift is not in this mask, so a shifted letter still counts as a plain press for
	 * keysWithoutModifiers.
	 */
	private static final int MODIFIERS = KeyEvent.ALT_GRAPH_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK
			| KeyEvent.CTRL_DOWN_MASK;
	
	private final BitSet keysWithoutModifiers = new BitSet();
	private final BitSet keys = new BitSet();
	private final BitSet mappedButtons = new BitSet();
	/**
	 * Two rows of 38 slots; each slot holds a key code, or a negative value meaning unmapped.
	 */
	private final int[][] buttonMap = new int[2][38];
	
	private boolean requireWindowFocus;
	
	public KeyboardInput(final Component component)
	{
		final KeyAdapter listener = new KeyAdapter()
		{
			private boolean wasShiftDown;
			private boolean wasAltGraphDown;
			// A value of -1 means no replacement is active; otherwise it is the raw key code whose
			// release ends the replacement.
			private int keyCodeReplaced = -1;
			private int keyCodeReplacement = -1;
			
			@Override
			public void keyPressed(final KeyEvent event)
			{
				final int keyCode = getKeyCodeHandleNumpadEnter(event);
				// Pressing Ctrl while Alt or AltGr is held, or Alt while Ctrl or AltGr is held,
				// collapses both into AltGr. For example, Ctrl then Alt leaves only VK_ALT_GRAPH
				// set, and the raw Alt code is not added to keys.
				if(keyCode == KeyEvent.VK_CONTROL && (keys.get(KeyEvent.VK_ALT) || keys.get(KeyEvent.VK_ALT_GRAPH))
						|| keyCode == KeyEvent.VK_ALT && (keys.get(KeyEvent.VK_CONTROL) || keys.get(KeyEvent.VK_ALT_GRAPH)))
				{
					keys.clear(KeyEvent.VK_CONTROL);
					keys.clear(KeyEvent.VK_ALT);
					keys.set(KeyEvent.VK_ALT_GRAPH);
				}
				else if(!replaceKey(event, ':', KeyEvent.VK_SEMICOLON, true) && !replaceKey(event, '>', KeyEvent.VK_GREATER, true)
						&& !replaceKey(event, ';', KeyEvent.VK_SEMICOLON, false)
						&& !replaceKey(event, '\\', KeyEvent.VK_BACK_SLASH, false) && !replaceKey(event, '#', KeyEvent.VK_3, true)
						&& !replaceKey(event, '\'', KeyEvent.VK_QUOTE, false) && !replaceKey(event, '`', KeyEvent.VK_BACK_QUOTE, false)
						&& !replaceKey(event, '"', KeyEvent.VK_QUOTE, true) && !replaceKey(event, '@', KeyEvent.VK_2, true)
						&& !replaceKey(event, '&', KeyEvent.VK_7, true) && !replaceKey(event, '/', KeyEvent.VK_SLASH, false)
						&& !replaceKey(event, '*', KeyEvent.VK_8, true) && !replaceKey(event, '(', KeyEvent.VK_9, true)
						&& !replaceKey(event, ')', KeyEvent.VK_0, true) && !replaceKey(event, '^', KeyEvent.VK_6, true)
						&& !replaceKey(event, '=', KeyEvent.VK_EQUALS, false) && !replaceKey(event, '?', KeyEvent.VK_SLASH, true))
				{
					// Reached only when no listed character matched; the replaceKey calls run in
					// order and stop at the first match, which sets its replacement code instead
					// of the raw one.
					keys.set(keyCode);
				}
				// Codes below VK_0, such as Enter, Space and the arrow keys, count as plain
				// presses even with Ctrl or Alt held.
				if(keyCode < KeyEvent.VK_0 || (event.getModifiersEx() & MODIFIERS) == 0)
				{
					keysWithoutModifiers.set(keyCode);
					if(mappedButtons.get(keyCode))
						fireButtonPressed();
				}
			}
			
			@Override
			public void keyReleased(final KeyEvent event)
			{
				final int keyCode = getKeyCodeHandleNumpadEnter(event);
				keysWithoutModifiers.clear(keyCode);
				keys.clear(keyCode);
				// Releasing a modifier ends any active replacement and restores the saved Shift
				// and AltGr states, except the state of the modifier just released.
				if(keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_SHIFT)
				{
					if(keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT)
						keys.clear(KeyEvent.VK_ALT_GRAPH);
					if(keyCodeReplaced >= 0)
					{
						keys.clear(keyCodeReplacement);
						if(keyCode != KeyEvent.VK_SHIFT)
							keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
						if(keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT)
							keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
						keyCodeReplaced = -1;
					}
				}
				// Releasing the raw key that started a replacement removes the replacement code
				// and restores Shift and AltGr as they were before it.
				if(keyCode == keyCodeReplaced)
				{
					keys.clear(keyCodeReplacement);
					keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
					keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
					keyCodeReplaced = -1;
				}
			}
			
			// Numpad Enter gets its own key code while Num Lock is on
			private int getKeyCodeHandleNumpadEnter(final KeyEvent event)
			{
				// Setting the extra bit gives numpad Enter a code separate from VK_ENTER, so the
				// two can be mapped to different buttons.
				if(event.getKeyCode() == KeyEvent.VK_ENTER && event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD
						&& getLockingKeyState(KeyEvent.VK_NUM_LOCK))
					return KeyEvent.VK_ENTER | 0x100;
				return event.getKeyCode();
			}
			
			private boolean getLockingKeyState(final int keyCode)
			{
				try
				{
					return Toolkit.getDefaultToolkit().getLockingKeyState(keyCode);
				}
				catch(final UnsupportedOperationException ex)
				{
					// Toolkits that cannot report lock state are treated as Num Lock off, so
					// numpad Enter then reports plain VK_ENTER.
					return false;
				}
			}
			
			private boolean replaceKey(final KeyEvent event, final char keyChar, final int keyCodeReplacement, final boolean shifted)
			{
				// Also matches a dead circumflex key for '^' and a shifted dead acute key for '`',
				// since those may carry no usable character.
				if(event.getKeyChar() == keyChar || event.getKeyCode() == KeyEvent.VK_DEAD_CIRCUMFLEX && keyChar == '^'
						|| event.getKeyCode() == KeyEvent.VK_DEAD_ACUTE && event.isShiftDown() && keyChar == '`')
				{
					keys.set(keyCodeReplacement);
					// Shift and AltGr are saved only for the first replacement, so a chain of
					// replacements still restores the state from before the first one.
					if(keyCodeReplaced < 0)
					{
						wasShiftDown = keys.get(KeyEvent.VK_SHIFT);
						wasAltGraphDown = keys.get(KeyEvent.VK_ALT_GRAPH);
					}
					keys.set(KeyEvent.VK_SHIFT, shifted);
					keys.clear(KeyEvent.VK_ALT_GRAPH);
					this.keyCodeReplacement = keyCodeReplacement;
					keyCodeReplaced = event.getKeyCode();
					return true;
				}
				return false;
			}
		};
		// Register on the component and all its ancestors; the topmost one is used for focus handling
		Component topmost = component;
		// Each ancestor gets the same listener; the loop ends with topmost set to the component
		// that has no parent.
		for(Component parent = component; parent != null; parent = parent.getParent())
		{
			topmost = parent;
			parent.addKeyListener(listener);
		}
		final Component rootComponent = topmost;
		rootComponent.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(final FocusEvent e)
			{
				if(requireWindowFocus)
				{
					keysWithoutModifiers.clear();
					keys.clear();
				}
			}
		});
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(final KeyEvent event)
			{
				if(event.getID() == KeyEvent.KEY_PRESSED)
				{
					// Presses whose source is this component or one of its ancestors are skipped
					// because their own listeners already receive them. Releases are always
					// forwarded so a key released after focus leaves cannot stay marked as held.
					if((!requireWindowFocus || rootComponent.isFocusOwner())
							&& !SwingUtilities.isDescendingFrom(component, event.getComponent()))
						listener.keyPressed(event);
				}
				else if(event.getID() == KeyEvent.KEY_RELEASED)
					listener.keyReleased(event);
				// Returning false lets normal dispatch go on to the focused component.
				return false;
			}
		});
	}
	
	@Override
	public int[] getButtonMap(final int button)
	{
		// Returns a copy of the whole row, so callers cannot change the stored map.
		return buttonMap[button].clone();
	}
	
	@Override
	public void setButtonMap(final int[][] buttonMap)
	{
		// Marks are cleared even for a null map; rows past the second are ignored, and negative
		// entries are never marked.
		mappedButtons.clear();
		if(buttonMap == null)
			return;
		for(int i = 0; i < buttonMap.length && i < this.buttonMap.length; i++)
			if(buttonMap[i] != null)
			{
				this.buttonMap[i] = buttonMap[i].clone();
				for(int j = 0; j < buttonMap[i].length; j++)
				{
					final int keyCode = buttonMap[i][j];
					if(keyCode >= 0)
						mappedButtons.set(keyCode);
				}
			}
	}
	
	public boolean isRequireWindowFocus()
	{
		return requireWindowFocus;
	}
	
	@Override
	public void setRequireWindowFocus(final boolean requireWindowFocus)
	{
		this.requireWindowFocus = requireWindowFocus;
	}
	
	private boolean isButtonDown(final int device, final int button)
	{
		// For example, with buttonMap[0][3] set to VK_Z and Z held without Ctrl, button 3 on row 0
		// is down; an index past the row's end or a negative entry reports not down.
		if(button >= buttonMap[device].length || buttonMap[device][button] < 0)
			return false;
		return keysWithoutModifiers.get(buttonMap[device][button]);
	}
	
	@Override
	public boolean isButtonDown(final int button)
	{
		if(!isButtonDown(0, button) && !isButtonDown(1, button))
			return false;
		return true;
	}
	
	@Override
	public boolean isKeyDown(final int keyCode)
	{
		// Negative codes return false before reaching BitSet.get, which would throw on a negative
		// index.
		if(keyCode >= 0 && keys.get(keyCode))
			return true;
		return false;
	}
}
