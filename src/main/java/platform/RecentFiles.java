package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

/**
 * A list of recently used files, most recent first, kept in the properties as
 * {@code <name>0}, {@code <name>1}, ... Each generated menu item is selected when its file is the
 * one stored under the setting key; choosing an item stores it there (before any action listener
 * runs) and calls {@link #select(File)}.
 */
class RecentFiles implements Iterable<File> {

	/**
	 * Only keys name0 to name9 are ever read or written. When add puts an eleventh file on a full
	 * list, the oldest entry is not written back and drops off.
	 */
	private static final int MAX_FILES = 10;

	private final String name;
	private final String settingKey;

	/**
	 * @param name       the property prefix under which the list is stored
	 * @param settingKey the property an item sets when chosen, or null
	 */
	RecentFiles(String name, String settingKey) {
		this.name = name;
		this.settingKey = settingKey;
	}

	private List<File> getFiles() {
		final List<File> files = new LinkedList<File>();
		for (int i = 0; i < MAX_FILES; i++) {
			final String path = Emulicious.properties.getProperty(name + i);
			// Missing indexes are skipped, so a gap closes up the next time the list is written.
			if (path != null)
				files.add(new File(path));
		}
		return files;
	}

	private void setFiles(List<File> files) {
		// Every slot is either written or removed, so slots past the new length never keep stale
		// paths.
		for (int i = 0; i < MAX_FILES; i++) {
			if (i < files.size())
				Emulicious.properties.setProperty(name + i, files.get(i).getPath());
			else
				Emulicious.properties.remove(name + i);
		}
	}

	/** Puts the file on top of the list. */
	public void add(File file) {
		final List<File> files = getFiles();
		// Removing first keeps each file at most once. A file that is already listed moves to the
		// top instead of appearing twice.
		files.remove(file);
		files.add(0, file);
		setFiles(files);
	}

	public void remove(File file) {
		final List<File> files = getFiles();
		// Removing a file that is not listed still rewrites the list unchanged.
		files.remove(file);
		setFiles(files);
	}

	@Override
	public Iterator<File> iterator() {
		return getFiles().iterator();
	}

	public List<JRadioButtonMenuItem> generateMenuItems() {
		final List<JRadioButtonMenuItem> items = new ArrayList<JRadioButtonMenuItem>();
		final String selected = settingKey != null ? Emulicious.properties.getProperty(settingKey) : null;
		for (final File file : getFiles()) {
			// The stored setting is matched by exact path string; a null setting or key selects no
			// item.
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(file.getPath(), file.getPath().equals(selected));
			item.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Item listeners run before action listeners, so the setting is stored before
					// the menus' own listeners read it.
					if (e.getStateChange() == ItemEvent.SELECTED && settingKey != null) {
						Emulicious.properties.setProperty(settingKey, file.getPath());
					}
				}
			});
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					select(file);
				}
			});
			items.add(item);
		}
		return items;
	}

	/** Called when an item is chosen; the ROM list opens the file. */
	protected void select(File file) {
	}
}
