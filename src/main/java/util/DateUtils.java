/*
 * Returns the current moment and compares two moments by calendar day, reading both in the
 * device's default time zone.
 */
package util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date now() {
        return new Date();
    }

    // True when both dates fall on the same calendar day
    public static boolean isSameDay(Date a, Date b) {
        // A null date on either side gives false rather than throwing.
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Year and day of year must both match, since 31 Dec and 1 Jan differ in both.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
