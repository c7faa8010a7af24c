/*
 * Gives CalendarBasedTime a calendar built from a file's last-modified stamp, rereading the stamp
 * at most every 50 ms, and lets callers poll for changes with update.
 */
package filesystem;

import java.util.Calendar;

public class FileLastModificationTime extends CalendarBasedTime {

	private final java.io.File file;
	private long lastUpdateTime;
	private long lastAccessTime;
	private long lastModified;

	public FileLastModificationTime(final java.io.File file) {
		this.file = file;
		lastUpdateTime = System.currentTimeMillis(); // remember creation time
	}

	@Override
	protected Calendar getCalendar() {
		final Calendar cal = Calendar.getInstance();
		final long now = System.currentTimeMillis();
		if (now - lastAccessTime > 50) { // avoid too many file accesses
			lastModified = file.lastModified();
			lastAccessTime = now;
		}
		cal.setTimeInMillis(lastModified);
		return cal;
	}

	public boolean update() {
		final long lastModTime = file.lastModified();
		// File.lastModified returns 0 for a missing file, so update then reports true on every
		// call.
		if (lastModTime == 0 || lastModTime > lastUpdateTime) {
			lastUpdateTime = lastModTime;
			return true;
		}
		return false;
	}
}
