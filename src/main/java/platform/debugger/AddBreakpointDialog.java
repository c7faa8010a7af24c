/*
 * Builds and shows a modal dialog that collects a watchpoint's settings: a memory location chosen
 * from the debugger's names, read and write flags, a from/to address range, a condition and a
 * message. OK hands the raw texts to the debugger. On failure it shows the exception's message and
 * leaves the dialog open so the input can be corrected. Creating the dialog is enough to show it,
 * and the constructor blocks in setVisible until the dialog is disposed.
 */
package platform.debugger;

import common.ComponentWrapper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import platform.Emulicious;

public class AddBreakpointDialog extends JDialog {
	public AddBreakpointDialog(final Window parent, final Debugger debugger) {
		super(parent, Emulicious.TITLE+" - Add Watchpoint", DEFAULT_MODALITY_TYPE);
		
		this.setIconImages(parent.getIconImages());
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.add(contentPanel, BorderLayout.CENTER);
		
		// Seven equal rows on the left: the empty labels pad the rows beside the three-line
		// condition and message areas so the text labels roughly line up with their fields.
		JPanel labelPanel = new JPanel(new GridLayout(7, 1));
		contentPanel.add(labelPanel, BorderLayout.WEST);
		labelPanel.add(new JLabel("Location:"));
		labelPanel.add(new JLabel("Break on:"));
		labelPanel.add(new JLabel("Address:"));
		labelPanel.add(new JLabel("Condition:"));
		labelPanel.add(new JLabel());
		labelPanel.add(new JLabel("Message:"));
		labelPanel.add(new JLabel());
		
		JPanel settingsPanel = new JPanel(new BorderLayout());
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		contentPanel.add(settingsPanel, BorderLayout.CENTER);
		
		// Three rows that line up with the first three labels: location, break flags and address
		// range.
		JPanel locationPanel = new JPanel(new GridLayout(3, 1));
		settingsPanel.add(locationPanel, BorderLayout.CENTER);
		final JComboBox<String> location = new JComboBox<>(debugger.getBreakpointLocationNames());
		locationPanel.add(ComponentWrapper.wrapComponent(location));
		JPanel breakPanel = new JPanel();
		locationPanel.add(breakPanel);
		final JCheckBox read = new JCheckBox("Read", true);
		breakPanel.add(read);
		final JCheckBox write = new JCheckBox("Write", true);
		breakPanel.add(write);
		JPanel addressPanel = new JPanel();
		locationPanel.add(addressPanel);
		addressPanel.add(new JLabel("From:"));
		// The start address defaults to "0" and the end is left empty; both go to the debugger as
		// text and are not checked here.
		final JTextField address = new JTextField("0", 10);
		addressPanel.add(address);
		addressPanel.add(new JLabel("To:"));
		final JTextField end = new JTextField(10);
		addressPanel.add(end);
		JPanel conditionPanel = new JPanel(new BorderLayout());
		settingsPanel.add(conditionPanel, BorderLayout.SOUTH);
		final JTextArea condition = new JTextArea(3, 20);
		conditionPanel.add(new JScrollPane(condition), BorderLayout.CENTER);
		final JTextArea message = new JTextArea(3, 20);
		conditionPanel.add(new JScrollPane(message), BorderLayout.SOUTH);
		
		JPanel buttonsPanel = new JPanel();
		
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any exception from the debugger skips dispose, so the dialog stays open with
					// the user's input intact.
					debugger.addWatchpoint(location.getSelectedIndex(), -1, address.getText(), end.getText(), condition.getText(), message.getText(), read.isSelected(), write.isSelected());
					AddBreakpointDialog.this.dispose();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(AddBreakpointDialog.this, "Failed to add watchpoint:\n"+ex.getMessage(), "Failed to add watchpoint", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// Enter in a single-line field triggers OK.
		this.getRootPane().setDefaultButton(ok);
		buttonsPanel.add(ok);
		
		JButton cancel = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AddBreakpointDialog.this.dispose();
			}
		});
		buttonsPanel.add(cancel);
		// Escape anywhere in the dialog runs the Cancel button's own action through the root
		// pane's key bindings, so it behaves exactly like clicking Cancel.
		this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		this.getRootPane().getActionMap().put("Cancel", cancel.getAction());
		
		this.add(buttonsPanel, BorderLayout.SOUTH);
		
		// Closing the window disposes it just as Cancel does.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.pack();
		
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
	}
}
