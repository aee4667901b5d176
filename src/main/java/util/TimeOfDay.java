package util;

import java.util.Calendar;

// A time of day in hours and minutes, e.g. a reminder time "07:30"
public class TimeOfDay {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private int minutes;

    // The time now
    public TimeOfDay() {
        Calendar now = Calendar.getInstance();
        minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    // The time given as "HH:mm" (or just "HH")
    public TimeOfDay(String text) {
        String[] parts = text.trim().split(":");
        int hour = StringUtils.toInt(parts[0]);
        int minute = parts.length > 1 ? StringUtils.toInt(parts[1]) : 0;
        minutes = ((hour * 60 + minute) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY;
    }

    // Moves the time on by the number of minutes; past midnight it stays later than every time of the day
    public void setOffset(int offset) {
        minutes += offset;
    }

    public int getHour() {
        return minutes / 60;
    }

    public int getMinute() {
        return minutes % 60;
    }

    public boolean isBefore(TimeOfDay other) {
        return minutes < other.minutes;
    }

    // The minutes from this time until the other one comes next (0 to a day)
    public int minutesUntil(TimeOfDay other) {
        return ((other.minutes - minutes) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY;
    }
}
