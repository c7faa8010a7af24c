/*
 * Edits keyboard bindings in a modal table and writes them back to the application's properties
 * only when OK is pressed. The constructor merges the Debugger and main-window defaults into
 * `defaultProperties`. It then seeds the working copy `properties` from the current application
 * values, falling back to those defaults. `KeySettingsTableModel` reads and writes bindings
 * through `keySettings`, and reads and writes the "<id>When" entries directly in `properties`. The
 * scheme combo box either overwrites the working copy with the defaults or loads a `.ini` preset
 * over it. Export stores the working copy to a file. Because the constructor ends with
 * `setVisible(true)`, constructing the dialog blocks until it is closed.
 */
package platform;

import common.FileChooser;
import common.KeySettings;
import common.Properties;
import common.PropertyBasedKeySettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import platform.debugger.Debugger;

public class KeySetupDialog extends JDialog {
    /**
     * Working copy that every edit changes. It is copied into the application's properties only by
     * the OK button.
     */
    private final Properties properties = new Properties();
    /**
     * Source for the "Default" scheme and for Restore Binding. Its key set also defines which
     * commands appear as rows.
     */
    private final Properties defaultProperties = new Properties();
    private final KeySettings keySettings = new PropertyBasedKeySettings(this.properties, "");
    private final JTable table;
    private final KeySettingsTableModel tableModel;
    private final JComboBox<String> schemeSelection = new JComboBox<>(new String[] {
            "Default"
    });
    /**
     * A "When" choice is stored in "<id>When" as its index in this array. For example, "In Main
     * Window" is stored as "1".
     */
    private final String[] WHEN = {
            "In Debugger", "In Main Window", "In Debugger or Main Window"
    };
    private final JComboBox<String> whenSelection = new JComboBox<>(this.WHEN);
    /**
     * Combo box item i+1 corresponds to `schemes[i]`, because item 0 is "Default".
     */
    private File[] schemes;
    /**
     * Set while the combo box items or selection change programmatically, so that the action
     * listener does not load a scheme.
     */
    private boolean refillingSchemes;
    
    public KeySetupDialog(final JFrame parent) {
        super(parent, Emulicious.TITLE + " - Key Setup", true);
        Debugger.loadDefaultKeySettings(this.defaultProperties);
        Emulicious.loadDefaultKeySettings(this.defaultProperties);
        // Category keys get the same prefixes as the property ids, so `getValueAt` can look them
        // up by id.
        Map<String, String> keyCategories = new HashMap<>();
        for (Entry<String, String> k : Debugger.getKeyCategories().entrySet()) {
            keyCategories.put("DebuggerKeys" + k.getKey(), k.getValue());
        }
        for (Entry<String, String> k : Emulicious.getKeyCategories().entrySet()) {
            keyCategories.put("Keys" + k.getKey(), k.getValue());
        }
        // Keys ending in "When" are not rows of their own; they hold the When column of another
        // row. They are still copied into `properties` below.
        List<String> ids = new ArrayList<>(this.defaultProperties.size());
        for (Entry<Object, Object> e : this.defaultProperties.entrySet()) {
            String id = e.getKey().toString();
            if (!id.endsWith("When")) {
                ids.add(id);
            }
            this.properties.put(id, Emulicious.getProperties().getProperty(id, e.getValue().toString()));
        }
        this.tableModel = new KeySettingsTableModel(ids, keyCategories);
        // The table always uses the label font and asks for a viewport as wide as its full
        // preferred width. Its own bindings never handle Escape, so Escape falls through to
        // ancestor key bindings instead of cancelling an edit.
        this.table = new JTable(this.tableModel) {
            @Override
            public void setFont(final Font font) {
                super.setFont(UIManager.getFont("Label.font"));
            }
            
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                Dimension d = super.getPreferredScrollableViewportSize();
                d.width = this.getPreferredSize().width;
                return d;
            }
            
            @Override
            protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition,
                    final boolean pressed) {
                if (e.getKeyCode() != KeyEvent.VK_ESCAPE
                        && super.processKeyBinding(ks, e, condition, pressed)) {
                    return true;
                }
                return false;
            }
        };
        this.table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected,
                    final boolean hasFocus, final int row, final int column) {
                if (column == 0 && value instanceof String) {
                    value = this.idToString((String) value);
                }
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            
            // Strips the prefix and inserts a space wherever a lowercase letter is followed by an
            // uppercase one. For example, "DebuggerKeysRunToCPU" becomes "RunToCPU" and then "Run
            // To CPU". This changes only the display: sorting still uses the raw id.
            private String idToString(final String id) {
                if (id == null || id.isEmpty()) {
                    return "";
                }
                String collapsed = KeySetupDialog.this.stripPrefix(id);
                StringBuilder sb = new StringBuilder(collapsed.length() + 5);
                sb.append(collapsed.charAt(0));
                for (int i = 1; i < collapsed.length(); i++) {
                    if (Character.isUpperCase(collapsed.charAt(i))
                            && Character.isLowerCase(collapsed.charAt(i - 1))) {
                        sb.append(' ');
                    }
                    sb.append(collapsed.charAt(i));
                }
                return sb.toString();
            }
        });
        this.table.setDefaultRenderer(KeyStroke.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected,
                    final boolean hasFocus, final int row, final int column) {
                if (column == 1 && value instanceof KeyStroke) {
                    value = this.keyStrokeToString((KeyStroke) value);
                }
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            
            private String keyStrokeToString(final KeyStroke ks) {
                if (ks == null) {
                    return "";
                }
                // Drops the "pressed " part of `KeyStroke.toString()`, so "ctrl pressed S" shows
                // as "ctrl S".
                return ks.toString().replace("pressed ", "");
            }
        });
        this.table.setFillsViewportHeight(true);
        // When the table forwards the key that starts an edit and the field has no focus yet, the
        // field takes focus and replays the event later. This lets the `keyPressed` listener
        // record that first key as the binding.
        JTextField editorTextField = new JTextField() {
            
            @Override
            protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition,
                    final boolean pressed) {
                boolean processed = super.processKeyBinding(ks, e, condition, pressed);
                if (!processed && !this.isFocusOwner()) {
                    // Not focused yet: take the focus and replay the key event
                    this.requestFocusInWindow();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            processKeyEvent(e);
                        }
                    });
                }
                return processed;
            }
        };
        // Inserts only into an empty document and removes only the whole content. The field
        // therefore holds exactly one keystroke string: `setText` replaces it, while typed
        // characters that follow a key press are ignored.
        editorTextField.setDocument(new PlainDocument() {
            @Override
            public void insertString(final int offs, final String str, final AttributeSet a)
                    throws BadLocationException {
                if (this.getLength() == 0) {
                    // For example, "shift pressed F5" is stored as "shift F5".
                    // `KeyStroke.getKeyStroke` later parses that string back as a pressed stroke.
                    super.insertString(offs, str.replace("pressed ", ""), a);
                }
            }
            
            @Override
            public void remove(final int offs, final int len) throws BadLocationException {
                if (offs == 0 && len == this.getLength()) {
                    super.remove(offs, len);
                }
            }
        });
        final DefaultCellEditor editor = new DefaultCellEditor(editorTextField);
        // Each key press overwrites the text with that stroke, and the first key release commits
        // the edit. The committed binding is therefore the last stroke pressed before anything was
        // released.
        editorTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                editorTextField.setText(KeyStroke.getKeyStrokeForEvent(e).toString());
            }
            
            @Override
            public void keyReleased(final KeyEvent e) {
                editor.stopCellEditing();
            }
        });
        // A single click starts editing both the Binding and the When column.
        editor.setClickCountToStart(1);
        this.table.setDefaultEditor(KeyStroke.class, editor);
        // Column 3 (When) is edited with a combo box of the `WHEN` labels.
        TableColumn col = this.table.getColumnModel().getColumn(3);
        DefaultCellEditor editor3 = new DefaultCellEditor(this.whenSelection);
        editor3.setClickCountToStart(1);
        col.setCellEditor(editor3);
        this.table.putClientProperty("terminateEditOnFocusLost", true);
        // The sorter compares raw ids, so the "DebuggerKeys…" rows sort ahead of the "Keys…" rows.
        this.table.setAutoCreateRowSorter(true);
        this.table.getRowSorter().toggleSortOrder(0);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setShowGrid(false);
        // Rows are as tall as the editor field, so an edit in progress fits in its row.
        this.table.setRowHeight(editorTextField.getPreferredSize().height);
        // Minimum width of each column fits its header and all of its cells
        for (int i = 0; i < this.table.getColumnCount(); i++) {
            TableColumn column = this.table.getColumnModel().getColumn(i);
            TableCellRenderer r = column.getHeaderRenderer();
            if (r == null) {
                r = this.table.getTableHeader().getDefaultRenderer();
            }
            Component c = r.getTableCellRendererComponent(this.table, column.getHeaderValue(), false, false, -1, i);
            int width = c.getPreferredSize().width;
            for (int row = 0; row < this.table.getRowCount(); row++) {
                // Intercell spacing is added to the cell widths but not to the header width.
                width = Math.max(width, this.table.getCellRenderer(row, i)
                        .getTableCellRendererComponent(this.table, this.table.getValueAt(row, i), false, false, row, i)
                        .getPreferredSize().width + this.table.getIntercellSpacing().width);
            }
            column.setMinWidth(width);
        }
        JPanel p0 = new JPanel();
        this.add(p0, BorderLayout.NORTH);
        p0.add(new JLabel("Scheme:"));
        this.updateSchemes();
        // No scheme is shown at first. Index -1 fails the `index >= 0` check, so nothing is
        // loaded.
        this.schemeSelection.setSelectedIndex(-1);
        // Re-reads the presets folder each time the list opens. If the item count changed,
        // `updateSchemes` rebuilt the list and cleared the selection. The popup is then reopened
        // later and the previous selection restored with `refillingSchemes` set, so that scheme is
        // not reloaded.
        this.schemeSelection.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                int count = KeySetupDialog.this.schemeSelection.getItemCount();
                final Object selectedItem = KeySetupDialog.this.schemeSelection.getSelectedItem();
                KeySetupDialog.this.updateSchemes();
                if (KeySetupDialog.this.schemeSelection.getItemCount() != count) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            KeySetupDialog.this.schemeSelection.showPopup();
                            if (selectedItem != null) {
                                KeySetupDialog.this.refillingSchemes = true;
                                KeySetupDialog.this.schemeSelection.setSelectedItem(selectedItem);
                                KeySetupDialog.this.refillingSchemes = false;
                            }
                        }
                    });
                }
            }
            
            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            }
            
            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
            }
        });
        this.schemeSelection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Index 0 overwrites every default key with its default value. Other indexes load
                // the preset file over the current values, so keys missing from the file keep
                // their current bindings.
                int index = KeySetupDialog.this.schemeSelection.getSelectedIndex();
                if (index >= 0 && !KeySetupDialog.this.refillingSchemes) {
                    if (index == 0) {
                        KeySetupDialog.this.properties.putAll(KeySetupDialog.this.defaultProperties);
                    } else {
                        try {
                            FileInputStream fis = new FileInputStream(KeySetupDialog.this.schemes[index - 1]);
                            KeySetupDialog.this.properties.load(fis);
                            fis.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Entries change wholesale here, so the whole table is refreshed.
                    KeySetupDialog.this.tableModel.update();
                }
            }
        });
        p0.add(this.schemeSelection);
        JButton exportButton = new JButton("Export Bindings");
        p0.add(exportButton);
        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                KeySetupDialog.this.showExportFileChooser();
            }
        });
        JPanel p1 = new JPanel(new BorderLayout());
        this.add(p1, BorderLayout.CENTER);
        p1.add(new JScrollPane(this.table), BorderLayout.CENTER);
        JPanel p11 = new JPanel();
        p1.add(p11, BorderLayout.SOUTH);
        JButton b11 = new JButton("Restore Binding");
        b11.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(final ActionEvent e) {
                KeySetupDialog.this.restoreSelectedBinding();
            }
        });
        p11.add(b11);
        JButton b12 = new JButton("Unbind");
        b12.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(final ActionEvent e) {
                KeySetupDialog.this.unbindSelectedBinding();
            }
        });
        p11.add(b12);
        JPanel p2 = new JPanel();
        JButton b21 = new JButton("OK");
        b21.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Copies every working entry, including the "When" entries. Cancel and window
                // close discard the working copy.
                Emulicious.getProperties().putAll(KeySetupDialog.this.properties);
                KeySetupDialog.this.dispose();
            }
        });
        this.getRootPane().setDefaultButton(b21);
        p2.add(b21);
        JButton b22 = new JButton(new AbstractAction("Cancel") {
            
            @Override
            public void actionPerformed(final ActionEvent e) {
                KeySetupDialog.this.dispose();
            }
        });
        if ("Mac OS X".equals(System.getProperty("os.name"))) {
            // Once the window is open, briefly show an invisible modal dialog and dispose it again
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(final WindowEvent e) {
                    // A modal `setVisible(true)` runs a nested event loop. The `dispose` queued
                    // just before it runs inside that loop, closes the zero-size dialog and
                    // returns control.
                    final JDialog d = new JDialog(KeySetupDialog.this, true);
                    d.setUndecorated(true);
                    d.setSize(0, 0);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            d.dispose();
                        }
                    });
                    d.setVisible(true);
                }
            });
        }
        p2.add(b22);
        this.add(p2, BorderLayout.SOUTH);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.pack();
        this.setLocationRelativeTo(parent);
        // Blocks here until the modal dialog is disposed.
        this.setVisible(true);
    }
    
    /**
     * Writes the whole working copy, including the "When" entries, to the chosen file. The filter
     * shows `.ini` files and folders. The chosen name is used as entered, and `updateSchemes`
     * lists only names ending in `.ini`.
     */
    void showExportFileChooser() {
        JFileChooser chooser = new FileChooser(Emulicious.getKeyPresetsDir());
        chooser.setDialogTitle("Export Keys...");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return "Debugger Key Bindings (*.ini)";
            }
            
            @Override
            public boolean accept(final File f) {
                if (f.getName().toLowerCase().endsWith(".ini") || f.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile());
                this.properties.store(fos, Emulicious.TITLE + " Key Bindings");
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Does nothing if the presets folder does not exist. The list is rebuilt only when the number
     * of `.ini` files differs from the item count minus "Default". The last 4 characters are cut
     * from each name, so "Classic.ini" appears as "Classic".
     */
    void updateSchemes() {
        File keypresets = Emulicious.getKeyPresetsDir();
        if (keypresets.isDirectory()) {
            this.schemes = keypresets.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.toLowerCase().endsWith(".ini");
                }
            });
            if (this.schemeSelection.getItemCount() - 1 != this.schemes.length) {
                this.refillingSchemes = true;
                this.schemeSelection.removeAllItems();
                this.schemeSelection.addItem("Default");
                for (File f : this.schemes) {
                    this.schemeSelection.addItem(f.getName().substring(0, f.getName().length() - 4));
                }
                this.schemeSelection.setSelectedIndex(-1);
                this.refillingSchemes = false;
            }
        }
    }
    
    /**
     * Removes whichever of the two id prefixes is present. For example, "KeysPause" gives "Pause".
     * Ids with neither prefix come back unchanged.
     */
    String stripPrefix(final String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("DebuggerKeys")) {
            return s.substring("DebuggerKeys".length());
        }
        if (s.startsWith("Keys")) {
            return s.substring("Keys".length());
        }
        return s;
    }
    
    /**
     * Replaces the storage of `DefaultTableModel` with live reads from the dialog. Each model row
     * is an id from `ids`. Column 0 is the raw id, 1 the `KeyStroke` from `keySettings`, 2 the
     * category and 3 the "When" label.
     */
    class KeySettingsTableModel extends DefaultTableModel {
        private final List<String> ids;
        private final Map<String, String> categories;
        private final String[] COLUMNS = {
                "Command", "Binding", "Category", "When"
        };
        
        public KeySettingsTableModel(final List<String> ids, final Map<String, String> categories) {
            super();
            this.ids = ids;
            this.categories = categories;
        }
        
        @Override
        public boolean isCellEditable(final int row, final int column) {
            if (column == 1 || column == 3) {
                return true;
            }
            return false;
        }
        
        @Override
        public void setValueAt(final Object aValue, final int row, final int column) {
            if (aValue == null) {
                return;
            }
            String command = this.ids.get(row);
            // The label is matched against `WHEN` and its index is stored. A label that matches
            // nothing leaves the property unchanged.
            if (column == 3) {
                for (int i = 0; i < KeySetupDialog.this.WHEN.length; i++) {
                    if (KeySetupDialog.this.WHEN[i].equals(aValue.toString())) {
                        KeySetupDialog.this.properties.setProperty(command + "When", Integer.toString(i));
                    }
                }
                return;
            }
            if (column == 1) {
                // `KeyStroke.getKeyStroke` returns null for an empty or unparseable string.
                // Unbind's "" therefore passes a null stroke to `setKeyStroke`.
                KeySetupDialog.this.keySettings.setKeyStroke(command, KeyStroke.getKeyStroke(aValue.toString()));
                this.fireTableRowsUpdated(row, row);
            }
        }
        
        @Override
        public Object getValueAt(final int row, final int column) {
            String command = this.ids.get(row);
            if (column == 0) {
                return command;
            } else if (column == 2) {
                return this.categories.get(command);
            } else if (column == 3) {
                // A missing entry (`NumberFormatException`) or an out-of-range index falls back to
                // "In Debugger".
                try {
                    return KeySetupDialog.this.WHEN[Integer
                            .parseInt(KeySetupDialog.this.properties.getProperty(command + "When"))];
                } catch (Exception e) {
                    return KeySetupDialog.this.WHEN[0];
                }
            }
            return KeySetupDialog.this.keySettings.getKeyStroke(command);
        }
        
        @Override
        public String getColumnName(final int column) {
            return this.COLUMNS[column];
        }
        
        @Override
        public Class<?> getColumnClass(final int column) {
            if (column == 1) {
                return KeyStroke.class;
            }
            return String.class;
        }
        
        @Override
        public int getColumnCount() {
            return this.COLUMNS.length;
        }
        
        @Override
        public int getRowCount() {
            return this.ids != null ? this.ids.size() : 0;
        }
        
        /**
         * Called after `properties` changes outside the table, such as when a scheme is loaded.
         */
        public void update() {
            this.fireTableDataChanged();
        }
    }
    
    void unbindSelectedBinding() {
        int row = this.table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // `JTable.setValueAt` converts the sorted view row to a model row. The empty string
        // becomes a null stroke in `setValueAt`.
        this.table.setValueAt("", row, 1);
    }
    
    void restoreSelectedBinding() {
        int row = this.table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // Column 0 holds the raw id, because only the renderer formats it for display. The default
        // binding string then goes through the same parse as an edit.
        String command = (String) this.table.getValueAt(row, 0);
        this.table.setValueAt(this.defaultProperties.getProperty(command), row, 1);
        // Writes the default "<id>When" value directly. When it is null, nothing changes.
        String when = this.defaultProperties.getProperty(command + "When");
        if (when != null) {
            this.properties.setProperty(command + "When", when);
            this.table.repaint();
        }
    }
}
