package common;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Some useful functions for use with {@link JLabel}s.
 * 
 */
public final class JLabelUtilities {

	private JLabelUtilities() {}
	
	/**
	 * Returns the index of the character in the given {@code label} corresponding to the given {@code MouseEvent},
	 * or -1 if no character is located at the position of the event.
	 * <p>
	 * It is assumed that words are separated by single spaces, that the {@code font} of the {@code label} does not
	 * change in the middle of a word, and that lines break only between words (therefore, only single-line {@code
	 * JLabel}s are currently supported by this function).
	 * @param label the {@code JLabel} for which to find the mouse position in terms of character indices
	 * @param e the mouse event
	 * @return the character position corresponding to the mouse position, or -1
	 */
	public static final int indexAt(JLabel label, MouseEvent e) {
		Insets insets=label.getInsets();
		int y=e.getY()-insets.top;
		int x=e.getX()-insets.left;
		// x and y are now relative to the content area, and anything outside it yields -1.
		if (x<0 || y<0 || x>=label.getWidth()-insets.left-insets.right || y>=label.getHeight()-insets.top-insets.bottom) return -1; // Position outside
		// Set up some variables:
		String[] segments=label.getText().split(" ");
		FontMetrics fm=label.getFontMetrics(label.getFont());
		int spaceWidth=fm.charWidth(' ');
		// Iterate over words:
		int index=0;
		for (int i=0; i<segments.length; i++) {
			// A negative x means the point fell on the space after the previous word. index - 1 is
			// that space's index.
			if (x<0) return index-1; // Return index before space
			String word=segments[i];
			int width=fm.stringWidth(word);
			// Iterate over characters of a word (if present):
			if (x<width) {
				for (int j=0; j<word.length(); j++) {
					int charWidth=fm.charWidth(word.charAt(j));
					if (x<charWidth) return index+j;
					x-=charWidth;
				}
				return index+word.length(); // Return after last letter of word
			}
			// Example: with "ab" 14 wide and a space 4 wide, x = 16 becomes -2, and the next pass
			// returns 2, the space.
			x-=width+spaceWidth;
			index+=word.length()+1;
		}
		// Points right of the last word give -1.
		return -1;
	}
	
}
