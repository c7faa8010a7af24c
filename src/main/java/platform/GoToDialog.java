/*
 * Shows a modal dialog that asks for a go-to target in an auto-complete box and returns the text
 * the user confirms. `open` builds the dialog, focuses the box and then blocks in
 * `setVisible(true)` until the dialog is disposed. After that it reads `result`, which only the OK
 * action sets. A document listener enables OK only for text it accepts: a selected list item, any
 * text with a colon, or text that parses as hexadecimal. Enter goes through the same OK action.
 * Escape, Cancel and closing the window leave `result` null.
 */
package platform;

import common.AutoCompleteBox;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class GoToDialog extends JDialog {
    private final AutoCompleteBox<String> goTo;
    /**
     * Stays null unless OK runs, so `open` returns null on Cancel, on Escape and on window close.
     */
    private String result;
    
    private GoToDialog(final Window parent, final String message, final Collection<String> data,
            final DocumentListener listener) {
        // The modal type makes `setVisible(true)` in `open` block until `dispose` is called.
        super(parent, "Go To", Dialog.DEFAULT_MODALITY_TYPE);
        this.goTo = new AutoCompleteBox<>(data);
        JPanel p1 = new JPanel();
        p1.add(new JLabel(message));
        this.add(p1, BorderLayout.NORTH);
        JPanel p2 = new JPanel();
        p2.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        p2.add(new JLabel("Go To:"));
        p2.add(this.goTo);
        this.add(p2, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JButton b1 = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                GoToDialog.this.result = GoToDialog.this.goTo.getText();
                GoToDialog.this.dispose();
            }
        });
        JButton b2 = new JButton(new AbstractAction("Cancel") {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                GoToDialog.this.dispose();
            }
        });
        this.goTo.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                this.updateOKbutton();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                this.updateOKbutton();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                this.updateOKbutton();
            }
            
            // Re-checks the whole text after each edit. For example, "1A2f" parses as hex and
            // enables OK. "zz" or an empty box throws `NumberFormatException` and disables it.
            // "bank:10" contains a colon and is accepted without parsing.
            private void updateOKbutton() {
                // Starts from enabled so that a value rejected by an earlier edit does not keep OK
                // disabled.
                b1.setEnabled(true);
                if (GoToDialog.this.goTo.getSelectedItem() != null || GoToDialog.this.goTo.getText().indexOf(':') >= 0) {
                    return;
                }
                try {
                    Integer.parseInt(GoToDialog.this.goTo.getText(), 16);
                } catch (NumberFormatException ex) {
                    b1.setEnabled(false);
                }
            }
        });
        // An optional caller listener is added to the box in addition to the validation listener
        // above.
        if (listener != null) {
            this.goTo.addDocumentListener(listener);
        }
        // Enter in the editor only confirms when OK is enabled, so text that failed validation
        // cannot close the dialog with a result.
        this.goTo.getEditor().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (b1.isEnabled()) {
                    b1.getAction().actionPerformed(e);
                }
            }
        });
        // Escape is bound in the editor's focused map (condition 0) and in the root pane's
        // ancestor map (condition 1). The focused map is consulted first, so Escape inside the box
        // reaches Cancel directly.
        JTextComponent te = ((JTextComponent) this.goTo.getEditor().getEditorComponent());
        te.getInputMap(0).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        te.getActionMap().put("Cancel", b2.getAction());
        this.getRootPane().getInputMap(1).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        this.getRootPane().getActionMap().put("Cancel", b2.getAction());
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        buttons.add(b1);
        buttons.add(b2);
        this.add(buttons, BorderLayout.SOUTH);
        this.pack();
        this.setLocationRelativeTo(parent);
        this.getRootPane().setDefaultButton(b1);
    }
    
    public static String open(final Window parent, final String message, final Collection<String> data,
            final DocumentListener listener) {
        GoToDialog d = new GoToDialog(parent, message, data, listener);
        // Focus is requested before `setVisible`, because `setVisible` blocks until the dialog
        // closes.
        d.goTo.requestFocus();
        d.setVisible(true);
        return d.result;
    }
}
