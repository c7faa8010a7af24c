package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.BitSet;

import jinput.JInputHandler;

/**
 * A GamepadInput device which reads input data from jinput.
 */
public class GamepadInput extends AbstractButtonInputProvider implements PointerInputProvider {

    /** The keys which are currently pressed. */
    private final BitSet keys = new BitSet();
    /** The JInput id of the controller to read. */
    private final int controller;
    /** The width and height of the area the pointer can move in. */
    private final float width, height;
    /** The position of the pseudo-pointing device. */
    private float x, y;
    /** The buttons which are mapped to button presses. */
    private final BitSet mappedButtons = new BitSet();
    /** Maps software components to the keycodes which are mapped to them for player 1 and 2. */
    private int[][] buttonMap = new int[2][38];
    /** If true then keys will only be read if the focus of the specified window is set. */
    private boolean requireWindowFocus;
    

    /**
     * Creates a new GamepadInput device
     * @param  win     the window the gamepad is attached to
     * @param  controller  the JInput id of the controller to read
     */
    public GamepadInput(DisplayWindow win, int controller) {
        this.controller = controller;
        width = 288.0f;
        height = 256.0f;
        x = width / 2;
        y = height / 2;
        
        // find the topmost component containing the window
        Component root = win;
        while (root != null && root.getParent() != null) root = root.getParent();
        final Component window = root;
        JInputHandler.addKeyListener(controller, new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent evt) {
                if (!requireWindowFocus || window.isFocusOwner()) {
                    keys.set(evt.getKeyCode());
                    if (mappedButtons.get(evt.getKeyCode()))
                        fireButtonPressed();
                }
            }
            
            @Override
            public void keyReleased(KeyEvent evt) {
                // Releases are recorded even without focus, so a key pressed before focus was lost
                // cannot remain stuck down.
                keys.clear(evt.getKeyCode());
            }
        });
    }
    
    @Override
    public int[] getButtonMap(int player) {
        return buttonMap[player].clone();
    }
    
    @Override
    public void setButtonMap(int[][] newMap) {
        mappedButtons.clear();
        if (newMap != null) {
            for (int i = 0; i < newMap.length && i < buttonMap.length; i++) {
                if (newMap[i] != null) {
                    // Each row is copied, so later changes to the caller's array do not affect the
                    // mapping. Entries below zero mean an unmapped button. Rows beyond player 2
                    // are ignored.
                    buttonMap[i] = newMap[i].clone();
                    for (int j = 0; j < newMap[i].length; j++) {
                        int button = newMap[i][j];
                        if (button >= 0)
                            mappedButtons.set(button);
                    }
                }
            }
        }
    }
    
    /** Indicates whether keypresses require the window focus in order to be read. */
    public boolean isRequireWindowFocus() {
        return requireWindowFocus;
    }
    
    /**
     * Sets whether keypresses will require the window focus in order to be read.
     * @param  requireWindowFocus  indicates whether keypresses require the window
     *         focus in order to be read
     */
    @Override
    public void setRequireWindowFocus(boolean requireWindowFocus) {
        this.requireWindowFocus = requireWindowFocus;
    }

    
    /** Gets the state of the specified button for player and key. */
    private boolean isButtonDown(int player, int key) {
        // A key index beyond the row length, or an entry below zero, counts as not pressed.
        return key < buttonMap[player].length && buttonMap[player][key] >= 0 && keys.get(buttonMap[player][key]);
    }
    
    @Override
    public boolean isButtonDown(int key) {
        return isButtonDown(0, key) || isButtonDown(1, key);
    }

    
    /** Updates the pointer position. */
    private void updatePosition() {
        float x = JInputHandler.getX(controller);
        // Stick deflections below 0.15 are treated as a dead zone. Otherwise the pointer moves up
        // to 5 units per frame and is clamped to the range 0..width (or 0..height), with the
        // maximum value included.
        if (Math.abs(x) >= 0.15f) {
            this.x += x * 5;
            if (this.x < 0) this.x = 0;
            if (this.x >= width) this.x = width;
        }
        
        float y = JInputHandler.getY(controller);
        if (Math.abs(y) >= 0.15f) {
            this.y += y * 5;
            if (this.y < 0) this.y = 0;
            if (this.y >= height) this.y = height;
        }
    }

    @Override
    public int getX() {
        return Math.round(x);
    }

    @Override
    public int getY() {
        return Math.round(y);
    }

    @Override
    public boolean isOnScreen() {
        return true;
    }
    
    @Override
    public void frameFinished() {
        updatePosition();
    }

}
