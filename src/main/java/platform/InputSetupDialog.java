/*
 * Runs a modal Swing dialog that edits the mapping from keyboard keys or gamepad components to
 * emulated buttons for a Game Boy tab and a Master System / Game Gear tab, writing codes straight
 * into the caller's buttonMap array as they are pressed. Four input slots share parallel arrays: 0
 * is the Game Boy pad, 1 and 2 are SMS players A and B, and 3 is the console buttons. Changing a
 * slot's gamepad, emulated device or assignment radio button rebuilds that tab's button grid
 * through a stored listener. Each rebuilt key selector captures one key or gamepad press while
 * focused. The constructor blocks in setVisible until the dialog closes, after which the caller
 * reads isApplyChanges and the getters.
 */
package platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jinput.JInputHandler;

import system.EmulatableSystem;
import system.MasterSystem;

/**
 * GUI for controller key setup
 */
@SuppressWarnings("unchecked")
public class InputSetupDialog extends JDialog {
	/**
	 * Drawn around the key selector that currently has focus, marking which button is waiting for
	 * input.
	 */
	private static final Border focusBorder = BorderFactory.createLineBorder(Color.BLACK);
	/**
	 * The selected index in a device combo box indexes the rows of smsButtonsA and smsButtonsB
	 * directly, so this order must match those tables.
	 */
	private static final String[] DEVICE_NAMES = { "Unplugged", "SMS Pad", "MD Pad (3 Buttons)", "MD Pad (6 buttons)", "SMS Light Phaser", "Graphic Board" };
	/**
	 * Position i here is slot i in the Game Boy map, so A is slot 0 and Down is slot 7, as
	 * resetAssignments assumes.
	 */
	private static final String[] gbButtonNames = { "A", "B", "Select", "Start", "Right", "Left", "Up", "Down" };

	/**
	 * Pairs the label shown in the grid with the slot it edits in a per-assignment int array of
	 * buttonMap.
	 */
	private static class Button {
		private final String name;
		private final int id;

		public Button(String name, int id) {
			this.name = name;
			this.id = id;
		}
		public String getName() { return name; }
		public int getId() { return id; }
	}
	/**
	 * One row per DEVICE_NAMES entry for player A; ids are slots in the shared map, so devices
	 * reuse slots, e.g. SMS pad "1", MD pad "B" and the phaser trigger all write slot 12.
	 */
	private static final Button[][] smsButtonsA = {
		{ },
		{ new Button("Up", 8), new Button("Down", 9), new Button("Left", 10), new Button("Right", 11), new Button("1", 12), new Button("2", 13) },
		{ new Button("Up", 8), new Button("Down", 9), new Button("Left", 10), new Button("Right", 11), new Button("A", 25), new Button("B", 12), new Button("C", 13), new Button("Start", 24) },
		{ new Button("Up", 8), new Button("Down", 9), new Button("Left", 10), new Button("Right", 11), new Button("A", 25), new Button("B", 12), new Button("C", 13), new Button("Start", 24), new Button("Mode", 29), new Button("X", 30), new Button("Y", 31), new Button("Z", 32) },
		{ new Button("Trigger", 12) },
		{ new Button("1", 10), new Button("2", 9), new Button("3", 11) }
	};
	/**
	 * Player B layout, mirroring player A with its own slots (14 to 19, 26, 27 and 33 to 36) so
	 * the two players never share a slot.
	 */
	private static final Button[][] smsButtonsB = {
		{ },
		{ new Button("Up", 14), new Button("Down", 15), new Button("Left", 16), new Button("Right", 17), new Button("1", 18), new Button("2", 19) },
		{ new Button("Up", 14), new Button("Down", 15), new Button("Left", 16), new Button("Right", 17), new Button("A", 27), new Button("B", 18), new Button("C", 19), new Button("Start", 26) },
		{ new Button("Up", 14), new Button("Down", 15), new Button("Left", 16), new Button("Right", 17), new Button("A", 27), new Button("B", 18), new Button("C", 19), new Button("Start", 26), new Button("Mode", 33), new Button("X", 34), new Button("Y", 35), new Button("Z", 36) },
		{ new Button("Trigger", 18) },
		{ new Button("1", 16), new Button("2", 15), new Button("3", 17) }
	};
	/**
	 * Console buttons edited through slot 3, independent of the emulated device choice.
	 */
	private static final Button[] smsConsoleButtons = {
		new Button("Reset Button", 20), new Button("Pause", 23), new Button("GG Start", 28), new Button("GG X-Terminator Reset", 37)
	};

	/**
	 * Indexed as [0] for keyboard or [1 + n] for gamepad n, then assignment 0 or 1, then slot id;
	 * -1 marks an unassigned slot. The caller's array is written in place.
	 */
	private int[][][] buttonMap;
	/**
	 * Set only by the OK button; Cancel and closing leave it false.
	 */
	private boolean applyChanges;

	/**
	 * Indexed by gamepad number and holding the listener currently registered with JInputHandler,
	 * so it can be removed before a new one is added or on close.
	 */
	private final KeyListener[] jinputListeners;// keep reference for removal
	/**
	 * One combo per slot; entry 0 is "Keyboard" and entry k is gamepad k - 1.
	 */
	private final JComboBox<String>[] gamepadSelections = new JComboBox[4];
	private final JCheckBox requireWindowFocus;
	/**
	 * Only slots 1 and 2 are placed on screen, since only their panels get a device key.
	 */
	private final JComboBox<String>[] deviceSelections = new JComboBox[4];
	/**
	 * Range 10 to 99 percent; the value is divided by 100 before being passed to JInputHandler.
	 */
	private final JSlider thresholds[] = new JSlider[4];
	private final JCheckBox gamepadKeyboard[] = new JCheckBox[4];
	/**
	 * Two radio buttons per slot in one ButtonGroup; the selected one picks the assignment index
	 * into buttonMap.
	 */
	private final JRadioButton assignments[][] = new JRadioButton[4][2];

	/* buttons update */
	private ActionListener gbButtonsActionListener;
	private ActionListener smsButtonsActionListener;
	/**
	 * Guard the one-time load of thresholds and keyboard flags from the properties on the first
	 * panel build.
	 */
	private boolean smsSettingsLoaded;
	private boolean gbSettingsLoaded;

	public InputSetupDialog(JFrame parent, String[] gamepadNames, int[][][] buttonMap, boolean requireWindowFocus, EmulatableSystem system) {
		super(parent, Emulicious.TITLE + " - Input Settings", true);
		this.setIconImages(parent.getIconImages());

		JTabbedPane tabs = new JTabbedPane();

		for (int i = 0; i < gamepadSelections.length; i++)
			gamepadSelections[i] = createGamepadSelection(gamepadNames);

		for (int i = 0; i < deviceSelections.length; i++)
			deviceSelections[i] = new JComboBox<>(DEVICE_NAMES);

		for (int i = 0; i < thresholds.length; i++)
			thresholds[i] = new JSlider(10, 99);

		for (int i = 0; i < gamepadKeyboard.length; i++)
			gamepadKeyboard[i] = new JCheckBox("Also Use Keyboard");

		// Sized to the combo entry count (keyboard plus every gamepad), which covers every gamepad
		// index setJInputListener can receive.
		jinputListeners = new KeyListener[gamepadSelections[0].getItemCount()];

		for (int i = 0; i < assignments.length; i++) {
			// Copied into a final local so the anonymous listener below captures this iteration's
			// slot.
			final int gamepadIndex = i;
			ButtonGroup group = new ButtonGroup();
			for (int j = 0; j < assignments[i].length; j++) {
				assignments[i][j] = new JRadioButton(Integer.toString(j), j == 0);
				group.add(assignments[i][j]);
				assignments[i][j].addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent evt) {
						// Only SELECTED is handled because switching within a group also fires
						// DESELECTED, which would rebuild twice. Slot 0 rebuilds the Game Boy tab;
						// slots 1 to 3 all rebuild the SMS tab.
						if (evt.getStateChange() == ItemEvent.SELECTED)
							if (gamepadIndex == 0)
								updateGBbuttons();
							else
								updateSMSbuttons();
					}
				});
			}
		}

		// Must be set before the tabs are built, since building creates key selectors that read
		// from this map.
		this.buttonMap = buttonMap;

		tabs.addTab("Game Boy (Color)", createGBKeySetup());
		tabs.addTab("Mastersystem / Game Gear", createSMSKeySetup());
		if(system instanceof MasterSystem) {
			tabs.setSelectedIndex(1);
		} else {
			tabs.setSelectedIndex(0);
		}

		this.add(tabs);

		JPanel okCancelPanel = new JPanel();
		this.add(okCancelPanel, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		okCancelPanel.add(okButton);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				applyChanges = true;
				close();
			}
		});

		JButton cancelButton = new JButton("Cancel");
		okCancelPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		// On Mac OS X, opening this dialog briefly shows a zero-size undecorated modal child. Its
		// dispose is queued with invokeLater before setVisible(true), because that call blocks
		// until the child is disposed.
		if ("Mac OS X".equals(System.getProperty("os.name"))) {
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					final JDialog dialog = new JDialog(InputSetupDialog.this, true);
					dialog.setUndecorated(true);
					dialog.setSize(0, 0);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							dialog.dispose();
						}
					});
					dialog.setVisible(true);
				}
			});
		}

		// Created after the tabs and placed beside OK and Cancel; its state is read through
		// isRequireWindowFocus.
		this.requireWindowFocus = new JCheckBox("Require Window Focus", requireWindowFocus);
		okCancelPanel.add(this.requireWindowFocus);

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
		// The dialog is modal, so the constructor does not return until close() disposes it.
		setVisible(true);
	}

	/**
	 * Unregisters every gamepad listener first so no JInputHandler listener keeps writing into
	 * buttonMap after the dialog is gone.
	 */
	private void close() {
		for (int i = 0; i < jinputListeners.length; i++)
			setJInputListener(i, null);

		dispose();
	}

	public boolean isApplyChanges() {
		return applyChanges;
	}

	public boolean isRequireWindowFocus() {
		return requireWindowFocus.isSelected();
	}

	/**
	 * Returns an index into DEVICE_NAMES, e.g. 1 for "SMS Pad".
	 */
	public int getSMSPlayerAselectedDevice() {
		return deviceSelections[1].getSelectedIndex();
	}

	public int getSMSPlayerBselectedDevice() {
		return deviceSelections[2].getSelectedIndex();
	}

	public int getThreshold(int index) {
		return thresholds[index].getValue();
	}

	public boolean isGamepadKeyboard(int index) {
		return gamepadKeyboard[index].isSelected();
	}

	/**
	 * Returns -1 when "Keyboard" is selected, otherwise the gamepad number, e.g. combo index 2
	 * gives gamepad 1.
	 */
	public int getSelectedGamepad(int index) {
		return gamepadSelections[index].getSelectedIndex() - 1;
	}

	/**
	 * A negative index (keyboard) is ignored. Any previous listener for the pad is removed before
	 * the new one is added, and passing null only removes.
	 */
	private void setJInputListener(int gamepadIndex, KeyListener keyListener) {
		if (gamepadIndex < 0)
			return;
		if (jinputListeners[gamepadIndex] != null)
			JInputHandler.removeKeyListener(gamepadIndex, jinputListeners[gamepadIndex]);
		if (keyListener != null)
			JInputHandler.addKeyListener(gamepadIndex, keyListener);
		jinputListeners[gamepadIndex] = keyListener;
	}

	private static JPanel setEmulatedInputDeviceBorder(JComponent component) {
		return setTitledBorder(component, "Emulated Input Device");
	}

	private static JPanel setInputDeviceBorder(JComponent component) {
		return setTitledBorder(component, "Input Device");
	}

	/**
	 * A JPanel gets the titled border directly; any other component is wrapped first. The outer
	 * panel keeps its default FlowLayout, which lays the bordered box out at its preferred size.
	 */
	private static JPanel setTitledBorder(JComponent component, String title) {
		JPanel secondPanel = new JPanel();

		JPanel holdingPanel;
		if (component instanceof JPanel)
			holdingPanel = (JPanel) component;
		else {
			holdingPanel = new JPanel();
			holdingPanel.add(component);
		}
		holdingPanel.setBorder(BorderFactory.createTitledBorder(title));

		secondPanel.add(holdingPanel);
		return secondPanel;
	}

	private JPanel createGBKeySetup() {
		final JPanel tab = new JPanel(new BorderLayout());

		// Five rows of four cells: an assignment row, then four rows each holding two label/button
		// pairs for the eight Game Boy buttons.
		final JPanel buttonPanel = new JPanel(new GridLayout(5, 4, 10, 10));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The listener is stored in gbButtonsActionListener while being passed in, so radio
		// buttons and Clear/Default can trigger the same rebuild.
		tab.add(createGamepadSelectionPanel("GBGamepad", null, 0,
				gbButtonsActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateGBbuttonPanel(buttonPanel);
			}
		}), BorderLayout.NORTH);

		JPanel tempPanel = new JPanel();
		tempPanel.add(buttonPanel);
		tab.add(tempPanel, BorderLayout.CENTER);

		// Builds the grid once now, before any combo or radio change.
		updateGBbuttonPanel(buttonPanel);

		return tab;
	}

	/**
	 * Rebuilds every key selector so labels reflect the current gamepad and assignment; selectors
	 * capture both when created.
	 */
	private void updateGBbuttonPanel(JPanel buttonPanel) {
		buttonPanel.removeAll();
		// Blank labels fill the first and last cells so the assignment label and radio pair sit in
		// the middle two columns.
		buttonPanel.add(new JLabel());
		addAssignmentsRow(buttonPanel, 0);
		buttonPanel.add(new JLabel());

		for (int i = 0; i < gbButtonNames.length; i++) {
			// Interleaves the two columns: i = 0..7 gives slots 0, 4, 1, 5, 2, 6, 3, 7, so the
			// left pairs are A, B, Select, Start and the right pairs are Right, Left, Up, Down.
			int index = (i / 2) + (4 * (i % 2));
			buttonPanel.add(new JLabel(gbButtonNames[index]));
			buttonPanel.add(createKeySelector(0, index));
		}

		buttonPanel.revalidate();
		buttonPanel.repaint();

		// The first build loads the threshold and checkbox from the stored properties. setValue
		// also fires the slider listener, which pushes the threshold to the selected pad.
		if (!gbSettingsLoaded) {
			thresholds[0].setValue(Emulicious.getProperties().getInt("GBGamepadThreshold", 50));
			gamepadKeyboard[0].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("GBGamepadKeyboard")));
			gbSettingsLoaded = true;
		}
		// The checkbox's parent also holds the threshold slider, so both are hidden while
		// "Keyboard" is selected.
		gamepadKeyboard[0].getParent().setVisible(gamepadSelections[0].getSelectedIndex() > 0);

		// Repacks because rebuilding or hiding controls can change the dialog's preferred size.
		pack();
	}

	/**
	 * Prepends "Keyboard" so combo index = gamepad number + 1, which getSelectedGamepad reverses.
	 */
	private static JComboBox<String> createGamepadSelection(String[] gamepadNames) {
		String[] gamepadNamesExt = new String[1 + gamepadNames.length];
		gamepadNamesExt[0] = "Keyboard";
		System.arraycopy(gamepadNames, 0, gamepadNamesExt, 1, gamepadNames.length);
		return new JComboBox<>(gamepadNamesExt);
	}

	private JPanel createSMSKeySetup() {
		// Three equal columns: player A, player B and console buttons.
		final JPanel tab = new JPanel(new GridLayout(1, 3, 10, 10));
		tab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel playerAPanel = new JPanel(new BorderLayout());
		JPanel playerBPanel = new JPanel(new BorderLayout());
		JPanel consolePanel = new JPanel(new BorderLayout());

		playerAPanel.setBorder(BorderFactory.createTitledBorder("Player A"));
		playerBPanel.setBorder(BorderFactory.createTitledBorder("Player B"));
		consolePanel.setBorder(BorderFactory.createTitledBorder("Console Buttons"));

		tab.add(playerAPanel);
		tab.add(playerBPanel);
		tab.add(consolePanel);

		final JPanel playerAbuttons = new JPanel();
		playerAbuttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		final JPanel playerBbuttons = new JPanel();
		playerBbuttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		final JPanel consoleButtons = new JPanel();
		consoleButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// One listener rebuilds all three panels, because row counts are shared to keep the
		// columns aligned.
		smsButtonsActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSMSbuttonPanels(playerAbuttons, playerBbuttons, consoleButtons);
			}
		};

		playerAPanel.add(createGamepadSelectionPanel("SMSGamepadA", "SMSInputDeviceA",
				1, smsButtonsActionListener), BorderLayout.NORTH);
		playerAPanel.add(playerAbuttons, BorderLayout.SOUTH);

		playerBPanel.add(createGamepadSelectionPanel("SMSGamepadB", "SMSInputDeviceB",
				2, smsButtonsActionListener), BorderLayout.NORTH);
		playerBPanel.add(playerBbuttons, BorderLayout.SOUTH);

		consolePanel.add(createGamepadSelectionPanel("SMSbuttonsGamepad", null,
				3, smsButtonsActionListener), BorderLayout.NORTH);
		consolePanel.add(consoleButtons, BorderLayout.SOUTH);

		// Initial build, run after all three selection panels have set their stored selections.
		updateSMSbuttonPanels(playerAbuttons, playerBbuttons, consoleButtons);

		return tab;
	}

	private void updateGBbuttons() {
		if (gbButtonsActionListener != null)
			gbButtonsActionListener.actionPerformed(null);
	}

	private void updateSMSbuttons() {
		if (smsButtonsActionListener != null)
			smsButtonsActionListener.actionPerformed(null);
	}

	/**
	 * Clears both assignment sets of the selected gamepad's map.
	 */
	private void clearAssignments(int gamepadIndex) {
		clearAssignments(gamepadIndex, 0);
		clearAssignments(gamepadIndex, 1);
	}

	/**
	 * Works on the map of the gamepad currently selected for this slot. For players A and B it
	 * clears the slots of every device row, not only the shown device, then rebuilds so the
	 * buttons read "<Unassigned>".
	 */
	private void clearAssignments(int gamepadIndex, int assignmentIndex) {
		int [] map = getButtonMap(gamepadIndex, assignmentIndex);

		switch (gamepadIndex) {
		case 0:
			for (int i = 0; i < gbButtonNames.length; i++)
				map[i] = -1;
			updateGBbuttons();
			break;
		case 1:
			for (Button[] buttonInfos : smsButtonsA)
				for (Button b : buttonInfos)
					map[b.getId()] = -1;
			updateSMSbuttons();
			break;
		case 2:
			for (Button[] buttonInfos : smsButtonsB)
				for (Button b : buttonInfos)
					map[b.getId()] = -1;
			updateSMSbuttons();
			break;
		case 3:
			for (Button b : smsConsoleButtons)
				map[b.getId()] = -1;
			updateSMSbuttons();
			break;
		}
	}

	/**
	 * Clears both assignments, then fills defaults. With the keyboard only assignment 0 is filled.
	 * With a gamepad, D-pad and face buttons go to assignment 0 and stick directions to assignment
	 * 1.
	 */
	private void resetAssignments(int gamepadIndex) {
		int map[][] = new int[2][];
		map[0] = getButtonMap(gamepadIndex, 0);
		map[1] = getButtonMap(gamepadIndex, 1);
		int selectedGamepad = getSelectedGamepad(gamepadIndex);

		switch (gamepadIndex) {
		case 0:
			for (int i = 0; i < gbButtonNames.length; i++) {
				map[0][i] = -1;
				map[1][i] = -1;
			}

			// Keyboard defaults: S = A, A = B, Shift = Select, Enter = Start, arrow keys for
			// directions.
			if (selectedGamepad < 0) {
				map[0][0] = KeyEvent.VK_S;
				map[0][1] = KeyEvent.VK_A;
				map[0][2] = KeyEvent.VK_SHIFT;
				map[0][3] = KeyEvent.VK_ENTER;
				map[0][4] = KeyEvent.VK_RIGHT;
				map[0][5] = KeyEvent.VK_LEFT;
				map[0][6] = KeyEvent.VK_UP;
				map[0][7] = KeyEvent.VK_DOWN;
			} else {
				map[0][4] = JInputHandler.getPovRight(selectedGamepad);
				map[0][5] = JInputHandler.getPovLeft(selectedGamepad);
				map[0][6] = JInputHandler.getPovUp(selectedGamepad);
				map[0][7] = JInputHandler.getPovDown(selectedGamepad);
				map[0][3] = JInputHandler.getStartButton(selectedGamepad);
				map[0][2] = JInputHandler.getSelectButton(selectedGamepad);
				map[0][0] = JInputHandler.getAButton(selectedGamepad);
				map[0][1] = JInputHandler.getBButton(selectedGamepad);
				map[1][4] = JInputHandler.getStickRight(selectedGamepad);
				map[1][5] = JInputHandler.getStickLeft(selectedGamepad);
				map[1][6] = JInputHandler.getStickUp(selectedGamepad);
				map[1][7] = JInputHandler.getStickDown(selectedGamepad);
			}

			updateGBbuttons();
			break;
		case 1:
			for (Button[] buttonInfos : smsButtonsA)
				for (Button b : buttonInfos) {
					map[0][b.getId()] = -1;
					map[1][b.getId()] = -1;
				}

			// Keyboard defaults write slots 8 to 13, which both the SMS and MD pad rows use for
			// directions and buttons 1/2 (B/C).
			if (selectedGamepad < 0) {
				map[0][8] = KeyEvent.VK_UP;
				map[0][9] = KeyEvent.VK_DOWN;
				map[0][10] = KeyEvent.VK_LEFT;
				map[0][11] = KeyEvent.VK_RIGHT;
				map[0][12] = KeyEvent.VK_A;
				map[0][13] = KeyEvent.VK_S;
			} else {
				map[0][8] = JInputHandler.getPovUp(selectedGamepad);
				map[0][9] = JInputHandler.getPovDown(selectedGamepad);
				map[0][10] = JInputHandler.getPovLeft(selectedGamepad);
				map[0][11] = JInputHandler.getPovRight(selectedGamepad);
				map[0][12] = JInputHandler.getAButton(selectedGamepad);
				map[0][13] = JInputHandler.getBButton(selectedGamepad);
				map[1][8] = JInputHandler.getStickUp(selectedGamepad);
				map[1][9] = JInputHandler.getStickDown(selectedGamepad);
				map[1][10] = JInputHandler.getStickLeft(selectedGamepad);
				map[1][11] = JInputHandler.getStickRight(selectedGamepad);
			}

			updateSMSbuttons();
			break;
		case 2:
			for (Button[] buttonInfos : smsButtonsB)
				for (Button b : buttonInfos) {
					map[0][b.getId()] = -1;
					map[1][b.getId()] = -1;
				}

			// Player B keyboard defaults use I/K/J/L for directions and G/H for the two buttons,
			// apart from player A's keys.
			if (selectedGamepad < 0) {
				map[0][14] = KeyEvent.VK_I;
				map[0][15] = KeyEvent.VK_K;
				map[0][16] = KeyEvent.VK_J;
				map[0][17] = KeyEvent.VK_L;
				map[0][18] = KeyEvent.VK_G;
				map[0][19] = KeyEvent.VK_H;
			} else {
				map[0][14] = JInputHandler.getPovUp(selectedGamepad);
				map[0][15] = JInputHandler.getPovDown(selectedGamepad);
				map[0][16] = JInputHandler.getPovLeft(selectedGamepad);
				map[0][17] = JInputHandler.getPovRight(selectedGamepad);
				map[0][18] = JInputHandler.getAButton(selectedGamepad);
				map[0][19] = JInputHandler.getBButton(selectedGamepad);
				map[1][14] = JInputHandler.getStickUp(selectedGamepad);
				map[1][15] = JInputHandler.getStickDown(selectedGamepad);
				map[1][16] = JInputHandler.getStickLeft(selectedGamepad);
				map[1][17] = JInputHandler.getStickRight(selectedGamepad);
			}

			updateSMSbuttons();
			break;
		case 3:
			for (Button b : smsConsoleButtons)
				map[0][b.getId()] = map[1][b.getId()] = -1;

			// Pause (23) and GG Start (28) share one key or start button; both reset buttons stay
			// unassigned.
			if (selectedGamepad < 0)
				map[0][23] = map[0][28] = KeyEvent.VK_ENTER;
			else
				map[0][23] = map[0][28] = JInputHandler.getStartButton(selectedGamepad);

			updateSMSbuttons();
			break;
		}
	}

	/**
	 * Any state but radio button 1 selected yields assignment 0.
	 */
	private int getSelectedAssignment(int gamepadIndex) {
		if (assignments[gamepadIndex][1].isSelected())
			return 1;
		return 0;
	}

	/**
	 * Builds a slot's gamepad combo, Clear/Default buttons, threshold slider and keyboard
	 * checkbox, plus a device combo when deviceKey is given. Listeners are attached after the
	 * stored selections are applied, so loading the selections does not fire a rebuild before the
	 * button panels exist.
	 */
	private JPanel createGamepadSelectionPanel(String key, String deviceKey, final int gamepadIndex, ActionListener actionListener) {
		JPanel tab = new JPanel(new BorderLayout());

		JPanel gamepadSelectionPanel = new JPanel(new BorderLayout());
		gamepadSelectionPanel.add(gamepadSelections[gamepadIndex], BorderLayout.NORTH);

		JPanel clearResetPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		clearResetPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearAssignments(gamepadIndex);
			}
		});
		clearResetPanel.add(clearButton);

		JButton resetButton = new JButton("Default");
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetAssignments(gamepadIndex);
			}
		});
		clearResetPanel.add(resetButton);

		gamepadSelectionPanel.add(clearResetPanel, BorderLayout.CENTER);

		JPanel southPanel = new JPanel(new BorderLayout());
		gamepadSelectionPanel.add(southPanel, BorderLayout.SOUTH);

		JPanel thresholdPanel = new JPanel();
		southPanel.add(thresholdPanel, BorderLayout.NORTH);

		// Shows the slider's value before the stored threshold is loaded; the change listener
		// below updates it afterwards.
		final JLabel percentage = new JLabel(Integer.toString(thresholds[gamepadIndex].getValue()) + '%');
		thresholds[gamepadIndex].addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				percentage.setText(Integer.toString(thresholds[gamepadIndex].getValue()) + '%');
				// Pushes the threshold only for a real gamepad, as a fraction: 75 becomes 0.75f.
				int selectedGamepad = gamepadSelections[gamepadIndex].getSelectedIndex() - 1;
				if (0 <= selectedGamepad)
					JInputHandler.setThreshold(selectedGamepad, thresholds[gamepadIndex].getValue() / 100f);
			}
		});
		thresholdPanel.add(new JLabel("Stick Threshold: "));
		thresholdPanel.add(percentage);
		thresholdPanel.add(thresholds[gamepadIndex]);

		southPanel.add(gamepadKeyboard[gamepadIndex]);

		tab.add(setInputDeviceBorder(gamepadSelectionPanel), BorderLayout.NORTH);

		{
			// The property stores the gamepad number, -1 for keyboard, so +1 gives the combo
			// index: stored 0 selects entry 1, and a missing key gives 0, "Keyboard". Out-of-range
			// values, e.g. from a gamepad no longer listed, fall back to the keyboard.
			int selectedIndex = Emulicious.getProperties().getInt(key, -1) + 1;
			if (selectedIndex < 0 || selectedIndex >= gamepadSelections[gamepadIndex].getItemCount())
				selectedIndex = 0;
			gamepadSelections[gamepadIndex].setSelectedIndex(selectedIndex);
			gamepadSelections[gamepadIndex].addActionListener(actionListener);
		}

		// Only the player panels pass a device key; the console panel has no emulated device.
		if (deviceKey != null) {
			tab.add(setEmulatedInputDeviceBorder(deviceSelections[gamepadIndex]), BorderLayout.SOUTH);

			int selectedIndex = Emulicious.getProperties().getInt(deviceKey, 0);
			if (selectedIndex < 0 || selectedIndex >= DEVICE_NAMES.length)
				selectedIndex = 0;
			deviceSelections[gamepadIndex].setSelectedIndex(selectedIndex);
			deviceSelections[gamepadIndex].addActionListener(actionListener);
		}

		return tab;
	}

	/**
	 * All three grids get 1 + rowCount rows, with rowCount at least 5 so the console column fits.
	 * For example an MD 6-button pad (12 buttons) against Unplugged gives 13 rows in each column.
	 */
	private void updateSMSbuttonPanels(JPanel playerAbuttons, JPanel playerBbuttons,
			JPanel consoleButtons) {

		// The device combo index selects the button row directly, so both tables need one row per
		// DEVICE_NAMES entry.
		Button[] buttonsA = smsButtonsA[deviceSelections[1].getSelectedIndex()];
		Button[] buttonsB = smsButtonsB[deviceSelections[2].getSelectedIndex()];

		int rowCount = Math.max(Math.max(buttonsA.length, buttonsB.length), 5);

		playerAbuttons.removeAll();
		playerAbuttons.setLayout(new GridLayout(1 + rowCount, 2, 10, 10));

		// An unplugged device shows no assignment row; its column is padded with blanks only.
		if (buttonsA.length > 0)
			addAssignmentsRow(playerAbuttons, 1);

		for (Button b : buttonsA) {
			playerAbuttons.add(new JLabel(b.getName()));
			playerAbuttons.add(createKeySelector(1, b.getId()));
		}
		// Pads with empty cell pairs so shorter columns line up with the longest one.
		for (int i = buttonsA.length; i < rowCount; i++) {
			playerAbuttons.add(new JLabel());
			playerAbuttons.add(new JLabel());
		}

		playerAbuttons.revalidate();
		playerAbuttons.repaint();

		playerBbuttons.removeAll();
		playerBbuttons.setLayout(new GridLayout(1 + rowCount, 2, 10, 10));

		if (buttonsB.length > 0)
			addAssignmentsRow(playerBbuttons, 2);

		for (Button b : buttonsB) {
			playerBbuttons.add(new JLabel(b.getName()));
			playerBbuttons.add(createKeySelector(2, b.getId()));
		}
		for (int i = buttonsB.length; i < rowCount; i++) {
			playerBbuttons.add(new JLabel());
			playerBbuttons.add(new JLabel());
		}

		playerBbuttons.revalidate();
		playerBbuttons.repaint();

		consoleButtons.removeAll();
		consoleButtons.setLayout(new GridLayout(1 + rowCount, 2, 10, 10));

		addAssignmentsRow(consoleButtons, 3);

		// The blank row after the assignment row is counted by the 1 + smsConsoleButtons.length
		// start of the padding loop below.
		consoleButtons.add(new JLabel());
		consoleButtons.add(new JLabel());

		for (Button b : smsConsoleButtons) {
			consoleButtons.add(new JLabel(b.getName()));
			consoleButtons.add(createKeySelector(3, b.getId()));
		}
		for (int i = 1 + smsConsoleButtons.length; i < rowCount; i++) {
			consoleButtons.add(new JLabel());
			consoleButtons.add(new JLabel());
		}

		consoleButtons.revalidate();
		consoleButtons.repaint();

		// Runs once, on the first build. setValue fires each slider's listener, which also pushes
		// the loaded threshold to the selected gamepad.
		if (!smsSettingsLoaded) {
			thresholds[1].setValue(Emulicious.getProperties().getInt("SMSGamepadAThreshold", 50));
			gamepadKeyboard[1].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSGamepadAKeyboard")));

			thresholds[2].setValue(Emulicious.getProperties().getInt("SMSGamepadBThreshold", 50));
			gamepadKeyboard[2].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSGamepadBKeyboard")));

			thresholds[3].setValue(Emulicious.getProperties().getInt("SMSbuttonsThreshold", 50));
			gamepadKeyboard[3].setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("SMSbuttonsKeyboard")));
			smsSettingsLoaded = true;
		}

		// Hides each slot's threshold and keyboard-checkbox panel while that slot uses the
		// keyboard.
		gamepadKeyboard[1].getParent().setVisible(gamepadSelections[1].getSelectedIndex() > 0);
		gamepadKeyboard[2].getParent().setVisible(gamepadSelections[2].getSelectedIndex() > 0);
		gamepadKeyboard[3].getParent().setVisible(gamepadSelections[3].getSelectedIndex() > 0);

		pack();
	}

	/**
	 * Adds two grid cells: the label and a panel holding both radio buttons.
	 */
	private void addAssignmentsRow(JPanel panel, int gamepadIndex) {
		JPanel temp = new JPanel(new GridLayout(1, 2));
		temp.add(assignments[gamepadIndex][0]);
		temp.add(assignments[gamepadIndex][1]);

		panel.add(new JLabel("Assignment"));
		panel.add(temp);
	}

	/**
	 * Negative codes show "<Unassigned>"; otherwise the text comes from AWT key names for the
	 * keyboard or from JInputHandler for the selected gamepad.
	 */
	private String getButtonName(int index, int keyCode) {
		if (keyCode < 0)
			return "<Unassigned>";

		int selectedGamepad = getSelectedGamepad(index);
		if (selectedGamepad < 0)//keyboard
			return KeyEvent.getKeyText(keyCode);
		else
			return JInputHandler.getComponentName(selectedGamepad, keyCode);
	}

	/**
	 * Keyboard uses buttonMap[0] and gamepad n uses buttonMap[1 + n]. The returned array is the
	 * caller's, so writes through it change buttonMap.
	 */
	private int[] getButtonMap(int gamepadIndex, int assignment) {
		int selectedGamepad = getSelectedGamepad(gamepadIndex);
		if (selectedGamepad < 0)//keyboard
			return buttonMap[0][assignment];
		else
			return buttonMap[1 + selectedGamepad][assignment];
	}

	/**
	 * The assignment is captured at creation; changing the radio button rebuilds the panel, so new
	 * selectors pick up the new value. On focus a JInputHandler listener is registered for the
	 * selected gamepad. A press stores the code, updates the label and moves focus to the dialog,
	 * so the focusLost handler unregisters the listener and each focus captures one press.
	 */
	private JButton createKeySelector(final int gamepadIndex, final int key) {
		final int assignment = getSelectedAssignment(gamepadIndex);
		final JButton button = new JButton(getButtonName(gamepadIndex, getButtonMap(gamepadIndex, assignment)[key]));
		final Border oldBorder = button.getBorder();

		button.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent evt) {
				button.setBorder(focusBorder);
				// With the keyboard selected the gamepad index is -1 and setJInputListener does
				// nothing; key presses then arrive through the button's own key listener.
				setJInputListener(getSelectedGamepad(gamepadIndex), new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						getButtonMap(gamepadIndex, assignment)[key] = e.getKeyCode();
						button.setText(getButtonName(gamepadIndex, e.getKeyCode()));
						requestFocus();
					}
				});
			}

			@Override
			public void focusLost(FocusEvent evt) {
				button.setBorder(oldBorder);
				setJInputListener(getSelectedGamepad(gamepadIndex), null);
			}
		});

		button.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Keyboard presses are ignored while a gamepad is selected, so only the
				// JInputHandler listener writes codes for gamepads.
				if (getSelectedGamepad(gamepadIndex) != -1)//!keyboard
					return;
				getButtonMap(gamepadIndex, assignment)[key] = e.getKeyCode();
				button.setText(getButtonName(gamepadIndex, e.getKeyCode()));
				requestFocus();
			}
		});

		return button;
	}
}
