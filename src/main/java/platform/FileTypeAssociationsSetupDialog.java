/*
 * Shows a dialog with one checkbox per file extension, ticked in advance when that extension's
 * current association path starts with this program's path. The constructor reads the current
 * associations through WindowsUtilities and then builds and shows the dialog itself. OK splits the
 * entries into ticked ones to keep and unticked ones with their existing paths, and passes both to
 * updateFileTypeAssociations.
 */
package platform;

import common.WindowsUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FileTypeAssociationsSetupDialog extends JDialog
{

	/**
	 * Index-aligned with commandsToAssociations and extensions, which the OK handler relies on to
	 * map each checkbox back to its entry.
	 */
	private final JCheckBox[] checkBoxes;


	/**
	 * Element 0 of each entry is taken as the extension, and frame must be non-null because its
	 * icons are copied. An IOException from reading associations propagates before anything is
	 * shown. The dialog is non-modal, so the constructor returns once it is visible.
	 */
	public FileTypeAssociationsSetupDialog(final JFrame frame, final List<String[]> commandsToAssociations, String programPath)
		throws IOException
	{
		super(frame, "Set Up Filetype Associations");
		setIconImages(frame.getIconImages());

		final String[] extensions = new String[commandsToAssociations.size()];
		for (int i = 0; i < extensions.length; i++)
		{
			extensions[i] = commandsToAssociations.get(i)[0];
		}

		checkBoxes = new JCheckBox[extensions.length];
		final Map<String, String> extensionToProgramPath = WindowsUtilities.getFileTypeAssociations(Arrays.asList(extensions));

		JPanel panelChecks = new JPanel(new GridLayout(extensions.length, 1));
		add(panelChecks, BorderLayout.CENTER);
		Border emptyBorder = BorderFactory.createEmptyBorder(10, 120, 10, 120);
		panelChecks.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Associate "+Emulicious.TITLE+" with the following filetypes:"), emptyBorder));

		for (int commandNo = 0; commandNo < extensions.length; commandNo++)
		{
			String associatedProgramPath = extensionToProgramPath.get(extensions[commandNo]);
			JCheckBox checkCommand = new JCheckBox(extensions[commandNo], (associatedProgramPath != null && associatedProgramPath.startsWith(programPath)));
			checkBoxes[commandNo] = checkCommand;
			panelChecks.add(checkCommand);
		}

		JPanel panelButtons = new JPanel();
		add(panelButtons, BorderLayout.SOUTH);

		JButton buttonOK = new JButton("OK");
		panelButtons.add(buttonOK);
		buttonOK.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<String[]> toStay = new ArrayList<String[]>();
				Map<String, String> others = new HashMap<String, String>();

				for (int commandNo = 0; commandNo < checkBoxes.length; commandNo++)
				{
					if (checkBoxes[commandNo].isSelected())
					{
						toStay.add(commandsToAssociations.get(commandNo));
					}
					else
					{
						// Unticked extensions keep the path read at construction; extensions that
						// had no association then are left out.
						String associatedProgramPath = extensionToProgramPath.get(extensions[commandNo]);
						if (associatedProgramPath != null)
						{
							others.put(extensions[commandNo], associatedProgramPath);
						}
					}
				}

				try
				{
					WindowsUtilities.updateFileTypeAssociations(toStay, others);
				}
				catch (IOException ex)
				{
					// A failed update is only printed, and the dialog closes either way.
					ex.printStackTrace();
				}

				FileTypeAssociationsSetupDialog.this.dispose();
			}
		});

		JButton buttonCancel = new JButton("Cancel");
		panelButtons.add(buttonCancel);
		buttonCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				FileTypeAssociationsSetupDialog.this.dispose();
			}
		});

		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

}
