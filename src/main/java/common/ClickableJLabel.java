package common;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

/**
 * Abstract class for a label where portions of its texts can be clicked.
 *
 * @see JLabelUtilities
 */
public abstract class ClickableJLabel extends JLabel
	implements MouseListener, MouseMotionListener {

    /**
     * A cursor in form of a hand.
     */
    private static final Cursor HAND_CURSOR
	    = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * The default cursor.
     */
    private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();


    /**
     * Constructor.
     */
    public ClickableJLabel() {
	super();
	// The label listens to itself, so subclasses supply only canClick and indexClicked.
	this.addMouseListener(this);
	this.addMouseMotionListener(this);
    }

    /**
     * Creates an ClickableJLabel displaying the given text.
     *
     * @param text the text to display
     * @see JLabel#JLabel(String)
     */
    public ClickableJLabel(String text) {
	super(text);
	this.addMouseListener(this);
	this.addMouseMotionListener(this);
    }

    /**
     * Handled the same way as a mouse move.
     *
     * @param e the mouse event
     */
    @Override
    public final void mouseDragged(MouseEvent e) {
	// Dragging updates the cursor the same way moving does.
	this.mouseMoved(e);
    }

    /**
     * Sets the hand cursor if the mouse pointer is over a clickable part of
     * the label.
     *
     * @param e the mouse event
     */
    @Override
    public final void mouseMoved(MouseEvent e) {
	// A negative index means the pointer is over no character.
	int index = JLabelUtilities.indexAt(this, e);
	if (index >= 0 && this.canClick(index))
	    this.setCursor(HAND_CURSOR);
	else
	    this.setCursor(DEFAULT_CURSOR);
    }

    /**
     * Reports the index of the pressed position, if any.
     *
     * @param e the mouse event
     */
    @Override
    public final void mousePressed(MouseEvent e) {
	// This is reported on press rather than on click, and without consulting canClick, so
	// indexClicked also receives indexes of characters that are not clickable.
	int index = JLabelUtilities.indexAt(this, e);
	if (index >= 0)
	    this.indexClicked(index);
    }

    /**
     * Restores the default cursor.
     *
     * @param e the mouse event (not used)
     */
    @Override
    public final void mouseExited(MouseEvent e) {
	this.setCursor(DEFAULT_CURSOR);
    }

    /**
     * Not implemented for this mouse motion listener.
     *
     * @param e the mouse event (not used)
     */
    @Override
    public final void mouseReleased(MouseEvent e) {
    }

    /**
     * Not implemented for this mouse motion listener.
     *
     * @param e the mouse event (not used)
     */
    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * Not implemented for this mouse motion.
     *
     * @param e the mouse event (not used)
     */
    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    /**
     * Returns true if the character at the given index is clickable.
     *
     * This method is used by the listener implemented in this class; there
     * is no need
     * to call it additionally.
     *
     * @param index the index to check
     * @return true if and only if the char at the given index is clickable
     */
    protected abstract boolean canClick(int index);

    /**
     * Called when a position on the label has been clicked.
     *
     * @param index the index of the char of the clicked position
     */
    protected abstract void indexClicked(int index);
}
