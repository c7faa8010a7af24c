/*
 * A modal dialog that lets the user choose how updates are handled and check for an update on
 * demand. The constructor builds the layout, preselects the radio button that matches the passed
 * policy, then shows itself. It blocks until OK, Cancel, Escape or closing the window hides or
 * disposes it, after which the caller reads getResult. OK stores the selected policy, while every
 * way of cancelling leaves the value that was passed in.
 */
package platform;

import common.UpdatableApplication;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class CheckUpdatesDialog extends JDialog {
	/**
	 * Policy codes held in result. Any other value passed in, such as -1, preselects auto-install
	 * in the dialog.
	 */
	public final static int UPDATE_NEVERCHECK = 0;
	public final static int UPDATE_AUTOCHECK = 1;
	public final static int UPDATE_AUTOINSTALL = 2;

	/**
	 * Starts as the constructor's argument (-1 for the two-argument constructor) and is
	 * overwritten only by OK.
	 */
	private int result;
	private final JRadioButton autoInstall = new JRadioButton("Install updates automatically");
	private final JRadioButton autoCheck = new JRadioButton("Check for updates but let me decide whether to install them");
	private final JRadioButton neverCheck = new JRadioButton("Never check for updates");
	private final JLabel updateStatus = new JLabel("Update Status: Unknown");
	private final JButton checkForUpdates = new JButton("Check for updates");
	private final JButton updateNow = new JButton("Update now");
	private final JPanel northNorth = new JPanel();


	public CheckUpdatesDialog(final UpdatableApplication application, JFrame parent) {
		this(application, parent, -1);
	}

	/*
	if result = 2: automatically check and install updates
	if result = 1: automatically check for updates but let user decide whether to download and install
	if result = 0: never check for updates
	*/
	public CheckUpdatesDialog(final UpdatableApplication application, JFrame parent, int result) {
		super(parent, application.getApplicationTitle() + " - Update Behaviour", true);

		JButton ok = new JButton("OK");
		Action cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JButton cancel = new JButton(cancelAction);
		// Escape is bound on the root pane to the same action as the Cancel button.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancelAction);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(autoInstall);
		buttonGroup.add(autoCheck);
		buttonGroup.add(neverCheck);

		// The policy radio buttons are added only when the application can update itself. Hidden
		// buttons still belong to the group, so OK still records the preselected policy.
		if (Emulicious.canUpdate()) {
			JPanel options = new JPanel(new GridLayout(3, 1));
			options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			options.add(autoInstall);
			options.add(autoCheck);
			options.add(neverCheck);

			add(options, BorderLayout.CENTER);
		}

		JPanel all = new JPanel(new BorderLayout());
		all.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(all, BorderLayout.NORTH);
		all.add(northNorth, BorderLayout.NORTH);
		northNorth.add(checkForUpdates);
		northNorth.add(updateNow);
		updateNow.setVisible(false);
		all.add(updateStatus, BorderLayout.CENTER);

		checkForUpdates.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An exception from the availability check becomes the status text instead of
				// propagating out of the listener.
				try {
					if (application.isUpdateAvailable()) {
						updateStatus.setText("Update Status: An update is available");
						if (Emulicious.canUpdate()) {
							// When an update exists and can be installed, the check button is
							// swapped for Update now.
							checkForUpdates.setVisible(false);
							updateNow.setVisible(true);
						}
					} else {
						updateStatus.setText("Update Status: " + application.getApplicationTitle() + " is up to date.");
					}
				} catch (Exception ex) {
					updateStatus.setText("Couldn't check for updates:\n" + ex.getMessage());
				}
				// Repacks so the dialog resizes to fit the new status text and buttons.
				pack();
			}
		});
		updateNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				application.checkUpdates(true, false);
			}
		});

		JPanel bottom = new JPanel();
		bottom.add(ok);
		bottom.add(cancel);
		add(bottom, BorderLayout.SOUTH);


		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (autoInstall.isSelected()) {
					CheckUpdatesDialog.this.result = UPDATE_AUTOINSTALL;
				} else if (autoCheck.isSelected()) {
					CheckUpdatesDialog.this.result = UPDATE_AUTOCHECK;
				} else {
					CheckUpdatesDialog.this.result = UPDATE_NEVERCHECK;
				}
				setVisible(false);
			}
		});
		getRootPane().setDefaultButton(ok);


		// Assigned before the dialog is shown, because the setVisible call below blocks until the
		// dialog closes.
		this.result = result;

		autoInstall.setSelected(false);
		autoCheck.setSelected(false);
		neverCheck.setSelected(false);

		switch (result) {
			case UPDATE_AUTOINSTALL:
				autoInstall.setSelected(true);
				break;
			case UPDATE_AUTOCHECK:
				autoCheck.setSelected(true);
				break;
			case UPDATE_NEVERCHECK:
				neverCheck.setSelected(true);
				break;
			// Unknown values, such as the -1 default, preselect auto-install without changing
			// result.
			default:
				autoInstall.setSelected(true);
				break;
		}

		pack();
		setLocationRelativeTo(parent);
		// The modal dialog blocks here, so construction returns only after the user has closed it.
		setVisible(true);
	}

	public int getResult() {
		return result;
	}
}
