package common;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.UIResource;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * An auto complete box.
 *
 * @param <E> the type of the text this box can complete
 */
public class AutoCompleteBox<E extends Comparable<? super E>>
	extends JComboBox<E> {

    /**
     * Constructor assuming a collection.
     *
     * @param collection the collection to use to provide the options to
     * 	 autocomplete to
     */
    public AutoCompleteBox(Collection<E> collection) {
	// Items are kept sorted, so the first prefix match found when the popup opens is the lowest
	// matching item, and the Tab action can treat the following item as the next candidate.
	super(asSortedVector(collection));
	// Every listener below captures this one editor component, and setEditor refuses a
	// replacement, so the capture stays valid.
	final JTextComponent editor = this.getEditorComponent();
	this.setEditable(true);
	this.setSelectedItem(null);
	// Before the popup shows, this picks the item to complete to. Matching ignores case and treats
	// the typed text as a prefix, so empty text matches the first item.
	this.addPopupMenuListener(new PopupMenuListener() {
	    @Override
	    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
		String enteredText = AutoCompleteBox.this.getText();
		int caret = editor.getCaretPosition();
		String upperText = enteredText.toUpperCase();
		Object selected = AutoCompleteBox.this.getSelectedItem();
		// A current selection that still fits the typed text is kept, so a choice among several
		// matches is not reset to the first one.
		if (selected != null && selected.toString().toUpperCase()
			.startsWith(upperText))
		    return;
		for (int i = 0; i < AutoCompleteBox.this.getItemCount(); i++) {
		    E elem = AutoCompleteBox.this.getItemAt(i);
		    if (elem.toString().toUpperCase()
			    .startsWith(upperText)) {
			AutoCompleteBox.this.setSelectedItem(elem);
			return;
		    }
		}
		// No item matches, so the selection is cleared and the typed text and caret saved above
		// are put back.
		AutoCompleteBox.this.setSelectedItem(null);
		editor.setText(enteredText);
		editor.setCaretPosition(caret);
	    }

	    @Override
	    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
	    }

	    @Override
	    public void popupMenuCanceled(PopupMenuEvent evt) {
	    }
	});
	editor.addFocusListener(new FocusAdapter() {
	    @Override
	    public void focusGained(FocusEvent e) {
		AutoCompleteBox.this.selectAll();
	    }
	});
	// Without this, Tab would move focus away and never reach the MaximumMatch binding.
	editor.setFocusTraversalKeysEnabled(false);
	editor.getInputMap(JComponent.WHEN_FOCUSED)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
			"MaximumMatch");
	// Tab accepts the part of the completion that the next item shares with the current one and
	// leaves the rest selected. Example: typed "ap", current "apple", next "apply": they first
	// differ at index 4, so "appl" is accepted and only "e" stays selected. If the next item does
	// not start with the text before the selection, or no difference is found, the whole text is
	// accepted.
	editor.getActionMap().put("MaximumMatch", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		if (AutoCompleteBox.this.getSelectedItem() == null)
		    return;
		int index = AutoCompleteBox.this.getSelectedIndex() + 1;
		if (index >= AutoCompleteBox.this.getItemCount())
		    return; // On no next item, we do nothing.
		String enteredText =
			AutoCompleteBox.this.getText().toUpperCase();
		String before = enteredText.substring(0,
			editor.getSelectionStart());
		String nextItem = AutoCompleteBox.this.getItemAt(index)
			.toString().toUpperCase();
		int lastIndex = enteredText.length();
		// Only the text before the current selection matters because
		// after the current selection is (in most cases) completely
		// replaced anyway.
		if (nextItem.startsWith(before))
		    for (int i = before.length(); i < nextItem.length()
			    && i < enteredText.length(); i++) {
			if (nextItem.charAt(i) != enteredText.charAt(i)) {
			    lastIndex = i;
			    break;
			}
		    }
		editor.moveCaretPosition(lastIndex);
	    }
	});
	// This document drives the completion. Typing shows the popup, which selects a match. The text
	// is then replaced by the full item, with the completed tail selected so that further typing
	// overwrites it.
	editor.setDocument(new PlainDocument() {
	    /**
	     * We need the replacing field to detect if a call to {@link
	     * #remove(int, int) } is part of a call by {@link #replace(int,
	     * int, java.lang.String, javax.swing.text.AttributeSet) }.
	     */
	    private boolean replacing = false;

	    /**
	     * Indicates whether a pop up was triggered due to popping up
	     * while popping up.
	     */
	    private boolean triggeringPopup = false;

	    @Override
	    public void insertString(int offset, String str, AttributeSet attr)
		    throws BadLocationException {
		super.insertString(offset, str, attr);
		// triggeringPopup stops inserts nested inside showPopup from completing again. Completion
		// runs only once the box is displayable.
		if (!triggeringPopup && AutoCompleteBox.this.isDisplayable()) {
		    triggeringPopup = true;
		    AutoCompleteBox.this.showPopup();
		    triggeringPopup = false;
		    // Now we do some auto completion
		    Object selected = AutoCompleteBox.this.getSelectedItem();
		    if (selected != null) {
			// Example: typing "ap" with "Apple" selected gives the text "Apple", with the caret at
			// 5 and the selection running back to 2, so "ple" is highlighted.
			this.setText(selected.toString());
			editor.setCaretPosition(this.getLength());
			editor.moveCaretPosition(offset + str.length());
		    } else
			AutoCompleteBox.this.hidePopup();
		}
		// Box listeners get only the typed offset and length; the completion rewrite through
		// setText is not reported.
		AutoCompleteBox.this.fireInsertUpdate(offset, str.length());
	    }

	    @Override
	    public void remove(int offs, int len) throws BadLocationException {
		// Removals inside replace, and those made before the box is displayable, are plain, so the
		// insert that follows a replace does the completing.
		if (replacing || !AutoCompleteBox.this.isDisplayable()) {
		    super.remove(offs, len);
		    return;
		}
		// This handles a partial removal, such as Backspace over a selected completion. The text
		// is rebuilt from the typed prefix minus its last character, and that character is
		// re-inserted through insertString so that completion runs again. Example: "Ap" typed,
		// "ple" selected (offs 2, len 3) gives the prefix "A", which completes back to "Apple"
		// with "pple" selected.
		if (len < this.getLength()) {
		    int selectionStart = offs;
		    if (selectionStart > 0
			    && editor.getSelectionEnd() > editor.getSelectionStart())
			selectionStart--;
		    String original = this.getText(0, this.getLength());
		    int caret = editor.getCaretPosition();
		    String enteredText = this.getText(0, selectionStart);
		    super.remove(0, this.getLength());
		    if (selectionStart > 0) {
			super.insertString(0,
				enteredText.substring(0, selectionStart - 1),
				null);
			this.insertString(this.getLength(),
				enteredText.substring(selectionStart - 1),
				null);
			// No item matches the shorter prefix, so the original text is restored and only the
			// requested range is removed.
			if (!AutoCompleteBox.this.isPopupVisible()) {
			    this.setText(original);
			    editor.setCaretPosition(caret);
			    super.remove(offs, len);
			}
		    } else {
			// No typed character remains, so the popup and selection are cleared. Removing exactly
			// from index 1 to the end leaves the box empty; anything else restores the text and
			// removes only the requested range.
			AutoCompleteBox.this.hidePopup();
			AutoCompleteBox.this.setSelectedItem(null);
			// Not all of the string was selected
			if (offs != 1
				|| len != (original.length() - offs)) {
			    this.setText(original);
			    editor.setCaretPosition(caret);
			    super.remove(offs, len);
			}
		    }
		} else { // All of the string was selected.
		    super.remove(offs, len);
		    AutoCompleteBox.this.hidePopup();
		    AutoCompleteBox.this.setSelectedItem(null);
		}
		// Listeners always get the requested offs and len, however the text was rebuilt.
		AutoCompleteBox.this.fireRemoveUpdate(offs, len);
	    }

	    @Override
	    public void replace(int offset, int length, String text,
		    AttributeSet attrs) throws BadLocationException {
		// Marks the remove inside super.replace so that it skips the completion logic.
		replacing = true;
		super.replace(offset, length, text, attrs);
		replacing = false;
	    }

	    /**
	     * Replaces the whole text of this document with the given string,
	     * without notifying the document listeners of this
	     * AutoCompleteBox.
	     *
	     * @param text the new text.
	     * @throws BadLocationException In case of a BadLocationException
	     */
	    private void setText(String text) throws BadLocationException {
		// Calls the super methods directly, so neither completion nor the box listeners are
		// triggered.
		super.remove(0, this.getLength());
		super.insertString(0, text, null);
	    }
	});
    }

    /**
     * Returns a sorted vector holding all elements of the given collection.
     *
     * This method does not do unnecessary sortings (i.e. if the given
     * collection already is sorted).
     *
     * @param <T> the type of the elements of the collection
     * @param collection the collection
     * @return a Vector holding the elements of the collection sorted
     */
    private static <T extends Comparable<? super T>> Vector<T>
	    asSortedVector(Collection<T> collection) {
	// A SortedSet is copied in its own iteration order, which follows its comparator and may
	// differ from natural ordering. Any other collection is sorted by natural ordering. Duplicates
	// are kept.
	if (collection instanceof SortedSet)
	    return new Vector<>(collection);
	else {
	    Vector<T> vector = new Vector<>(collection);
	    Collections.sort(vector);
	    return vector;
	}
    }

    public void addDocumentListener(DocumentListener listener) {
	listenerList.add(DocumentListener.class, listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
	listenerList.remove(DocumentListener.class, listener);
    }

    public DocumentListener[] getDocumentListeners() {
	return listenerList.getListeners(DocumentListener.class);
    }

    /**
     * Triggers an <code>insert</code> for all document listeners
     *
     * @param offset the offset of the insertion
     * @param length the length of the insertion
     */
    public void fireInsertUpdate(int offset, int length) {
	Object[] listeners = listenerList.getListenerList();
	DocumentEvent event = null;
	// The list holds class and listener pairs. Walking it backwards notifies the last-added
	// listener first, and the event is built only if a DocumentListener is present.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == DocumentListener.class) {
		if (event == null)
		    event = this.createDocumentEvent(offset, length,
			    DocumentEvent.EventType.INSERT);
		((DocumentListener) listeners[i + 1]).insertUpdate(event);
	    }
	}
    }

    /**
     * Triggers a <code>remove</code> for all document listeners
     *
     * @param offset the offset of the removal
     * @param length the length of the removal
     */
    public void fireRemoveUpdate(int offset, int length) {
	// Same traversal as fireInsertUpdate.
	Object[] listeners = listenerList.getListenerList();
	DocumentEvent event = null;
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == DocumentListener.class) {
		if (event == null)
		    event = this.createDocumentEvent(offset, length,
			    DocumentEvent.EventType.REMOVE);
		((DocumentListener) listeners[i + 1]).removeUpdate(event);
	    }
	}
    }

    /**
     * This method is used by
     * {@link #fireInsertUpdate(int, int)} and
     * {@link #fireRemoveUpdate(int, int)}
     * to create document events.
     *
     * @param offset the offset of the changed part of the document
     * @param length the length of the changed part of the document
     * @param type the type: one of the values from
     * {@link javax.swing.event.DocumentEvent.EventType}
     * @return a document event ready to be sent to the document listeners
     */
    private DocumentEvent createDocumentEvent(final int offset,
	    final int length, final DocumentEvent.EventType type) {
	return new DocumentEvent() {
	    @Override
	    public DocumentEvent.EventType getType() {
		return type;
	    }

	    @Override
	    public int getOffset() {
		return offset;
	    }

	    @Override
	    public int getLength() {
		return length;
	    }

	    @Override
	    public Document getDocument() {
		// Resolved on each call, so it reports the editor's current document.
		return AutoCompleteBox.this.getEditorComponent()
			.getDocument();
	    }

	    @Override
	    public DocumentEvent.ElementChange getChange(Element elem) {
		/* We don't support elements. */
		return null;
	    }
	};
    }

    /**
     * Returns the text currently in the editor of this JComboBox.
     *
     * @return the text currently in the editor of this JComboBox
     */
    public String getText() {
	return this.getEditorComponent().getText();
    }

    /**
     * Selects all text in the editor of this AutoCompleteBox.
     */
    public void selectAll() {
	this.getEditorComponent().selectAll();
    }

    /**
     * Returns the current document of this AutoCompleteBox.
     *
     * @return the current document of this AutoCompleteBox
     */
    public javax.swing.text.Document getDocument() {
	return this.getEditorComponent().getDocument();
    }

    /**
     * Returns the editor of this auto complete box.
     *
     * @return the editor of this auto complete box
     */
    protected JTextComponent getEditorComponent() {
	// The editor component must be a text component, or this cast throws ClassCastException.
	return (JTextComponent) getEditor().getEditorComponent();
    }

    @Override
    public void setEditor(ComboBoxEditor anEditor) {
	// Only the first editor is accepted, because the constructor binds the Tab action, the focus
	// listener and the document to its component. Look-and-feel changes keep the current editor.
	if (this.getEditor() != null && (anEditor == null || anEditor instanceof UIResource))
	    return;
	if (this.getEditor() != null)
	    throw new UnsupportedOperationException(
		    "The editor of an AutoCompleteBox must not be changed.");
	super.setEditor(anEditor);
    }
}
