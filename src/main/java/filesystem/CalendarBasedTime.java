/*
 * Adapts java.util.Calendar to Time: each getter asks getCalendar for a calendar and reads one
 * field, and NOW reports the current local time.
 */
package filesystem;

import java.util.Calendar;

public abstract class CalendarBasedTime implements Time {

    public static final Time NOW = new CalendarBasedTime() {
        @Override
        protected Calendar getCalendar() {
            // A new instance on each call, so every getter reads the clock separately.
            return Calendar.getInstance();
        }
    };

    protected abstract Calendar getCalendar();

    public int getYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    public int getSeconds() {
        return getCalendar().get(Calendar.SECOND);
    }

    public int getMonth() {
        // Calendar.MONTH is zero-based, so January returns 0.
        return getCalendar().get(Calendar.MONTH);
    }

    public int getMinutes() {
        return getCalendar().get(Calendar.MINUTE);
    }

    public int getHours() {
        return getCalendar().get(Calendar.HOUR_OF_DAY);
    }

    public int getDayOfMonth() {
        return getCalendar().get(Calendar.DAY_OF_MONTH);
    }
}
