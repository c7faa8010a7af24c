/*
 * Modal dialog that edits the disassembler settings kept in the Emulicious properties, along with
 * the chosen assembler dialect. The constructor builds the dialog, fills each control from the
 * properties and shows it. Because the dialog is modal, setVisible blocks until it closes, so
 * getResult can be read right after construction. OK checks the two size fields and writes every
 * value back; Cancel, Escape and closing the window discard the changes. Two checkboxes are shown
 * only when the dialect saved at opening time is one of the two WLA dialects.
 */
package platform.debugger;

import common.ComponentWrapper;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;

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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import platform.Emulicious;

class DisassemblerSettingsDialog extends JDialog {
    /**
     * Stays false unless OK has stored all settings, so Cancel, Escape or closing the window leave
     * it false.
     */
    boolean result;

    public DisassemblerSettingsDialog(Window w) {
        super(w, Emulicious.TITLE + " - Disassembler Settings", DEFAULT_MODALITY_TYPE);
        setIconImages(w.getIconImages());

        JPanel selectDialectPanel = new JPanel(new BorderLayout());
        selectDialectPanel.add(new JLabel("Assembler Dialect:"), BorderLayout.NORTH);
        final JComboBox<AssemblerDialect> dialect = new JComboBox<>(Emulicious.getAssemblerDialects());
        // Preselects the saved dialect by its index in the list of dialects.
        dialect.setSelectedIndex(Emulicious.indexOfSelectedAssemblerDialect());
        selectDialectPanel.add(dialect, BorderLayout.CENTER);
        add(ComponentWrapper.wrapComponent(selectDialectPanel), BorderLayout.NORTH);

        AssemblerDialect dialectSelection = Emulicious.getSelectedAssemblerDialect();
        // Exact class comparison, so subclasses of the WLA dialects do not count; the check uses
        // the saved selection, not the combo box, so changing the combo box while the dialog is
        // open does not add or remove rows.
        boolean wlaDialect = dialectSelection.getClass() == WlaSmsDialect.class ||
                             dialectSelection.getClass() == WlaGbDialect.class;
        // Nine rows are always shown (block size, upper case, unknown RAM calls, grouping, and
        // five label formats); the two WLA checkboxes add two more, giving 11.
        int numRows = 9;
        if (wlaDialect) {
            numRows += 2;
        }
        JPanel optionsPanel = new JPanel(new GridLayout(numRows, 1));
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel maxDataBlockPanel = new JPanel();
        optionsPanel.add(maxDataBlockPanel);
        // Integer.MAX_VALUE stored here means incbin generation is off; the property must hold an
        // integer, since parseInt fails with NumberFormatException otherwise.
        final String maxDataBlockSize = Emulicious.getProperties().getProperty("MaxDataBlockSize");
        final JTextField textFieldDataBlockMaxSize = new JTextField(maxDataBlockSize, 6);
        final JCheckBox checkBoxCreateBinaries = new JCheckBox("", Integer.parseInt(maxDataBlockSize) < Integer.MAX_VALUE);
        // Unchecking clears and disables the size field; checking enables it and fills in 1024 as
        // the starting value.
        checkBoxCreateBinaries.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textFieldDataBlockMaxSize.setEnabled(checkBoxCreateBinaries.isSelected());
                if (!textFieldDataBlockMaxSize.isEnabled()) {
                    textFieldDataBlockMaxSize.setText("");
                }
                else {
                    textFieldDataBlockMaxSize.setText("1024");
                }
            }
        });
        // Brings the field in line with the checkbox at start, so a disabled field shows empty
        // text rather than Integer.MAX_VALUE.
        textFieldDataBlockMaxSize.setEnabled(checkBoxCreateBinaries.isSelected());
        if (!textFieldDataBlockMaxSize.isEnabled()) {
            textFieldDataBlockMaxSize.setText("");
        }
        maxDataBlockPanel.add(checkBoxCreateBinaries);
        maxDataBlockPanel.add(new JLabel("Generate incbin directives for datablocks larger than: "));
        maxDataBlockPanel.add(textFieldDataBlockMaxSize);

        // Created even when not added to the panel, because the OK handler reads it anyway; when
        // hidden, it writes back the value it was loaded with.
        final JCheckBox checkBoxCreateLinkFile = new JCheckBox("Create WLA DX Linkfile", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerCreateLinkFile")));
        if (wlaDialect) {
            optionsPanel.add(checkBoxCreateLinkFile);
        }

        final JCheckBox checkBoxUseAnonymousLabels = new JCheckBox("Use Anonymous Labels", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseAnonymousLabels")));
        if (wlaDialect) {
            optionsPanel.add(checkBoxUseAnonymousLabels);
        }

        final JCheckBox checkBoxUseUpperCaseMnemonics = new JCheckBox("Use upper case mnemonics", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerUseUpperCaseMnemonics")));
        optionsPanel.add(checkBoxUseUpperCaseMnemonics);

        final JCheckBox checkBoxAllowCallsToUnknownRAM = new JCheckBox("Allow calls to unknown RAM", Boolean.parseBoolean(Emulicious.getProperties().getProperty("DisassemblerAllowCallsToUnknownRAM")));
        optionsPanel.add(checkBoxAllowCallsToUnknownRAM);

        JPanel dsbPanel = new JPanel();
        optionsPanel.add(dsbPanel);
        // Uses the same convention as the block size: Integer.MAX_VALUE means grouping is off, and
        // the property must parse as an integer.
        final String dsbBlockSize = Emulicious.getProperties().getProperty("DisassemblerDsbBlockSize");
        final JTextField textFieldDsbBlockMaxSize = new JTextField(dsbBlockSize, 3);
        final JCheckBox checkBoxGroupBlocksWithSameValue = new JCheckBox("", Integer.parseInt(dsbBlockSize) < Integer.MAX_VALUE);
        // Unchecking clears and disables the field; checking enables it with 8 as the starting
        // value.
        checkBoxGroupBlocksWithSameValue.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textFieldDsbBlockMaxSize.setEnabled(checkBoxGroupBlocksWithSameValue.isSelected());
                if (!textFieldDsbBlockMaxSize.isEnabled()) {
                    textFieldDsbBlockMaxSize.setText("");
                }
                else {
                    textFieldDsbBlockMaxSize.setText("8");
                }
            }
        });
        // Start-up sync, so a disabled field shows empty text instead of Integer.MAX_VALUE.
        textFieldDsbBlockMaxSize.setEnabled(checkBoxGroupBlocksWithSameValue.isSelected());
        if (!textFieldDsbBlockMaxSize.isEnabled()) {
            textFieldDsbBlockMaxSize.setText("");
        }
        dsbPanel.add(checkBoxGroupBlocksWithSameValue);
        dsbPanel.add(new JLabel("Group datablocks with same value larger than: "));
        dsbPanel.add(textFieldDsbBlockMaxSize);

        JPanel codeLabelFormatPanel = new JPanel();
        optionsPanel.add(codeLabelFormatPanel);
        // The label format strings are shown and stored unchanged, without any check.
        final String codeFormat = Emulicious.getProperties().getProperty("DisassemblerFormatCodeLabel");
        final JTextField textFieldFormatCodeLabel = new JTextField(codeFormat, 10);
        codeLabelFormatPanel.add(new JLabel("Code Label Format: "));
        codeLabelFormatPanel.add(textFieldFormatCodeLabel);

        JPanel dataLabelFormatPanel = new JPanel();
        optionsPanel.add(dataLabelFormatPanel);
        final String dataFormat = Emulicious.getProperties().getProperty("DisassemblerFormatDataLabel");
        final JTextField textFieldFormatDataLabel = new JTextField(dataFormat, 10);
        dataLabelFormatPanel.add(new JLabel("Data Label Format: "));
        dataLabelFormatPanel.add(textFieldFormatDataLabel);

        JPanel ramLabelFormatPanel = new JPanel();
        optionsPanel.add(ramLabelFormatPanel);
        final String ramFormat = Emulicious.getProperties().getProperty("DisassemblerFormatRAMlabel");
        final JTextField textFieldFormatRAMlabel = new JTextField(ramFormat, 10);
        ramLabelFormatPanel.add(new JLabel("RAM Label Format: "));
        ramLabelFormatPanel.add(textFieldFormatRAMlabel);

        JPanel sramLabelFormatPanel = new JPanel();
        optionsPanel.add(sramLabelFormatPanel);
        final String sramFormat = Emulicious.getProperties().getProperty("DisassemblerFormatSRAMlabel");
        final JTextField textFieldFormatSRAMlabel = new JTextField(sramFormat, 10);
        sramLabelFormatPanel.add(new JLabel("SRAM Label Format: "));
        sramLabelFormatPanel.add(textFieldFormatSRAMlabel);

        JPanel portLabelFormatPanel = new JPanel();
        optionsPanel.add(portLabelFormatPanel);
        final String portFormat = Emulicious.getProperties().getProperty("DisassemblerFormatPortLabel");
        final JTextField textFieldFormatPortLabel = new JTextField(portFormat, 10);
        portLabelFormatPanel.add(new JLabel("Port Label Format: "));
        portLabelFormatPanel.add(textFieldFormatPortLabel);

        add(optionsPanel, BorderLayout.CENTER);

        JPanel okButtonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    if (!checkBoxCreateBinaries.isSelected()) {
                        Emulicious.getProperties().setProperty("MaxDataBlockSize", "" + Integer.MAX_VALUE);
                    }
                    else if (Integer.parseInt(textFieldDataBlockMaxSize.getText()) < 0) {
                        throw new NumberFormatException();
                    }
                    else {
                        Emulicious.getProperties().setProperty("MaxDataBlockSize", "" + Integer.parseInt(textFieldDataBlockMaxSize.getText()));
                    }

                    if (!checkBoxGroupBlocksWithSameValue.isSelected()) {
                        Emulicious.getProperties().setProperty("DisassemblerDsbBlockSize", "" + Integer.MAX_VALUE);
                    }
                    else if (Integer.parseInt(textFieldDsbBlockMaxSize.getText()) < 0) {
                        throw new NumberFormatException();
                    }
                    else {
                        Emulicious.getProperties().setProperty("DisassemblerDsbBlockSize", "" + Integer.parseInt(textFieldDsbBlockMaxSize.getText()));
                    }

                    Emulicious.getProperties().setProperty("DisassemblerFormatCodeLabel", textFieldFormatCodeLabel.getText());
                    Emulicious.getProperties().setProperty("DisassemblerFormatDataLabel", textFieldFormatDataLabel.getText());
                    Emulicious.getProperties().setProperty("DisassemblerFormatRAMlabel", textFieldFormatRAMlabel.getText());
                    Emulicious.getProperties().setProperty("DisassemblerFormatSRAMlabel", textFieldFormatSRAMlabel.getText());
                    Emulicious.getProperties().setProperty("DisassemblerFormatPortLabel", textFieldFormatPortLabel.getText());
                    Emulicious.getProperties().setProperty("DisassemblerCreateLinkFile", "" + checkBoxCreateLinkFile.isSelected());
                    Emulicious.getProperties().setProperty("DisassemblerUseAnonymousLabels", "" + checkBoxUseAnonymousLabels.isSelected());
                    Emulicious.getProperties().setProperty("DisassemblerUseUpperCaseMnemonics", "" + checkBoxUseUpperCaseMnemonics.isSelected());
                    Emulicious.getProperties().setProperty("DisassemblerAllowCallsToUnknownRAM", "" + checkBoxAllowCallsToUnknownRAM.isSelected());

                    // The dialect is saved by its index in the combo box, which matches the list
                    // it was filled from.
                    Emulicious.saveAssemblerDialectSelection(dialect.getSelectedIndex());

                    result = true;
                    dispose();
                }
                catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(
                            DisassemblerSettingsDialog.this,
                            "Input size of datablocks is invalid. Please enter a non-negative integer number smaller than " + Integer.MAX_VALUE + " .",
                            "Invalid input",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        });
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
        okButtonPanel.add(okButton);
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        });
        okButtonPanel.add(cancelButton);
        // Escape is bound through the root pane's input map to the same action as the Cancel
        // button, so it also closes the dialog without saving.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        getRootPane().getActionMap().put("Cancel", cancelButton.getAction());

        add(okButtonPanel, BorderLayout.SOUTH);

        // Closing with the window button only disposes the dialog, so result stays false.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();

        setLocationRelativeTo(w);
        // Blocks until the dialog is disposed, because the dialog is modal.
        setVisible(true);
    }

    /**
     * True only if OK succeeded; read it after the constructor returns.
     */
    public boolean getResult() {
        return result;
    }
}
