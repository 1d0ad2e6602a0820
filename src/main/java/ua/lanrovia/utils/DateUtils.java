/*
 * Static helpers for dates, times and durations: parsing and formatting day-first dates in the
 * default locale, formatting times with the device's time format, splitting minute counts into
 * hours and a remainder, and copying Calendar and Date values. The duration helpers build on
 * hoursFromMinutes and minutesRestFrom, which use integer division and remainder by 60.
 */
package ua.lanrovia.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for handling with dates and times
 */
public class DateUtils {

    private final static String fullDateFormat = "dd.MM.yyyy";

    /**
     * Starts from a fresh Calendar for the current time in the default time zone, then copies
     * fields from year down to millisecond; the source's time zone and other settings are not
     * carried over.
     */
    public static Calendar clone(Calendar calendar) {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        newCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        newCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        newCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        newCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        newCalendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        newCalendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
        return newCalendar;
    }

    public static Date clone(Date date) {
        Date newDate = new Date();
        newDate.setTime(date.getTime());
        return newDate;
    }

    /**
     * Creates date object from String dateString in format @fullDateFormat or null if date cant be parsed
     *
     * @param dateString - date String to parse
     * @return - Date object or null
     */
    public static Date dateFromLocalString(String dateString) {
        // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls over
        // into the next month instead of failing to parse.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fullDateFormat, Locale.getDefault());
        Date date = null;

        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Creates date string in format @fullDateFormat
     *
     * @param date Date object to convert
     * @return date string, or an empty string for a null date
     */
    @NonNull
    public static String dateToLocalString(@Nullable Date date) {
        java.text.DateFormat dateFormat = new SimpleDateFormat(fullDateFormat, Locale.getDefault());
        return date == null ? "" : dateFormat.format(date);
    }

    /**
     * Converts minutes to fractional hours: 90 gives 1 + 30/60 = 1.5.
     */
    public static double durationFromMinutes(int minutes) {
        double minutesAsHours = minutesRestFrom(minutes) / 60.;
        return (hoursFromMinutes(minutes) + minutesAsHours);
    }

    /**
     * Hours always appear and minutes only when nonzero: 150 with "h" and "min" gives "2h 30min",
     * while 120 gives "2h".
     */
    public static String durationToString(int minutes, String hourText, String minutesText) {
        int hours = hoursFromMinutes(minutes);
        int rest = minutesRestFrom(minutes);

        String out = hours + hourText;

        if (rest > 0) {
            out = out + " " + rest + minutesText;
        }
        return out;
    }

    /**
     * Formats the instant as a 12-hour time of day with no AM/PM marker, in the default time zone;
     * the date part is dropped.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static int hoursFromMinutes(int minutes) {
        return minutes / 60;
    }

    /**
     * True when the calendar falls on the same day, month and year as now, ignoring the time of
     * day; each calendar's fields are read in its own time zone.
     */
    public static boolean isToaday(Calendar calendarToCompare) {
        Calendar today = Calendar.getInstance();
        return calendarToCompare.get(Calendar.DAY_OF_MONTH) ==  today.get(Calendar.DAY_OF_MONTH)
                && calendarToCompare.get(Calendar.MONTH) ==  today.get(Calendar.MONTH)
                && calendarToCompare.get(Calendar.YEAR) ==  today.get(Calendar.YEAR);
    }

    public static int minutesRestFrom(int minutes) {
        return minutes % 60;
    }

    public static String timeToLocalString(@Nullable Date date, @NonNull Context context) {
        String out = "";
        if (date != null) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            out = dateFormat.format(date);
        }
        return out;
    }
}
