package common;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.JTextComponent;

/**
 * Combo box for use as a text field with an input history.
 * 
 */
public class HistoryBox extends JComboBox<String> {
	
	private final DefaultComboBoxModel<String> history=new DefaultComboBoxModel<String>();
	private final String historyName;
	private final int historySize;
	
	/**
	 * Creates a history box with the specified name and history size.
	 * @param historyName the name to be used for storing the history, must be unique
	 * @param historySize the maximum number of history items to be remembered
	 */
	public HistoryBox(final String historyName, int historySize) {
		// Calls the superclass directly, because the overridden setEditor rejects replacing an
		// existing editor. The text component captured next belongs to this editor.
		super.setEditor(new BasicComboBoxEditor());
		final JTextComponent editor=getEditorComponent();
		setModel(history);
		this.historyName=historyName;
		this.historySize=historySize;
		setEditable(true);
		addPopupMenuListener(new PopupMenuListener() {
			@Override public void popupMenuCanceled(PopupMenuEvent e) {}
			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Always select whole text:
				selectAll();
				// Prevent highlighted item from changing if it already matches text (case-insensitive):
				String text=getText(), textUC=text.toUpperCase();
				Object selectedItem=getSelectedItem();
				if (selectedItem!=null && selectedItem.toString().toUpperCase().startsWith(textUC)) return;
				// Otherwise, select the first item that matches (case-insensitive):
				for (int i=0; i<getItemCount(); i++) {
					if (getItemAt(i).toUpperCase().startsWith(textUC)) {
						setSelectedIndex(i);
						return;
					}
				}
				// If no item matches, deselect (don't highlight anything) and retain text:
				setSelectedIndex(-1);
				// Puts the typed text back after the deselection.
				editor.setText(text);
			}
		});
		// Selects all text whenever the field gains focus, so typing replaces the previous entry.
		editor.addFocusListener(new FocusAdapter() {
			@Override public void focusGained(FocusEvent e) {selectAll();}
		});
	}
	
	/**
	 * Adds the current text to the history.
	 */
	public void rememberCurrentText() {
		String text=getText();
		// Null or empty text is never recorded.
		if (text!=null && !text.isEmpty()) {
			// Removing first moves a repeated entry to the front instead of storing it twice. The
			// oldest entry is then dropped once the size exceeds historySize.
			history.removeElement(text);
			history.insertElementAt(text, 0);
			setSelectedIndex(0);
			if (history.getSize()>historySize) history.removeElementAt(history.getSize()-1);
		}
	}
	
	/**
	 * Returns the text of the combo box's text field.
	 * @return the text of the combo box's text field
	 */
	public String getText() {
		return getEditorComponent().getText();
	}
	
	public void selectAll() {
		getEditorComponent().selectAll();
	}

	/**
	 * Loads the history from the given {@code Properties} object.
	 * @param properties the properties
	 */
	public void loadHistory (java.util.Properties properties) {
		history.removeAllElements();
		for (int i=0; i<historySize; i++) {
			// Keys are historyName followed by the index, for example "search0" and "search1".
			// Reading stops at the first missing index.
			String entry=properties.getProperty(historyName+i);
			if (entry==null) break;
			history.addElement(entry);
		}
		if (getItemCount()>0) setSelectedIndex(0);
	}
	
	/**
	 * Saves the history to the given {@code Properties} object.
	 * @param properties the properties
	 */
	public void saveHistory(java.util.Properties properties) {
		// Keys at or beyond the current size are left untouched in the properties.
		for (int i=0; i<history.getSize(); i++) {
			properties.setProperty(historyName+i, history.getElementAt(i));
		}
	}
	
	private JTextComponent getEditorComponent() {
		return ((JTextComponent)getEditor().getEditorComponent());
	}
	
	@Override
	public void setEditor (ComboBoxEditor editor) {
		// The editor is fixed after construction, because the constructor's listeners hold its
		// text component.
		if (getEditor()!=null) throw new UnsupportedOperationException("The editor of a HistoryBox must not be changed.");
		else super.setEditor(editor);
	}

}
