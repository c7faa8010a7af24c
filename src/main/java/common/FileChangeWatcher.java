package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

/**
 * A watcher for changes of a file and content.
 *
 * @see java.io.File#length()
 * @see java.io.File#lastModified()
 */
public class FileChangeWatcher {

    /**
     * The watched file.
     */
    private final File file;

    /**
     * The last modified date of the watched file.
     */
    long lastModified;

    /**
     * The size of the watched file.
     */
    long size;

    /**
     * The timer used for monitoring the file changes.
     */
    private Timer timer;

    /**
     * Creates a watcher without watching the file.
     *
     * @param file the file watch
     */
    public FileChangeWatcher(File file) {
	if (file == null)
	    throw new IllegalArgumentException("file must not be null.");
	this.file = file;
    }

    /**
     * Starts watching changes to the file of this.
     *
     * @param interval the interval between two checks in milliseconds
     * @param listener the listener that will be notified of the change
     * @throws IllegalStateException if this is already watching
     * @see #stopWatching()
     */
    public void startWatching(int interval, ActionListener listener) {
	if (listener == null)
	    throw new IllegalArgumentException("listener must not be null");
	if (timer != null)
	    throw new IllegalStateException("Already watching.");
	// Launch timer and watch the file.
	this.lastModified = this.file.lastModified();
	// The baseline is taken at start, so only later changes are reported.
	this.size = this.file.length();
	// This is a Swing timer, so the checks and the listener run on the event dispatch thread. The
	// interval is in milliseconds.
	this.timer = new Timer(interval, new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		File f = FileChangeWatcher.this.getFile();
		long lastModified = f.lastModified();
		long size = f.length();
		// For a missing file, lastModified and length return 0, so deleting the file counts as a
		// change. Example: a modification 999 ms old gives 0 after the division and waits for a
		// later tick; one 1000 ms old gives 1.
		long difference = System.currentTimeMillis() - lastModified;
		/*
		 * A change is only reported once the last modification is at
		 * least one second old and size or modification date differ
		 * from the recorded ones.
		 */
		if (difference / 1000 > 0 && (FileChangeWatcher.this.size != size
			|| FileChangeWatcher.this.lastModified != lastModified)) {
		    listener.actionPerformed(e);
		    // The recorded values are updated only after the listener returns; if it throws, the
		    // same change is reported on the next tick.
		    FileChangeWatcher.this.size = size;
		    FileChangeWatcher.this.lastModified = lastModified;
		}
	    }
	});
	this.timer.start();
    }

    /**
     * Stops watching the file for changes.
     *
     * It is wise to call this when it is not used anymore as it consumes
     * ressources.
     *
     * @see #startWatching(int, java.awt.event.ActionListener)
     */
    public void stopWatching() {
	if (this.timer != null) {
	    this.timer.stop();
	    // Clearing the timer allows startWatching to be called again.
	    this.timer = null;
	}
    }

    /**
     * Returns the file watched by this.
     *
     * @return the file watched by this
     */
    public File getFile() {
	return this.file;
    }
}
