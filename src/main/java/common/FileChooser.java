package common;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * A JFileChooser that asks for confirmation before overwriting an existing
 * file in a save dialog.
 */
public class FileChooser extends JFileChooser {
    /**
     * Instantiates the JFileChooser with the current directory.
     */
    public FileChooser() {
	super();
    }

    /**
     * Instantiates the JFileChooser with the given file.
     *
     * @param f the file to work with
     */
    public FileChooser(File f) {
	super(f);
    }

    /**
     * Instantiates the JFileChooser with additional parameters.
     *
     * @param fsv the file system view to work with
     */
    public FileChooser(FileSystemView fsv) {
	super(fsv);
    }

    /**
     * Instantiates the JFileChooser with additional parameters.
     *
     * @param currentDirectoryPath the path to work with
     */
    public FileChooser(String currentDirectoryPath) {
	super(currentDirectoryPath);
    }

    /**
     * Instantiates the JFileChooser with additional parameters.
     *
     * @param f the file to work with
     * @param fsv the file system view to work with
     */
    public FileChooser(File f, FileSystemView fsv) {
	super(f, fsv);
    }

    /**
     * Instantiates the JFileChooser with additional parameters.
     *
     * @param currentDirectoryPath the path to work with
     * @param fsv the file system view to work with
     */
    public FileChooser(String currentDirectoryPath, FileSystemView fsv) {
	super(currentDirectoryPath, fsv);
    }

    @Override
    public void approveSelection() {
	// Only save dialogs with an existing target ask for confirmation; open and custom dialogs
	// approve directly. Answering No or closing the confirmation returns without approving and
	// leaves the chooser open.
	if (this.getDialogType() == JFileChooser.SAVE_DIALOG
		&& this.getSelectedFile().exists()) {
	    if (JOptionPane.showConfirmDialog(this,
		    this.getSelectedFile().getName()
			    + " already exists.\n"
			    + "Do you want to overwrite it?",
		    "Approve Save As", JOptionPane.YES_NO_OPTION)
		    != JOptionPane.YES_OPTION)
		return;
	}
	/*
	 * The method super.approveSelection() is not called, when
	 * JOptionPane.showConfirmDialog() does not return 0 as then the
	 * selection has not been approved.
	 */
	super.approveSelection();
    }
}
