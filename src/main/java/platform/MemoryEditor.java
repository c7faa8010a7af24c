/*
 * Shows the emulated machine's memory areas as tabbed hex editors: the CPU address space, ROM,
 * RAM, VRAM, palettes, optional SRAM and any additional areas the model reports. Each tab is a
 * HexEditorPanel that adapts a MemoryModel to a 16-byte-per-row grid and colours, underlines and
 * annotates cells from the model's data types, labels and register values. Edits pass through the
 * grid model's setValueAt, which records a Change in the shared ChangeWatcher for undo and redo
 * and marks the ROM tab with a '*' until it is saved. updateModel must build the panels before
 * most other methods run, because they dereference the ROM, RAM, VRAM, CPU and palette panels
 * directly. One window, one find dialog and one output-listener list are held in static fields and
 * shared by every caller.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FileChangeWatcher;
import common.FileChooser;
import common.HistoryBox;
import common.ImprovedTabbedPaneUI;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import components.OutputListener;

import hexeditor.AbstractHexEditorModel;
import hexeditor.DefaultHexEditorAnnotationModel;
import hexeditor.DefaultHexEditorColorModel;
import hexeditor.DefaultHexEditorStyleModel;
import hexeditor.HexEditor;
import hexeditor.HexEditorSelectionEvent;
import hexeditor.HexEditorSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import patching.IPS;

import platform.MemoryEditorModel.MemoryModel;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;
import util.set.IntSet;
import util.string.StringUtilities;

public class MemoryEditor extends JPanel {
	/**
	 * hasDataType is true when at least one of the six type predicates matches, so subclasses only
	 * supply the predicates. The ROM provider overrides it to ask the model directly instead.
	 */
	private abstract static class AbstractDataTypeProvider implements DataTypeProvider {
		@Override
		public boolean hasDataType(int address) {
			return isCode(address)     ||
				   isTileData(address) ||
				   isPaletteData(address) ||
				   isTilemapData(address) ||
				   isSpriteData(address) ||
				   isSoundData(address);
		}
	}

	/**
	 * Reads and writes index the stored array directly, so an index outside 0 to length-1 throws
	 * ArrayIndexOutOfBoundsException. length() reports the array length unless a subclass
	 * overrides it, as the RAM panel does.
	 */
	private abstract static class ArrayMemoryModel implements MemoryModel {
		private final String name;
		private final int[] array;
		private final int eventID;

		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}

		@Override
		public int readByte(int index) {
			return array[index];
		}

		@Override
		public void writeByte(int index, int value) {
			array[index] = value;
			// A negative event ID turns notification off. Otherwise listeners get the written
			// index as the event value, not the byte written.
			if (eventID >= 0) {
				fireOutputAvailable(eventID, index);
			}
		}

		@Override
		public int length() {
			return array.length;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * The constructor snapshots length bytes starting at address as they are at that moment. That
	 * is why callers build it before writing: undo and redo both replay these stored values.
	 */
	private final class Change {

		private HexEditorPanel editor;
		private int[] oldValues;
		private int address;

		public Change(HexEditorPanel editor, int address, int length) {
			this.editor = editor;
			this.address = address;
			this.oldValues = new int[length];
			for (int i = 0; i < length; i++) {
				oldValues[i] = editor.getValueAt(address+i);
			}
		}

		@Override
		public String toString() {
			// Reads only the first stored value, so a Change built with length 0 throws
			// ArrayIndexOutOfBoundsException here.
			return String.format("Address: %05X OldValue: %02X", address, oldValues[0]);
		}
	}

	/**
	 * Holds a bounded undo stack and an unbounded redo stack, both with the newest entry at the
	 * head. savedNumRomChanges is the number of ROM entries that were on the undo stack at the
	 * last save. The value -1 means that saved state can no longer be reached, so the '*' stays
	 * until the next save.
	 */
	private final class ChangeWatcher {
		private LinkedList<Change> undoStack;
		private LinkedList<Change> redoStack;
		private int size;
		private int savedNumRomChanges;

		public ChangeWatcher(int size) {
			undoStack = new LinkedList<>();
			redoStack = new LinkedList<>();
			this.size = size;
		}

		public void undo() {
			if (canUndo()) {
				// Before the old bytes are written back, a fresh Change snapshots the same range
				// as it is now and goes onto the redo stack, so redo can restore the values being
				// replaced.
				Change change = undoStack.pop();
				int[] oldValues = change.oldValues;
				redoStack.push(new Change(change.editor, change.address, oldValues.length));

				// revert change
				change.editor.setValueAdjusting(true);
				for (int i = 0; i < oldValues.length; i++) {
					change.editor.setValueAt(oldValues[i], change.address+i);
				}
				change.editor.setValueAdjusting(false);
				// Selects the restored range, for example 0x100 to 0x102 for three bytes. This
				// overload resets any followed register to None.
				change.editor.setSelectedAddress(change.address, change.address+change.oldValues.length-1);

				// The dirty marker comes from comparing counts. For example, if the ROM was saved
				// with 2 ROM entries on the stack and one is undone, the count is 1, which is not
				// 2, so the '*' returns.
				setRomHasChanges(countRomChanges() != savedNumRomChanges);
			}
		}

		public void redo() {
			if (canRedo()) {
				Change change = redoStack.pop();
				int[] oldValues = change.oldValues;
				// Mirrors undo: the current bytes are snapshotted onto the undo stack before the
				// redo values are written, so the step can be undone again.
				undoStack.push(new Change(change.editor, change.address, oldValues.length));

				// revert change
				change.editor.setValueAdjusting(true);
				for (int i = 0; i < oldValues.length; i++) {
					change.editor.setValueAt(oldValues[i], change.address+i);
				}
				change.editor.setValueAdjusting(false);
				change.editor.setSelectedAddress(change.address, change.address+change.oldValues.length-1);

				setRomHasChanges(countRomChanges() != savedNumRomChanges);
			}
		}

		public boolean canUndo() {
			return !undoStack.isEmpty();
		}

		public boolean canRedo() {
			return !redoStack.isEmpty();
		}

		/**
		 * Finds the tab whose scroll pane shows romPanel and adds or strips the '*' prefix. Adding
		 * is skipped if the title already starts with '*'. Clearing removes every '*' in the
		 * title. The loop stops at the first matching tab.
		 */
		public void setRomHasChanges(boolean romHasChanges) {
			for(int i = 0;i < tabbedPane.getTabCount(); i++) {
				Component comp = tabbedPane.getComponentAt(i);
				if(comp instanceof JScrollPane) {
					Component comp2 = ((JScrollPane) comp).getViewport().getView();
					if(romPanel.equals(comp2)) {
						if(romHasChanges) {
							if(tabbedPane.getTitleAt(i).charAt(0) != '*') {
								// ROM has changed but changes are not saved yet
								tabbedPane.setTitleAt(i, '*' + tabbedPane.getTitleAt(i));
							}
						} else {
							// changes have been saved or undone
							tabbedPane.setTitleAt(i, tabbedPane.getTitleAt(i).replace("*", ""));
						}
						return;
					}
				}
			}
		}

		/**
		 * Clears the marker first and then records the current ROM entry count as the new baseline
		 * that undo and redo compare against.
		 */
		public void clearChangesFlag() {
			setRomHasChanges(false);
			savedNumRomChanges = countRomChanges();
		}

		/**
		 * Called by the grid model before the edited bytes are written, with a Change that already
		 * holds their old values.
		 */
		public void changeOccurring(Change change) {
			int numRomChanges = countRomChanges();
			// Example: the ROM was saved with 3 ROM entries, two undos bring the count to 1, and
			// now a new edit clears the redo stack. The saved state would need those redo entries,
			// so it becomes unreachable.
			if(numRomChanges < savedNumRomChanges) {
				// the saved state can no longer be reached by undo
				savedNumRomChanges = -1;
			}

			undoStack.push(change);
			redoStack.clear();
			// The stack is capped at size entries, 64 for this editor. push adds at the head, so
			// removeLast drops the oldest entry.
			if (undoStack.size() > size) {
				undoStack.removeLast();

				// the saved state may have dropped out of the stack
				if(numRomChanges != savedNumRomChanges) {
					savedNumRomChanges = -1;
				}
			}

			// Compared by identity: only edits in the ROM panel mark the ROM tab. Edits in other
			// panels still go on the shared stacks.
			if(change.editor == romPanel) {
				setRomHasChanges(true);
			}
		}

		/**
		 * Counts the undo entries that belong to the ROM panel. This is a linear pass over at most
		 * size entries.
		 */
		private int countRomChanges() {
			int numRomChanges = 0;
			for(Change c : undoStack) {
				if(c.editor == romPanel) {
					++numRomChanges;
				}
			}
			return numRomChanges;
		}

		/**
		 * A baseline of 0 matches the now empty undo stack, so the ROM counts as unmodified until
		 * the next edit.
		 */
		public void reset() {
			undoStack.clear();
			redoStack.clear();
			savedNumRomChanges = 0;
			setRomHasChanges(false);
		}
	}

	/**
	 * Supplies a per-byte background colour, indexed like the panel's memory. A null result leaves
	 * the editor's default colour.
	 */
	private interface BackgroundColorProvider {
		Color getBackground(int index);
	}

	/**
	 * Per-byte type predicates for one memory area. The colour model and the status bar test them
	 * in the order declared here, and the first one that matches wins.
	 */
	private interface DataTypeProvider {
		boolean isCode(int index);
		boolean isTileData(int index);
		boolean isPaletteData(int index);
		boolean isTilemapData(int index);
		boolean isSpriteData(int index);
		boolean isSoundData(int index);

		boolean hasDataType(int index);
	}

	/**
	 * A single instance is kept in the static findDialog. Every open retargets the editor field,
	 * so a search runs on whichever editor opened the dialog last. Options and history are
	 * restored from the application's properties in the constructor and written back by saveState
	 * when the window closes.
	 */
	static class FindDialog extends JDialog {
		final HistoryBox find;
		MemoryEditor editor;
		final JCheckBox checkBoxCSorLE;
		final JCheckBox checkBoxWrapSearch;
		final JCheckBox checkBoxWholeWord;
		final JCheckBox checkBoxSearchWhileTyping;
		final JCheckBox checkBoxRegularExpression;

		private FindDialog(Window parent) {
			super(parent, "Find");

			find = new HistoryBox("MemoryEditorFind", 16);

			JPanel inputPanel = new JPanel(new GridLayout(1, 2));
			inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			inputPanel.add(new JLabel("Find:"));
			inputPanel.add(find);
			add(inputPanel, BorderLayout.NORTH);

			JPanel fieldsPanel = new JPanel(new GridLayout(4, 2));
			fieldsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

			ButtonGroup innerButtonGroup = new ButtonGroup();
			final JRadioButton textButton = new JRadioButton("Text", true);
			innerButtonGroup.add(textButton);
			fieldsPanel.add(textButton);
			JRadioButton hexButton = new JRadioButton("HEX", false);
			innerButtonGroup.add(hexButton);
			fieldsPanel.add(hexButton);

			// One listener serves both radio buttons. It is given textButton so it can tell text
			// mode from HEX mode.
			MemoryEditorFindModeListener radioListener = new MemoryEditorFindModeListener(this, textButton);
			textButton.addActionListener(radioListener);
			hexButton.addActionListener(radioListener);

			checkBoxCSorLE = new JCheckBox("Case sensitive");
			fieldsPanel.add(checkBoxCSorLE);

			checkBoxWrapSearch = new JCheckBox("Wrap search");
			fieldsPanel.add(checkBoxWrapSearch);

			checkBoxWholeWord = new JCheckBox("Whole word");
			fieldsPanel.add(checkBoxWholeWord);

			checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
			fieldsPanel.add(checkBoxSearchWhileTyping);

			checkBoxRegularExpression = new JCheckBox("Regular expression");
			fieldsPanel.add(checkBoxRegularExpression);

			add(fieldsPanel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel(new GridLayout(2, 2));
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			final JLabel statusLabel = new JLabel();

			JButton findPrev = new JButton("Find Previous");
			// The Find Previous, Find Next and search-while-typing listeners all receive
			// textButton and the shared status label, which shows their result strings such as
			// "Not Found".
			findPrev.addActionListener(new MemoryEditorFindPreviousListener(this, textButton, statusLabel));

			JButton findNext = new JButton("Find Next");
			findNext.addActionListener(new MemoryEditorFindNextListener(this, textButton, statusLabel));

			JButton closeButton = new JButton(new MemoryEditorFindCloseAction(this, "Close"));
			// Binds Escape, anywhere inside the dialog, to the same action as the Close button.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", closeButton.getAction());

			// Hiding rather than disposing keeps the instance, so open can reuse it with its
			// fields and history intact.
			setDefaultCloseOperation(HIDE_ON_CLOSE);

			buttonPanel.add(findPrev);
			buttonPanel.add(findNext);
			buttonPanel.add(statusLabel);
			buttonPanel.add(closeButton);

			add(buttonPanel, BorderLayout.SOUTH);

			pack();
			// Makes Enter trigger Find Next while focus is in the dialog.
			getRootPane().setDefaultButton(findNext);

			loadState(Emulicious.getProperties());

			((JTextComponent)find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new MemoryEditorSearchWhileTypingListener(this, textButton, statusLabel));
		}

		/**
		 * A missing property parses as false, so every option starts unchecked until it has been
		 * saved once.
		 */
		public void loadState(Properties properties) {
			find.loadHistory(Emulicious.getProperties());
			checkBoxCSorLE.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindRegularExpression")));
		}

		public void saveState(Properties properties) {
			find.saveHistory(properties);
			properties.setProperty("MemoryEditorFindCaseSensitive", Boolean.toString(checkBoxCSorLE.isSelected()));
			properties.setProperty("MemoryEditorFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("MemoryEditorFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("MemoryEditorFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("MemoryEditorFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}

		private void setEditor(MemoryEditor editor) {
			this.editor = editor;
		}

		/**
		 * The dialog is created only once, with the parent from the first call. Later calls only
		 * reposition it next to the given parent and switch it to the given editor.
		 */
		private static void open(Window parent, MemoryEditor editor) {
			if (findDialog == null) {
				findDialog = new FindDialog(parent);
			}

			findDialog.setLocationRelativeTo(parent);
			findDialog.setEditor(editor);
			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}
	}

	/**
	 * Adapts one MemoryModel to HexEditor's row and column grid with 16 columns per row, so memory
	 * index = row*16 + col. An address column sits on the west side. Scrollable is delegated to
	 * the hex editor, so a scroll pane moves both parts together.
	 */
	private class HexEditorPanel extends JPanel implements Scrollable {

		private final MemoryModel memory;

		private final JList<String> addressColumn;
		private final HexEditor hexEditor;

		private final DataTypeProvider dataTypeProvider;

		private final String FORMAT_OFFSETS;
		private final String FORMAT_ADDRESS;
		private final String FORMAT_ADDRESS_WITH_LABEL;
		private final String FORMAT_ADDRESS_AND_VALUE_WITH_LABELS;

		private final String[] REGISTER_NAMES;

		/**
		 * Two CharSequence views over the same memory for searching: raw bytes as characters, or
		 * characters taken from the loaded table file.
		 */
		private final MemoryCharSequence MEMORY_CHAR_SEQUENCE;
		private final MemoryCharSequence TABLE_BASED_MEMORY_CHAR_SEQUENCE;

		/**
		 * When true, the address column shows plain hex offsets from FORMAT_OFFSETS instead of the
		 * model's own address strings.
		 */
		private boolean displayOffsets;
		/**
		 * Set by undo and redo while they write bytes back, so setValueAt does not record those
		 * writes as a new change.
		 */
		private boolean valueAdjusting;

		public HexEditorPanel(final MemoryModel memory, DataTypeProvider dataTypeProvider, BackgroundColorProvider backgroundColorProvider, final IntMap annotationModel, final PopupMenuProvider popupMenuProvider) {
			super(new BorderLayout());
			if (memory == null) {
				throw new IllegalArgumentException("memory must not be null");
			}
			this.memory = memory;
			this.dataTypeProvider = dataTypeProvider;
			MEMORY_CHAR_SEQUENCE = new MemoryCharSequence(memory);
			TABLE_BASED_MEMORY_CHAR_SEQUENCE = new TableBasedMemoryCharSequence(memory);

			// Counts the hex digits of the largest index. Example: length 0x8000 gives num 0x7FFF,
			// which takes four divisions by 16 to reach 0, so the format is "%04X". Lengths 0 and
			// 1 leave numDigits at 0, and Math.max raises that to 1.
			int num = memory.length()-1;
			int numDigits = 0;
			while (num > 0) {
				num /= 16;
				numDigits++;
			}

			FORMAT_OFFSETS = "%0" + Math.max(1, numDigits) + "X";
			FORMAT_ADDRESS = "%s";
			FORMAT_ADDRESS_WITH_LABEL = "<b>Address</b>:&nbsp;" + FORMAT_ADDRESS;
			// The arguments fill, in order: address, label text, value in hex, binary digits,
			// padded decimal, and an uninitialized suffix. "%%%s" prints a literal '%' followed by
			// the binary string.
			FORMAT_ADDRESS_AND_VALUE_WITH_LABELS = FORMAT_ADDRESS_WITH_LABEL + "%s" + "   <b>Value</b>:&nbsp;$%02X&nbsp;|&nbsp;%%%s&nbsp;|&nbsp;%s%s";
			// Register names are read once here. Annotations later index into this array with the
			// stored register index.
			REGISTER_NAMES = MemoryEditor.this.model.getRegisterNames();

			hexEditor = new HexEditor(new AbstractHexEditorModel() {

				// Last length seen, so getRowCount can tell when the model's length has changed.
				private int length = memory.length();

				@Override
				public void setValueAt(int value, int row, int col) {
					final int index = row * 16 + col;
					// A change is recorded only when the written cell is the first selected cell.
					// Its snapshot spans the whole selection, so writes to the other selected
					// cells add no entries of their own.
					if (!valueAdjusting && row == hexEditor.getFirstSelectedRow() && col == hexEditor.getFirstSelectedColumn()) {
						int firstRow = hexEditor.getFirstSelectedRow();
						int firstCol = hexEditor.getFirstSelectedColumn();
						int lastRow = hexEditor.getLastSelectedRow();
						int lastCol = hexEditor.getLastSelectedColumn();
						// Counts the cells in the selection: the cells from firstCol to the end of
						// the first row, plus full rows, minus the cells after lastCol on the last
						// row. Example: (2,14) to (3,1) in 16-column rows gives (16-14) + 16*1 -
						// (16-1-1) = 2 + 16 - 14 = 4 cells.
						final int length = ((getColumnCount(firstRow) - firstCol) + (getColumnCount(firstRow) * (lastRow - firstRow)) - (getColumnCount(lastRow) - lastCol - 1));
						// Built before writeByte below, so the snapshot holds the bytes as they
						// were before the edit.
						changeWatcher.changeOccurring(new Change(HexEditorPanel.this, index, length));
					}
					// Only the low 8 bits are stored. For example, -1 and 0x1FF both become 0xFF.
					memory.writeByte(index, value & 255);
				}

				@Override
				public String getSymbolAt(int row, int col) {
					// With a table loaded, the symbol comes from the table, and "." stands in for
					// no symbol or an empty one. Without a table, byte 0x00 is shown as "." and
					// every other byte uses the default symbol.
					if (table != null) {
						String str = getTableSymbolAt(memory, indexAt(row, col));
						if (str == null || str.isEmpty()) {
							return ".";
						} else {
							return str;
						}
					} else {
						if (getValueAt(row, col) == 0x00) {
							return ".";
						} else {
							return super.getSymbolAt(row, col);
						}
					}
				}

				@Override
				public int getValueAt(int row, int col) {
					return memory.readByte(indexAt(row, col));
				}

				private int indexAt(int row, int col) {
					return row * 16 + col;
				}

				@Override
				public int getRowCount() {
					int len = memory.length();
					// The model's length can change between calls, for example RAM reports its
					// length from the model. The first query after a change fires fireModelChanged
					// so the editor picks up the new length.
					if (len != length) {
						length = len;
						fireModelChanged();
					}

					if (len == 0) {
						return 0;
					} else {
						// Rounds the length up to whole rows of 16. Example: 33 bytes gives
						// (33+15)/16 = 3, as integer division drops the remainder, so the last
						// partial row is counted. Lengths of 1 to 16 give one row.
						return (len+15)/16;
					}
				}

				@Override
				public int getColumnCount(int row) {
					// Only the last row can be short. Example: 33 bytes make 3 rows, and row 2 has
					// 33 % 16 = 1 column. With 32 bytes every row has 16 columns.
					if (row == getRowCount()-1 && memory.length() % 16 != 0) {
						return memory.length() % 16;
					} else {
						return 16;
					}
				}
			});

			// Every selection change rebuilds the status bar for the selected byte or range.
			hexEditor.getSelectionModel().addHexEditorSelectionListener(new HexEditorSelectionListener() {
				@Override
				public void valueChanged(HexEditorSelectionEvent e) {
					updateStatusBar();
				}
			});

			hexEditor.setColorModel(new DefaultHexEditorColorModel() {
					public Color getForegroundAt(int row, int column) {
						int addr = row*16+column;
						// Uninitialized bytes take UNINITIALIZED_COLOR before any data type is
						// checked. The types follow in the order code, tile, palette, tilemap,
						// sprite, sound. A null result uses the editor's default foreground.
						if (!memory.isInitialized(addr)) {
							return UNINITIALIZED_COLOR;
						} else if (dataTypeProvider != null && dataTypeProvider.hasDataType(row*16+column)) {
							if (dataTypeProvider.isCode(addr)) {
								return CODE_COLOR;
							} else if (dataTypeProvider.isTileData(addr)) {
								return TILE_COLOR;
							} else if (dataTypeProvider.isPaletteData(addr)) {
								return PALETTE_COLOR;
							} else if (dataTypeProvider.isTilemapData(addr)) {
								return TILEMAP_COLOR;
							} else if (dataTypeProvider.isSpriteData(addr)) {
								return SPRITE_COLOR;
							} else if (dataTypeProvider.isSoundData(addr)) {
								return SOUND_COLOR;
							} else {
								return null;
							}
						} else {
							return null;
						}
					};

				@Override
				public Color getBackgroundAt(int row, int column) {
					// Background colours come from the provider only while debugger highlighting
					// is switched on. Otherwise null keeps the default.
					if (showDebuggerHighlighting && backgroundColorProvider != null) {
						return backgroundColorProvider.getBackground(row*16+column);
					} else {
						return null;
					}
				};

				@Override
				public Color getSelectionForegroundAt(int row, int column) {
					// The selection colours are shared MemoryEditor fields set through
					// setSelectionForeground and setSelectionBackground. When they are null, the
					// editor's default colours are used.
					if (selectionForeground != null) {
						return selectionForeground;
					} else {
						return super.getSelectionForegroundAt(row, column);
					}
				};

				@Override
				public Color getSelectionBackgroundAt(int row, int column) {
					if (selectionBackground != null) {
						return selectionBackground;
					} else {
						return super.getSelectionBackgroundAt(row, column);
					}
				};
			});

			hexEditor.setStyleModel(new DefaultHexEditorStyleModel() {
					@Override
					public boolean isUnderlined(int row, int column) {
						// Underlines bytes that have a label, but only while labels are shown.
						if (!showLabels) {
							return false;
						}
						return memory.hasLabel(row*16+column);
					}

					@Override
					public boolean isBold(int row, int column) {
						// Every byte with any known data type is drawn bold, in addition to its
						// colour.
						if (dataTypeProvider != null && dataTypeProvider.hasDataType(row*16+column) ) {
							return true;
						} else {
							return false;
						}
					}
				});

			// Only panels given an annotation map show register names. The palette panel and the
			// additional panels pass null.
			if (annotationModel != null) {
				hexEditor.setAnnotationModel(new DefaultHexEditorAnnotationModel() {

					@Override
					public String getAnnotation(int row, int column) {
						if (!showRegisters) {
							return null;
						} else {
							// Integer.MIN_VALUE is treated as no annotation, which is also what
							// the CPU view's map returns for addresses outside any area.
							// ANNOTATION_VRAM_ADDRESS marks the VRAM address and shows "VA". Any
							// other value indexes REGISTER_NAMES.
							int registerIndex = annotationModel.get(row*16 + column);
							if (registerIndex == Integer.MIN_VALUE) {
								return null;
							} else if (registerIndex == ANNOTATION_VRAM_ADDRESS) {
								return "VA";
							} else {
								return REGISTER_NAMES[registerIndex];
							}
						}
					}
				});
			}

			hexEditor.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					int row     = hexEditor.rowAtPoint(e.getPoint());
					int colomun = hexEditor.columnAtPoint(e.getPoint());
					// When the pointer is outside any cell, the previous tooltip is left
					// unchanged.
					if (row < 0 || colomun < 0) {
						return; // mouse is outside
					}

					// The labels are joined with line breaks, and then the breaks and spaces are
					// turned into HTML so every label shows on its own line with its spacing kept.
					List<String> labels = memory.getLabels(row*16+colomun);
					if (labels != null && !labels.isEmpty()) {
						StringBuilder toolTipTextBuilder = new StringBuilder();
						toolTipTextBuilder.append("<html>");
						for (int i = 0; i < labels.size(); ++i) {
							if (i != 0) {
								toolTipTextBuilder.append('\n');
							}
							toolTipTextBuilder.append(labels.get(i));
						}
						toolTipTextBuilder.append("</html>");
						hexEditor.setToolTipText(toolTipTextBuilder.toString().replace("\n", "<br />").replace(" ", "&nbsp;"));
					} else {
						hexEditor.setToolTipText(null);
					}
				}
			});

			if (popupMenuProvider != null) {
				// Both the press and the release check isPopupTrigger, because platforms differ in
				// which event opens a context menu. A right-click outside the selection first
				// moves the selection to that cell. A right-click inside it keeps the range, so
				// the menu acts on the whole selection.
				hexEditor.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int firstAddr = hexEditor.getFirstSelectedRow()*16 + hexEditor.getFirstSelectedColumn();
							int lastAddr = hexEditor.getLastSelectedRow()*16 + hexEditor.getLastSelectedColumn();

							popupMenuProvider.showPopupMenu(firstAddr, lastAddr, hexEditor, e.getPoint());
						}
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int firstAddr = hexEditor.getFirstSelectedRow()*16 + hexEditor.getFirstSelectedColumn();
							int lastAddr = hexEditor.getLastSelectedRow()*16 + hexEditor.getLastSelectedColumn();

							popupMenuProvider.showPopupMenu(firstAddr, lastAddr, hexEditor, e.getPoint());
						}
					}
				});
			}

			// makeAddressColumn reads the hexEditor field, so it must run after hexEditor has been
			// assigned above.
			addressColumn = makeAddressColumn();
			add(addressColumn, BorderLayout.WEST);
			add(hexEditor, BorderLayout.CENTER);
		}

		@Override
		public void setForeground(Color foreground) {
			super.setForeground(foreground);

			// Painting Hex Editors
			if (hexEditor != null) {
				hexEditor.setForeground(foreground);
			}
		};


		@Override
		public Color getForeground() {
			if (hexEditor != null) {
				return hexEditor.getForeground();
			}
			return super.getForeground();
		};

		@Override
		public void setBackground(Color bg) {
			super.setBackground(bg);

			// Painting Hex Editors
			if (hexEditor != null) {
				hexEditor.setBackground(bg);
			}
		}

		@Override
		public Color getBackground() {
			if (hexEditor != null) {
				return hexEditor.getBackground();
			}
			return super.getBackground();
		}

		@Override
		public Font getFont() {
			if (hexEditor != null) {
				return hexEditor.getFont();
			}
			return super.getFont();
		}

		/**
		 * The list has one entry per grid row. Each entry is the address of the row's first byte,
		 * so row 3 shows the address of byte 48. Its colours, font and cell height follow the hex
		 * editor so the rows line up.
		 */
		private JList<String> makeAddressColumn() {
			AbstractListModel<String> model = new AbstractListModel<String>() {

				private final HexEditor hexEditor = HexEditorPanel.this.hexEditor;

				@Override
				public int getSize() {
					return hexEditor.getModel().getRowCount();
				}

				@Override
				public String getElementAt(int index) {
					// Multiplies by the column count of row 0, which is 16 unless the whole memory
					// is shorter than one row. In that case only row 0 exists, so the result is 0.
					return addressToString(index * hexEditor.getModel().getColumnCount(0));
				}

			};

			JList<String> list = new JList<String>(model) {

				private final HexEditor hexEditor = HexEditorPanel.this.hexEditor;

				// The selection setters do nothing, so the address column never shows a selection
				// of its own.
				@Override
				public void setSelectedValue(Object anObject, boolean shouldScroll) {
				}

				@Override
				public void setSelectedIndex(int index) {
				}

				@Override
				public void setSelectedIndices(int[] indices) {
				}

				@Override
				public void setSelectionInterval(int anchor, int lead) {
				}

				@Override
				public Color getForeground() {
					if (hexEditor != null) {
						return hexEditor.getForeground();
					}
					return super.getForeground();
				}

				@Override
				public Color getBackground() {
					if (hexEditor != null) {
						return hexEditor.getBackground();
					}
					return super.getBackground();
				}

				@Override
				public Font getFont() {
					if (hexEditor != null) {
						return hexEditor.getFont();
					}
					return super.getFont();
				}

				@Override
				public String getPrototypeCellValue() {
					return getModel().getElementAt(0);
				}

				// The width is the width of the digit '0' times the first entry's length plus 3
				// extra characters. For example, a 7-character address gets 10 character widths.
				// With no entries, the width falls back to the hex editor's column width.
				@Override
				public int getFixedCellWidth() {
					String prototypeCellValue = getModel().getElementAt(0);
					if (prototypeCellValue != null) {
						int width = getFontMetrics(getFont()).charWidth('0');
						return (width * (prototypeCellValue.length()+3));
					} else {
						return hexEditor.getColumnWidth();
					}
				}

				@Override
				public int getFixedCellHeight() {
					return hexEditor.getRowHeight();
				}

			};

			// The default renderer's border is removed, so cells take no extra space beyond the
			// fixed row height.
			list.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (component instanceof JComponent) {
						((JComponent)component).setBorder(null);
					}
					return component;
				}
			});

			list.setFocusable(false);

			return list;
		}

		/**
		 * Searches backwards from just before the first selected address, so a match at the
		 * selection itself is skipped. When wrapping is on and nothing is found, the search
		 * repeats from the end. The result is "" or "Wrapped search" after selecting a match, and
		 * "Not Found" otherwise.
		 */
		public String findPrev(String arg, boolean csOrLE, boolean table, boolean wholeWord, boolean regEx, boolean wrapSearch) {
			CharSequence cs = table ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;

			int start = getFirstSelectedAddress();
			int index = lastIndexOfRegEx(cs, arg, csOrLE, wholeWord, regEx, start-1);

			String msg;
			if (wrapSearch && index < 0) {
				index = lastIndexOfRegEx(cs, arg, csOrLE, wholeWord, regEx, cs.length());
				msg = "Wrapped search";
			} else {
				msg = "";
			}

			if (index >= 0) {
				setSelectedAddress(index);
				return msg;
			} else {
				return "Not Found";
			}
		}

		/**
		 * Note the flag order differs from findPrev: wrapSearch comes before wholeWord here. With
		 * includeSelection the search starts at the selection itself, so a match that is already
		 * selected is kept. Otherwise it starts one byte later. Example: with the selection at
		 * 0x10 and includeSelection false, searching begins at 0x11.
		 */
		public String findNext(String arg, boolean csOrLE, boolean table, boolean wrapSearch, boolean wholeWord, boolean regEx, boolean includeSelection) {
			MemoryCharSequence cs = table ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;

			int start = getFirstSelectedAddress();
			int index = indexOfRegEx(cs, arg, csOrLE, wholeWord, regEx, start + (includeSelection ? 0 : 1) );

			String msg;
			if(wrapSearch && index < 0) {
				index = indexOfRegEx(cs, arg, csOrLE, wholeWord, regEx, 0);
				msg = "Wrapped search";
			} else {
				msg = "";
			}

			if (index >= 0) {
				setSelectedAddress(index);
				return msg;
			} else {
				return "Not Found";
			}
		}

		public void updateCharWidth(Collection<String> table) {
			hexEditor.updateSymbolWidth(table);
		}

		public void setHideAnnotations(boolean b) {
			hexEditor.setHideAnnotations(b);
		}

		public boolean canCopyToClipboard() {
			return hexEditor.canCopyToClipboard();
		}

		public void copyToClipboard() {
			hexEditor.copyToClipboard();
		}

		public void copyTextToClipboard() {
			hexEditor.copyTextToClipboard();
		}

		public boolean canPasteFromClipboard() {
			return hexEditor.canPasteFromClipboard();
		}

		public void pasteFromClipboard() {
			hexEditor.pasteFromClipboard();
		}

		/**
		 * Returns the editor's negative row value when nothing is selected. Callers test for a
		 * result below zero.
		 */
		public int getFirstSelectedAddress() {
			if (hexEditor.getSelectedRow() < 0) {
				// no selection
				return hexEditor.getSelectedRow();
			}

			return hexEditor.getFirstSelectedRow()*16 + hexEditor.getFirstSelectedColumn();
		}

		public int getLastSelectedAddress() {
			if (hexEditor.getSelectedRow() < 0) {
				// no selection
				return hexEditor.getSelectedRow();
			}
			return hexEditor.getLastSelectedRow()*16 + hexEditor.getLastSelectedColumn();
		}

		/**
		 * In offset mode, bank 0 means the text is already a file offset, so it is selected as is.
		 * Otherwise a bank of zero or more goes through model.mapAddress(address, bank), and a
		 * negative bank uses the address unchanged.
		 */
		public void goTo(int address, int bank) {
			if (!displayOffsets || bank != 0) {
				setSelectedAddress(bank >= 0 ? model.mapAddress(address, bank) : address);
			} else {
				setSelectedAddress(address);
			}
		}

		public void setSelectedAddress(int address) {
			setSelectedAddress(address, true);
		}

		public void setSelectedAddress(int address, boolean resetFollowRegister) {
			setSelectedAddress(address, address, resetFollowRegister);
		}

		public void setSelectedAddress(int firstAddress, int lastAddress) {
			setSelectedAddress(firstAddress, lastAddress, true);
		}

    	/**
    	 * resetFollowRegister is true for selections the user makes, which switch register
    	 * following back to None. selectFollowRegister passes false so it does not cancel itself.
    	 */
    	public void setSelectedAddress(int firstAddress, int lastAddress, boolean resetFollowRegister) {

    		if (resetFollowRegister) {
				buttonFollowRegisterNone.setSelected(true);
				setFollowRegister(-1);
			}

    		// Clamps the end to the memory: with 0x100 bytes, a last address of 0x120 becomes
    		// 0xFF. If the first address is then past the end, as 0x150 would be, nothing is
    		// selected.
    		if (lastAddress >= getMemoryLength()) {
    			lastAddress = getMemoryLength()-1;
    		}

    		if (firstAddress > lastAddress)
    			return;

        	// Walks up from the panel (viewport, then scroll pane) to the component whose parent
        	// is a JTabbedPane and brings that tab to the front, so selecting an address also
        	// shows its tab.
        	Container c = getParent();
        	while (c != null && !(c.getParent() instanceof JTabbedPane) ) {
        		c = c.getParent();
        	}
        	if (c != null && c.getParent() instanceof JTabbedPane) {
        		((JTabbedPane)c.getParent()).setSelectedComponent(c);
        	}

        	// Splits the address into row and column. For example, 0x123 becomes row 0x12, column
        	// 3.
        	hexEditor.setSelection(firstAddress/16, firstAddress%16);
        	hexEditor.setSelectionEnd(lastAddress/16, lastAddress%16);
       	}

		public int[] getSelectedBytes() {
			return hexEditor.getSelectedBytes();
		}

		public void clearSelection() {
			hexEditor.clearSelection();
		}

		public boolean isInitialized(int address) {
			return memory.isInitialized(address);
		}

		/**
		 * Reads through the grid model, so the value comes from memory.readByte at the same index.
		 */
		public int getValueAt(int address) {
			return hexEditor.getModel().getValueAt(address/16, address%16);
		}

		public void setValueAdjusting(boolean valueAdjusting) {
			this.valueAdjusting = valueAdjusting;
		}

		public void setDisplayOffsets(boolean b) {
			this.displayOffsets = b;
			addressColumn.revalidate();
			addressColumn.repaint();
		}

		/**
		 * Writes through the grid model, so its rules for recording changes apply, which is why
		 * undo and redo set valueAdjusting around these calls.
		 */
		public void setValueAt(int value, int address) {
			hexEditor.getModel().setValueAt(value, address/16, address%16);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// addressColumn is included in return value
			Dimension hexEditorSize = hexEditor.getPreferredScrollableViewportSize();
			Dimension addressColumnSize = addressColumn.getPreferredScrollableViewportSize();
			Dimension size = new Dimension(hexEditorSize.width+addressColumnSize.width, hexEditorSize.height);
			return size;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return hexEditor.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return hexEditor.getScrollableTracksViewportHeight();
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return hexEditor.getScrollableTracksViewportWidth();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return hexEditor.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}

		public int getMemoryLength() {
			return memory.length();
		}

		public DataTypeProvider getDataTypeProvider() {
			return dataTypeProvider;
		}

		/**
		 * The memory model also serves as label and source provider, so the status bar and the
		 * go-to dialog read labels from the same object that supplies the bytes.
		 */
		public LabelProvider getLabelProvider() {
			return memory;
		}

		public SourceProvider getSourceProvider() {
			return memory;
		}

		/**
		 * In offset mode the address is printed with the digit count worked out in the
		 * constructor. Otherwise the model formats it, for example with bank information.
		 */
		public String addressToString(int address) {
			if (displayOffsets) {
				return String.format(FORMAT_OFFSETS, address);

			} else {
				return memory.addressToString(address);
			}
		}
	}

	/**
	 * Presents each byte as one char from 0 to 255, so regex and string searches run straight over
	 * memory. subSequence throws, so search code may only use operations that do not extract text,
	 * such as Matcher.find and start.
	 */
	private static class MemoryCharSequence implements CharSequence {

		protected final MemoryModel memory;

		public MemoryCharSequence(MemoryModel memory) {
			this.memory = memory;
		}

		@Override
		public int length() {
			return memory.length();
		}

		@Override
		public char charAt(int index) {
			return (char)memory.readByte(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Wraps either a JFrame or a JDialog that holds one MemoryEditor with File, Edit, View and
	 * Navigate menus. The refresh timer fires every 100 ms and is started only while the window is
	 * showing.
	 */
	static class MemoryEditorWindow {
		final Timer refreshTimer = new Timer(100, new MemoryEditorRefreshListener(this));
		final MemoryEditor editor;

		private final Window window;

		public MemoryEditorWindow(Window parent, MemoryEditorModel model, boolean doSelectTabByName, boolean frame) {
			this.window = (frame ? new JFrame() : new JDialog());
			setTitle(Emulicious.TITLE + " - Memory Editor");
			this.window.setIconImages(parent.getIconImages());
			this.window.addWindowListener(new MemoryEditorWindowClosingListener(this));

    		setContentPane(editor = MemoryEditor.create(model));
    		// The saved tab, scroll position and address are restored only when doSelectTabByName
    		// is false. The address-opening helpers pass true and select their own range
    		// afterwards.
    		if(!doSelectTabByName)
    			getEditor().selectTabByName(Emulicious.getProperties().getProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedTab"), Emulicious.getProperties().getProperty("Window"+MemoryEditor.class.getSimpleName()+"TabVisibleRect"), Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"SelectedAddress", -1));


			JMenuBar menuBar = new JMenuBar();
			setJMenuBar(menuBar);

			menuBar.add(makeMenuFile());
			menuBar.add(editor.makeMenuEdit(this.window));
			menuBar.add(editor.makeMenuView());
			menuBar.add(editor.makeMenuNavigate(this.window));

			// A newly built window is not yet visible, so the saved size and position are applied
			// on construction.
			if (this.window == null || !this.window.isVisible()) { // not yet initialized
				try {
					// If the saved width or height cannot be read as a number, getInt throws
					// NumberFormatException and the window is packed to its preferred size
					// instead.
					this.window.setSize(Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"Width"), Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"Height"));
				} catch (NumberFormatException nfe) {
					this.window.pack();
				}

				try {
					this.window.setLocation(Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"X"), Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"Y"));
				} catch (NumberFormatException nfe) {
					this.window.setLocationRelativeTo(parent);
				}
			}

			// Make sure that the window does not appear outside of the screen
			if (ScreenUtilities.getScreenAt(getX(),getY()) == null) {
				this.window.setLocationRelativeTo(parent);
			}
		}

		MemoryEditor getEditor() {
			return editor;
		}

		private void setTitle(String title) {
			if (window instanceof JFrame) {
				((JFrame)window).setTitle(title);
			} else if (window instanceof JDialog) {
				((JDialog)window).setTitle(title);
			}
		}

		private void setContentPane(Container contentPane) {
			if (window instanceof RootPaneContainer) {
				((RootPaneContainer)window).setContentPane(contentPane);
			}
		}

		private void setJMenuBar(JMenuBar menuBar) {
			if (window instanceof JFrame) {
				((JFrame)window).setJMenuBar(menuBar);
			} else if (window instanceof JDialog) {
				((JDialog)window).setJMenuBar(menuBar);
			}
		}

		private JMenu makeMenuFile() {
			JMenu menuFile = editor.makeMenuFile(window);

			menuFile.addSeparator();

			MenuItem menuItemClose = new MenuItem("Close", 'l');
			menuFile.add(menuItemClose);
			menuItemClose.setAction(new MemoryEditorCloseAction(this, menuItemClose.getText()));

			return menuFile;
		}

		/**
		 * Rebuilding the editor removes every tab, so the selected tab, visible rectangle and
		 * address are stored first and restored afterwards. The timer is stopped so no refresh
		 * runs against half-built panels, and it is restarted only if the window is showing.
		 */
		void updateModel() {
			if(window != null) {
				// remember tab, scrollposition and address
				Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedTab", getEditor().getNameOfSelectedTab());
				Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"TabVisibleRect", getEditor().getTabVisibleRect());
				Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedAddress", getEditor().getFirstSelectedAddress()+"");
			}

			refreshTimer.stop();
			getEditor().updateModel();

			getEditor().selectTabByName(Emulicious.getProperties().getProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedTab"), Emulicious.getProperties().getProperty("Window"+MemoryEditor.class.getSimpleName()+"TabVisibleRect"), Emulicious.getProperties().getInt("Window"+MemoryEditor.class.getSimpleName()+"SelectedAddress", -1));
			if(isShowing()) {
				refreshTimer.restart();
			}
		}

		void dispose() {
			window.dispose();
		}

		int getX() {
			return window.getX();
		}

		int getY() {
			return window.getY();
		}

		int getWidth() {
			return window.getWidth();
		}

		int getHeight() {
			return window.getHeight();
		}

		boolean isShowing() {
			return window.isShowing();
		}

		boolean isVisible() {
			return window.isVisible();
		}

		void setVisible(boolean b) {
			window.setVisible(b);
		}

		void showMessageDialog(Object message, String title, int messageType) {
			JOptionPane.showMessageDialog(window, message, title, messageType);
		}
	}

	private interface PopupMenuProvider {
		public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point);
	}

	/**
	 * A non-static inner class because it reads the editor's table. Each byte becomes the first
	 * character of its table symbol, or 0x00 when there is none. Bytes inside a multi-byte entry
	 * give ' ', so searches match only the first character of each symbol.
	 */
	private class TableBasedMemoryCharSequence extends MemoryCharSequence {

		public TableBasedMemoryCharSequence(MemoryModel memory) {
			super(memory);
		}

		@Override
		public char charAt(int index) {
			if (table == null) {
				return super.charAt(index);
			} else {
				// check for symbol/tile at address
				String str = getTableSymbolAt(memory, index);
				if (str != null && !str.isEmpty()) {
					return str.charAt(0);
				} else {
					return (char)0x00;
				}
			}
		}
	}

	/**
	 * Event IDs passed to output listeners by fireOutputAvailable, one for each kind of memory
	 * written.
	 */
	public static final int EVENT_ID_ROM_CHANGED = 0;
	public static final int EVENT_ID_RAM_CHANGED = 1;
	public static final int EVENT_ID_VRAM_CHANGED = 2;
	public static final int EVENT_ID_SRAM_CHANGED = 3;
	public static final int EVENT_ID_PAL_CHANGED = 4;
	public static final int EVENT_ID_CPU_BYTE_CHANGED = 5;
	public static final int EVENT_ID_ADDITIONAL_CHANGED = 6;

	/**
	 * Marks the VRAM address in the VRAM annotation map. Register following uses
	 * ANNOTATION_VRAM_ADDRESS - 1, that is -2, for the same address so it stays distinct from -1,
	 * which means no register.
	 */
	private static final int ANNOTATION_VRAM_ADDRESS = -1;

	/**
	 * Foreground colours for each data type. The grid and the status bar use the same constants,
	 * so a byte and its status text match.
	 */
	private static final Color UNINITIALIZED_COLOR = Color.GRAY;
	private static final Color CODE_COLOR = new Color(0x164F6F);
	private static final Color TILE_COLOR = new Color(0xD30011);
	private static final Color PALETTE_COLOR = new Color(0x00ADCD);
	private static final Color TILEMAP_COLOR = new Color(0x721E72);
	private static final Color SPRITE_COLOR = new Color(0x941C37);
	private static final Color SOUND_COLOR = new Color(0x808080);

	/**
	 * Static, so there is one find dialog and one editor window per loaded class. close disposes
	 * both and sets them back to null.
	 */
	private static FindDialog findDialog;
	private static MemoryEditorWindow window;

	/**
	 * listeners is a snapshot array rebuilt on every add or remove, so fireOutputAvailable
	 * iterates over a stable array. New listeners are placed first.
	 */
	private static LinkedList<OutputListener> listenerList = new LinkedList<>();
	private static OutputListener[] listeners = new OutputListener[0];

	final MemoryEditorModel model;
	private MemoryModel[] additionalMemoryModels;

	/**
	 * The status label's font follows the editor's font and its text colour follows the editor's
	 * parent container.
	 */
	private final JLabel statusBarLabel = new JLabel(" ") {
		@Override
		public Font getFont() {
			return MemoryEditor.this.getFont();
		}

		@Override
		public Color getForeground() {
			Container parent = MemoryEditor.this.getParent();
			if (parent != null) {
				return parent.getForeground();
			}
			return super.getForeground();
		}
	};
	private Graphics2D statusBarDummyGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	private final JTabbedPane tabbedPane;

	private final FlowLayout followRegisterPanelFlowLayout = new FlowLayout(FlowLayout.CENTER, 0, 0);
	private final GridLayout followRegisterPanelGridLayout = new GridLayout();
	/**
	 * Holds the "Follow Register" label and the radio buttons. doLayout switches it from one
	 * FlowLayout row to a two-row GridLayout when it is too narrow. The minimum width is reported
	 * as 0 so BorderLayout can shrink it.
	 */
	private final Container followRegisterContainer = new Container() {
		// derived font is cached per font of the memory editor
		private Font prevMemoryEditorFont;
		private Font font;

		{
			setLayout(followRegisterPanelFlowLayout);
		}

		@Override
		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			d.width = 0;
			return d;
		}

		@Override
		public Font getFont() {
			Font f = MemoryEditor.this.getFont();
			// Compared by identity: a derived font is made again only when the editor's font
			// object changes, not on every call.
			if (f != prevMemoryEditorFont) {
				font = f.deriveFont(f.getStyle());
				this.prevMemoryEditorFont = f;
			}
			return font;
		}

		@Override
		public Color getForeground() {
			Container parent = MemoryEditor.this.getParent();
			if (parent != null) {
				return parent.getForeground();
			}
			return super.getForeground();
		}
	};

	/**
	 * The tab placement that was asked for. doLayout may move side tabs to the bottom for a while
	 * and restores this value when they fit again.
	 */
	private final int tabPlacement;

	private final ChangeWatcher changeWatcher;

	private HexEditorPanel cpuPanel;
	private HexEditorPanel romPanel;
	private HexEditorPanel ramPanel;
	private HexEditorPanel vramPanel;
	private HexEditorPanel palPanel;
	private HexEditorPanel sramPanel;
	/**
	 * One panel per additional memory model, in the same order as additionalMemoryModels, so index
	 * i of either array refers to the same area.
	 */
	private HexEditorPanel[] additionalPanels;
	private JButton followRegisterButton;
	private JRadioButton buttonFollowRegisterNone;
	private boolean selectingFollowRegister;
	/**
	 * -1 means no register is followed, 0 or more is a register index, and ANNOTATION_VRAM_ADDRESS
	 * - 1 follows the VRAM address.
	 */
	private int followRegister = -1;
	/**
	 * Each map goes from an offset within its area to the index of the register that points there.
	 * updateAnnotations rebuilds all four from the register values.
	 */
	private final IntMap romAnnotations = new HashIntMap();
	private final IntMap ramAnnotations = new HashIntMap();
	private final IntMap vramAnnotations = new HashIntMap();
	private final IntMap sramAnnotations = new HashIntMap();
	private Color selectionForeground = null;
	private Color selectionBackground = null;

	// preferences
	private boolean showRegisters;
	private boolean showLabels;
	private boolean showDebuggerHighlighting;

	// files last saved to or loaded from
	private File romFile;
	private File ramFile;
	private File vramFile;
	private File sramFile;
	private File palFile;
	private File tableFile;
	/**
	 * Keys are table byte sequences packed big-endian into an int, so "e3" becomes 0xE3 and "482f"
	 * becomes 0x482F. tablePrefixBytes holds every leading part of a multi-byte key, which lets a
	 * lookup know when to read another byte.
	 */
	Map<String> table;
	IntSet tablePrefixBytes;
	FileChangeWatcher tableFileChangeWatcher;

	private MemoryEditor(final MemoryEditorModel model, final int tabPlacement, final int tabLayoutPolicy) {
		this.model = model;
		this.changeWatcher = new ChangeWatcher(64);
		this.tabPlacement = tabPlacement;

		setLayout(new BorderLayout());
		setOpaque(false);
		setBackground(null); // transparent

		// These preferences are read before updateModel builds the panels, so new panels apply
		// showRegisters when they are added.
		showLabels = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels"));
		showRegisters = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters"));
		showDebuggerHighlighting = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting"));

		Container mainContainer = new Container();
		mainContainer.setLayout(new BorderLayout());
		add(mainContainer, BorderLayout.CENTER);
		{
			tabbedPane = new JTabbedPane(tabPlacement, tabLayoutPolicy) {
				JTabbedPane parentPane;

				// The JTabbedPane constructor calls setUI before this editor has a parent, so the
				// borrowed look only takes effect when addNotify calls updateUI again. When nested
				// in a tab pane with ImprovedTabbedPaneUI, the highlight and shadow colours come
				// from the outer UI.
				@Override
				public void setUI(TabbedPaneUI ui) {
					Container parent = MemoryEditor.this.getParent();
					if (parent instanceof JTabbedPane) {
						parentPane = (JTabbedPane)parent;
						if (parentPane.getUI() instanceof ImprovedTabbedPaneUI) {
							final ImprovedTabbedPaneUI parentUI = (ImprovedTabbedPaneUI)parentPane.getUI();
							ui = new ImprovedTabbedPaneUI() {
									@Override
									public Color getLightHighlight() {
										return parentUI.getLightHighlight();
									}

									@Override
									public Color getShadow() {
										return parentUI.getShadow();
									}

									@Override
									public Color getDarkShadow() {
										return parentUI.getDarkShadow();
									}

									@Override
									protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
										// While the content border is painted, the content area
										// colour default is taken out of UIManager and -1 is
										// passed as the selected index. The colour is put back
										// afterwards.
										Color color = (Color)UIManager.getDefaults().remove("TabbedPane.contentAreaColor");
										super.paintContentBorder(g, tabPlacement, -1);
										UIManager.put("TabbedPane.contentAreaColor", color);
									}
								};
						}
					}
					super.setUI(ui);
				}

				@Override
				public Color getBackground() {
					if (parentPane != null) {
						return parentPane.getBackground();
					}
					return super.getBackground();
				}

				@Override
				public Color getForeground() {
					if (parentPane != null) {
						return parentPane.getForeground();
					}
					return super.getForeground();
				}

				@Override
				public Color getBackgroundAt(int index) {
					// Every tab takes the colours of the outer pane's first tab when it has any.
					// Otherwise the tab's own colours are used.
					Color c = null;
					if (parentPane != null) {
						c = parentPane.getBackgroundAt(0);
					}
					if (c != null) {
						return c;
					} else {
						return super.getBackgroundAt(index);
					}
				}

				@Override
				public Color getForegroundAt(int index) {
					Color c = null;
					if (parentPane != null) {
						c = parentPane.getForegroundAt(0);
					}
					if (c != null) {
						return c;
					} else {
						return super.getForegroundAt(index);
					}
				}
			};

			//Preparations
			updateModel();
			mainContainer.add(tabbedPane, BorderLayout.CENTER);

			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Switching tabs clears the new tab's selection and blanks the status bar.
					// Following a register stops unless selectFollowRegister caused the switch.
					HexEditorPanel currentPanel = getCurrentPanel();
					if (currentPanel != null) {
						currentPanel.clearSelection();
					}
					statusBarLabel.setText(" ");
					if (!selectingFollowRegister) { // the following only when the user switches between tabs, not followRegister
						buttonFollowRegisterNone.setSelected(true);
						setFollowRegister(-1);
					}
				}
			});

			JPanel statusBar = new JPanel(new BorderLayout());
			statusBar.setBackground(null); // transparent
			statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBarLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					handleMouseEvent(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					handleMouseEvent(e);
				}

				// Offers a popup menu with "Copy Address" on the status bar, using the same
				// popup-trigger check on both press and release.
				private void handleMouseEvent(MouseEvent e) {
					if (e.isPopupTrigger()) {
						JPopupMenu menu = new JPopupMenu();
						MenuItem menuItemCopy = new MenuItem("Copy Address");
						menu.add(menuItemCopy);
						menuItemCopy.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								copySelectedAddressToClipboard();
							}
						});

						menu.show(statusBarLabel, e.getX(), e.getY());
					}
				}
			});
			statusBar.setOpaque(false);
			statusBar.add(statusBarLabel);
			mainContainer.add(statusBar, BorderLayout.SOUTH);
		}

		add(followRegisterContainer, BorderLayout.SOUTH);
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Rebuilding the UI now that this editor has a parent lets setUI find the enclosing tab
		// pane and take its look.
		tabbedPane.updateUI(); // to apply UI
	}

	@Override
	public Font getFont() {
		if (romPanel != null) {
			return romPanel.getFont();
		}
		return super.getFont();
	}

	/**
	 * The follow-register container is reset to one FlowLayout row before it is measured, so it
	 * can go back to one row when the window gets wider. If its preferred width still does not
	 * fit, it uses two rows. Example: 9 components give (9+1)/2 = 5 columns.
	 */
	@Override
	public void doLayout() {
		statusBarLabel.paint(statusBarDummyGraphics);

		if (followRegisterContainer.getWidth() > 0) {
			if (!(followRegisterContainer.getLayout() instanceof FlowLayout)) {
				followRegisterContainer.setLayout(followRegisterPanelFlowLayout);
			}

			if ((followRegisterContainer.getLayout() instanceof FlowLayout) &&
					(followRegisterContainer.getWidth() < followRegisterContainer.getPreferredSize().width)) {
						followRegisterPanelGridLayout.setRows(2);
						followRegisterPanelGridLayout.setColumns((followRegisterContainer.getComponentCount() + 1) / 2);
						followRegisterContainer.setLayout(followRegisterPanelGridLayout);
			}
		}

		// move side tabs to the bottom if they do not fit vertically
		if (tabbedPane.getHeight() > 0 && tabPlacement != JTabbedPane.BOTTOM && tabPlacement != JTabbedPane.TOP) {
			if (tabbedPane.getHeight() <= calcMinimumTabHeaderHeight()) { // not enough space available for tabs
				tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
			} else {
				tabbedPane.setTabPlacement(tabPlacement); // restore placement
			}
		}

		super.doLayout();
	}

	public static MemoryEditor create(MemoryEditorModel model) {
		return create(model, JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
	}

	public static MemoryEditor create(MemoryEditorModel model, int tabPlacement, int tabLayoutPolicy) {
		return new MemoryEditor(model, tabPlacement, tabLayoutPolicy);
	}

	/**
	 * The button's text shows the followed register. Clicking it builds a popup of radio menu
	 * items that share their button models with the container's radio buttons, so choosing an item
	 * selects the same register and keeps both in sync.
	 */
	public JButton createFollowRegisterButton() {
		JButton button = new JButton("   ", new Icon() {
			final Color DARK_YELLOW = new Color(0x808000);

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Color old = g.getColor();
				int[] xpoints = { x+3,  x+3, x+10 };
				int[] ypoints = { y  ,  y+9,   y+4 };
				g.setColor(Color.YELLOW);
				g.fillPolygon(xpoints, ypoints, 3);
				g.setColor(DARK_YELLOW);
				g.drawPolygon(xpoints, ypoints, 3);

				g.setColor(DARK_YELLOW);
				g.drawRect(x, y+2, 2+1, 4+1);
				g.setColor(Color.YELLOW);
				g.fillRect(x+1, y+3, 3+1, 2+1);
				g.setColor(old);
			}

			@Override
			public int getIconWidth() {
				return 7+1;
			}

			@Override
			public int getIconHeight() {
				return 7+1;
			}
		}) {
			@Override
			public Color getForeground() {
				// Takes its text colour from the container two levels up, so it matches the
				// toolbar or panel that holds it.
				Container container = getParent();
				if (container != null
					&& container.getParent() != null) {
					return container.getParent().getForeground();
				}

				return super.getForeground();
			}
		};
		button.setToolTipText("Follow Register");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JPopupMenu menu = new JPopupMenu();
				for (int i = 0; i < followRegisterContainer.getComponentCount(); i++) {
					Component c = followRegisterContainer.getComponent(i);
					if (c instanceof JRadioButton) {
						JRadioButton source = (JRadioButton)c;
						JRadioButtonMenuItem item = new JRadioButtonMenuItem(source.getText());
						item.setModel(source.getModel());
						menu.add(item);
					}
				}
				menu.show(button, button.getX() + button.getWidth() - menu.getPreferredSize().width, button.getY() + button.getHeight());
			}
		});

		followRegisterButton = button;

		return button;
	}

	/**
	 * ROM panel: every byte counts as initialized and has no source. Labels are returned only
	 * where the model reports one. hasDataType asks the model directly instead of combining the
	 * six predicates.
	 */
	private HexEditorPanel addRomHexEditorPanel() {
		return addHexEditorPanel(new ArrayMemoryModel("ROM", model.getROM(), EVENT_ID_ROM_CHANGED) {
				@Override
				public boolean hasLabel(int address) {
					return model.hasLabel(address);
				}

				@Override
				public List<String> getLabels(int address) {
					if (model.hasLabel(address)) {
						return model.getLabels(address);
					} else {
						return null;
					}
				}

				@Override
				public String getSource(int address) {
					return null;
				}

				@Override
				public boolean isInitialized(int address) {
					return true;
				}

				@Override
				public String addressToString(int address) {
					return model.romAddressToString(address);
				}
			}, new AbstractDataTypeProvider() {
				@Override
				public boolean hasDataType(int address) {
					return model.hasDataType(address);
				}

				@Override
				public boolean isCode(int address) {
					return model.isCode(address);
				}

				@Override
				public boolean isTileData(int address) {
					return model.isTileData(address);
				}

				@Override
				public boolean isPaletteData(int address) {
					return model.isPaletteData(address);
				}

				@Override
				public boolean isTilemapData(int address) {
					return model.isTilemapData(address);
				}

				@Override
				public boolean isSpriteData(int address) {
					return model.isSpriteData(address);
				}

				@Override
				public boolean isSoundData(int address) {
					return model.isSoundData(address);
				}
			}, new BackgroundColorProvider() {
				@Override
				public Color getBackground(int index) {
					return model.getBackgroundROM(index);
				}
			}, romAnnotations, new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuROM(firstAddress, lastAddress, invoker, point);
				}
			});
	}

	/**
	 * RAM panel: length() comes from the model's RAM length rather than the array's, and the grid
	 * model notices when that value changes.
	 */
	private HexEditorPanel addRamHexEditorPanel() {
		return addHexEditorPanel(new ArrayMemoryModel("RAM", model.getRAM(), EVENT_ID_RAM_CHANGED) {
				@Override
				public int length() {
					return model.getRAMlength();
				}

				@Override
				public boolean hasLabel(int address) {
					return model.hasRAMlabel(address);
				}

				@Override
				public List<String> getLabels(int address) {
					return model.getRAMlabels(address);
				}

				@Override
				public String getSource(int address) {
					return model.sourceToString(model.getRAMsource(address));
				}

				@Override
				public boolean isInitialized(int address) {
					return model.isRamInitialized(address);
				}

				@Override
				public String addressToString(int address) {
					return model.ramAddressToString(address);
				}
			}, new AbstractDataTypeProvider() {
				@Override
				public boolean isCode(int address) {
					return model.isRAMcode(address);
				}

				@Override
				public boolean isTileData(int address) {
					return model.isTileDataInRAM(address);
				}

				@Override
				public boolean isPaletteData(int address) {
					return model.isPaletteDataInRAM(address);
				}

				@Override
				public boolean isTilemapData(int address) {
					return model.isTilemapDataInRAM(address);
				}

				@Override
				public boolean isSpriteData(int address) {
					return model.isSpriteDataInRAM(address);
				}

				@Override
				public boolean isSoundData(int address) {
					return model.isSoundDataInRAM(address);
				}
			}, new BackgroundColorProvider() {
				@Override
				public Color getBackground(int index) {
					return model.getBackgroundRAM(index);
				}
			}, ramAnnotations, new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuRAM(firstAddress, lastAddress, invoker, point);
				}
			});
	}

	/**
	 * VRAM panel: no data type provider is given, so its bytes get no type colour or bold, and the
	 * status bar leaves out the data type.
	 */
	private HexEditorPanel addVramHexEditorPanel() {
		return addHexEditorPanel(new ArrayMemoryModel("VRAM", model.getVRAM(), EVENT_ID_VRAM_CHANGED) {
				@Override
				public boolean hasLabel(int address) {
					return model.hasVRAMlabel(address);
				}

				@Override
				public List<String> getLabels(int address) {
					return model.getVRAMlabels(address);
				}

				@Override
				public String getSource(int address) {
					return model.traceToString(model.getVRAMsource(address));
				}

				@Override
				public boolean isInitialized(int address) {
					return model.isVramInitialized(address);
				}

				@Override
				public String addressToString(int address) {
					return model.vramAddressToString(address);
				}
			}, null, new BackgroundColorProvider() {
				@Override
				public Color getBackground(int index) {
					return model.getBackgroundVRAM(index);
				}
			}, vramAnnotations, new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuVRAM(firstAddress, lastAddress, invoker, point);
				}
			});
	}

	/**
	 * SRAM panel: isCode is always false. The other types, labels, sources and initialization
	 * state come from the model's SRAM queries.
	 */
	private HexEditorPanel addSramHexEditorPanel() {
		return addHexEditorPanel(new ArrayMemoryModel("SRAM", model.getSRAM(), EVENT_ID_SRAM_CHANGED) {
				@Override
				public boolean hasLabel(int address) {
					return model.hasSRAMlabel(address);
				}

				@Override
				public List<String> getLabels(int address) {
					if (model.hasSRAMlabel(address)) {
						return model.getSRAMlabels(address);
					} else {
						return null;
					}
				}

				@Override
				public String getSource(int address) {
					return model.sourceToString(model.getSRAMsource(address));
				}

				@Override
				public boolean isInitialized(int address) {
					return model.isSramInitialized(address);
				}

				@Override
				public String addressToString(int address) {
					return model.sramAddressToString(address);
				}
			}, new AbstractDataTypeProvider() {
				@Override
				public boolean isCode(int address) {
					return false;
				}

				@Override
				public boolean isTileData(int address) {
					return model.isTileDataInSRAM(address);
				}

				@Override
				public boolean isPaletteData(int address) {
					return model.isPaletteDataInSRAM(address);
				}

				@Override
				public boolean isTilemapData(int address) {
					return model.isTilemapDataInSRAM(address);
				}

				@Override
				public boolean isSpriteData(int address) {
					return model.isSpriteDataInSRAM(address);
				}

				@Override
				public boolean isSoundData(int address) {
					return model.isSoundDataInSRAM(address);
				}
			}, new BackgroundColorProvider() {
				@Override
				public Color getBackground(int index) {
					return model.getBackgroundSRAM(index);
				}
			}, sramAnnotations, new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuSRAM(firstAddress, lastAddress, invoker, point);
				}
			});
	}

	/**
	 * CPU view over the full address space. Each query first returns nothing for addresses inside
	 * an additional memory location, then sorts the address into ROM, RAM, SRAM or VRAM and passes
	 * model.mapAddress(address), the offset within that area, to that area's query.
	 */
	private HexEditorPanel addCpuHexEditorPanel() {
		return addHexEditorPanel(new MemoryModel() {
				@Override
				public String getName() {
					return "CPU";
				}

				@Override
				public int length() {
					return model.getMemoryLength();
				}

				@Override
				public int readByte(int address) {
					return model.getByte(address);
				}

				@Override
				public void writeByte(int address, int value) {
					model.setByte(address, value);
					fireOutputAvailable(EVENT_ID_CPU_BYTE_CHANGED, value);
				}

				@Override
				public boolean hasLabel(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no labels
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.hasLabel(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.hasRAMlabel(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.hasSRAMlabel(model.mapAddress(address));
					} else if (model.isVRAMaddress(address)) {
						return model.hasVRAMlabel(model.mapAddress(address));
					} else {
						return false;
					}
				}

				@Override
				public List<String> getLabels(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no labels
						return null;
					}

					if (model.isROMaddress(address)) {
						return model.getLabels(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.getRAMlabels(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.getSRAMlabels(model.mapAddress(address));
					} else if (model.isVRAMaddress(address)) {
						return model.getVRAMlabels(model.mapAddress(address));
					} else {
						return null;
					}
				}

				// ROM addresses have no source, so only the RAM, SRAM and VRAM ranges report one.
				@Override
				public String getSource(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no source
						return null;
					}

					if (model.isRAMaddress(address)) {
						return model.traceToString(model.getRAMsource(model.mapAddress(address)));

					} else if (model.isSRAMaddress(address)) {
						return model.traceToString(model.getSRAMsource(model.mapAddress(address)));
					} else if (model.isVRAMaddress(address)) {
						return model.traceToString(model.getVRAMsource(model.mapAddress(address)));
					} else {
						return null;
					}
				}

				@Override
				public boolean isInitialized(int address) {
					return model.isCpuMemoryInitialized(address);

				}

				@Override
				public String addressToString(int address) {
					return model.cpuAddressToString(address);
				}
			}, new AbstractDataTypeProvider() {
				// Code is reported only for ROM and RAM addresses. The other five predicates also
				// check SRAM.
				@Override
				public boolean isCode(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isCode(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isRAMcode(model.mapAddress(address));

					} else {
						return false;
					}
				}

				@Override
				public boolean isTileData(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isTileData(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isTileDataInRAM(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.isTileDataInSRAM(model.mapAddress(address));

					} else {
						return false;
					}
				}

				@Override
				public boolean isPaletteData(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isPaletteData(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isPaletteDataInRAM(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.isPaletteDataInSRAM(model.mapAddress(address));

					} else {
						return false;
					}
				}

				@Override
				public boolean isTilemapData(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isTilemapData(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isTilemapDataInRAM(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.isTilemapDataInSRAM(model.mapAddress(address));

					} else {
						return false;
					}
				}

				@Override
				public boolean isSpriteData(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isSpriteData(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isSpriteDataInRAM(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.isSpriteDataInSRAM(model.mapAddress(address));

					} else {
						return false;
					}
				}

				@Override
				public boolean isSoundData(int address) {
					if (model.getAdditionalMemoryLocationAt(address) != null) {
						// inside additional memory areas no datatype
						return false;
					}

					if (model.isROMaddress(address)) {
						return model.isSoundData(model.mapAddress(address));

					} else if (model.isRAMaddress(address)) {
						return model.isSoundDataInRAM(model.mapAddress(address));

					} else if (model.isSRAMaddress(address)) {
						return model.isSoundDataInSRAM(model.mapAddress(address));

					} else {
						return false;
					}
				}
			}, new BackgroundColorProvider() {
				// Additional locations are coloured by their location name and mapped offset.
				// Addresses outside every known area get the default colour.
				@Override
				public Color getBackground(int index) {
					String locationName = model.getAdditionalMemoryLocationAt(index);
					if (locationName != null) {
						return model.getBackgroundAdditionalMemoryModel(locationName, model.mapAddress(index));
					} else if (model.isROMaddress(index)) {
						return model.getBackgroundROM(model.mapAddress(index));

					} else if (model.isRAMaddress(index)) {
						return model.getBackgroundRAM(model.mapAddress(index));

					} else if (model.isSRAMaddress(index)) {
						return model.getBackgroundSRAM(model.mapAddress(index));
					} else if (model.isVRAMaddress(index)) {
						return model.getBackgroundVRAM(model.mapAddress(index));

					} else {
						return null;
					}
				}
			}, new IntMap() {
				@Override
				public int size() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int remove(int key) {
					throw new UnsupportedOperationException();
				}

				@Override
				public int put(int key, int value) {
					throw new UnsupportedOperationException();
				}

				@Override
				public BitSet keyBitSet() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean isEmpty() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int get(int key) {
					if (model.getAdditionalMemoryLocationAt(key) != null) {
						// inside additional memory areas no annotations
						return Integer.MIN_VALUE;
					}

					if (model.isROMaddress(key)) {
						return romAnnotations.get(model.mapAddress(key));

					} else if (model.isRAMaddress(key)) {
						return ramAnnotations.get(model.mapAddress(key));

					} else if (model.isSRAMaddress(key)) {
						return sramAnnotations.get(model.mapAddress(key));

					} else if (model.isVRAMaddress(key)) {
						return vramAnnotations.get(model.mapAddress(key));
					} else {
						return Integer.MIN_VALUE;
					}
				}

				@Override
				public Set<Entry> entrySet() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean containsValue(int value) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean containsKey(int key) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void clear() {
					throw new UnsupportedOperationException();
				}
			}, new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					String locationName = model.getAdditionalMemoryLocationAt(firstAddress);
					if (locationName != null) {
						model.showPopupMenuAdditionalMemoryModel(locationName, model.mapAddress(firstAddress), model.mapAddress(lastAddress), invoker, point);
					} else if (model.isROMaddress(firstAddress)) {
						model.showPopupMenuROM(model.mapAddress(firstAddress), model.mapAddress(lastAddress), invoker, point);

					} else if (model.isRAMaddress(firstAddress)) {
						model.showPopupMenuRAM(model.mapAddress(firstAddress), model.mapAddress(lastAddress), invoker, point);

					} else if (model.isSRAMaddress(firstAddress)) {
						model.showPopupMenuSRAM(model.mapAddress(firstAddress), model.mapAddress(lastAddress), invoker, point);
					} else if (model.isVRAMaddress(firstAddress)) {
						model.showPopupMenuVRAM(model.mapAddress(firstAddress), model.mapAddress(lastAddress), invoker, point);
					}
				}
			});
	}

	/**
	 * Palette panel: labels are palette names, and bytes have no data types and no register
	 * annotations. Backgrounds and the popup menu treat it as an additional memory model named
	 * "Palettes".
	 */
	private HexEditorPanel addPalHexEditorPanel() {
		MemoryModel memoryModel = new MemoryModel() {
				@Override
				public String getName() {
					return "Palettes";
				}

				@Override
				public int length() {
					return model.getNumberOfPaletteBytes();
				}

				@Override
				public int readByte(int address) {
					return model.getPaletteByte(address);
				}

				@Override
				public void writeByte(int address, int value) {
					model.setPaletteByte(address, value);
					fireOutputAvailable(EVENT_ID_PAL_CHANGED, address);
				}

				@Override
				public boolean hasLabel(int address) {
					// A byte has a label exactly when getLabels returns a palette name for it.
					if (getLabels(address) != null) {
						return true;
					} else {
						return false;
					}
				}

				@Override
				public List<String> getLabels(int address) {
					String name = model.getPaletteName(address);
					if (name != null) {
						return Arrays.asList(name);
					}
					return null;
				}

				@Override
				public String getSource(int address) {
					return model.traceToString(model.getColorSource(address));
				}

				@Override
				public boolean isInitialized(int address) {
					return model.isPaletteInitialized(address);
				}

				@Override
				public String addressToString(int address) {
					return model.palAddressToString(address);
				}
			};

		PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuAdditionalMemoryModel("Palettes", firstAddress, lastAddress, invoker, point);
				}
			};

		return addHexEditorPanel(memoryModel, null, new BackgroundColorProvider(){
				@Override
				public Color getBackground(int index) {
					return model.getBackgroundAdditionalMemoryModel("Palettes", index);
				}
			}, null, popupMenuProvider);
	}

	/**
	 * The captured model's name identifies the area when the model is asked for the popup menu and
	 * background colours.
	 */
	private HexEditorPanel addAdditionalHexEditorPanel(final int index) {
		MemoryModel additionalMemoryModel = additionalMemoryModels[index];

		PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
				@Override
				public void showPopupMenu(int firstAddress, int lastAddress, Component invoker, Point point) {
					model.showPopupMenuAdditionalMemoryModel(additionalMemoryModel.getName(), firstAddress, lastAddress, invoker, point);
				}
			};

		BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(){
				@Override
				public Color getBackground(int i) {
					return model.getBackgroundAdditionalMemoryModel(additionalMemoryModel.getName(), i);
				}
			};

		return addHexEditorPanel(additionalMemoryModels[index], null, backgroundColorProvider, null, popupMenuProvider);
	}

	/**
	 * Wraps the panel in a scroll pane whose viewport background follows the panel. Table symbol
	 * widths and annotation visibility are applied before the tab is added. Tabs appear in the
	 * order this method is called, titled with the model's name.
	 */
	private HexEditorPanel addHexEditorPanel(MemoryModel memoryModel, DataTypeProvider dataTypeProvider, BackgroundColorProvider backgroundColorProvider, IntMap annotationModel, PopupMenuProvider popupMenuProvider) {
		final HexEditorPanel panel = new HexEditorPanel(memoryModel, dataTypeProvider, backgroundColorProvider, annotationModel, popupMenuProvider);
		final JScrollPane scrollPane = new JScrollPane(panel) {

				@Override
				protected JViewport createViewport() {
					return new JViewport() {
							@Override
							public Color getBackground() {
								return panel.getBackground();
							}
						};
				}

				@Override
				protected void paintBorder(Graphics g) {
					// use the border of the surrounding tabbed pane
					Container parent = MemoryEditor.this.getParent();
					if (parent instanceof JTabbedPane) {
						Border border = ((JTabbedPane)parent).getBorder();
						// Compared by identity so setBorder, which triggers layout and repaint,
						// runs only when the outer pane's border differs from the current one.
						if (getBorder() != border) {
							setBorder(border);
						}
					}
					super.paintBorder(g);
				}
			};
		if (table != null) {
			// update if table file is loaded
			panel.updateCharWidth(table.values());
		}

		panel.setHideAnnotations(!showRegisters);

		tabbedPane.addTab(memoryModel.getName(), scrollPane);
		return panel;
	}

	/**
	 * Clears all per-ROM state: remembered files, undo history and annotations. With a ROM loaded,
	 * it loads a table file, rebuilds the tabs in the order CPU, ROM, RAM, VRAM, Palettes, SRAM if
	 * present, then additional areas, and rebuilds the follow-register buttons. Without a ROM,
	 * every panel reference is set to null.
	 */
	public void updateModel() {
		additionalMemoryModels = model.getAdditionalMemoryModels();

		// needed variables
		romFile = null;
		ramFile = null;
		vramFile = null;
		sramFile = null;
		palFile = null;
		tableFile = null;
		changeWatcher.reset();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();

		// Determining whether ROM is loaded
		if (Emulicious.getROMfile() != null) {
			// For a ROM file "game.gb", the path "game.gb.tbl" is tried first, then "game.tbl",
			// with the last extension replaced.
			File potTableFile = new File(Emulicious.getROMfile().getPath() + ".tbl");
			if(!potTableFile.exists()) {
				potTableFile = new File(Emulicious.getROMfile().getPath().substring(0, Emulicious.getROMfile().getPath().lastIndexOf('.')) + ".tbl");
			}

			// The table is loaded before the panels are created, so addHexEditorPanel can size
			// symbol columns from it.
			table = loadTable(potTableFile);

			tabbedPane.removeAll();

			cpuPanel  = addCpuHexEditorPanel();

			romPanel  = addRomHexEditorPanel();
			romPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
			ramPanel  = addRamHexEditorPanel();
			vramPanel = addVramHexEditorPanel();
			palPanel  = addPalHexEditorPanel();
			if(model.hasSRAM()) {
				sramPanel = addSramHexEditorPanel();
				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			}

			additionalPanels = new HexEditorPanel[additionalMemoryModels.length];
			for (int i = 0; i < additionalPanels.length; ++i) {
				additionalPanels[i] = addAdditionalHexEditorPanel(i);
			}

			// The container is refilled from scratch: a label, "None", one button for each
			// register the model can follow, and "VA" when the model reports a VRAM address of
			// zero or more. All the buttons share one ButtonGroup, so only one can be selected at
			// a time.
			followRegisterContainer.removeAll();
			followRegisterContainer.add(new JLabel("Follow Register: ") {
				@Override
				public Font getFont() {
					return followRegisterContainer.getFont();
				}

				@Override
				public Color getForeground() {
					return followRegisterContainer.getForeground();
				}
			});

			ButtonGroup buttonGroup = new ButtonGroup();
			final Insets margin = new Insets(0, 0, 0, 0);
			buttonFollowRegisterNone = new JRadioButton("None", true) {
				@Override
				public Font getFont() {
					return followRegisterContainer.getFont();
				}

				@Override
				public Color getForeground() {
					return followRegisterContainer.getForeground();
				}

				// remove margin between individual elements
				@Override
				public Insets getMargin() {
					return margin;
				}

			};
			buttonFollowRegisterNone.setOpaque(false);
			buttonFollowRegisterNone.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Selecting a button stores the choice, jumps to it at once and keeps keyboard
					// focus on the button. Deselection events are ignored.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						setFollowRegister(-1);
						selectFollowRegister();
						buttonFollowRegisterNone.requestFocusInWindow();
					}
				}
			});
			buttonGroup.add(buttonFollowRegisterNone);
			followRegisterContainer.add(buttonFollowRegisterNone);
			for (int i = 0; i < model.getRegisterNames().length; ++i) {
				if (model.canFollowRegister(i)) {
					final int index = i;
					JRadioButton button = new JRadioButton(model.getRegisterNames()[index]) {
						@Override
						public Font getFont() {
							return followRegisterContainer.getFont();
						}

						@Override
						public Color getForeground() {
							return followRegisterContainer.getForeground();
						}

						// remove margin between individual elements
						@Override
						public Insets getMargin() {
							return margin;
						}

					};
					button.setOpaque(false);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								setFollowRegister(index);
								selectFollowRegister();
								button.requestFocusInWindow();
							}
						}
					});
					buttonGroup.add(button);
					followRegisterContainer.add(button);
				}
			}

			if (model.getVRAMaddress() >= 0) {
				JRadioButton button = new JRadioButton("VA") {
					@Override
					public Font getFont() {
						return followRegisterContainer.getFont();
					}

					@Override
					public Color getForeground() {
						return followRegisterContainer.getForeground();
					}

					// remove margin between individual elements
					@Override
					public Insets getMargin() {
						return margin;
					}

				};
				button.setOpaque(false);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// -2 tells selectFollowRegister to follow the VRAM address rather than
							// a register.
							setFollowRegister(ANNOTATION_VRAM_ADDRESS - 1);
							selectFollowRegister();
							button.requestFocusInWindow();
						}
					}
				});
				buttonGroup.add(button);
				followRegisterContainer.add(button);
			}
			repaint();

		} else {
			table = null;
			tabbedPane.removeAll();
			cpuPanel = null;
			romPanel = null;
			ramPanel = null;
			vramPanel = null;
			palPanel = null;
			sramPanel = null;
			additionalPanels = null;
		}
	}

	private Map<String> loadTable(File file) {
		return loadTable(file, Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
	}

	/**
	 * An existing watcher is removed when change watching is off or when it watches a different
	 * File object. Each line "HEX=text" maps the packed byte value to the text after '='. Lines
	 * with no '=' after position 0 are skipped, and lines that fail to parse are printed and
	 * skipped.
	 */
	private Map<String> loadTable(File file, boolean observeChanges) {
		if (!observeChanges || tableFileChangeWatcher != null
				&& file != tableFileChangeWatcher.getFile()) {
			removeTableFileChangeWatcher();
		}

		try {
			Map<String> table = new HashMap<>();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Prefixes are collected in a new set, so entries from a previous table do not remain.
			this.tablePrefixBytes = new IntHashSet();

			String line = bufferedReader.readLine();
			while (line != null) {
				try {
					int indexOfAssignmentOperator = line.indexOf('=');
					if (indexOfAssignmentOperator > 0) {
						int key = Integer.parseInt(line.substring(0, indexOfAssignmentOperator), 16); // = byte value like e3 or 00482f
						table.put(key, line.substring(indexOfAssignmentOperator+1));

						// Every leading part of a multi-byte key is recorded. Example: key
						// 0x123456 adds 0x1234 and 0x12. A leading "00" byte adds nothing, because
						// 0x00482F packs to 0x482F.
						if (key >= 256) {
							// value has a byte length of more than 1
							int prefix = key >> 8;
							while (prefix > 0) {
								tablePrefixBytes.add(prefix);
								prefix = prefix >> 8;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			System.out.println("Tablefile loaded: " + file.getName());

			// tableFile changes only after a successful read, so a failed load leaves reload
			// pointing at the previous file.
			this.tableFile = file;
			if (observeChanges) {
				createTableFileChangeWatcher();
			}

			// A missing file is silent and any other read error is printed. In both cases the
			// result is null and tablePrefixBytes is reset, which switches table display off.
			return table;
		} catch (FileNotFoundException e) {
			// table file is optional
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		tablePrefixBytes = null;
		return null;
	}

	/**
	 * Re-reads the current table file, which may also be a file chosen by hand, and resizes every
	 * panel's symbol column to match.
	 */
	private void reloadTable() {
		table = loadTable(tableFile);
		updateCharWidth(table != null ? table.values() : null);
	}

	private void unloadTable() {
		removeTableFileChangeWatcher();
		table = null;
		tablePrefixBytes = null;
		updateCharWidth(null);
	}

	/** @return table symbol for the byte sequence at the given index or null if no symbol was found.
	  */
	String getTableSymbolAt(MemoryModel memory, int index) {
		int value = memory.readByte(index);

		// Iterating from the bytes before the given address and check
		// whether a multi byte sequence from file overlaps the given address.
		// If so return a single space.
		for (int i = index < 3   ?  -index   :   -3; i < 0; ++i) {
			int match = getLongestPotentialMatchAt(memory, index + i);
			int len = getPrefixLength(match);
			if (table.containsKey(match)) {
				if (len >= -i) {
					return " ";
				} else {
					// The earlier entry ends before index, so the loop skips its bytes. Example: a
					// 2-byte entry at index-3 sets i to -2, and the ++i moves on to index-1.
					i += len;
				}
			}
		}

		// now search for match, starting with longest possible byte sequence
		for (int match = getLongestPotentialMatchAt(memory, index); match != 0; match = match >>> 8) {
			String str;
			if((str = table.get(match)) != null) {
				return str;
			}
		}

		// no match
		return table.get(value);
	}

	/**
	 * Counts the bytes after the first: 0x48 gives 0, 0x4849 gives 1, 0x484950 gives 2, and 0
	 * gives 0.
	 */
	private static int getPrefixLength(int value) {
		int len = 0;
		while ((value = value >>> 8) != 0) {
			++len;
		}
		return len;
	}

	/**
	 * Keeps appending the next byte while the value built so far is a known prefix, at most four
	 * times and never past the end of memory. Example with prefixes {0x48, 0x4849} and bytes 48 49
	 * 50: the result is 0x484950. An index past the end returns 0.
	 */
	private int getLongestPotentialMatchAt(MemoryModel memory, int index) {
		if (index >= memory.length()) {
			return 0;
		}

		int value = memory.readByte(index);
		for (int len = 1; len <= 4 && index+len < memory.length() && tablePrefixBytes.contains(value); ++len) {
			value = (value << 8) | memory.readByte(index+len);
		}

		return value;
	}

	/**
	 * Created only if there is none, for the table file current at that moment, with an interval
	 * argument of 1000. A reload happens only while the file still exists, so deleting it keeps
	 * the loaded table.
	 */
	void createTableFileChangeWatcher() {
		if (tableFileChangeWatcher == null) {
			tableFileChangeWatcher = new FileChangeWatcher(tableFile);
			tableFileChangeWatcher.startWatching(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (tableFileChangeWatcher.getFile().exists()) {
						reloadTable();
					}
				}
			});
		}
	}

	void removeTableFileChangeWatcher() {
		if (tableFileChangeWatcher != null) {
			tableFileChangeWatcher.stopWatching();
			tableFileChangeWatcher = null;
		}
	}

	/**
	 * Every panel except SRAM must exist, so this is only valid while a ROM is loaded. A null
	 * collection returns the symbol width to its default.
	 */
	void updateCharWidth(Collection<String> table) {
		romPanel.updateCharWidth(table);
		ramPanel.updateCharWidth(table);
		vramPanel.updateCharWidth(table);
		cpuPanel.updateCharWidth(table);
		palPanel.updateCharWidth(table);
		if (sramPanel != null) {
			sramPanel.updateCharWidth(table);
		}
		for (HexEditorPanel panel : additionalPanels) {
			panel.updateCharWidth(table);
		}
	}

	void setHideAnnotations(boolean b) {
		romPanel.setHideAnnotations(b);
		ramPanel.setHideAnnotations(b);
		vramPanel.setHideAnnotations(b);
		cpuPanel.setHideAnnotations(b);
		palPanel.setHideAnnotations(b);
		if (sramPanel != null) {
			sramPanel.setHideAnnotations(b);
		}
		for (HexEditorPanel panel : additionalPanels) {
			panel.setHideAnnotations(b);
		}
	}

	/**
	 * Each register that is not an additional register and whose value falls in ROM, RAM, VRAM or
	 * SRAM annotates its offset in that area. The VRAM address marker is added last, and only when
	 * the model reports an address of zero or more.
	 */
	void updateAnnotations() {
		String[] registerNames = model.getRegisterNames();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
		for (int i = 0; i < registerNames.length; ++i) {
			if (!model.isAdditionalRegister(i)) {
				int address = model.getRegisterValue(i);
				if (model.isROMaddress(address)) {
					romAnnotations.put(model.mapAddress(address), i);

				} else if (model.isRAMaddress(address)) {
					ramAnnotations.put(model.mapAddress(address), i);

				} else if (model.isVRAMaddress(address)) {
					vramAnnotations.put(model.mapAddress(address), i);
				} else if (model.isSRAMaddress(address)) {
					sramAnnotations.put(model.mapAddress(address), i);
				}
			}
		}
		int vramAddress = model.getVRAMaddress();
		if (vramAddress >= 0) {
			vramAnnotations.put(model.mapAddress(vramAddress), ANNOTATION_VRAM_ADDRESS);
		}
	}

	public void setFollowRegisterContainerVisible(boolean b) {
		followRegisterContainer.setVisible(b);
	}

	/**
	 * The button text is the register's name, "VA" for the VRAM address, or three spaces, the
	 * button's starting text, when nothing is followed.
	 */
	void setFollowRegister(int index) {
		followRegister = index;
		if (followRegisterButton != null) {
			followRegisterButton.setText(index >= 0 ? model.getRegisterNames()[index] : (index == ANNOTATION_VRAM_ADDRESS - 1 ? "VA" : "   "));
		}
	}

	/**
	 * selectingFollowRegister tells the tab listener that this selection, not the user, switched
	 * tabs, so following is not reset. On the CPU tab the raw address is selected there. Otherwise
	 * its mapped offset is selected in the matching area's panel, which brings that tab forward.
	 */
	void selectFollowRegister() {
		selectingFollowRegister = true;
		if (followRegister >= 0) {
			int address = model.getRegisterValue(followRegister);
			if (getCurrentPanel() == cpuPanel) {
					cpuPanel.setSelectedAddress(address, false);
			} else if (model.isROMaddress(address)) {
				romPanel.setSelectedAddress(model.mapAddress(address), false);

			} else if (model.isRAMaddress(address)) {
				ramPanel.setSelectedAddress(model.mapAddress(address), false);

			} else if (model.isVRAMaddress(address)) {
				vramPanel.setSelectedAddress(model.mapAddress(address), false);

			} else if (model.isSRAMaddress(address)) {
				sramPanel.setSelectedAddress(model.mapAddress(address), false);
			}
		} else if (followRegister == ANNOTATION_VRAM_ADDRESS - 1) {
			vramPanel.setSelectedAddress(model.getVRAMaddress(), false);
		}
		selectingFollowRegister = false;
	}

	/**
	 * Does nothing while hidden. The SRAM tab is added when the model gains SRAM and takes the ROM
	 * panel's colours. A NullPointerException, for example when no ROM is loaded and the panels
	 * are null, is caught and the update skipped.
	 */
	public void update() {
		if (!isShowing()) {
			return;
		}
		try {
			// add tab for SRAM
			if (sramPanel == null && model.hasSRAM()) {
				sramPanel = addSramHexEditorPanel();
				sramPanel.setForeground(romPanel.getForeground());
				sramPanel.setBackground(romPanel.getBackground());
				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			} else if (sramPanel != null && !model.hasSRAM()) {
				// remove tab when SRAM is not available anymore
				tabbedPane.remove(sramPanel);
			}

			// register as annotations
			updateAnnotations();
			selectFollowRegister();

			updateStatusBar();
			getCurrentPanel().hexEditor.repaint();
			if (getCurrentPanel() == cpuPanel) {
				cpuPanel.addressColumn.repaint();
			}
		} catch (NullPointerException npe) {
			// ignored, panels may not be available
		}
	}

	/**
	 * Empties the history and sets the baseline to 0, then marks the ROM tab, because the ROM now
	 * differs from its file without any undoable entry.
	 */
	public void romChanged() {
		changeWatcher.reset();
		changeWatcher.clearChangesFlag();
		changeWatcher.setRomHasChanges(true);
	}

	/**
	 * Shows nothing for no selection. For one byte it shows the address, up to two labels, the
	 * value in hex, binary and decimal, the data type and the source. For a range it shows the
	 * first and last address and the byte count.
	 */
	void updateStatusBar() {
		if(!statusBarLabel.isShowing()) {
			return;
		}

		String text;

		HexEditorPanel hexEditorPanel = getCurrentPanel();

		int firstAddress = hexEditorPanel.getFirstSelectedAddress();
		if (firstAddress < 0) {
			// no selection
			statusBarLabel.setText(" ");
			return;
		}

		int lastAddress = hexEditorPanel.getLastSelectedAddress();

		if (firstAddress == lastAddress) {
			// one byte selected
			final int value = hexEditorPanel.getValueAt(firstAddress);
			final boolean initialized = hexEditorPanel.isInitialized(firstAddress);

			LabelProvider labelProvider = hexEditorPanel.getLabelProvider();
			List<String> labels = labelProvider != null ? labelProvider.getLabels(firstAddress) : null;
			String labelsHTML;
			if (labels != null && !labels.isEmpty()) {
				// never show more than two labels
				labelsHTML = labels.size() > 1 ? labels.get(0) + ", " + labels.get(1) + (labels.size() > 2 ? ", ..." : "") : labels.get(0);
			} else {
				labelsHTML = null;
			}
			// & 0x7fffffff turns indexOf's -1 into Integer.MAX_VALUE, so Math.min keeps the whole
			// text when there is no line break. "loop\nx" is cut to "loop".
			int end = labelsHTML != null ? Math.min(labelsHTML.length(), labelsHTML.indexOf('\n') & 0x7fffffff) : -1; // cut off at the first line break
			String labelsText = labelsHTML != null ? " (" + labelsHTML.substring(0, end) + ")" : "";

			DataTypeProvider dataTypeProvider = hexEditorPanel.getDataTypeProvider();
			String dataType;
			String dataTypeHTML;
			Color color;
			if (dataTypeProvider != null) {
				if (!dataTypeProvider.hasDataType(firstAddress)) {
					dataType = "Unknown";
					color = null;

				} else if (dataTypeProvider.isCode(firstAddress)) {
					dataType = "Code";
					color = CODE_COLOR;

				} else if (dataTypeProvider.isTileData(firstAddress)) {
					dataType = "Tile";
					color = TILE_COLOR;

				} else if (dataTypeProvider.isPaletteData(firstAddress)) {
					dataType = "Palette";
					color = PALETTE_COLOR;

				} else if (dataTypeProvider.isTilemapData(firstAddress)) {
					dataType = "Tilemap";
					color = TILEMAP_COLOR;

				} else if (dataTypeProvider.isSpriteData(firstAddress)) {
					dataType = "Sprite";
					color = SPRITE_COLOR;

				} else if (dataTypeProvider.isSoundData(firstAddress)) {
					dataType = "Sound";
					color = SOUND_COLOR;

				} else {
					dataType = "Unknown";
					color = null;
				}
			} else {
				dataType = null;
				color = null;
			}

			if (color != null) {
				// OR-ing 0x1000000 gives a 7-digit hex string whose first digit is dropped,
				// leaving six zero-padded digits. Example: RGB 0x0012AB gives "10012ab", then
				// "0012ab".
				dataTypeHTML = "<font color='#" + Integer.toHexString(0x1000000 | color.getRGB() & 0x00ffffff).substring(1) + "'>" + dataType + "</font>";
			} else {
				dataTypeHTML = dataType;
			}

			String dataTypeLabel = dataType != null ? "   <b>Data&nbsp;type</b>:&nbsp;" + dataTypeHTML : "";

			SourceProvider sourceProvider = hexEditorPanel.getSourceProvider();
			String source = sourceProvider != null ? sourceProvider.getSource(firstAddress) : null;

			String sourceLabel = source != null ? "   <b>Source</b>:&nbsp;" + source : "";

			// value | 0x100 always has nine binary digits, so dropping the first keeps eight.
			// Example: 5 gives "100000101", then "00000101". Decimal values are padded to three
			// characters with non-breaking spaces. Double spaces become " &nbsp;" so HTML keeps
			// the gaps.
			text = "<html>" + (String.format(
				hexEditorPanel.FORMAT_ADDRESS_AND_VALUE_WITH_LABELS,
				hexEditorPanel.addressToString(firstAddress),
				labelsText,
				value,
				Integer.toBinaryString(value | 0x100).substring(1), // binary padded to 8 digits
				value >= 100 ? Integer.toString(value) : value >= 10 ? "&nbsp;" + Integer.toString(value) : "&nbsp;&nbsp;" + Integer.toString(value), // decimal padded to 3 characters
				!initialized ? "&nbsp;(uninitialized)" : ""
				) + dataTypeLabel + sourceLabel).replace("  ", " &nbsp;") + "</html>";

		} else {
			// multiple selected
			text = String.format(
				"<html>" + hexEditorPanel.FORMAT_ADDRESS_WITH_LABEL + "&nbsp;-&nbsp;" + hexEditorPanel.FORMAT_ADDRESS + "&nbsp;(%d&nbsp;bytes)" + "</html>",
				hexEditorPanel.addressToString(firstAddress),
				hexEditorPanel.addressToString(lastAddress),
				lastAddress - firstAddress + 1
				);
		}

		statusBarLabel.setText(text);
	}

	/**
	 * Used in the title of the save-selection dialog. It is "" when nothing is selected.
	 */
	String selectionToString() {
		HexEditorPanel hexEditorPanel = getCurrentPanel();

		int firstAddress = hexEditorPanel.getFirstSelectedAddress();
		if (firstAddress < 0) {
			return "";
		}

		int lastAddress = hexEditorPanel.getLastSelectedAddress();
		if (firstAddress == lastAddress) {
			return hexEditorPanel.addressToString(firstAddress);
		} else {
			return hexEditorPanel.addressToString(firstAddress) + " - " + hexEditorPanel.addressToString(lastAddress) + " (" + (lastAddress - firstAddress + 1) + " bytes)";
		}
	}

	/**
	 * Save reuses the file last saved or loaded for the current panel and opens a chooser when
	 * there is none. ROM files ending in ".ips" are saved as a patch. Save As always opens a
	 * chooser, and it also covers the additional panels. Errors are shown in a message dialog.
	 */
	public JMenu makeMenuFile(final Window parent) {
		JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic('f');
		final MenuItem menuItemSave = new MenuItem("Save", 's');
		menuFile.add(menuItemSave);
		menuItemSave.setAction(new AbstractAction(menuItemSave.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						HexEditorPanel currentPanel = getCurrentPanel();
						if (currentPanel == romPanel) {
							if(romFile == null) {
								showSaveROMFileChooser(parent);
							} else {
								if(romFile.getName().toLowerCase().endsWith(".ips")) {
									saveIPS(romFile);
								} else {
									saveROM(romFile);
								}
							}
						} else if (currentPanel == ramPanel) {
							if (ramFile == null) {
								showSaveRAMFileChooser(parent);
							} else {
								saveRAM(ramFile);
							}
						} else if (currentPanel == vramPanel) {
							if(vramFile == null) {
								showSaveVRAMFileChooser(parent);
							} else {
								saveVRAM(vramFile);
							}
						} else if (currentPanel == sramPanel) {
							if(sramFile == null) {
								showSaveSRAMFileChooser(parent);
							} else {
								saveSRAM(sramFile);
							}
						} else if (currentPanel == palPanel) {
							if (palFile == null) {
								showSavePalettesFileChooser(parent);
							} else {
								savePalettes(palFile);
							}
						}
					} catch (IOException ioe) {
						window.showMessageDialog("An error occured while saving: " + ioe.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemSaveAs = new MenuItem("Save As...", 'a');
		menuFile.add(menuItemSaveAs);
		menuItemSaveAs.setAction(new AbstractAction(menuItemSaveAs.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						HexEditorPanel currentPanel = getCurrentPanel();
						if (currentPanel == romPanel) {
							showSaveROMFileChooser(parent);
						} else if (currentPanel == ramPanel) {
							showSaveRAMFileChooser(parent);
						} else if (currentPanel == vramPanel) {
							showSaveVRAMFileChooser(parent);
						} else if (currentPanel == sramPanel) {
							showSaveSRAMFileChooser(parent);
						} else if (currentPanel == palPanel) {
							showSavePalettesFileChooser(parent);
						} else {
							for (int i = 0; i < additionalPanels.length; i++) {
								if(currentPanel == additionalPanels[i]) {
									showSaveAdditionalMemoryFileChooser(parent, i);
									break;
								}
							}
						}
					} catch (IOException ioe) {
						window.showMessageDialog("An error occured while saving: " + ioe.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		menuItemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));

		final MenuItem menuItemSaveSelectionAs = new MenuItem("Save Selection As...", 'c');
		menuFile.add(menuItemSaveSelectionAs);
		menuItemSaveSelectionAs.setAction(new AbstractAction(menuItemSaveSelectionAs.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						showSaveSelectionFileChooser(parent);
					} catch (IOException ioe) {
						window.showMessageDialog("An error occured while saving: " + ioe.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		menuItemSaveSelectionAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()| InputEvent.ALT_DOWN_MASK));

		menuFile.addSeparator();

		final MenuItem menuItemLoadTable = new MenuItem("Load Table File...", 't');
		menuFile.add(menuItemLoadTable);
		menuItemLoadTable.setAction(new AbstractAction(menuItemLoadTable.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					showTableFileChooser(parent);
				}
			});

		final MenuItem menuItemReloadTable = new MenuItem("Reload Table File");
		menuFile.add(menuItemReloadTable);
		menuItemReloadTable.setAction(new AbstractAction(menuItemReloadTable.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					reloadTable();
				}
			});

		final CheckBoxMenuItem menuItemReloadTableFileOnChange = new CheckBoxMenuItem("Reload Table File On Change", Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
		menuFile.add(menuItemReloadTableFileOnChange);
		menuItemReloadTableFileOnChange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("ReloadTableFileOnChange", Boolean.toString(menuItemReloadTableFileOnChange.isSelected()));
				if (menuItemReloadTableFileOnChange.isSelected()) {
					createTableFileChangeWatcher();
				} else {
					removeTableFileChangeWatcher();
				}

			}
		});

		final MenuItem menuItemUnloadTable = new MenuItem("Unload Table File");
		menuFile.add(menuItemUnloadTable);
		menuItemUnloadTable.setAction(new AbstractAction(menuItemUnloadTable.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					unloadTable();
				}
			});

		// Save is enabled only for panels canSave accepts, worked out each time the menu opens.
		// Everything is enabled again when the menu closes, so the accelerators keep working while
		// it is closed.
		menuFile.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				boolean canSave = canSave();
				menuItemSave.setEnabled(canSave);
				menuItemSaveAs.setEnabled(canSave);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemSave.setEnabled(true);
				menuItemSaveAs.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menuFile;
	}

	public JMenu makeMenuEdit(final Window parent) {
		JMenu menuEdit = new JMenu("Edit");
		menuEdit.setMnemonic('e');
		final MenuItem menuItemUndo = new MenuItem("Undo", 'u');
		menuEdit.add(menuItemUndo);
		menuItemUndo.setAction(new AbstractAction(menuItemUndo.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					undo();
				}
			});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem("Redo", 'r');
		menuEdit.add(menuItemRedo);
		menuItemRedo.setAction(new AbstractAction(menuItemRedo.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					redo();
				}
			});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menuEdit.addSeparator();

		final MenuItem menuItemCopy = new MenuItem("Copy", 'c');
		menuEdit.add(menuItemCopy);
		menuItemCopy.setAction(new AbstractAction(menuItemCopy.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					getCurrentPanel().copyToClipboard();
				}
			});
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemCopyText = new MenuItem("Copy Text", 't');
		menuEdit.add(menuItemCopyText);
		menuItemCopyText.setAction(new AbstractAction(menuItemCopyText.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					getCurrentPanel().copyTextToClipboard();
				}
			});
		menuItemCopyText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.SHIFT_DOWN_MASK));

		final MenuItem menuItemPaste = new MenuItem("Paste", 'p');
		menuEdit.add(menuItemPaste);
		menuItemPaste.setAction(new AbstractAction(menuItemPaste.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					getCurrentPanel().pasteFromClipboard();
				}
			});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menuEdit.addSeparator();

		final MenuItem menuItemFind = new MenuItem("Find...", 'f');
		menuEdit.add(menuItemFind);
		menuItemFind.setAction(new AbstractAction(menuItemFind.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					openFindDialog(parent);
				}
			});
		menuItemFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// The same pattern as the File menu: the items are enabled from the current panel's state
		// when the menu opens and turned back on when it closes.
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(canUndo());
				menuItemRedo.setEnabled(canRedo());
				menuItemCopy.setEnabled(getCurrentPanel().canCopyToClipboard());
				menuItemCopyText.setEnabled(getCurrentPanel().canCopyToClipboard());
				menuItemPaste.setEnabled(getCurrentPanel().canPasteFromClipboard());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemCopy.setEnabled(true);
				menuItemCopyText.setEnabled(true);
				menuItemPaste.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menuEdit;
	}

	public JMenu makeMenuView() {
		JMenu menuView = new JMenu("View");
		menuView.setMnemonic('v');
		Emulicious.addFontMenus(menuView);
		menuView.addSeparator();

		final JCheckBoxMenuItem menuItemShowRegisters = new JCheckBoxMenuItem("Show Registers");
		menuView.add(menuItemShowRegisters);
		// Unchecking stores "false", and checking removes the key. The field drives the
		// annotations, and all tabs are repainted.
		menuItemShowRegisters.setAction(new AbstractAction(menuItemShowRegisters.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!menuItemShowRegisters.isSelected()) {
						Emulicious.getProperties().setProperty("MemoryEditorShowRegisters", "false");

					} else {
						Emulicious.getProperties().remove("MemoryEditorShowRegisters");
					}
					showRegisters = menuItemShowRegisters.isSelected();
					setHideAnnotations(!showRegisters);
					tabbedPane.repaint();
				}
			});

		final JCheckBoxMenuItem menuItemShowLabels = new JCheckBoxMenuItem("Show Labels");
		menuView.add(menuItemShowLabels);
		menuItemShowLabels.setAction(new AbstractAction(menuItemShowLabels.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!menuItemShowLabels.isSelected()) {
						Emulicious.getProperties().setProperty("MemoryEditorShowLabels", "false");

					} else {
						Emulicious.getProperties().remove("MemoryEditorShowLabels");
					}
					showLabels = menuItemShowLabels.isSelected();
					tabbedPane.repaint();
				}
			});

		final JCheckBoxMenuItem menuItemDebuggerHighlighting = new JCheckBoxMenuItem("Show Debugger Highlighting");
		menuView.add(menuItemDebuggerHighlighting);
		menuItemDebuggerHighlighting.setAction(new AbstractAction(menuItemDebuggerHighlighting.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!menuItemDebuggerHighlighting.isSelected()) {
						Emulicious.getProperties().setProperty("MemoryEditorShowDebuggerHighlighting", "false");

					} else {
						Emulicious.getProperties().remove("MemoryEditorShowDebuggerHighlighting");
					}
					showDebuggerHighlighting = menuItemDebuggerHighlighting.isSelected();
					tabbedPane.repaint();
				}
			});

		final JCheckBoxMenuItem menuItemDisplayFileOffsetsForROM = new JCheckBoxMenuItem("Display File Offsets For ROM");
		menuView.add(menuItemDisplayFileOffsetsForROM);
		// Checking stores "true", and unchecking removes the key. The ROM panel's address column
		// switches at once.
		menuItemDisplayFileOffsetsForROM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForROM.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (menuItemDisplayFileOffsetsForROM.isSelected()) {
						Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForROM", "true");
					} else {
						Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForROM");
					}
					romPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForROM.isSelected());
				}
			});

		final JCheckBoxMenuItem menuItemDisplayFileOffsetsForSRAM = new JCheckBoxMenuItem("Display File Offsets For SRAM");
		menuView.add(menuItemDisplayFileOffsetsForSRAM);
		menuItemDisplayFileOffsetsForSRAM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForSRAM.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (menuItemDisplayFileOffsetsForSRAM.isSelected()) {
						Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForSRAM", "true");
					} else {
						Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForSRAM");
					}
					if (sramPanel != null) {
						sramPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForSRAM.isSelected());
					}
				}
			});

		// Every check state is read again from the properties each time the menu opens, where a
		// missing key counts as false.
		menuView.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemShowRegisters.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters")));
				menuItemShowLabels.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels")));
				menuItemDebuggerHighlighting.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting")));
				menuItemDisplayFileOffsetsForROM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
				menuItemDisplayFileOffsetsForSRAM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		return menuView;
	}

	public JMenu makeMenuNavigate(final Window parent) {
		JMenu menuEdit = new JMenu("Navigate");
		menuEdit.setMnemonic('n');
		final MenuItem menuItemGoTo = new MenuItem("Go To", 'g');
		menuEdit.add(menuItemGoTo);
		menuItemGoTo.setAction(new AbstractAction(menuItemGoTo.getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					openGoToDialog(parent);
				}
			});
		menuItemGoTo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		return menuEdit;
	}

	/**
	 * Strips whitespace and adds a leading zero to odd-length input, so "123" becomes "0123". With
	 * true, the bytes are taken from the end, giving chars 0x23, 0x01. With false they are taken
	 * in order, giving 0x01, 0x23. Input that is not hex returns null. Each byte becomes one char,
	 * as in MemoryCharSequence.
	 */
	private static String hexToText(String findHistoryElement, boolean bigOrLittleEndian) {
		String hex = findHistoryElement.replaceAll("\\s", "");
		if (hex.length() % 2 != 0) { // assume leading zeros are omitted
			hex = "0" + hex;
		}
		String arg = "";

		try {
			if (bigOrLittleEndian) { // humanly readable order
				for (int i = hex.length()-2; i >= 0; i = i-2) {
					arg += (char)Integer.parseInt(hex.substring(i, i+2), 16);
				}
			} else { // reversed order
				for (int i = 0; i < hex.length(); i = i+2) {
					arg += (char)Integer.parseInt(hex.substring(i, i+2), 16);
				}
			}
		} catch (NumberFormatException nfe) {

			return null;
		}
		return arg;

	}

	/**
	 * The csOrLE argument picks the byte order for hexToText. The byte search itself then always
	 * runs case-sensitive and ignores the table.
	 */
	String findPrevHex(String findHistoryElement, boolean csOrLE, boolean wholeWord, boolean regEx, boolean wrapSearch) {
		String arg = hexToText(findHistoryElement, csOrLE);
		if (arg == null) {
			return "Input invalid";
		}

		return findPrev(arg, true, false, wholeWord, regEx, wrapSearch);
	}

	String findPrev(String arg, boolean csOrLE, boolean table, boolean wholeWord, boolean regEx, boolean wrapSearch) {
		return getCurrentPanel().findPrev(arg, csOrLE, table, wholeWord, regEx, wrapSearch);
	}

	/**
	 * Works like findPrevHex, but forwards with the includeSelection rule. Note that wrapSearch
	 * comes before wholeWord here.
	 */
	String findNextHex(String findHistoryElement, boolean csOrLE, boolean wrapSearch, boolean wholeWord, boolean regEx, boolean includeSelection) {
		String arg = hexToText(findHistoryElement, csOrLE);
		if (arg == null) {
			return "Input invalid";
		}

		return findNext(arg, true, false, wrapSearch, wholeWord, regEx, includeSelection);
	}

	String findNext(String arg, boolean csOrLE, boolean table, boolean wrapSearch, boolean wholeWord, boolean regEx, boolean includeSelection) {
		return getCurrentPanel().findNext(arg, csOrLE, table, wrapSearch, wholeWord, regEx, includeSelection);
	}

	/**
	 * Without the whole-word or regex option, it uses a plain index search from StringUtilities.
	 * Whole word alone quotes the needle and wraps it in \b. A regex is used as written, with \b
	 * added when whole word is also set. An invalid regex throws PatternSyntaxException, and
	 * Matcher.find(int) throws IndexOutOfBoundsException for an index below 0 or past the end.
	 */
	static int indexOfRegEx(CharSequence haystack, String needle, boolean csOrLE, boolean attachWordBoundaries, boolean regEx, int index) {
		if (attachWordBoundaries || regEx) {
			Pattern pattern;
			if (!regEx) {
				pattern = Pattern.compile("\\b" + Pattern.quote(needle) + "\\b", csOrLE ? 0 : Pattern.CASE_INSENSITIVE);

			} else if (attachWordBoundaries) {
				if (csOrLE) {
					pattern = Pattern.compile("\\b" + needle + "\\b");
				} else {
					pattern = Pattern.compile("\\b" + needle + "\\b", Pattern.CASE_INSENSITIVE);
				}
			} else {
				if (csOrLE) {
					pattern = Pattern.compile(needle);
				} else {
					pattern = Pattern.compile(needle, Pattern.CASE_INSENSITIVE);
				}
			}

			Matcher matcher = pattern.matcher(haystack);
			if (matcher.find(index)) {
				return matcher.start();
			} else {
				return -1;
			}
		} else {
			if (csOrLE) {
				return StringUtilities.indexOf(haystack, needle, index);
			} else {
				return StringUtilities.indexOfIgnoreCase(haystack, needle, index);
			}
		}
	}

	/**
	 * Pattern matches are limited to the region from 0 up to index. Matches are found left to
	 * right and the start of the last one is kept, so a match has to end before index. findPrev
	 * passes the selection start minus one as the index.
	 */
	private static int lastIndexOfRegEx(CharSequence haystack, String needle, boolean csOrLE, boolean attachWordBoundaries, boolean regEx, int index) {
		if (attachWordBoundaries || regEx) {
			Pattern pattern;
			if (!regEx) {
				pattern = Pattern.compile("\\b" + Pattern.quote(needle) + "\\b", csOrLE ? 0 : Pattern.CASE_INSENSITIVE);

			} else if (attachWordBoundaries) {
				if (csOrLE) {
					pattern = Pattern.compile("\\b" + needle + "\\b");
				} else {
					pattern = Pattern.compile("\\b" + needle + "\\b", Pattern.CASE_INSENSITIVE);
				}
			} else {
				if (csOrLE) {
					pattern = Pattern.compile(needle);
				} else {
					pattern = Pattern.compile(needle, Pattern.CASE_INSENSITIVE);
				}
			}

			int lastIndex = -1;
			Matcher matcher = pattern.matcher(haystack);
			matcher.region(0, index);
			while (matcher.find()) {
				lastIndex = matcher.start();
			}

			return lastIndex;
		} else {
			if (csOrLE) {
				return StringUtilities.lastIndexOf(haystack, needle, index);
			} else {
				return StringUtilities.lastIndexOfIgnoreCase(haystack, needle, index);
			}
		}
	}

	public int getFirstSelectedAddress() {
		return getCurrentPanel().getFirstSelectedAddress();
	}

	/**
	 * Returns the view of the selected tab's scroll pane. With no tab selected, it falls back to
	 * the custom tab component at index 0.
	 */
	HexEditorPanel getCurrentPanel() {
		JScrollPane jsp = (JScrollPane) tabbedPane.getSelectedComponent();
		return jsp != null ? (HexEditorPanel)jsp.getViewport().getView() : (HexEditorPanel)tabbedPane.getTabComponentAt(0);
	}

	boolean canUndo() {
		return changeWatcher.canUndo();
	}

	boolean canRedo() {
		return changeWatcher.canRedo();
	}

	void undo() {
		changeWatcher.undo();
	}

	void redo() {
		changeWatcher.redo();
	}

	/**
	 * The CPU tab is not listed, so it cannot be saved. Additional panels are checked first by
	 * identity.
	 */
	boolean canSave() {
		HexEditorPanel hexEditorPanel = getCurrentPanel();
		for (int i = 0; i < additionalPanels.length; i++) {
			if(hexEditorPanel == additionalPanels[i]) {
				return true;
			}
		}
		return hexEditorPanel == romPanel  ||
			   hexEditorPanel == ramPanel  ||
			   hexEditorPanel == vramPanel ||
			   hexEditorPanel == sramPanel ||
			   hexEditorPanel == palPanel;
	}

	/**
	 * The address is produced when the clipboard data is requested, not when copied, so it
	 * reflects the selection at paste time. It is written in lower-case hex with no padding.
	 */
	void copySelectedAddressToClipboard() {
		Transferable contents = new Transferable() {

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavour) {
					return DataFlavor.stringFlavor.equals(flavour);
				}

				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[]{DataFlavor.stringFlavor};
				}

				@Override
				public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException, IOException {
					if (!isDataFlavorSupported(flavour)) {
						throw new UnsupportedFlavorException(flavour);
					} else {
						return Integer.toHexString(getCurrentPanel().getFirstSelectedAddress());
					}
				}
			};

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
	}

	public void openFindDialog(Window parent) {
		FindDialog.open(parent, this);
	}

	/**
	 * Jumps as the user types. "bank:address" is parsed as hex. Plain hex uses bank -1 on the ROM
	 * and CPU tabs, which means the address as is, and bank 0 elsewhere. Example: "2:4000" on ROM
	 * selects model.mapAddress(0x4000, 2). Text that is not hex, or that has more than one colon,
	 * is looked up as a label.
	 */
	public void openGoToDialog(Window parent) {
		HexEditorPanel currentPanel = getCurrentPanel();
		LabelProvider labelProvider = currentPanel.getLabelProvider();
		List<String> list = labelProvider != null ? LabelProviderUtilities.getAllLabels(labelProvider, currentPanel.getMemoryLength(), AnonymousLabelRejector.getInstance()) : Collections.emptyList();
		final int firstSelectedAddress = currentPanel.getFirstSelectedAddress();
		if (GoToDialog.open(parent, "Enter Address (HEX) or label:", list, new DocumentListener() {

			private String prevText;

			@Override
			public void insertUpdate(DocumentEvent e) {
				Document document = e.getDocument();
				try {
					String text = document.getText(0, document.getLength());
					// Skips text that has not changed, so repeated insert events for the same text
					// do not jump again.
					if (!text.equals(prevText)) {
						try {
							String[] arr = text.split(":");
							if (arr.length > 2) {
								throw new NumberFormatException();
							}
							int bank;
							if (arr.length == 2) {
								bank = Integer.parseInt(arr[0], 16);
							} else {
								bank = currentPanel == romPanel || currentPanel == cpuPanel ? -1 : 0; // -1: default bank
							}
							int address = Integer.parseInt(arr.length == 2 ? arr[1] : text, 16);
							currentPanel.goTo(address, bank);
						} catch (NumberFormatException nfe) {
							int address = LabelProviderUtilities.getLabelAddress(labelProvider, currentPanel.getMemoryLength(), text);
							if (address >= 0) {
								currentPanel.setSelectedAddress(address);
							}
						}
					}
					prevText = text;
				} catch (BadLocationException e1) {
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

		}) == null) {
			// A null result from the dialog means it was cancelled, so the selection goes back to
			// where it was before.
			currentPanel.setSelectedAddress(firstSelectedAddress); // undo changes
		}
	}

	public static void openROMaddress(Window parent, MemoryEditorModel model, int firstAddress, int lastAddress) {
		// Passing true for doSelectTabByName skips restoring the saved tab, so the range selected
		// next decides which tab is shown.
		open(parent, model, true, false);
		window.getEditor().romPanel.setSelectedAddress(firstAddress, lastAddress);
	}

	public static void openRAMaddress(Window parent, MemoryEditorModel model, int firstAddress, int lastAddress) {
		open(parent, model, true, false);
		window.getEditor().ramPanel.setSelectedAddress(firstAddress, lastAddress);
	}

	public static void openSRAMaddress(Window parent, MemoryEditorModel model, int firstAddress, int lastAddress) {
		// The window is opened before sramPanel is read, so it exists here.
		open(parent, model, true, false);
		if (window.getEditor().sramPanel != null) { // to avoid crash when no SRAM is present
			window.getEditor().sramPanel.setSelectedAddress(firstAddress, lastAddress);
		}
	}

	public static void openVRAMaddress(Window parent, MemoryEditorModel model, int firstAddress, int lastAddress) {
		open(parent, model, true, false);
		window.getEditor().vramPanel.setSelectedAddress(firstAddress, lastAddress);
	}

	public static void openAddressAdditionalMemory(Window parent, MemoryEditorModel model, String locationName, int firstAddress, int lastAddress) {
		// Names match without regard to case. An unknown name opens nothing.
		int index = indexOfAdditionalMemory(model, locationName);
		if (index >= 0) {
			open(parent, model, true, false);
			window.getEditor().additionalPanels[index].setSelectedAddress(firstAddress, lastAddress);
		}
	}

	private static int indexOfAdditionalMemory(MemoryEditorModel model, String locationName) {
		for (int i = 0; i < model.getAdditionalMemoryModels().length; ++i) {
			if (model.getAdditionalMemoryModels()[i].getName().equalsIgnoreCase(locationName)) {
				return i;
			}
		}
		return -1;
	}

	public static void open(Window parent, MemoryEditorModel model, boolean doNotShow) {
		open(parent, model, false, doNotShow);
	}

	/**
	 * A new window is always shown. doNotShow only keeps an existing hidden window hidden. The
	 * refresh timer restarts whenever the window ends up showing.
	 */
	private static void open(Window parent, MemoryEditorModel model, boolean doSelectTabByName, boolean doNotShow) {
		if (window == null) {
			window = new MemoryEditorWindow(parent, model, doSelectTabByName, Emulicious.isUseFrames());
			window.setVisible(true);
		} else if (!doNotShow) {
			window.setVisible(true);
		}
		if (window.isShowing()) {
			window.refreshTimer.restart();
		}
	}

	public static void systemUpdated() {
		// Does nothing until a window exists. Otherwise it rebuilds the editor for the current
		// system and restores the tab.
		if(window != null) {
			window.updateModel();
		}
	}

	public String getNameOfSelectedTab() { // needed for restoring
		int i = tabbedPane.getSelectedIndex();
		// The '*' is stripped so the saved name matches the tab whether or not it is marked as
		// modified.
		return tabbedPane.getTitleAt(i).replace("*", "");
	}

	/**
	 * The tab name is compared with '*' removed. cursor holds "x,y,width,height" as written by
	 * getTabVisibleRect. The scroll is deferred with invokeLater so it runs after the newly
	 * selected tab has been laid out. A name that matches no tab does nothing.
	 */
	public void selectTabByName(String name, String cursor, int address) {
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			if (tabbedPane.getTitleAt(i).replace("*", "").equals(name)) {
				tabbedPane.setSelectedIndex(i);
				getCurrentPanel().setSelectedAddress(address);
				if (cursor != null) {
					final String[] coords = cursor.split(",");
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							getCurrentPanel().scrollRectToVisible(new Rectangle(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), Integer.parseInt(coords[3])));
						}
					});
				}
				return;
			}
		}
	}

	public String getTabVisibleRect() { // needed for restoring
		Rectangle rect = getCurrentPanel().getVisibleRect();
		return	 "" + rect.x	     + "," + rect.y		 	  + "," +
					  rect.width + "," + rect.height;
	}

	/**
	 * Adds up the header heights of all tabs as the current UI places them, which doLayout
	 * compares with the pane's height.
	 */
	int calcMinimumTabHeaderHeight() {
		int tabHeaderHeight = 0;
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			tabHeaderHeight += tabbedPane.getUI().getTabBounds(tabbedPane, i).height;
		}
		return tabHeaderHeight;
	}

	/**
	 * Every panel except SRAM must exist. The status text is blanked and rebuilt so it picks up
	 * the new colour.
	 */
	public void setEditorForeground(Color foreground) {
		romPanel.setForeground(foreground);
		ramPanel.setForeground(foreground);
		cpuPanel.setForeground(foreground);
		palPanel.setForeground(foreground);
		vramPanel.setForeground(foreground);
		if (sramPanel != null) {
			sramPanel.setForeground(foreground);
		}
		for (HexEditorPanel panel : additionalPanels) {
			panel.setForeground(foreground);
		}
		statusBarLabel.setText(" ");
		updateStatusBar();
	}

	public void setEditorBackground(Color background) {
		romPanel.setBackground(background);
		ramPanel.setBackground(background);
		cpuPanel.setBackground(background);
		palPanel.setBackground(background);
		vramPanel.setBackground(background);
		if (sramPanel != null) {
			sramPanel.setBackground(background);
		}
		for (HexEditorPanel panel : additionalPanels) {
			panel.setBackground(background);
		}
	}

	/**
	 * Only stored. The colour models read these fields on the next paint, so nothing is repainted
	 * here.
	 */
	public void setSelectionForeground(Color c) {
		selectionForeground = c;
	}

	public void setSelectionBackground(Color c) {
		selectionBackground = c;
	}

	/**
	 * Stores the window's geometry, open state and editor position, saves the find options, and
	 * stops the timer. After the editor updates its state, both windows are disposed and the
	 * statics cleared, so the next open builds everything anew.
	 */
	public static void close() {
		if(window != null) {
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"Open", window.isVisible()+"");
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"X", window.getX()+"");
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"Y", window.getY()+"");
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"Width", window.getWidth()+"");
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"Height", window.getHeight()+"");
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedTab", window.getEditor().getNameOfSelectedTab());
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"TabVisibleRect", window.getEditor().getTabVisibleRect());
			Emulicious.getProperties().setProperty("Window"+MemoryEditor.class.getSimpleName()+"SelectedAddress", window.getEditor().getFirstSelectedAddress()+"");

			if (findDialog != null) {
				findDialog.saveState(Emulicious.getProperties());
			}
			window.refreshTimer.stop();
			window.editor.updateModel(); // updates states before closing
			window.dispose();
			window = null;

			if (findDialog != null) {
				findDialog.dispose() ;
			}
			findDialog = null;
		}
	}

	/**
	 * Starts in the last table's folder, or else the ROM's folder. The filter accepts folders and
	 * names ending in "tbl", with or without a dot. An approved file replaces the table and
	 * resizes the symbol columns.
	 */
	private void showTableFileChooser(Component parent) {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if (tableFile != null) {
			currentDirectory = tableFile.getParentFile();
		}

		JFileChooser tableFileChooser = new FileChooser(currentDirectory);
		tableFileChooser.setSelectedFile(tableFile);
		tableFileChooser.setDialogTitle("Load Table File...");
		tableFileChooser.setAcceptAllFileFilterUsed(false);
		tableFileChooser.setFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Table files (*.tbl)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith("tbl") || f.isDirectory()) {
						return true;
					}
					return false;
				}
			});

		if (tableFileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			table = loadTable(tableFileChooser.getSelectedFile());
			updateCharWidth(table != null ? table.values() : null);
		}
	}

	/**
	 * Suggests the ROM's name with its extension replaced, so "game.gb" becomes "game.pal", unless
	 * a palette file was saved before. The same pattern is used for SRAM, VRAM and RAM.
	 */
	private void showSavePalettesFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(palFile != null) {
			currentDirectory = palFile.getParentFile();
		}

		JFileChooser jFileChooser = new FileChooser(currentDirectory);
		jFileChooser.setDialogTitle("Save Palettes As...");
		jFileChooser.setAcceptAllFileFilterUsed(false);
		jFileChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "Palette files (*.pal)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".pal") || f.isDirectory())
						return true;
					return false;
				}
			});

		if (palFile != null) {
			jFileChooser.setSelectedFile(palFile);
		} else {
			String filename = Emulicious.getROMfile().getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			jFileChooser.setSelectedFile(new File(filename + ".pal"));
		}

		if (jFileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			savePalettes(jFileChooser.getSelectedFile());
		}
	}

	private void showSaveSRAMFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(sramFile != null) {
			currentDirectory = sramFile.getParentFile();
		}

		JFileChooser sramChooser = new FileChooser(currentDirectory);
		sramChooser.setDialogTitle("Save SRAM As...");
		sramChooser.setAcceptAllFileFilterUsed(false);
		sramChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "SRAM files (*.sav)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".sav") || f.isDirectory())
						return true;
					return false;
				}
			});

		if (sramFile != null) {
			sramChooser.setSelectedFile(sramFile);
		} else {
			String filename = Emulicious.getROMfile().getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			sramChooser.setSelectedFile(new File(filename + ".sav"));
		}

		if (sramChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			saveSRAM(sramChooser.getSelectedFile());
		}
	}

	private void showSaveVRAMFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(vramFile != null) {
			currentDirectory = vramFile.getParentFile();
		}

		JFileChooser vramChooser = new FileChooser(currentDirectory);
		vramChooser.setDialogTitle("Save VRAM As...");
		vramChooser.setAcceptAllFileFilterUsed(false);
		vramChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "VRAM files (*.vrm)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".vrm") || f.isDirectory())
						return true;
					return false;
				}
			});

		if (vramFile != null) {
			vramChooser.setSelectedFile(vramFile);
		} else {
			String filename = Emulicious.getROMfile().getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			vramChooser.setSelectedFile(new File(filename + ".vrm"));
		}

		if (vramChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			saveVRAM(vramChooser.getSelectedFile());
		}
	}


	private void showSaveRAMFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(ramFile != null) {
			currentDirectory = ramFile.getParentFile();
		}

		JFileChooser ramChooser = new FileChooser(currentDirectory);
		ramChooser.setDialogTitle("Save RAM As...");
		ramChooser.setAcceptAllFileFilterUsed(false);
		ramChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "RAM files (*.ram)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".ram") || f.isDirectory())
						return true;
					return false;
				}
			});

		if (ramFile != null) {
			ramChooser.setSelectedFile(ramFile);
		} else {
			String filename = Emulicious.getROMfile().getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			ramChooser.setSelectedFile(new File(filename + ".ram"));
		}

		if (ramChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			saveRAM(ramChooser.getSelectedFile());
		}
	}


	/**
	 * Suggests an ".ips" name by default. The chosen name's extension decides between a patch and
	 * a full ROM image.
	 */
	private void showSaveROMFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(romFile != null) {
			currentDirectory = romFile.getParentFile();
		}

		JFileChooser romChooser = new FileChooser(currentDirectory);
		romChooser.setDialogTitle("Save ROM As...");
		romChooser.setAcceptAllFileFilterUsed(false);
		romChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "All supported files (*.sms;*.gg;*.gb;*.gbc;*.ips)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".sms") || f.getName().toLowerCase().endsWith(".gg") || f.getName().toLowerCase().endsWith(".gb") || f.getName().toLowerCase().endsWith(".gbc") || f.getName().toLowerCase().endsWith(".ips") || f.isDirectory())
						return true;
					return false;
				}
			});

		if (romFile != null) {
			romChooser.setSelectedFile(romFile);
		} else {
			String filename = Emulicious.getROMfile().getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			romChooser.setSelectedFile(new File(filename + ".ips"));
		}

		if (romChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			if (romChooser.getSelectedFile().getName().toLowerCase().endsWith(".ips")) {
				saveIPS(romChooser.getSelectedFile());
			} else {
				saveROM(romChooser.getSelectedFile());
			}
		}
	}

	/**
	 * Starts in the ROM save folder. The chosen file is not remembered, so every save asks again.
	 */
	private void showSaveAdditionalMemoryFileChooser(Component parent, final int index) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(romFile != null) {
			currentDirectory = romFile.getParentFile();
		}

		JFileChooser chooser = new FileChooser(currentDirectory);
		chooser.setDialogTitle("Save " + additionalMemoryModels[index].getName() + " As...");

		FileFilter binFilter = new FileFilter() {
				@Override
				public String getDescription() {
					return "Binary files (*.bin)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".bin") || f.isDirectory())
						return true;
					return false;
				}
			};
		chooser.addChoosableFileFilter(binFilter);
		chooser.setFileFilter(binFilter);


		String filename = Emulicious.getROMfile().getName();
		filename = filename.substring(0, filename.lastIndexOf('.'));
		chooser.setSelectedFile(new File(filename + ".bin"));

		if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			saveAdditionalMemory(chooser.getSelectedFile(), index);
		}
	}

	private void showSaveSelectionFileChooser(Component parent) throws IOException {
		File currentDirectory = Emulicious.getROMfile().getParentFile();
		if(romFile != null) {
			currentDirectory = romFile.getParentFile();
		}

		JFileChooser chooser = new FileChooser(currentDirectory);

		String currentTabName = getNameOfSelectedTab();
		chooser.setDialogTitle("Save " + currentTabName + " Selection (" + selectionToString() + ") As...");

		FileFilter binFilter = new FileFilter() {
				@Override
				public String getDescription() {
					return "Binary files (*.bin)";
				}

				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".bin") || f.isDirectory())
						return true;
					return false;
				}
			};
		chooser.addChoosableFileFilter(binFilter);
		chooser.setFileFilter(binFilter);


		String filename = Emulicious.getROMfile().getName();
		filename = filename.substring(0, filename.lastIndexOf('.'));
		chooser.setSelectedFile(new File(filename + ".bin"));

		if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			saveSelection(chooser.getSelectedFile());
		}
	}

	/**
	 * The palette bytes are copied one at a time through the model into an array before being
	 * written.
	 */
	private void savePalettes(File file) throws IOException {
		int[] array = new int[model.getNumberOfPaletteBytes()];
		for (int i = 0; i < array.length; i++) {
			array[i] = model.getPaletteByte(i);
		}
		saveData(file, array);

		palFile = file;
	}

	private void saveSRAM(File file) throws IOException {
		saveData(file, model.getSRAM());

		sramFile = file;
	}

	private void saveVRAM(File file) throws IOException {
		saveData(file, model.getVRAM());

		vramFile = file;
	}

	private void saveRAM(File file) throws IOException {
		saveData(file, model.getRAM());

		ramFile = file;
	}

	/**
	 * Only ROM and patch saves clear the dirty marker, because only the ROM tab is tracked.
	 */
	private void saveROM(File file) throws IOException {
		saveData(file, model.getROM());

		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	private void saveAdditionalMemory(File file, int index) throws IOException {
		MemoryModel memory = additionalMemoryModels[index];
		int[] array = new int[memory.length()];
		for (int i = 0; i < array.length; i++) {
			array[i] = memory.readByte(i);
		}
		saveData(file, array);
	}

	/**
	 * Overwrites the file. Each int keeps only its low 8 bits, so 0x1FF and -1 are both written as
	 * 0xFF.
	 */
	private static void saveData(File file, int[] data) throws IOException {
		OutputStream fos = new FileOutputStream(file);
		byte[] array = new byte[data.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte)data[i];
		}
		fos.write(array);
		fos.close();
	}

	/**
	 * The patch is built from the current ROM array and the ROM file that was loaded, then written
	 * to the chosen file.
	 */
	private void saveIPS(File file) throws IOException {
		IPS ips = new IPS(model.getROM(), Emulicious.getROMfile());
		ips.writeToFile(file);

		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	/**
	 * Writes exactly the bytes the hex editor reports as selected, each cut to 8 bits. An empty
	 * selection gives an empty file.
	 */
	private void saveSelection(File file) throws IOException {
		OutputStream fos = new FileOutputStream(file);
		int[] selectedBytes = getCurrentPanel().getSelectedBytes();
		byte[] array = new byte[selectedBytes.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte)selectedBytes[i];
		}
		fos.write(array);
		fos.close();
	}

	/**
	 * Every listener receives the event ID, the value and a third argument that is always 0.
	 */
	protected static final void fireOutputAvailable(int eventID, int value) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(eventID, value, 0);
		}
	}

	/**
	 * Duplicates, judged by equals, are ignored. New listeners go first, and the array is rebuilt.
	 */
	public static final void addOutputListener(OutputListener l) {
		if(!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * The array is rebuilt only when the listener was actually in the list.
	 */
	public static final void removeOutputListener(OutputListener l) {
		if (listenerList.remove(l)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}
}
