package ua.lanrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import java.util.Calendar;

import ua.lanrovia.LanroViaApplication;

/**
 * The app's stored settings. Several instances exist at once (the application's and ones made by
 * screens), so every value lives in one SharedPreferences file and each getter reads it anew; no
 * value is cached in a field.
 */
public class Settings {

    /**
     * Name of the SharedPreferences file that holds every setting. Public so that a test can open
     * the same file.
     */
    public static final String PREFERENCES_FILE_NAME = "ua.lanrovia.settings";

    /**
     * Boolean key of the pro flag read by {@link #isProVersion()}. Nothing in the app writes it;
     * a test sets it through the preferences file named {@link #PREFERENCES_FILE_NAME}.
     */
    public static final String KEY_PRO_VERSION = "key_pro_version";

    private static final String KEY_TUTORIAL_SHOWN = "key_tutorial_shown";
    private static final String KEY_SHOWCASE_SHOWN_PREFIX = "key_showcase_shown_";
    private static final String KEY_CURRENCY = "key_currency";
    private static final String KEY_DAY_START_HOUR = "key_day_start_hour";
    private static final String KEY_DAY_END_HOUR = "key_day_end_hour";
    private static final String KEY_TIMER_SHOWN = "key_timer_shown";
    private static final String KEY_GROUP_PLANS_BY_STUDENTS = "key_group_plans_by_students";
    private static final String KEY_PAYMENTS_START_MILLIS = "key_payments_start_millis";
    private static final String KEY_PAYMENTS_END_MILLIS = "key_payments_end_millis";

    private static final int DEFAULT_DAY_START_HOUR = 8;
    private static final int DEFAULT_DAY_END_HOUR = 20;
    private static final int DEFAULT_PAYMENTS_RANGE_DAYS = 30;

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The pro flag. It has no setter: nothing in the app grants pro. Default false.
     */
    public boolean isProVersion() {
        return preferences.getBoolean(KEY_PRO_VERSION, false);
    }

    public boolean isTutorialShown() {
        return preferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    public void setTutorialShown(boolean tutorialShown) {
        preferences.edit().putBoolean(KEY_TUTORIAL_SHOWN, tutorialShown).apply();
    }

    /**
     * Marks the showcase tutorial with this id as shown or not. Read back by
     * {@link #isShowcaseShown(String)}.
     */
    public void setShowCaseShown(String key, boolean shown) {
        preferences.edit().putBoolean(KEY_SHOWCASE_SHOWN_PREFIX + key, shown).apply();
    }

    public boolean isShowcaseShown(String key) {
        return preferences.getBoolean(KEY_SHOWCASE_SHOWN_PREFIX + key, false);
    }

    /**
     * The currency shown after sums. When none is stored, or the stored one is empty, the
     * currency code of the default locale is returned, e.g. "UAH", or "???" for a locale without
     * one. Never null.
     */
    public String getCurrencyString() {
        String currency = preferences.getString(KEY_CURRENCY, "");
        if (currency == null || currency.isEmpty()) {
            currency = LanroViaApplication.getInstance().getDefaultCurrencyDisplayName();
        }
        return currency;
    }

    /**
     * An empty string restores the locale's currency.
     */
    public void setCurrencyString(String currency) {
        preferences.edit().putString(KEY_CURRENCY, currency).apply();
    }

    /**
     * First hour of the schedule timeline, the same value as getTimelineBounds().first.
     */
    public int getDayStartHour() {
        return getTimelineBounds().first;
    }

    /**
     * Last hour of the schedule timeline, the same value as getTimelineBounds().second.
     */
    public int getDayEndHour() {
        return getTimelineBounds().second;
    }

    public void setDayStartHour(int dayStartHour) {
        preferences.edit().putInt(KEY_DAY_START_HOUR, dayStartHour).apply();
    }

    public void setDayEndHour(int dayEndHour) {
        preferences.edit().putInt(KEY_DAY_END_HOUR, dayEndHour).apply();
    }

    /**
     * The timeline hours: first is the start hour, second the end hour. Default 8–20. The result
     * always keeps 0 ≤ start < end ≤ 24, because the day view divides by end − start.
     */
    public Pair<Integer, Integer> getTimelineBounds() {
        int start = preferences.getInt(KEY_DAY_START_HOUR, DEFAULT_DAY_START_HOUR);
        int end = preferences.getInt(KEY_DAY_END_HOUR, DEFAULT_DAY_END_HOUR);
        start = Math.max(0, Math.min(start, 23));
        end = Math.max(start + 1, Math.min(end, 24));
        return new Pair<>(start, end);
    }

    /**
     * Stores both hours at once; they are the same values the day-hour setters write.
     */
    public void setTimelineBounds(Pair<Integer, Integer> timelineBounds) {
        preferences.edit()
                .putInt(KEY_DAY_START_HOUR, timelineBounds.first)
                .putInt(KEY_DAY_END_HOUR, timelineBounds.second)
                .apply();
    }

    /**
     * Whether the schedule shows the countdown timer. Default true.
     */
    public boolean isTimerShown() {
        return preferences.getBoolean(KEY_TIMER_SHOWN, true);
    }

    public void setIsTimerShown(boolean timerShown) {
        preferences.edit().putBoolean(KEY_TIMER_SHOWN, timerShown).apply();
    }

    /**
     * Whether the plans list is grouped by students. Default false.
     */
    public boolean isGroupByStudents() {
        return preferences.getBoolean(KEY_GROUP_PLANS_BY_STUDENTS, false);
    }

    public void setIsGroupPlansByStudents(boolean groupByStudents) {
        preferences.edit().putBoolean(KEY_GROUP_PLANS_BY_STUDENTS, groupByStudents).apply();
    }

    /**
     * Start of the saved payments range, as a new Calendar on every call. Default: 30 days ago at
     * 00:00:00.000.
     */
    public Calendar getPaymentsStartDate() {
        Calendar calendar = Calendar.getInstance();
        if (preferences.contains(KEY_PAYMENTS_START_MILLIS)) {
            calendar.setTimeInMillis(preferences.getLong(KEY_PAYMENTS_START_MILLIS, 0));
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, -DEFAULT_PAYMENTS_RANGE_DAYS);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar;
    }

    /**
     * End of the saved payments range, as a new Calendar on every call. Default: today at
     * 23:59:59.999.
     */
    public Calendar getPaymentsEndDate() {
        Calendar calendar = Calendar.getInstance();
        if (preferences.contains(KEY_PAYMENTS_END_MILLIS)) {
            calendar.setTimeInMillis(preferences.getLong(KEY_PAYMENTS_END_MILLIS, 0));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar;
    }

    /**
     * Saves the payments range as milliseconds; the calendars themselves are not kept.
     */
    public void setPaymentsRangeDates(Calendar start, Calendar end) {
        preferences.edit()
                .putLong(KEY_PAYMENTS_START_MILLIS, start.getTimeInMillis())
                .putLong(KEY_PAYMENTS_END_MILLIS, end.getTimeInMillis())
                .apply();
    }
}
