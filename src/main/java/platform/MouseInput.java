/*
 * Turns mouse events on a DisplayWindow into a pointer position and three button states for the
 * emulated input. Window coordinates are converted with toScreenX and toScreenY. Each of two
 * players has a button map whose entries select a mouse button (0 left, 1 right, 2 middle), and a
 * button counts as down if either player's mapping for it is pressed.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

public class MouseInput extends AbstractButtonInputProvider implements PointerInputProvider {
	
	final DisplayWindow displayWindow;
	
	/**
	 * Two players with 38 entries each; every entry starts at 0, so before setButtonMap every
	 * emulated button maps to the left mouse button.
	 */
	private final int[][] buttonMap = new int[2][38];

	int x, y;
	
	boolean onScreen;
	boolean leftButton, rightButton, middleButton;
	
	private final MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			// The position is also updated on left release, so the release point is kept.
			if (SwingUtilities.isLeftMouseButton(e)) {
				leftButton = false;
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());
			}
			if (SwingUtilities.isMiddleMouseButton(e)) middleButton = false;
			if (SwingUtilities.isRightMouseButton(e)) rightButton = false;
		}
		@Override
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());
				leftButton = true;
			}
			if (SwingUtilities.isMiddleMouseButton(e)) middleButton = true;
			if (SwingUtilities.isRightMouseButton(e)) rightButton = true;
			// Fired for any pressed button, not only mapped ones.
			fireButtonPressed();
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			onScreen = true;
		}
		@Override
		public void mouseExited(MouseEvent e) {
			onScreen = false;
		}
	};
	
	private final MouseMotionListener mouseMotionListener = new MouseMotionListener() {
		@Override
		public void mouseMoved(MouseEvent e) {
			x = displayWindow.toScreenX(e.getX());
			y = displayWindow.toScreenY(e.getY());
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			x = displayWindow.toScreenX(e.getX());
			y = displayWindow.toScreenY(e.getY());
			// A left drag marks the button as down even if the press itself was not seen.
			if (SwingUtilities.isLeftMouseButton(e)) leftButton = true;
		}
	};
	
	public MouseInput(DisplayWindow displayWindow) {		
		this.displayWindow = displayWindow;
		displayWindow.addMouseListener(mouseListener);
		displayWindow.addMouseMotionListener(mouseMotionListener);
	}
	
	@Override
	public int getX() {
		return x;
	}
	
	@Override
	public int getY() {
		return y;
	}
	
	@Override
	public boolean isOnScreen() {
		return onScreen;
	}

	@Override
	public void frameFinished() {
	}

	@Override
	public int[] getButtonMap(int id) {
		// Returns a copy so callers cannot change the stored map; an id other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException.
		return buttonMap[id].clone();
	}

	@Override
	public void setButtonMap(int[][] value) {
		// A null array or null rows leave the current rows unchanged, and rows beyond the second
		// are ignored; a row's length may differ from 38 because isButtonDown checks bounds.
		if (value != null) {
			for (int i = 0; i < value.length && i < buttonMap.length; i++) {
				if (value[i] != null) {
					buttonMap[i] = value[i].clone();
				}
			}
		}
	}

	@Override
	public void setRequireWindowFocus(boolean b) {		
	}

	private boolean isButtonDown(int player, int button) {
		// A button beyond the row's length or a negative mapping counts as not pressed; mapping
		// values other than 0, 1 and 2 also give false.
		if (button >= buttonMap[player].length || buttonMap[player][button] < 0) return false;
		
		switch (buttonMap[player][button]) {
		case 0: return leftButton;
		case 1: return rightButton;
		case 2: return middleButton;
		}
		
		return false;
	}
	
	@Override
	protected void fireButtonPressed() {
		super.fireButtonPressed();
	}
	
	@Override
	public boolean isButtonDown(int button) {
		if (isButtonDown(0, button) || isButtonDown(1, button)) return true;
		return false;
	}
	
}
