package ua.lanrovia;

import android.app.Application;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Currency;
import java.util.Locale;
import java.util.Random;

import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.utils.FileUtils;
import ua.lanrovia.utils.LessonViewCache;
import ua.lanrovia.utils.Settings;

/**
 * Main application class
 */
public class LanroViaApplication extends Application {

    /**
     * Tag for logging
     */
    private static final String LOG_TAG = "ApplicationLog";

    /**
     * File name of backup database file in external storage
     */
    private static final String BACKUP_DATABASE_NAME = "tutor_assistant_backup.sqlite";

    /**
     * Subdirectory of backup database path
     */
    private static final String BACKUP_DATABASE_DIRECTORY = "/LanroVia";

    /**
     * Instance for singleton pattern
     */
    private static LanroViaApplication instance;

    /**
     * Accessor for private field #instance implementing singleton pattern
     *
     * @return value of private member #instance
     */
    public static LanroViaApplication getInstance() {
        // Returns null until onCreate() has run for this process.
        return instance;
    }

    /**
     * Database helper object responsible for database operations
     */
    private DataBaseHelper dataBaseHelper;

    /**
     * One Random per process, shared by every caller of getRandom().
     */
    private Random random;

    /**
     * Cache of lesson views
     */
    private LessonViewCache lessonViewCache;

    /**
     * Application settings
     */
    private Settings settings;

    /**
     * Flag indicating that app is just opened
     */
    private boolean isInitialOpening;
    /**
     * Flag indicating that tutorial was completed in current session
     */
    public boolean completedTutorialForSession;

    /**
     * Simple wrapper for logging methods
     *
     * @param message text to log
     */
    private void log(String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * Backups current database to external storage
     */
    public void backupDataIfNeeded() {

        log("Trying to backup data...");

        // Getting backup database
        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        File backupDatabaseDirectory = new File(externalStorageDirectory.getAbsolutePath()
                + BACKUP_DATABASE_DIRECTORY);

        // Creating backup directory if needed
        if (!backupDatabaseDirectory.isDirectory()) {
            backupDatabaseDirectory.mkdirs();
        }

        File databaseBackupFile = new File(backupDatabaseDirectory, BACKUP_DATABASE_NAME);

        // File.length() returns 0 for a missing file, so the first backup logs a size of 0.
        log("Backup db size: " + databaseBackupFile.length());

        // Getting current database
        File currentDatabaseFile = new File(getExternalFilesDir(null), "tutor_assistant.sqlite");

        log("Current db size: " + currentDatabaseFile.length());

        // The size check is disabled, so the database is always copied
        if (false && databaseBackupFile.length() > currentDatabaseFile.length()) {
            // If backup db has more data
            log("Will not backup. Need user confirmation");
        } else {
            try {
                FileUtils.copy(currentDatabaseFile, databaseBackupFile);

                log("Database copied to backup.");
            } catch (IOException e) {
                // A failed copy is only logged; the method still returns normally, so callers
                // cannot tell that it failed.
                log("Failed to copy to backup database.\n" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets string representing currency for display
     *
     * @return currency
     */
    public String getCurrencyDisplayName() {
        return settings.getCurrencyString();
    }

    /**
     * Gets dynamic currency string for display
     *
     * @param sum monetary sum to put before currency string
     * @return custom currency string with some room for formatting
     */
    public String getCurrencyString(int sum) {
        // Digits follow the default locale. For example, sum 150 with currency string "UAH" gives
        // "150 UAH".
        return String.format(Locale.getDefault(), "%d %s", sum, settings.getCurrencyString());
    }

    /**
     * Gets dynamic currency string with debt-related suffix
     *
     * @return custom currency string
     */
    public String getCurrencyString(int sum, boolean isDebt) {
        // Appends the lower-cased debt or overpay title, e.g. "150 UAH debt".
        return String.format(Locale.getDefault(), "%s %s",
                getCurrencyString(sum),
                isDebt ?
                        getString(R.string.title_debt).toLowerCase() :
                        getString(R.string.title_overpay).toLowerCase());
    }

    /**
     * Accessor for private field databaseHelper
     *
     * @return database helper
     */
    public DataBaseHelper getDataBaseHelper() {
        return dataBaseHelper;
    }

    /**
     * Gets user's default currency
     *
     * @return currency display name
     */
    public String getDefaultCurrencyDisplayName() {
        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // supported country, and returns null for a country without a currency: both give "???".
        Currency currency = null;
        try {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            // no supported country: the fallback below
        }
        return currency != null ? currency.getCurrencyCode().toUpperCase() : "???";
    }

    /**
     * Accessor for lesson view cache
     *
     * @return lesson view cache
     */
    public LessonViewCache getLessonViewCache() {
        return lessonViewCache;
    }

    /**
     * Accessor for private field random
     *
     * @return random
     */
    public Random getRandom() {
        return random;
    }

    /**
     * Accessor for private field settings
     *
     * @return settings
     */
    public Settings getSettings() {
        return settings;
    }

    public boolean isInitialOpening() {
        return isInitialOpening;
    }

    @Override
    public void onCreate() {
        // Assigned before the helpers below are built, so getInstance() already returns this
        // object while they are constructed.
        instance = this;
        dataBaseHelper = new DataBaseHelper(this);
        random = new Random();
        lessonViewCache = new LessonViewCache();
        settings = new Settings(this);
        // An empty VmPolicy replaces any VM policy set earlier, so no VM-level violations are
        // detected or penalized.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // True after each process start until setIsInitialOpening(false) is called.
        isInitialOpening = true;

        super.onCreate();
    }

    public void setIsInitialOpening(boolean initialOpening) {
        isInitialOpening = initialOpening;
    }
}
