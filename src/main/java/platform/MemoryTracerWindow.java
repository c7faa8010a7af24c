/*
 * Shows one tracer window, either a JFrame or a JDialog as Emulicious.isUseFrames() decides, with
 * a tab per memory area listing each index's address and the source MemoryEditorModel recorded for
 * it. The static open, systemUpdated and close methods manage the single shared instance in
 * tracerWindow: open creates and shows it, systemUpdated rebuilds its tabs, and close saves its
 * geometry to the properties, unregisters its output listener and drops it. List rows are computed
 * on demand from the model, so the MemoryTracer output listener only needs to repaint. SourceLabel
 * is a clickable label whose text is split at "see" into two parts that open a memory editor or
 * the debugger.
 */
package platform;

import common.ClickableJLabel;
import common.FileChooser;
import common.MenuItem;
import common.ScreenUtilities;

import components.OutputListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class MemoryTracerWindow {
	
	/**
	 * The one shared window; null until open creates it and again after close disposes it.
	 */
	static MemoryTracerWindow tracerWindow;	
	
	final Window window;
	
	final MemoryEditorModel model;
	
	final JTabbedPane tabbedPane;
	/**
	 * Replaced on every updateTabs call, so the listener and the Enabled handler always reach the
	 * current lists through these fields.
	 */
	JList<String> ram, vram, palettes, sram;
	
	/**
	 * Holds a list for every additional memory model, including those whose tab was not added, so
	 * they are still repainted and enabled.
	 */
	JList<?>[] additionalMemoryModels;
	
	/**
	 * The three output values are ignored; since rows are built lazily in getElementAt, a repaint
	 * is enough to show new trace data.
	 */
	private final OutputListener listener = new OutputListener() {
		@Override
		public void outputAvailable(int first, int second, int third) {
			MemoryTracerWindow.this.ram.repaint();
			MemoryTracerWindow.this.vram.repaint();
			MemoryTracerWindow.this.palettes.repaint();
			MemoryTracerWindow.this.sram.repaint();
			for (JList<?> list: MemoryTracerWindow.this.additionalMemoryModels) list.repaint();
		}
	};
	
	private MemoryTracerWindow(JFrame frame, MemoryEditorModel model, boolean useFrame) {
		// Window has no setTitle or setJMenuBar, so the private helpers below cast to the concrete
		// type chosen here.
		this.window = useFrame ? new JFrame() : new JDialog();
		setTitle(Emulicious.TITLE+" - Memory Tracer");
		window.setIconImages(frame.getIconImages());
		window.setLayout(new BorderLayout());
		this.model = model;

		tabbedPane = new JTabbedPane();
		// Must run before the setEnabled calls below, because it is what creates ram, vram,
		// palettes and sram.
		updateTabs();
		
		tabbedPane.setEnabled(MemoryTracer.isEnabled());
		ram.setEnabled(MemoryTracer.isEnabled());
		vram.setEnabled(MemoryTracer.isEnabled());
		palettes.setEnabled(MemoryTracer.isEnabled());
		sram.setEnabled(MemoryTracer.isEnabled());
		window.add(tabbedPane, BorderLayout.CENTER);
		// Paired with removeOutputListener in close, which is the only place it is unregistered.
		MemoryTracer.addOutputListener(listener);
		
		JCheckBox enabled = new JCheckBox("Enabled", MemoryTracer.isEnabled()); 
		enabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MemoryTracer.setEnabled(enabled.isSelected());
				// Absence of the "MemoryTracer" property, not a "false" value, records the
				// disabled state.
				if (enabled.isSelected()) Emulicious.getProperties().setProperty("MemoryTracer", "true");
				else Emulicious.getProperties().remove("MemoryTracer");
				tabbedPane.setEnabled(MemoryTracer.isEnabled());
				ram.setEnabled(MemoryTracer.isEnabled());
				vram.setEnabled(MemoryTracer.isEnabled());
				palettes.setEnabled(MemoryTracer.isEnabled());
				sram.setEnabled(MemoryTracer.isEnabled());
				for (JList<?> list: additionalMemoryModels) list.setEnabled(MemoryTracer.isEnabled());
			}
		});
		// Boolean.parseBoolean returns false when the property is missing, so file offsets are off
		// by default.
		final JCheckBox displayFileOffsetsForROM = new JCheckBox("Display file offsets for ROM", Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryTracerDisplayFileOffsetsForROM")));
		displayFileOffsetsForROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MemoryTracer.setDisplayFileOffsetsForROM(displayFileOffsetsForROM.isSelected());
				Emulicious.getProperties().setProperty("MemoryTracerDisplayFileOffsetsForROM", Boolean.toString(displayFileOffsetsForROM.isSelected()));
				tabbedPane.repaint();
			}
		});
		JPanel contentPanel = new JPanel(new GridLayout(2, 1));
		contentPanel.add(enabled);
		contentPanel.add(displayFileOffsetsForROM);
		window.add(contentPanel, BorderLayout.NORTH);	
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuFile());
		
		// Saved size and position are only applied when no visible tracer window exists; a
		// NumberFormatException from reading a stored value falls back to pack() or centring on
		// the main frame.
		if (tracerWindow == null || !tracerWindow.isVisible()) {
			try {
				window.setSize(Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Width"), Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Height"));
			} catch (NumberFormatException nfe) {
				window.pack();
			}
			try {
				window.setLocation(Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"X"), Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Y"));
			} catch (NumberFormatException nfe) {
				window.setLocationRelativeTo(frame);
			}
		}
		// If the top-left corner lies on no screen according to ScreenUtilities, the window is
		// centred on the main frame instead.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(frame);
		}
	}
	
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame)window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog)window).setTitle(title);
		}
	}
	
	private void setJMenuBar(JMenuBar bar) {
		if (window instanceof JFrame) {
			((JFrame)window).setJMenuBar(bar);
		} else if (window instanceof JDialog) {
			((JDialog)window).setJMenuBar(bar);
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

	/**
	 * Math.max turns -1 (no tab selected, as on the first call) into 0 so the old selection can be
	 * restored after the tabs are rebuilt.
	 */
	private void updateTabs() {
		int selectedIndex = Math.max(0, tabbedPane.getSelectedIndex());
		tabbedPane.removeAll();
		
		ram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				// RAM rows use sourceToString, while the other lists below use traceToString.
				return model.ramAddressToString(index)+" <- "+model.sourceToString(model.getRAMsource(index));
			}
			@Override
			public int getSize() {
				return model.getRAM().length;
			}
		});
		ram.setCellRenderer(new CellRenderer());
		// Row 0 serves as the prototype so JList sizes every cell from one string instead of
		// measuring each row.
		ram.setPrototypeCellValue(ram.getModel().getElementAt(0));
		tabbedPane.add("RAM", new JScrollPane(ram));
		
		vram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.vramAddressToString(index)+" <- "+model.traceToString(model.getVRAMsource(index));
			}
			@Override
			public int getSize() {
				return model.getVRAM().length;
			}
		});
		vram.setCellRenderer(new CellRenderer());
		vram.setPrototypeCellValue(vram.getModel().getElementAt(0));
		tabbedPane.add("VRAM", new JScrollPane(vram));
		
		palettes = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.palAddressToString(index)+" <- "+model.traceToString(model.getColorSource(index));
			}
			@Override
			public int getSize() {
				return model.getNumberOfPaletteBytes();
			}
		});
		palettes.setCellRenderer(new CellRenderer());
		palettes.setPrototypeCellValue(palettes.getModel().getElementAt(0));
		tabbedPane.add("Palettes", new JScrollPane(palettes));
		
		sram = new JList<String>(new DefaultListModel<String>() {
			@Override
			public String getElementAt(int index) {
				return model.sramAddressToString(index)+" <- "+model.traceToString(model.getSRAMsource(index));
			}
			@Override
			public int getSize() {
				return model.getSRAM().length;
			}
		});
		sram.setCellRenderer(new CellRenderer());
		sram.setPrototypeCellValue(sram.getModel().getElementAt(0));
		tabbedPane.add("SRAM", new JScrollPane(sram));
		
		MemoryEditorModel.MemoryModel[] additionalMemoryModels = model.getAdditionalMemoryModels();
		// Sized to all additional models, not just those that get a tab.
		this.additionalMemoryModels = new JList[additionalMemoryModels.length];
		for (int i = 0; i < additionalMemoryModels.length; i++) {
			final MemoryEditorModel.MemoryModel additionalMemoryModel = additionalMemoryModels[i];
			JList<String> list = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return additionalMemoryModel.addressToString(index)+" <- "
							+additionalMemoryModel.getSource(index);
				}
				@Override
				public int getSize() {
					return additionalMemoryModel.length();
				}
			});
			list.setCellRenderer(new CellRenderer());
			this.additionalMemoryModels[i] = list;
			list.setPrototypeCellValue(list.getModel().getElementAt(0));
			// A tab is added only when the model's first source is non-null; the list is still
			// created and stored either way.
			if (additionalMemoryModel.getSource(0) != null) {
				tabbedPane.add(additionalMemoryModel.getName(), new JScrollPane(list));
			}
			list.setEnabled(MemoryTracer.isEnabled());
		}
		
		// Restores the previous tab only if it still exists; with 6 tabs before and 5 after, a
		// selected index of 5 is dropped and the pane's default selection stays.
		if (selectedIndex < tabbedPane.getTabCount()) tabbedPane.setSelectedIndex(selectedIndex);
	}
	
	/**
	 * Removes the border DefaultListCellRenderer sets on each cell, including the focus border, so
	 * no row is drawn with a border.
	 */
	private class CellRenderer extends DefaultListCellRenderer {		
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (result instanceof JComponent) ((JComponent)result).setBorder(null);
			return result;
		}
	}
	
	private JMenu makeMenuFile() {
		
		JMenu menu = new JMenu("File");
		menu.setMnemonic('f');
		
		{
			MenuItem item = new MenuItem("Save ROM Map As...", 's');
			menu.add(item);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showSaveROMMapFileChooser(window);
				}
			});
			// Uses the platform's menu shortcut modifier with S.
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		menu.addSeparator();

		{
			MenuItem item = new MenuItem("Close", 'l');
			menu.add(item);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only hides the shared window; disposal and saving the geometry happen in
					// close().
					tracerWindow.setVisible( false);
				}
			});
		}
		
		return menu;
	}
	
	/**
	 * Static so callers outside this window can show it with their own parent; it starts in the
	 * ROM file's directory with "ROM Map.txt" proposed, does nothing on cancel, and prints the
	 * stack trace if writing fails.
	 */
	static void showSaveROMMapFileChooser(Component parent) {
		JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
		fileChooser.setDialogTitle("Save ROM Map As...");
		fileChooser.setSelectedFile(new File("ROM Map.txt"));
		int result = fileChooser.showSaveDialog(parent);
		
		if (result == JFileChooser.APPROVE_OPTION) {
			File outputFile = fileChooser.getSelectedFile();
			try {
				MemoryTracer.printROMMap(outputFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public static SourceLabel createSourceLabel() {
		return new SourceLabel();
	}
	
	public static class SourceLabel extends ClickableJLabel {
		/**
		 * Encoded trace value; 0 means no source, in which case no tooltip is shown.
		 */
		private long source;
		
		public void setSource(long value) {
			source = value;
			setText(MemoryTracer.sourceToString(value));
			setToolTipText(value != 0 ? MemoryTracer.traceToString(value) : null);
		}
		
		/**
		 * Part -1 (the " (see " gap) is never clickable, and while the tracer is disabled every
		 * other part is clickable so a click opens the tracer; otherwise part 1 needs a ROM
		 * instruction and any other part a ROM, RAM, SRAM or VRAM source.
		 */
		private boolean canOpenPart(int part) {
			if (part < 0) return false;
			if (!MemoryTracer.isEnabled()) return true;
			
			// The stored value is resolved before the type checks, and openPart resolves it the
			// same way.
			long source = MemoryTracer.resolveTrace(this.source);
			if (part == 1) {
				return MemoryTracer.isRomInstruction(source);
			}
			return MemoryTracer.isRomSource(source) || MemoryTracer.isRamSource(source)
					|| MemoryTracer.isSramSource(source) || MemoryTracer.isVramSource(source);
		}
		
		/**
		 * Part 0 opens the memory editor for the source's area at its address, and part 1 opens
		 * the debugger at the instruction address.
		 */
		private void openPart(int part) {
			if (!canOpenPart(part)) return;
			
			if (!MemoryTracer.isEnabled()) {
				Emulicious.openMemoryTracer();
			} else {
				long source = MemoryTracer.resolveTrace(this.source);
				if (part == 0) {
					if (MemoryTracer.isRomSource(source)) {
						Emulicious.openMemoryEditorROM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isRamSource(source)) {
						Emulicious.openMemoryEditorRAM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isSramSource(source)) {
						Emulicious.openMemoryEditorSRAM(MemoryTracer.getSourceAddress(source));
					} else if (MemoryTracer.isVramSource(source)) {
						Emulicious.openMemoryEditorVRAM(MemoryTracer.getSourceAddress(source));
					}
				} else if (part == 1) {
					if (MemoryTracer.isRomInstruction(source)) {
						Emulicious.openDebugger(MemoryTracer.getInstructionAddress(source));
					}
				}
			}
		}
		
		/**
		 * x is compared with character indexes of the text: with "see" at index 6, indexes 4 to 9
		 * give -1, lower ones give 0 and higher ones give 1.
		 */
		private int partAt(int x) {
			if (!MemoryTracer.isEnabled()) return 0;
			
			int seePos = getText().indexOf("see");
			if (x >= seePos-" (".length() && x < seePos+"see ".length()) return -1;
			if (x < seePos) return 0;
			return 1;
		}
		
		@Override
		protected boolean canClick(int x) {
			return canOpenPart(partAt(x));
		}
		
		@Override
		protected void indexClicked(int x) {
			openPart(partAt(x));
		}
	}
	
	/**
	 * With openOnly set, an existing window is not shown again; a newly created window is always
	 * shown.
	 */
	public static void open(JFrame frame, MemoryEditorModel model, boolean openOnly) {
		if (tracerWindow == null) {
			tracerWindow = new MemoryTracerWindow(frame, model, Emulicious.isUseFrames());
			tracerWindow.setVisible(true);
		} else if (!openOnly) {
			tracerWindow.setVisible(true);
		}
	}
	
	/**
	 * Rebuilds the tabs so list sizes and extra memory tabs follow the current model.
	 */
	static void systemUpdated() {
		if (tracerWindow != null) tracerWindow.updateTabs();
	}
	
	public static void close() {
		if (tracerWindow != null) {
			// Keys are "WindowMemoryTracerWindow" plus Open, X, Y, Width or Height; the
			// constructor reads back the last four.
			Emulicious.getProperties().setProperty("Window"+tracerWindow.getClass().getSimpleName()+"Open", ""+tracerWindow.isVisible());
			Emulicious.getProperties().setProperty("Window"+tracerWindow.getClass().getSimpleName()+"X", ""+tracerWindow.getX());
			Emulicious.getProperties().setProperty("Window"+tracerWindow.getClass().getSimpleName()+"Y", ""+tracerWindow.getY());
			Emulicious.getProperties().setProperty("Window"+tracerWindow.getClass().getSimpleName()+"Width", ""+tracerWindow.getWidth());
			Emulicious.getProperties().setProperty("Window"+tracerWindow.getClass().getSimpleName()+"Height", ""+tracerWindow.getHeight());
			MemoryTracer.removeOutputListener(tracerWindow.listener);
			tracerWindow.dispose();
			tracerWindow = null;
		}
	}
}
