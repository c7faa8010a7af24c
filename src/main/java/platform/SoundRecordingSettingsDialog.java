/*
 * Modal dialog for choosing which channels to record and the folder for recordings, storing both
 * in the application properties when OK is pressed. A table backed by a private copy of the
 * selection array shows a checkbox per row, row 0 for the sum of channels and row i for channel
 * i-1. OK joins the selections into a comma-separated list of true and false and saves it along
 * with the folder text; Cancel, Escape and closing the window discard changes. The constructor
 * builds and shows the dialog, so it returns only after the dialog closes.
 */
package platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

class SoundRecordingSettingsDialog extends JDialog {

	/* widgets */
	private final JTextField path;

	/* settings for recorder channels */
	private final boolean[] channelsToRecord;

	public SoundRecordingSettingsDialog(final JFrame owner, final SoundOutput soundOutput, boolean[] channelsToRecord) {
		super(owner, Emulicious.TITLE + " - Sound Recording Settings", true);

		// The copy leaves the caller's array unchanged and has one entry per table row, channel
		// count plus one for the sum; rows beyond the given array start false.
		this.channelsToRecord = Arrays.copyOf(channelsToRecord, soundOutput.getChannelNames().length + 1);

		setIconImages(owner.getIconImages());
		
		/* channellist */
		
		final JTable table = new JTable(
			new AbstractTableModel() {

				private final String[] COLUMN_NAMES = new String[] { "", "Channel Name" };

				public int getColumnCount() {
					return COLUMN_NAMES.length;
				}

				public String getColumnName(int column) {
					return COLUMN_NAMES[column];
				}

				public Class<?> getColumnClass(int column) {
					return column == 0 ? Boolean.class : String.class;
				}

				public int getRowCount() {
					return soundOutput.getChannelNames().length + 1;
				}

				public Object getValueAt(int row, int column) {
					if (column == 0)
						return SoundRecordingSettingsDialog.this.channelsToRecord[row];
					else
						return row == 0 ? "Sum of Channels" : soundOutput.getChannelNames()[row - 1];
				}

				@Override
				public boolean isCellEditable(int row, int column) {
					return column == 0 ? true : false;
				}

				@Override
				public void setValueAt(Object value, int row, int column) {
					if (column == 0) {
						boolean checked = value == Boolean.TRUE;
						// Clearing a box is accepted only while another row is still checked, so
						// at least one row stays selected; with only row 0 checked, unchecking it
						// is ignored.
						if (!checked) {
							for (int i = 0; i < SoundRecordingSettingsDialog.this.channelsToRecord.length; i++) {
								if (i != row && SoundRecordingSettingsDialog.this.channelsToRecord[i]) {
									/* do not allow to de-select all channels */
									SoundRecordingSettingsDialog.this.channelsToRecord[row] = false;
									return;
								}
							}
						} else
							SoundRecordingSettingsDialog.this.channelsToRecord[row] = true;
					}
				}
			})
		{
			@Override
			public void updateUI() {
				super.updateUI();
				packColumns();
			}

			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				// Repacks only for events whose row is the header row and whose column is all
				// columns, as sent when the model's structure changes.
				if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == -1 && e.getFirstRow() == -1)
					packColumns();
			}

			// Sizes both columns and the row height from the renderers' preferred sizes.
			private void packColumns() {
				/* don't pack columns as long as there is no table header */
				if (getTableHeader() == null) {
					return;
				}
				// Column 0 is fixed to the checkbox renderer's preferred width.
				int width = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().width;
				TableColumn col = getColumnModel().getColumn(0);
				col.setPreferredWidth(width);
				col.setMaxWidth(width);

				col = getColumnModel().getColumn(1);
				width = 0;
				// Column 1 is capped at the widest channel name plus the intercell spacing.
				for (int row = 0; row < getRowCount(); row++) {
					width = Math.max(width, getCellRenderer(row, 1).getTableCellRendererComponent(this, getValueAt(row, 1), false, false, row, 1).getPreferredSize().width);
				}
				col.setMaxWidth(width + getIntercellSpacing().width);
				col.setPreferredWidth(width + getIntercellSpacing().width);
				// Row height is the taller of the checkbox and the text renderer at row 0.
				setRowHeight(Math.max(getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height, getCellRenderer(0, 1).getTableCellRendererComponent(this, getValueAt(0, 1), false, false, 0, 1).getPreferredSize().height));
			}

			@Override
			public Dimension getPreferredScrollableViewportSize() {
				// Sizes the viewport to the whole table, so the packed dialog shows every row
				// without scrolling.
				return getPreferredSize();
			}
		};
		table.setFillsViewportHeight(true);
		final JScrollPane sp = new JScrollPane(table);
		sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createTitledBorder("Channels to Export")));
		
		add(sp, BorderLayout.WEST);
		
		/* folder path */
		
		JPanel panel2 = new JPanel(new GridLayout(2, 1));
		panel2.add(new JLabel("Folder for Sound Recordings"));
		
		JPanel panel2b = new JPanel();
		panel2.add(panel2b);
		
		// Starts from the configured recordings folder; edits take effect only when OK saves them.
		path = new JTextField(Emulicious.getSoundRecordingsDirectory().getAbsolutePath());
		panel2b.add(path);
		
		JButton pathSearch = new JButton(FileSystemView.getFileSystemView().getSystemIcon(Emulicious.getSoundRecordingsDirectory()));
		pathSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFolderFileChooser(SoundRecordingSettingsDialog.this);
			}
		
		});
		panel2b.add(pathSearch);
		
		add(panel2, BorderLayout.CENTER);
		
		/* ok/cancel */
		
		JPanel p = new JPanel();

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final StringBuilder recorderSetting = new StringBuilder();
				// Writes one entry per row, e.g. true, false, true becomes "true,false,true".
				for (int ch = 0; ch < SoundRecordingSettingsDialog.this.channelsToRecord.length; ch++) {
					if (recorderSetting.length() > 0)
						recorderSetting.append(',');
					recorderSetting.append(SoundRecordingSettingsDialog.this.channelsToRecord[ch]);
				}
				Emulicious.getProperties().setProperty(Emulicious.getSoundRecorderProperty(), recorderSetting.toString());
				
				/* remember the recordings folder */
				Emulicious.getProperties().setProperty("SoundRecordingsDir", path.getText());
				
				
				SoundRecordingSettingsDialog.this.dispose();
			}
		});
		getRootPane().setDefaultButton(ok);
		p.add(ok);

		JButton cancel;
		p.add(cancel = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				SoundRecordingSettingsDialog.this.dispose();
			}
		}));

		// On Mac OS X, once this dialog opens, a zero-size undecorated modal dialog is shown and
		// then disposed.
		if ("Mac OS X".equals(System.getProperty("os.name"))) {
			/* briefly show and dispose an invisible modal dialog once this one is opened */
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					final JDialog dummy = new JDialog(SoundRecordingSettingsDialog.this, true);
					dummy.setUndecorated(true);
					dummy.setSize(0, 0);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dummy.dispose();
						}
					});
					// setVisible blocks because dummy is modal; the dispose queued above runs
					// inside that nested event loop and ends it.
					dummy.setVisible(true);
				}
			});
		}

		// Escape runs the Cancel button's action through the root pane's input and action maps.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancel.getAction());

		add(p, BorderLayout.SOUTH);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/** Opens a chooser to pick the folder for sound recordings. */
	void showFolderFileChooser(Component parent) {

		// The chooser opens in the parent of the folder in the text field, with that folder's name
		// preselected.
		JFileChooser chooser = new JFileChooser(new File(path.getText()).getParentFile());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		chooser.setDialogTitle("Save Sound Recordings To...");
		chooser.setSelectedFile(new File(new File(path.getText()).getName()));
		int returnVal = chooser.showSaveDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Only an approved choice changes the text field; nothing is stored until OK.
			path.setText(chooser.getSelectedFile().getPath());
		}
	}
}
