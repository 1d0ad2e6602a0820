package ua.lanrovia.utils;

/**
 * An immutable span of whole hours and remaining minutes (0..59).
 */
public class Duration {

    private final int hours;
    private final int minutes;

    public Duration(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
