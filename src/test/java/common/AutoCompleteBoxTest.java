/*
 * Drives an AutoCompleteBox on the Swing event thread through invokeAndWait, so an assertion
 * failure inside the lambda comes back wrapped in an InvocationTargetException and fails the test.
 * One test shows the box in a frame and fires the editor's delete action. The other checks that
 * the editor survives a look-and-feel update.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.ComboBoxEditor;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The completing combo box of the Go To dialog (needs xvfb-run). */
class AutoCompleteBoxTest {

	@Test
	void deleteRemovesASelectionAtTheStartOfTheText() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final AutoCompleteBox<String> box = new AutoCompleteBox<>(Arrays.asList("apple", "banana"));
			final JFrame frame = new JFrame();
			frame.add(box);
			frame.pack();
			// The frame is shown so the editor is realised on screen, and the finally block
			// disposes it even when an assertion fails.
			frame.setVisible(true);
			try {
				final JTextComponent editor = box.getEditorComponent();
				editor.setText("apple");
				// The selection covers "ap". With a selection present, deleteNextChar must remove
				// the whole selection, leaving "ple" rather than deleting one character.
				editor.select(0, 2);
				editor.getActionMap().get(DefaultEditorKit.deleteNextCharAction).actionPerformed(new ActionEvent(editor, 0, null));
				assertEquals("ple", box.getText());
			} finally {
				frame.dispose();
			}
		});
	}

	@Test
	void aLookAndFeelUpdateKeepsTheEditor() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final AutoCompleteBox<String> box = new AutoCompleteBox<>(Arrays.asList("apple", "banana"));
			final ComboBoxEditor editor = box.getEditor();
			// updateComponentTreeUI reinstalls the UI delegate, and afterwards the very same
			// editor object must still be installed.
			SwingUtilities.updateComponentTreeUI(box);
			assertSame(editor, box.getEditor());
		});
	}
}
