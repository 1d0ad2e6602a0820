/*
 * Stores a tutor's students, lessons, teaching materials, lesson plans, the materials attached to
 * plans, and groups of repeating lessons in one SQLite file, and converts rows to and from the
 * app's structure objects. onCreate builds the six tables through the create methods, and
 * onUpgrade adds columns that newer code expects. Student, lesson and plan writes go through the
 * ContentValues builders, and reads go through the parse methods; insert methods find the new
 * row's id by reading MAX(id) right after the insert. Dates are stored as text in two shared
 * formats, so SQL string comparisons and Datetime() order them correctly. Parsing a lesson also
 * loads its repeat group, parsing a plan loads its materials, and parsing a plan material loads
 * its material, so these reads run further queries. Student and lesson updates also drop cached
 * lesson views held by the application instance.
 */
package ua.lanrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.LessonPlanMaterial;
import ua.lanrovia.structure.LessonRepeatGroup;
import ua.lanrovia.structure.Material;
import ua.lanrovia.structure.PlanStudentInfo;
import ua.lanrovia.structure.Student;
import ua.lanrovia.structure.StudentDebtInfo;
import ua.lanrovia.utils.LessonViewCache;
import ua.lanrovia.utils.StringUtils;

/**
 * This class provides methods for connecting to the *.sqlite database
 * which contains users, lessons etc on user's device
 */

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Chooses how getStudents sorts. One option sorts by first name, then last name. The other
     * sorts by each student's outstanding sum of cost minus paid, counted over lessons whose paid
     * value is 0 or more.
     */
    public enum StudentsOrderType {
        ORDER_BY_ALPHABETIC, ORDER_BY_DEBTS
    }

    /**
     * Only DIRECTION_DESCENDING changes the SQL, by adding DESC. Ascending and a null direction
     * both leave SQLite's default ascending order.
     */
    public enum OrderDirection {
        DIRECTION_DESCENDING, DIRECTION_ASCENDING
    }

    /**
     * getMaterials tells books from links by the author column alone. A book has a non-empty
     * author and a link has an empty one. FILTER_TYPE_ALL adds no condition.
     */
    public enum MaterialsFilterType {
        FILTER_TYPE_ALL, FILTER_TYPE_BOOKS, FILTER_TYPE_LINKS
    }

    /**
     * When this number rises, SQLiteOpenHelper calls onUpgrade on an existing file. onUpgrade
     * checks for columns instead of branching on the number, so every increase reruns the same
     * checks.
     */
    private static final int DATABASE_VERSION = 84;

    /**
     * The constructor joins this name to the app's external files directory instead of the default
     * internal database directory.
     */
    public static final String DATABASE_NAME = "tutor_assistant.sqlite";
    public static final String TABLE_STUDENTS = "students";
    public static final String TABLE_LESSONS = "lessons";
    public static final String TABLE_MATERIALS = "materials";
    public static final String TABLE_LESSON_PLANS = "lesson_plans";
    private static final String TABLE_LESSON_PLAN_MATERIALS = "lesson_plan_materials";
    private static final String TABLE_LESSON_REPEAT_GROUP = "repeat_group";

    //________________________________________________________________________
    private static final String KEY_TABLE_ID = "id";

    //________________________________________________________________________
    // repeat group table column names

    private static final String KEY_REPEAT_GROUP_UNTIL_DATE = "until_date";

    //________________________________________________________________________
    // students table column names

    private static final String KEY_STUDENT_FIRST_NAME = "first_name";
    private static final String KEY_STUDENT_LAST_NAME = "last_name";
    private static final String KEY_STUDENT_BIRTH_DATE = "birth_date";
    private static final String KEY_STUDENT_BASE_LESSON_PRICE = "base_lesson_price";
    private static final String KEY_STUDENT_BASE_LESSON_DURATION =  "base_lesson_duration";
    private static final String KEY_STUDENT_PHONE_NUMBER = "phone_number";
    private static final String KEY_STUDENT_ADDRESS = "address";
    private static final String KEY_STUDENT_DATE_CREATED = "date_created";
    private static final String KEY_STUDENT_SCHOOL_GRADE = "school_grade";
    /**
     * Stored as 0 or 1. getStudents can filter on it when the caller passes a non-null Boolean.
     */
    private static final String KEY_STUDENT_FINISHED_STUDYING = "finished_studying";
    private static final String KEY_STUDENT_AVATAR_PATH = "avatar_path";
    private static final String KEY_STUDENT_DETAILS = "details";
    /**
     * Soft-delete flag. A value of 1 hides the student from getStudents, while the row and the
     * student's past lessons stay for reports and debt queries.
     */
    private static final String KEY_STUDENT_IS_DELETED = "deleted";

    //________________________________________________________________________
    // lessons table column names

    private static final String KEY_LESSON_STUDENT_ID = "student_id";
    /**
     * Holds text in the simpleFullDateFormat shape "yyyy-MM-dd HH:mm:ss". The date range,
     * day-prefix and ordering queries all depend on that shape.
     */
    private static final String KEY_LESSON_START_DATE = "start_date";
    private static final String KEY_LESSON_DURATION_MINUTES = "duration_minutes";
    private static final String KEY_LESSON_PLAN_ID = "lesson_plan_id";
    private static final String KEY_LESSON_CANCELED = "canceled";
    private static final String KEY_LESSON_COST =  "cost";
    /**
     * A value of -1 marks a lesson whose payment is not settled, which is normal for future
     * lessons. A value of 0 or more is the amount paid, and the debt and income queries count only
     * rows that pass that test.
     */
    private static final String KEY_LESSON_PAID = "paid";
    /**
     * A value of -1 means the lesson belongs to no repeat group. removeLessonRepeatGroup and
     * deleteStudent reset the column to -1 when they detach lessons.
     */
    private static final String KEY_LESSON_REPEAT_GROUP_ID = "repeat_group_id";

    //________________________________________________________________________
    // materials table column names

    private static final String KEY_MATERIAL_AUTHOR = "author";
    private static final String KEY_MATERIAL_TITLE = "title";
    private static final String KEY_MATERIAL_URL = "url";
    private static final String KEY_MATERIAL_IS_FAVOURITE = "favourite";

    //________________________________________________________________________
    // lesson plans table column names

    private static final String KEY_LESSON_PLAN_TITLE = "title";
    private static final String KEY_LESSON_PLAN_TEXT = "plan";
    /**
     * Holds the plan text that getLessonPlans searches instead of the plan column. It is filled
     * from LessonPlan.getPlanNoHtml on writes, and from the plan column during an upgrade.
     */
    private static final String KEY_LESSON_PLAN_TEXT_NO_HTML = "plan_no_html";
    private static final String KEY_LESSON_PLAN_IS_FAVOURITE = "favourite";

    //________________________________________________________________________
    // lesson plan and material bindings table column names

    private static final String KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID = "lesson_plan_id";
    private static final String KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID = "material_id";
    /**
     * Defaults to -1 when a binding is inserted without a position. getLessonPlanMaterials still
     * orders by row id, not by this column.
     */
    private static final String KEY_LESSON_PLAN_MATERIAL_INDEX_IN_PLAN = "index_in_plan";
    /**
     * The constant is named for details, but the column it names is remarks. Queries must use the
     * constant so the stored column name stays the same.
     */
    private static final String KEY_LESSON_PLAN_MATERIAL_DETAILS = "remarks";
    //__________________________________________________________________________________________________
    /**
     * DataBaseHelper constructor. What is especially worth to mention here is the creation of
     * the tutor_assistant.sqlite file in getExternalFilesDir() directory of the device
     *
     * @param context is the object for which the super constructor needs
     */
    public DataBaseHelper(Context context) {
        // Passes a full path instead of a bare name, so SQLiteOpenHelper opens or creates the file
        // in the app-specific external files directory. The null cursor factory selects the
        // default cursors.
        super(context, new File(context.getExternalFilesDir(null), DATABASE_NAME).getPath(),
                null,  DATABASE_VERSION);
    }

    //__________________________________________________________________________________________________
    /***
     * @param database is an instance of the tutor_assistant.sqlite
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Receives the database that is still being created. Every create step, including the
        // seeding of materials, must use this object rather than calling getWritableDatabase,
        // which would reopen the helper while it is opening.
        createStudentsTable(database);
        createLessonsTable(database);
        createMaterialsTable(database);
        createLessonPlansTable(database);
        createLessonPlanMaterialsTable(database);
        createRepeatGroupTable(database);
    }

    private void createStudentsTable(SQLiteDatabase database) {
        // The deleted column defaults to 0, so a row inserted without that value counts as an
        // active student.
        database.execSQL("CREATE TABLE " + TABLE_STUDENTS + " (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_STUDENT_FIRST_NAME + " TEXT, "
                + KEY_STUDENT_LAST_NAME + " TEXT, " + KEY_STUDENT_BIRTH_DATE + " TEXT, "
                + KEY_STUDENT_ADDRESS + " TEXT, " + KEY_STUDENT_BASE_LESSON_DURATION + " INTEGER, "
                + KEY_STUDENT_BASE_LESSON_PRICE + " INTEGER, " + KEY_STUDENT_PHONE_NUMBER + " TEXT, "
                + KEY_STUDENT_DATE_CREATED + " TEXT, " + KEY_STUDENT_SCHOOL_GRADE + " INTEGER, "
                + KEY_STUDENT_FINISHED_STUDYING + " INTEGER, " + KEY_STUDENT_AVATAR_PATH + " TEXT, "
                + KEY_STUDENT_DETAILS + " TEXT, " + KEY_STUDENT_IS_DELETED + " INTEGER DEFAULT 0)");
    }

    private void createLessonsTable(SQLiteDatabase database){
        // Unsettled lessons rely on paid defaulting to -1. lessonContentValues always writes paid,
        // but leaves repeat_group_id out when the lesson has no group object, so the column
        // default applies then.
        database.execSQL("CREATE TABLE " + TABLE_LESSONS +" (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_LESSON_STUDENT_ID +
                " INTEGER, " + KEY_LESSON_START_DATE + " TEXT, " + KEY_LESSON_DURATION_MINUTES + " INTEGER, "
                + KEY_LESSON_PLAN_ID + " INTEGER, " + KEY_LESSON_CANCELED + " INTEGER, " + KEY_LESSON_COST +
                " INTEGER, " + KEY_LESSON_PAID + " INTEGER DEFAULT -1, " + KEY_LESSON_REPEAT_GROUP_ID +" INTEGER DEFAULT - 1)");
    }

    private void createMaterialsTable(SQLiteDatabase database){
        // The favourite column defaults to 0, so seeded and new materials start as not favourite
        // unless a value is written.
        database.execSQL("CREATE TABLE " + TABLE_MATERIALS + " (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_MATERIAL_AUTHOR +
                " TEXT, " + KEY_MATERIAL_TITLE + " TEXT, " + KEY_MATERIAL_URL + " TEXT, "
                + KEY_MATERIAL_IS_FAVOURITE + " INTEGER DEFAULT 0)");

        // Seeds two sample materials through the private overload with close set to false. Closing
        // the database that onCreate received would break the remaining create steps and the
        // helper's own open.
        addMaterial(new Material("Tom Aldern", "English for you", ""), database, false);
        addMaterial(new Material("", "Learning English BBC", "http://www.bbc.co.uk/learningenglish/"), database, false);
    }

    private void createLessonPlansTable(SQLiteDatabase database){
        // Rows in this table hold the plan text twice: once as stored, and once in plan_no_html
        // for searching.
        database.execSQL("CREATE TABLE " + TABLE_LESSON_PLANS + " (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_LESSON_PLAN_TITLE + " TEXT, "
                + KEY_LESSON_PLAN_TEXT + " TEXT, " + KEY_LESSON_PLAN_TEXT_NO_HTML + " TEXT, "
                + KEY_LESSON_PLAN_IS_FAVOURITE + " INTEGER DEFAULT 0)");
    }

    private void createLessonPlanMaterialsTable(SQLiteDatabase database){
        // There are no foreign keys, so deleteMaterial removes the bindings itself. Plan and
        // material ids here are plain integers that nothing in the schema checks.
        database.execSQL("CREATE TABLE " + TABLE_LESSON_PLAN_MATERIALS + " (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID +
                " INTEGER, " + KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID + " INTEGER, " + KEY_LESSON_PLAN_MATERIAL_INDEX_IN_PLAN
                + " INTEGER DEFAULT -1, " + KEY_LESSON_PLAN_MATERIAL_DETAILS +" TEXT)");
    }

    private void createRepeatGroupTable(SQLiteDatabase database) {
        // The until_date column uses the same full format as lesson start dates, so it compares
        // with them as text.
        database.execSQL("CREATE TABLE " + TABLE_LESSON_REPEAT_GROUP + " (" + KEY_TABLE_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_REPEAT_GROUP_UNTIL_DATE + " TEXT)");

    }

    /**
     * Both formats write text in the same shape SQLite's Datetime() returns, so dates sort and
     * compare correctly as plain strings. Queries here compare start_date against Datetime('...')
     * values and match a whole day with the prefix pattern 'yyyy-MM-dd%'. Changing either pattern
     * breaks those comparisons for every row already stored. Locale.US keeps the digits ASCII and
     * the calendar Gregorian whatever the device's locale.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The full pattern is used for lesson start dates and repeat-group until dates. The date-only
     * pattern is used for birth dates, creation dates and the per-day LIKE prefix.
     */
    private static final SimpleDateFormat simpleFullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * This method is called for database upgrading.
     * Columns that are missing in the old tables are added
     *
     * @param db is an instance of the tutor_assistant.sqlite
     * @param oldVersion is the previous version of the database
     * @param newVersion is the version of the upgraded database
     */

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns without changes unless the stored version is older than DATABASE_VERSION.
        if (newVersion <= oldVersion) return;

        // Checks for each column instead of comparing version numbers. This lets the upgrade run
        // from any older file, and a second run adds only what is still missing.
        if (!isTableColumnPresent(db, TABLE_LESSON_PLANS, KEY_LESSON_PLAN_TEXT_NO_HTML)) {
            db.execSQL("ALTER TABLE " + TABLE_LESSON_PLANS + " ADD COLUMN " + KEY_LESSON_PLAN_TEXT_NO_HTML + " TEXT");
            // Copies the existing plan text into the new column, so plans saved before the column
            // existed can still be found by getLessonPlans.
            db.execSQL("UPDATE "+ TABLE_LESSON_PLANS + " SET " + KEY_LESSON_PLAN_TEXT_NO_HTML + " = " + KEY_LESSON_PLAN_TEXT +
                    " WHERE " + KEY_LESSON_PLAN_TEXT_NO_HTML + " is null");
        }
        if (!isTableColumnPresent(db, TABLE_STUDENTS, KEY_STUDENT_IS_DELETED)) {
            // DEFAULT 0 makes every existing student count as not deleted once the column appears.
            db.execSQL("ALTER TABLE " + TABLE_STUDENTS + " ADD COLUMN " + KEY_STUDENT_IS_DELETED + " INTEGER DEFAULT 0");
        }
    }

    /**
     * Probes for columns by preparing a one-row SELECT of them. SQLite refuses an unknown column
     * or table when the statement is prepared, and rawQuery reports that as an exception, so any
     * failure gives false. For example, ("lesson_plans", "plan_no_html") runs "SELECT plan_no_html
     * FROM lesson_plans LIMIT 1".
     */
    public static boolean isTableColumnPresent(@NonNull SQLiteDatabase db, @NonNull String tableName,
                                               @NonNull String ... tableColumns){

        String columns = "";
        for (String column: tableColumns) {
            // Joins the names with ", ", so the columns a and b become "a, b". With no names
            // given, the query becomes "SELECT  FROM table", which fails, and the method returns
            // false.
            columns += (StringUtils.isEmpty(columns) ? "" : ", ") + column;
        }
        String selectQuery = String.format("SELECT %s FROM %s LIMIT 1", columns, tableName);
        boolean result = false;
        try {
            // Closes the cursor at once, because only the success of preparing the statement
            // matters, not the rows it returns.
            db.rawQuery(selectQuery, null).close();
            result = true;
        } catch (Exception e) {
            //invalid column!!!
        }

        return result;
    }

    /**
     * Selects every column, with no grouping or ordering. A null whereClause returns every row,
     * and row order is whatever SQLite produces, so callers that need an order must sort.
     */
    private Cursor createTableCursor(String table, SQLiteDatabase database, String whereClause, String[] whereArgs) {
        String[] columns = null;
        String orderBy = null;
        String groupBy = null;
        return database.query(table, columns, whereClause, whereArgs, groupBy, null, orderBy);
    }

    /**
     * @param student is a Student instance that is being added to the table
     * @return the largest student id after the insertion, or -1 if there is none
     */
    public int addStudent(Student student) {
        // Inserts the row and then reads MAX(id). AUTOINCREMENT gives each new row a larger id
        // than any before, so the maximum is the id just assigned.
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_STUDENTS;
        String nullColumnHack = null;
        ContentValues values = studentContentValues(student);
        db.insert(table, nullColumnHack, values);
        String selectQuery = "SELECT MAX(id) FROM " + TABLE_STUDENTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int result = -1;
        if (cursor.moveToNext()){
            result = cursor.getInt(0);
        }

        cursor.close();
        // Closes the connection after the read. Later calls reopen it through getWritableDatabase
        // or getReadableDatabase.
        db.close();

        return result;
    }

    /**
     * Looks up the row by id without checking the deleted flag, so soft-deleted students are still
     * returned. A missing id gives null.
     */
    public Student getStudent(int studentId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_TABLE_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(studentId)};
        Cursor cursor = createTableCursor(TABLE_STUDENTS, db, selection, selectionArgs);
        Student result = cursor.moveToFirst() ? parseStudentFromCursor(cursor) : null;
        cursor.close();
        return result;
    }

    /**
     * Uses LIKE without wildcards, which in SQLite matches ASCII letters case-insensitively. A %
     * or _ inside a name acts as a wildcard. Deleted students can match too. Returns the first
     * matching id, or -1 if there is none.
     */
    public int getStudentId(Student student) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT " + KEY_TABLE_ID + " FROM " + TABLE_STUDENTS + " WHERE " +
                KEY_STUDENT_FIRST_NAME + " LIKE ? AND " +
                KEY_STUDENT_LAST_NAME + " LIKE ?";
        // String.valueOf turns a null name into the text "null", so the query never receives a
        // null argument.
        String[] selectionArgs = new String[] {String.valueOf(student.getName()),
                String.valueOf(student.getLastName())};

        Cursor cursor = db.rawQuery(query, selectionArgs);
        int result = -1;

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Builds one SQL string from the optional parts in a fixed order: the non-deleted test, the
     * search, the finished-studying filter, then ORDER BY. Placeholders are added only for the
     * search, so selectionArgs must be null whenever the search part is left out.
     */
    public List<Student> getStudents(@NonNull String filterTemplateString, @Nullable StudentsOrderType orderType,
                                     @Nullable OrderDirection orderDirection, @Nullable Boolean isFinishedStudying) {
        List<Student> studentList = new ArrayList<>();

        String selectQuery;

        // A blank or whitespace-only filter leaves out the search clause completely, rather than
        // matching everything through "%%".
        boolean isSearchStringEmpty = filterTemplateString.trim().isEmpty();

        // Outside the pro version, rows are read from a subquery that keeps only the first two
        // non-deleted students by name. The later filters then narrow those two. The alias
        // "students" keeps the debt subquery's reference to students.id working.
        final String allStudentsSubQuery = LanroViaApplication.getInstance().getSettings().isProVersion()
                        ? TABLE_STUDENTS
                        : "(" + "SELECT * FROM " + TABLE_STUDENTS + " WHERE " + KEY_STUDENT_IS_DELETED + " = 0 ORDER BY "
                            + KEY_STUDENT_FIRST_NAME + ", " + KEY_STUDENT_LAST_NAME + " LIMIT 2" +
                        ")" + " " + TABLE_STUDENTS;

        // Uppercases the filter and compares it with UPPER(name), which makes name matching
        // case-insensitive. For example, "ann" becomes "%ANN%" and matches "Joanna". The phone
        // number is compared without UPPER.
        String likePattern = "%" + filterTemplateString.toUpperCase() + "%";
        // Provides three copies of the pattern, one for each placeholder: first name, last name
        // and phone number.
        String[] selectionArgs = isSearchStringEmpty ? null : new String[] {likePattern, likePattern, likePattern};

        // Select All Query
        selectQuery = "SELECT * FROM " + allStudentsSubQuery + " WHERE " + KEY_STUDENT_IS_DELETED +" = 0" +
                (isSearchStringEmpty ? "" :
                        " AND ((UPPER(" +
                        KEY_STUDENT_FIRST_NAME + ") LIKE ?) OR " +
                                "(UPPER(" + KEY_STUDENT_LAST_NAME + ") LIKE ?) OR " +
                                KEY_STUDENT_PHONE_NUMBER + " LIKE ?)");

        if (isFinishedStudying != null) {
            // A null flag adds nothing, so both finished and active students are returned.
            selectQuery += " AND " + KEY_STUDENT_FINISHED_STUDYING + " = " + (isFinishedStudying ? " 1 " : " 0 ");
        }

        if (orderType != null) {
            String direction = orderDirection != null && orderDirection == OrderDirection.DIRECTION_DESCENDING ? " DESC" : "";
            // Debt ordering uses a correlated subquery. For example, a student with lessons at
            // cost 100 and paid 60, and at cost 100 and paid 100, sorts by 40. A student with no
            // lessons that have paid of 0 or more gets NULL, which SQLite places first in
            // ascending order.
            direction = " ORDER BY " +
                    (orderType == StudentsOrderType.ORDER_BY_ALPHABETIC
                    ? KEY_STUDENT_FIRST_NAME + direction + ", " + KEY_STUDENT_LAST_NAME + direction
                    : "( SELECT SUM(cost - paid) FROM lessons WHERE paid >= 0 AND lessons." +
                        KEY_LESSON_STUDENT_ID + " = students.id )" +
                            direction);

            selectQuery += direction;
        }


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        while (cursor.moveToNext()){
            Student student = parseStudentFromCursor(cursor);

            // Adding student to list
            studentList.add(student);
        }

        cursor.close();
        // return student list
        return studentList;
    }

    /**
     * This method updates the student table
     *
     * @param student is an instance of the Student class which contains student's data
     */
    public void updateStudent(Student student) {
        // Writes every column from the object, including the deleted flag, so this call can also
        // restore or soft-delete a student.
        String table = TABLE_STUDENTS;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = studentContentValues(student);

        String whereClause = KEY_TABLE_ID + " = ? ";
        String[] whereArgs = new String[] {Integer.toString(student.getId())};
        db.update(table, values, whereClause, whereArgs);

        // Lesson views may show student data, so after the update every cached view of this
        // student's lessons is dropped.
        deleteAllLessonViewCacheWith(student.getId());
    }

    /**
     * Soft-deletes the student, removes their repeat groups, deletes their lessons from now on,
     * and detaches the remaining past lessons from any group. Past lessons are kept, so income and
     * debt reports still include them.
     */
    public void deleteStudent(Student student) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_STUDENT_IS_DELETED, 1);
        String table = TABLE_STUDENTS;
        String whereClause = KEY_TABLE_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(student.getId())};
        db.update(table, values, whereClause, whereArgs);

        Calendar calendar = Calendar.getInstance();
        // The cut-off is the current moment with its time of day, not midnight. A lesson earlier
        // today is kept, and one later today is deleted.
        String today = simpleFullDateFormat.format(calendar.getTime());

        // Runs before the lesson delete, because the subquery must still see future lessons to
        // find the group ids they use. In the other order, groups used only by future lessons
        // would stay in the table.
        db.execSQL("DELETE FROM " + TABLE_LESSON_REPEAT_GROUP + " WHERE " +
                TABLE_LESSON_REPEAT_GROUP + "." + KEY_TABLE_ID + " IN " +
                "( SELECT " + TABLE_LESSONS + "." + KEY_LESSON_REPEAT_GROUP_ID +
                " FROM " + TABLE_LESSONS + " WHERE " + TABLE_LESSONS + "." +
                KEY_LESSON_STUDENT_ID + " = " + student.getId() + ")");

        db.execSQL("DELETE FROM " + TABLE_LESSONS + " WHERE " +
                        KEY_LESSON_START_DATE + " >= Datetime(\'" + today +
                        "\') AND " + KEY_LESSON_STUDENT_ID + " = " + student.getId());

        values = new ContentValues();
        values.put(KEY_LESSON_REPEAT_GROUP_ID, -1);
        table = TABLE_LESSONS;
        whereClause = KEY_LESSON_STUDENT_ID + " = ?";
        whereArgs = new String[] {String.valueOf(student.getId())};
        // After this step, none of the student's remaining lessons points to a repeat group row.
        db.update(table, values, whereClause, whereArgs);

        db.close();
        // Runs after db.close. The helper reopens the database for the lookup that follows.
        deleteAllLessonViewCacheWith(student.getId());
    }

    /**
     * The table name goes straight into the SQL, so only the table constants should be passed.
     * COUNT returns one row even for an empty table, which gives 0.
     */
    public int getTableElementsCount(String table) {
        String selectQuery = " SELECT COUNT(" + KEY_TABLE_ID + ") FROM " + table;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int elementsCount = -1;

        if (cursor.moveToNext()) {
            elementsCount = cursor.getInt(0);
        }

        cursor.close();
        return  elementsCount;
    }

    /**
     * Closes the writable connection after the insert, then reads MAX(id) through a reopened
     * readable one. The id is the new row's only while no other insert comes between the two
     * steps.
     */
    public int addLesson(Lesson lesson) {
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_LESSONS;
        String nullColumnHack = null;
        ContentValues values = lessonContentValues(lesson);

        db.insert(table, nullColumnHack, values);
        db.close();

        String selectQuery = "SELECT MAX(" + KEY_TABLE_ID + ") FROM " + table;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, new String[0]);
        int result = -1;

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Stores the until date in the full format, so it compares with lesson start dates. The
     * returned id is what lessons refer to through repeat_group_id.
     */
    public int addLessonRepeatGroup(Date untilDate) {
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_LESSON_REPEAT_GROUP;
        String nullColumnHack = null;
        String formattedUntilData = simpleFullDateFormat.format(untilDate);
        ContentValues values = new ContentValues();
        values.put(KEY_REPEAT_GROUP_UNTIL_DATE, formattedUntilData);
        String selectQuery;

        db.insert(table, nullColumnHack, values);

        selectQuery = "SELECT MAX(" + KEY_TABLE_ID + ") FROM " + table;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, new String[0]);
        int result = -1;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Removes only the lesson row. The lesson's repeat group and its cached view are left
     * unchanged.
     */
    public void deleteLesson(Lesson lesson){
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_LESSONS;
        String whereClause = KEY_TABLE_ID + " = ? ";
        String[] whereArgs = new String[] {String.valueOf(lesson.getId())};
        db.delete(table, whereClause, whereArgs);
        db.close();
    }

    /**
     * Deletes the group row, then reuses the same whereArgs, which hold the group id, to detach
     * its lessons. The text "-1" is stored as the integer -1 because of the column's INTEGER
     * affinity.
     */
    public void removeLessonRepeatGroup(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_LESSON_REPEAT_GROUP;
        String whereClause = KEY_TABLE_ID + " = ? ";
        String[] whereArgs = new String[] {Integer.toString(id)};
        db.delete(table, whereClause, whereArgs);
        ContentValues values = new ContentValues();
        values.put(KEY_LESSON_REPEAT_GROUP_ID, "-1");
        whereClause = KEY_LESSON_REPEAT_GROUP_ID + " =? ";
        db.update(TABLE_LESSONS, values, whereClause, whereArgs);
    }

    /**
     * Deletes a group's lessons that start strictly after date and at or before currentDate. For
     * example, with date at 10:00 and currentDate at 18:00 on the same day, a lesson at 10:00 is
     * kept and one at 18:00 is deleted.
     */
    public void deleteLessonsFromRepeatGroup(int id, Date date, Date currentDate){

        String selectQuery = "DELETE FROM " + TABLE_LESSONS + " WHERE " + KEY_LESSON_REPEAT_GROUP_ID
                + " = " + id + " AND " + KEY_LESSON_START_DATE + " > Datetime(\'" +
                simpleFullDateFormat.format(date) + "\') AND " + KEY_LESSON_START_DATE +
                " <= Datetime(\'" + simpleFullDateFormat.format(currentDate) + "\')";

        // On a normal open, getReadableDatabase returns the same writable connection, which is why
        // execSQL can change data through it.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(selectQuery);

    }

    /**
     * Because of the fixed text format, sorting start_date descending as text gives the latest
     * lesson first. Returns the current time when the group has no lessons or the stored text
     * fails to parse.
     */
    public Date getDateOfLastLessonFromRepeatGroup(int id){
        String selectQuery = "SELECT " + KEY_LESSON_START_DATE + " FROM " + TABLE_LESSONS +
                " WHERE " + KEY_LESSON_REPEAT_GROUP_ID + " = " + id + " ORDER BY " + KEY_LESSON_START_DATE + " DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[0]);
        Date resultDate = new Date();

        if (cursor.moveToNext()){
            String stringDate = cursor.getString(0);
            try {
                resultDate = simpleFullDateFormat.parse(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return resultDate;
    }

    public void updateLessonRepeatGroupEndDate(int id) {
        // When the group has no lessons left, the date above falls back to the current time, so
        // until_date becomes now.
        Date date = getDateOfLastLessonFromRepeatGroup(id);
        String formattedUntilDate = simpleFullDateFormat.format(date);

        String selectQuery = "UPDATE " + TABLE_LESSON_REPEAT_GROUP +
                " SET " + KEY_REPEAT_GROUP_UNTIL_DATE + " = \'" + formattedUntilDate + "\' WHERE " + KEY_TABLE_ID + " = " + id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(selectQuery);
    }

    /**
     * Sets until_date directly, unlike updateLessonRepeatGroupEndDate, which takes the date from
     * the group's last lesson.
     */
    public void updateLessonRepeatGroupUntilDate(int id, Date untilDate) {
        ContentValues values = new ContentValues();
        values.put(KEY_REPEAT_GROUP_UNTIL_DATE, simpleFullDateFormat.format(untilDate));
        getWritableDatabase().update(TABLE_LESSON_REPEAT_GROUP, values, KEY_TABLE_ID + " = ? ",
                new String[] {Integer.toString(id)});
    }

    /**
     * Returns a Calendar for the group's until date. Falls back to the current time when no row
     * has this id, for example -1, or when the text fails to parse.
     */
    public Calendar getUntilDateOfLessonGroup(int id) {
        Date date = new Date();
        String selection =  KEY_TABLE_ID + " = ? ";
        String[] selectionArgs = new String[] {Integer.toString(id)};
        Cursor cursor = createTableCursor(TABLE_LESSON_REPEAT_GROUP, this.getReadableDatabase(), selection, selectionArgs);

        if (cursor.moveToNext()){
            String stringDate = cursor.getString(cursor.getColumnIndex(KEY_REPEAT_GROUP_UNTIL_DATE));
            try {
                date = simpleFullDateFormat.parse(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    /**
     * This method extracts all lessons that take place at
     * date passed to this method
     *
     * @param date represents a date of lessons
     * @return List of Lesson objects at the given date
     */
    public List<Lesson> getAllLessonsFor(Calendar date) {
        List<Lesson> result = new ArrayList<>();
        Cursor cursor;

        // A non-null date is matched by its "yyyy-MM-dd%" prefix, which catches every time on that
        // day. A null date returns all lessons, in no set order.
        if (date != null) {
            String selection = KEY_LESSON_START_DATE + " LIKE ?";
            String[] selectionArgs = new String[]{simpleDateFormat.format(date.getTime()) + "%"};
            cursor = createTableCursor(TABLE_LESSONS, this.getReadableDatabase(), selection, selectionArgs);
        } else {
            cursor = createTableCursor(TABLE_LESSONS, this.getReadableDatabase(), null, null);
        }

        while (cursor.moveToNext()) {
            result.add(parseLessonFromCursor(cursor));
        }

        cursor.close();
        return result;
    }

    public List<Lesson> getAllLessonsFor(Student student) {
        List<Lesson> studentLessonsList = new ArrayList<>();
        String selection = KEY_LESSON_STUDENT_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(student.getId())};
        Cursor cursor = createTableCursor(TABLE_LESSONS, this.getReadableDatabase(), selection, selectionArgs);

        while (cursor.moveToNext()){
            studentLessonsList.add(parseLessonFromCursor(cursor));
        }
        cursor.close();
        // Sorts in memory by start time, because createTableCursor applies no ORDER BY.
        Collections.sort(studentLessonsList, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson lesson1, Lesson lesson2) {
                return lesson1.getStartDate().compareTo(lesson2.getStartDate());
            }
        });

        return studentLessonsList;
    }

    // returns the number of already started lessons and the number of all lessons at the given day
    public Pair<Integer, Integer> lessonsCountFor(Calendar date){
        Pair<Integer, Integer> result = new Pair<>(0,0);
        String likeDate = simpleDateFormat.format(date.getTime()) + "%";

        // Reuses the parameter for the current time, but only after the day prefix has been taken
        // from it.
        date = Calendar.getInstance();
        String now = simpleFullDateFormat.format(date.getTime());
        String selectQuery = "SELECT COUNT(" + KEY_TABLE_ID +") FROM " + TABLE_LESSONS +
                " WHERE " + KEY_LESSON_START_DATE + " LIKE \'" + likeDate + "\'";

        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{});
        if (cursor.moveToNext()) {
            result = new Pair<>(result.first, cursor.getInt(0));
        }
        cursor.close();

        // Adds a condition to the first query text, so the second count keeps the same-day filter
        // and also requires start times at or before now.
        selectQuery += " AND DateTime(" + KEY_LESSON_START_DATE + ") <= DateTime(\'" + now + "\')";
        cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{});
        if (cursor.moveToNext()) {
            result = new Pair<>(cursor.getInt(0), result.second);
        }

        cursor.close();
        return result;
    }

    /**
     * The close flag lets onCreate seed rows without closing the database it was given. The public
     * overload passes true.
     */
    private void addMaterial(Material material, SQLiteDatabase db, boolean close){
        String table = TABLE_MATERIALS;
        String nullColumnHack = null;

        ContentValues values = new ContentValues();
        values.put(KEY_MATERIAL_AUTHOR, material.getAuthor());
        values.put(KEY_MATERIAL_TITLE, material.getTitle());
        values.put(KEY_MATERIAL_URL, material.getUrl());
        values.put(KEY_MATERIAL_IS_FAVOURITE, material.isFavourite() ? 1 : 0);

        db.insert(table, nullColumnHack, values);
        if (close){
            db.close();
        }
    }

    public void addMaterial(Material material) {
        SQLiteDatabase db = getWritableDatabase();
        addMaterial(material, db, true);
    }

    /**
     * Returns null when no row has this id. Callers such as parseLessonPlanMaterialFromCursor then
     * receive a null material.
     */
    public Material getMaterial(int materialId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_TABLE_ID + " = ?";
        String[] selectionArgs = new String[] {Integer.toString(materialId)};
        Cursor cursor = createTableCursor(TABLE_MATERIALS, db, selection, selectionArgs);
        Material result = cursor.moveToNext() ? parseMaterialFromCursor(cursor) : null;
        cursor.close();
        return result;
    }

    public List<Material> getAllMaterials(){
        List<Material> result = new ArrayList<>();

        Cursor cursor = createTableCursor(TABLE_MATERIALS, this.getReadableDatabase(), null, null);

        while (cursor.moveToNext()){
            result.add(parseMaterialFromCursor(cursor));
        }

        cursor.close();

        return result;
    }

    /**
     * Each part is joined with AND only when an earlier part exists. For example, the search "eng"
     * with BOOKS and no favourites filter gives WHERE (UPPER(title) LIKE ? OR UPPER(author) LIKE ?
     * OR UPPER(url) LIKE ?) AND author <> '' AND (favourite = 1 OR favourite = 0).
     */
    public List<Material> getMaterials(String filterString, MaterialsFilterType filterType, boolean showOnlyFavorites) {
        List<Material> result = new ArrayList<>();
        boolean isSearchStringNotEmpty = !filterString.trim().isEmpty();

        String likePattern = "%" + filterString.toUpperCase() + "%";
        String[] selectionArgs = isSearchStringNotEmpty ? new String[] {likePattern, likePattern, likePattern} : null;

        String query = "SELECT * FROM " + TABLE_MATERIALS + " WHERE ";

        // Matching is case-insensitive because both sides are uppercased. The three identical
        // patterns fill the placeholders for title, author and url.
        query += (isSearchStringNotEmpty ? "(UPPER(" + KEY_MATERIAL_TITLE + ") LIKE ? OR " +
                "UPPER(" + KEY_MATERIAL_AUTHOR + ") LIKE ? OR " +
                "UPPER(" + KEY_MATERIAL_URL + ") LIKE ?)" : "");

        query += filterType == MaterialsFilterType.FILTER_TYPE_BOOKS
                ? (isSearchStringNotEmpty ? " AND " : "") + KEY_MATERIAL_AUTHOR + " <> ''" :
                (filterType == MaterialsFilterType.FILTER_TYPE_LINKS
                    ? (isSearchStringNotEmpty ? " AND " : "") + KEY_MATERIAL_AUTHOR + " = ''"
                    : "");

        // Without the favourites filter, it adds "favourite = 1 OR favourite = 0". This keeps the
        // WHERE from ending empty and matches rows with either flag. The parentheses appear only
        // when earlier conditions exist, so the OR does not bind to them.
        query += showOnlyFavorites
                ? ((isSearchStringNotEmpty || !filterType.equals(MaterialsFilterType.FILTER_TYPE_ALL) ? " AND " : "") + KEY_MATERIAL_IS_FAVOURITE + " = 1") :
                (isSearchStringNotEmpty || !filterType.equals(MaterialsFilterType.FILTER_TYPE_ALL) ? " AND (" : "") + KEY_MATERIAL_IS_FAVOURITE + " = 1" +
                        " OR " + KEY_MATERIAL_IS_FAVOURITE + " = 0" +
                        (isSearchStringNotEmpty || !filterType.equals(MaterialsFilterType.FILTER_TYPE_ALL) ? ")" : "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);

        while (cursor.moveToNext()) {
            result.add(parseMaterialFromCursor(cursor));
        }

        cursor.close();

        return result;
    }

    public void updateMaterial(Material newMaterial){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_MATERIAL_TITLE, newMaterial.getTitle());
        values.put(KEY_MATERIAL_AUTHOR, newMaterial.getAuthor());
        values.put(KEY_MATERIAL_URL, newMaterial.getUrl());
        values.put(KEY_MATERIAL_IS_FAVOURITE, newMaterial.isFavourite() ? 1 : 0);

        String table = TABLE_MATERIALS;
        String whereClause = KEY_TABLE_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(newMaterial.getId())};

        db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Also deletes the material's plan bindings, because without them parsing a plan would load a
     * binding whose material lookup returns null.
     */
    public void deleteMaterial(int materialId){
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_MATERIALS;
        String whereClause = KEY_TABLE_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(materialId)};
        db.delete(table, whereClause, whereArgs);

        table = TABLE_LESSON_PLAN_MATERIALS;
        whereClause = KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID + " = ?";
        whereArgs = new String[] {String.valueOf(materialId)};

        db.delete(table, whereClause, whereArgs);

        db.close();
    }

    /**
     * Sums cost minus paid for lessons that start in [begin, end) and before now, and that are
     * settled but not overpaid. For example, a lesson at cost 200 and paid 150 adds 50. With no
     * matching rows, SUM returns NULL, which getInt reads as 0.
     */
    public int getDebtSumFromRange(Date beginDate, Date endDate){
        String beginDateString = simpleFullDateFormat.format(beginDate);
        String endDateString = simpleFullDateFormat.format(endDate);
        String currentDateString = simpleFullDateFormat.format(Calendar.getInstance().getTime());
        String query = "SELECT SUM(" + KEY_LESSON_COST + " - " + KEY_LESSON_PAID + ") FROM " +
                TABLE_LESSONS + " WHERE " + KEY_LESSON_START_DATE + " >= Datetime(\'" +
                beginDateString + "\') AND " + KEY_LESSON_START_DATE + " < Datetime(\'" +
                endDateString + "\')";
        // The clause starts without a leading space. SQLite still splits the tokens after the
        // closing parenthesis of the preceding Datetime call.
        query += "AND " + KEY_LESSON_PAID + " >= 0 AND " + KEY_LESSON_PAID + " <= " + KEY_LESSON_COST +
                " AND "+ KEY_LESSON_START_DATE + " < Datetime(\'" + currentDateString + "\')";

        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        int result = 0;

        // The aggregate yields one row, so this loop runs once.
        while (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Sums paid amounts above 0 for lessons that start in [begin, end) and before now. Unsettled
     * lessons (-1) and unpaid lessons (0) add nothing.
     */
    public int getUserIncomeFromRange(Date beginDate, Date endDate){
        String beginDateString = simpleFullDateFormat.format(beginDate);
        String endDateString = simpleFullDateFormat.format(endDate);
        String currentDateString = simpleFullDateFormat.format(Calendar.getInstance().getTime());
        String query = "SELECT SUM(" + KEY_LESSON_PAID + ") FROM " +
                TABLE_LESSONS + " WHERE " + KEY_LESSON_START_DATE + " >= Datetime(\'" +
                beginDateString + "\') AND " + KEY_LESSON_START_DATE + " < Datetime(\'" +
                endDateString + "\')";
        query += "AND " + KEY_LESSON_PAID + " > 0 AND " +
                KEY_LESSON_START_DATE + " < Datetime(\'" + currentDateString + "\')";

        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        int result = 0;

        while (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Returns an open cursor that the caller must close. The column aliases contain spaces, so
     * column lookups must use them exactly. When withPastOrNot is true, only lessons that started
     * before now are kept.
     */
    public Cursor getIncomeReportFromRange(Date beginDate, Date endDate, boolean withPastOrNot) {
        String query = "SELECT students.first_name AS \'First name\', students.last_name AS \'Last name\'," +
                " lessons.start_date AS \'start date\', lessons.cost AS \'lesson cost\', lessons.paid AS \'Paid\' FROM " +
                TABLE_LESSONS + " JOIN students ON students.id = lessons.student_id" + " WHERE " +
                KEY_LESSON_START_DATE + " >= Datetime(\'" + simpleFullDateFormat.format(beginDate) +
                "\') AND " + KEY_LESSON_START_DATE + " < Datetime(\'" + simpleFullDateFormat.format(endDate) +
                "\')";
        query += withPastOrNot ? " AND start_date < Datetime(\'" +
                simpleFullDateFormat.format(Calendar.getInstance().getTime()) + "\')" : "";
        query += " ORDER BY " + " Datetime(" + KEY_LESSON_START_DATE + ")";

        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Sums cost over [begin, end) with no condition on time, payment or cancellation, so future
     * and unsettled lessons count too. The -1 stays only if the cursor yields no row.
     */
    public int getMaxIncomeFromRange(Date beginDate, Date endDate){
        String selectQuery = "SELECT SUM(" + KEY_LESSON_COST + ") FROM " +
                TABLE_LESSONS + " WHERE " + KEY_LESSON_START_DATE + " >= Datetime(\'" +
                simpleFullDateFormat.format(beginDate) + "\') AND " + KEY_LESSON_START_DATE +
                " < Datetime(\'" + simpleFullDateFormat.format(endDate) + "\')";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int result = -1;

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    public Lesson getLesson(int lessonId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_TABLE_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(lessonId)};
        Cursor cursor = createTableCursor(TABLE_LESSONS, db, selection, selectionArgs);
        Lesson result = null;

        if (cursor.moveToFirst()) {
            result = parseLessonFromCursor(cursor);
        }

        cursor.close();
        return result;
    }

    /**
     * Drops only this lesson's cached view, because the update changes no other lesson.
     */
    public void updateLesson(Lesson lesson){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = lessonContentValues(lesson);
        db.update(TABLE_LESSONS, values, KEY_TABLE_ID + " = ?",
                new String[]{String.valueOf(lesson.getId())});

        LanroViaApplication application = LanroViaApplication.getInstance();
        application.getLessonViewCache().deleteLessonView(lesson);
    }

    /**
     * Covers all time and skips unsettled lessons. An overpaid lesson lowers the total. For
     * example, a lesson at cost 100 and paid 0 plus one at cost 100 and paid 120 gives 80.
     */
    public int getStudentDebtSum(int id){
        String selectQuery = "SELECT SUM(" + KEY_LESSON_COST + " - " + KEY_LESSON_PAID +
                ") FROM " + TABLE_LESSONS + " WHERE " + KEY_LESSON_STUDENT_ID + " = " + id +
                " AND " + KEY_LESSON_PAID + " >= 0";
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{});
        int result = 0;

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();

        return result;
    }

    /**
     *  This method marks all past lessons with 'paid' equal to -1 as fully paid
     *  (their 'paid' value becomes equal to their cost).
     *  'paid' price of lessons with date after the current means -1 because they are
     *  unconfirmed at the time yet
     */
    public void updatePaidValuesOfPassedAndFutureLessons(){
        Calendar currentDate = Calendar.getInstance();
        // Both statements use the same instant, so each lesson falls into exactly one of the two
        // updates.
        String now = simpleFullDateFormat.format(currentDate.getTime());

        // past lessons with an unset 'paid' value are considered paid in full
        String selectQuery =
                "UPDATE " + TABLE_LESSONS +
                    " SET " + KEY_LESSON_PAID + " = " + KEY_LESSON_COST +
                    " WHERE " + KEY_LESSON_PAID + " = -1 AND " + KEY_LESSON_START_DATE +
                    " <= Datetime(\'" + now + "\')";
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(selectQuery);

        // Resets every future lesson to -1, including ones that already had an amount recorded.
        selectQuery =
                "UPDATE " + TABLE_LESSONS +
                    " SET " + KEY_LESSON_PAID + " = -1" +
                    " WHERE " + KEY_LESSON_START_DATE +
                " > Datetime(\'" + now + "\')";

        db.execSQL(selectQuery);
    }

    /**
     * The plan id must already be set on the object. addLessonPlan and updateLessonPlan set it
     * before they call this method.
     */
    public void addLessonPLanMaterial(LessonPlanMaterial lessonPlanMaterial){
        ContentValues values = new ContentValues();
        String table = TABLE_LESSON_PLAN_MATERIALS;
        String nullColumnHack = null;

        values.put(KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID, lessonPlanMaterial.getMaterial().getId());
        values.put(KEY_LESSON_PLAN_MATERIAL_DETAILS, lessonPlanMaterial.getDetails());
        values.put(KEY_LESSON_PLAN_MATERIAL_INDEX_IN_PLAN, lessonPlanMaterial.getIndexInPlan());
        values.put(KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID, lessonPlanMaterial.getPlanId());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(table, nullColumnHack, values);
    }

    public void deleteLessonPlanMaterial(int id) {
        getWritableDatabase().delete(TABLE_LESSON_PLAN_MATERIALS, KEY_TABLE_ID + " = ?",
                new String[]{Integer.toString(id)});
    }

    public void updateLessonPlanMaterial(LessonPlanMaterial newMaterial){
        ContentValues values = new ContentValues();
        String table = TABLE_LESSON_PLAN_MATERIALS;
        String whereClause = KEY_TABLE_ID + " = ?";
        String[] whereArgs = new String[]{Integer.toString(newMaterial.getId())};

        values.put(KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID, newMaterial.getMaterial().getId());
        values.put(KEY_LESSON_PLAN_MATERIAL_DETAILS, newMaterial.getDetails());
        values.put(KEY_LESSON_PLAN_MATERIAL_INDEX_IN_PLAN, newMaterial.getIndexInPlan());
        values.put(KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID, newMaterial.getPlanId());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Inserts the plan, reads its new id, and writes that id into each attached material before
     * inserting the bindings. This changes the objects the caller passed in.
     */
    public int addLessonPlan (LessonPlan newPlan){
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_LESSON_PLANS;
        String nullColumnHack = null;
        ContentValues values = lessonPlanContentValues(newPlan);
        db.insert(table, nullColumnHack, values);
        db.close();

        String selectQuery = "SELECT MAX(" +KEY_TABLE_ID + ") FROM " + table;
        int planId = -1;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, new String[0]);

        if (cursor.moveToNext()) {
            planId = cursor.getInt(0);
        }

        cursor.close();

        List<LessonPlanMaterial> materialList = newPlan.getLessonPlanMaterials();
        for (LessonPlanMaterial lessonPlanMaterial: materialList) {
            lessonPlanMaterial.setPlanId(planId);
            addLessonPLanMaterial(lessonPlanMaterial);
        }

        return planId;
    }

    /**
     * Updates the plan row, then compares its stored bindings with the object's list. Bindings
     * missing from the list are deleted, entries with planId < 0 are inserted, and the others are
     * updated. For example, stored ids 5 and 6 against a list holding 6 and a new entry give: 5
     * deleted, 6 updated, new one inserted.
     */
    public void updateLessonPlan(LessonPlan editingLessonPlan) {
        SQLiteDatabase db = this.getReadableDatabase();
        String table =  TABLE_LESSON_PLANS;
        String whereClause = KEY_TABLE_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(editingLessonPlan.getId())};
        ContentValues values = lessonPlanContentValues(editingLessonPlan);

        db.update(table, values, whereClause, whereArgs);

        // Reads the stored bindings before any insert, so bindings added below are never tested
        // for deletion.
        List<LessonPlanMaterial> oldPlanMaterials = getLessonPlanMaterials(editingLessonPlan.getId());
        List<LessonPlanMaterial> newPlanMaterials = editingLessonPlan.getLessonPlanMaterials();

        for (LessonPlanMaterial oldMaterial : oldPlanMaterials) {
            if (!materialsListContainsMaterial(newPlanMaterials, oldMaterial)){
                deleteLessonPlanMaterial(oldMaterial.getId());
            }
        }

        for (LessonPlanMaterial newMaterial: newPlanMaterials) {
            if (newMaterial.getPlanId() < 0) {
                newMaterial.setPlanId(editingLessonPlan.getId());
                addLessonPLanMaterial(newMaterial);
            } else {
                updateLessonPlanMaterial(newMaterial);
            }
        }
    }

    /**
     * Matches only by binding id, so entries that differ in material or position still count as
     * the same.
     */
    private boolean materialsListContainsMaterial(List<LessonPlanMaterial> planMaterials, LessonPlanMaterial material) {
        boolean result = false;

        for (LessonPlanMaterial aPlanMaterial : planMaterials) {
            if (aPlanMaterial.getId() == material.getId()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Deletes the plan row and sets lesson_plan_id to -1 on the lessons that used it.
     */
    public void deleteLessonPLan(LessonPlan lessonPlan){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_LESSON_PLANS + " WHERE " +
                KEY_TABLE_ID + " = " + lessonPlan.getId());
        db.execSQL("UPDATE " + TABLE_LESSONS + " SET " +
                KEY_LESSON_PLAN_ID +" = -1 WHERE " +
                KEY_LESSON_PLAN_ID + " = " + lessonPlan.getId());
        db.close();
    }

    public LessonPlan getLessonPlan(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_TABLE_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(id)};
        Cursor cursor = createTableCursor(TABLE_LESSON_PLANS, db, selection, selectionArgs);
        LessonPlan result = null;

        if (cursor.moveToFirst()) {
            result = parseLessonPlanFromCursor(cursor);
        }

        cursor.close();
        return result;
    }

    /**
     * Matches the trimmed title and plan text with =, which is case-sensitive for text. Returns
     * the id of the last matching row the cursor yields, or -1 if none match.
     */
    public int lessonPlanId(LessonPlan lessonPlan) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_LESSON_PLAN_TITLE + " = ? AND " + KEY_LESSON_PLAN_TEXT + " = ?";
        String[] selectionArgs = new String[] { lessonPlan.getTitle().trim(), lessonPlan.getPlanText().trim()};
        Cursor cursor = createTableCursor(TABLE_LESSON_PLANS, db, selection, selectionArgs);
        int result = -1;

        while (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID));
        }

        cursor.close();
        return result;
    }

    /**
     * Orders the bindings by row id, which is their insertion order, not by index_in_plan.
     */
    public List<LessonPlanMaterial> getLessonPlanMaterials(int planId){
        List<LessonPlanMaterial> result = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_LESSON_PLAN_MATERIALS +
                " WHERE " + KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID + " = " + planId +
                " ORDER BY " + KEY_TABLE_ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});

        while (cursor.moveToNext()){
            result.add(parseLessonPlanMaterialFromCursor(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * Searches the title and the plan_no_html column case-insensitively, and adds the favourites
     * condition with WHERE or AND depending on whether a search clause is already present.
     */
    public List<LessonPlan> getLessonPlans(String filterString, boolean favouritesOnly){
        List<LessonPlan> lessonPlansList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_LESSON_PLANS;

        String addition = " WHERE (UPPER(" + KEY_LESSON_PLAN_TITLE + ") LIKE ? OR UPPER(" +
                KEY_LESSON_PLAN_TEXT_NO_HTML + ") LIKE ?)";
        boolean addAdditionToQuery = !filterString.trim().isEmpty();

        String likePattern = "%" + filterString.toUpperCase() + "%";
        String[] selectionArgs = addAdditionToQuery ? new String[] {likePattern, likePattern} : null;

        selectQuery += (addAdditionToQuery ? addition : "");

        if (favouritesOnly) {
            selectQuery +=  (addAdditionToQuery ? " AND " : " WHERE ") + KEY_LESSON_PLAN_IS_FAVOURITE + " = 1";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        while (cursor.moveToNext()){
            // Adding lesson plan to list
            lessonPlansList.add(parseLessonPlanFromCursor(cursor));
        }

        cursor.close();
        // return lesson plan list
        return lessonPlansList;
    }

    /**
     * Returns (material id, number of bindings) pairs, with the most-used materials first and ties
     * broken by material id. For example, with counts 7:3, 2:3 and 4:1, the order is (2,3), (7,3),
     * (4,1). Materials in no plan are not listed.
     */
    public List<Pair<Integer, Integer>> usedInLessonPlans(){
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        String selectQuery = "SELECT " + KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID + ", COUNT(" + KEY_TABLE_ID + ") AS COUNT FROM " +
                TABLE_LESSON_PLAN_MATERIALS + " GROUP BY "  + KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID +
                " ORDER BY 2 DESC, 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()){
            result.add(new Pair<>(cursor.getInt(0), cursor.getInt(1)));
        }
        cursor.close();

        return result;
    }

    // returns info about the first student whose lessons use the given plan,
    // or the template info if there is none
    public PlanStudentInfo planStudentInfoForPlan(Context context, int planId){
        // Starts from the template info, so a plan that no lesson uses still returns a usable
        // object.
        PlanStudentInfo result = PlanStudentInfo.templateInfo(context);

        String selectQuery = "SELECT DISTINCT " + TABLE_STUDENTS + ". " + KEY_STUDENT_AVATAR_PATH + ", " + TABLE_STUDENTS
                + ". " + KEY_STUDENT_FIRST_NAME + ", " + TABLE_STUDENTS + ". " + KEY_TABLE_ID +
                " FROM " + TABLE_LESSONS +
                " JOIN " + TABLE_STUDENTS +
                " ON " + TABLE_LESSONS + ". " + KEY_LESSON_STUDENT_ID + " = " + TABLE_STUDENTS + ". " + KEY_TABLE_ID +
                " JOIN " + TABLE_LESSON_PLANS +
                " ON " + TABLE_LESSONS + ". " + KEY_LESSON_PLAN_ID + " = " + TABLE_LESSON_PLANS + ". " + KEY_TABLE_ID +
                " WHERE " + TABLE_LESSON_PLANS + ". " + KEY_TABLE_ID + " = " + planId;

        // The query has no ORDER BY, so the student chosen is the first row SQLite returns.
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{});
        if (cursor.moveToNext()) {
            result = new PlanStudentInfo(cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_STUDENT_FIRST_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_STUDENT_AVATAR_PATH)));
        }

        cursor.close();

        return result;
    }

    /**
     * Returns an open cursor that the caller must close. It lists settled lessons with a positive
     * cost, and the debt column is cost minus paid, which is negative for an overpaid lesson.
     */
    public Cursor studentDebtInfoCursor(int studentId){
        String selectQuery = "SELECT " + KEY_LESSON_START_DATE + " AS \'lesson start date\', " +
                KEY_LESSON_COST + " AS  \'lesson cost\', " + KEY_LESSON_PAID +
                ", " + KEY_LESSON_COST + "- " + KEY_LESSON_PAID +" AS \'debt\'" +
                " FROM " + TABLE_LESSONS + " WHERE " + KEY_LESSON_PAID + " >= 0 AND " + KEY_LESSON_STUDENT_ID + " = " + studentId +
                " AND " + KEY_LESSON_COST + " > 0";

        return getReadableDatabase().rawQuery(selectQuery, null);
    }


    /**
     * Lists settled lessons where paid differs from cost, which covers unpaid, part-paid and
     * overpaid lessons.
     */
    public List<StudentDebtInfo> studentDebtInfoList(int studentId){
        List<StudentDebtInfo> result = new ArrayList<>();
        String selectQuery = "SELECT " + KEY_TABLE_ID + ", " + KEY_LESSON_START_DATE + ", " +
                KEY_LESSON_COST + ", " + KEY_LESSON_PAID +
                " FROM " + TABLE_LESSONS + " WHERE " + KEY_LESSON_PAID + " >= 0 AND " + KEY_LESSON_STUDENT_ID + " = " + studentId +
                " AND " + KEY_LESSON_COST + " >= 0 AND " + KEY_LESSON_PAID + " <> " + KEY_LESSON_COST;

        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{});

        while (cursor.moveToNext()) {
            Date date = new Date();
            try {
                // The date-only format reads the leading yyyy-MM-dd and ignores the time part, so
                // each date is midnight of the lesson's day.
                date = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_LESSON_START_DATE)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result.add(new StudentDebtInfo(cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID)), date,
                    cursor.getInt(cursor.getColumnIndex(KEY_LESSON_COST)),
                    cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PAID))));
        }

        cursor.close();

        return result;
    }

    /**
     * Drops and recreates the lessons, repeat group and students tables, leaving materials and
     * plans in place. The plan bindings still point to material ids, which remain valid.
     */
    public void clearLessonsAndStudents() {
        SQLiteDatabase db = getWritableDatabase();

        // Drop the tables and create them empty again
        db.execSQL("DROP TABLE " + TABLE_LESSONS);
        createLessonsTable(db);
        db.execSQL("DROP TABLE " + TABLE_LESSON_REPEAT_GROUP);
        createRepeatGroupTable(db);
        db.execSQL("DROP TABLE " + TABLE_STUDENTS);
        createStudentsTable(db);
    }

    private ContentValues studentContentValues(Student student) {
        // A missing birth date is stored as today's date instead of NULL, so
        // parseStudentFromCursor can always parse it.
        Date birthDate = student.getBirthDate() == null
                ? Calendar.getInstance().getTime()
                : student.getBirthDate();

        ContentValues result = new ContentValues();
        result.put(KEY_STUDENT_FIRST_NAME, student.getName());
        result.put(KEY_STUDENT_LAST_NAME, student.getLastName());
        result.put(KEY_STUDENT_BIRTH_DATE, simpleDateFormat.format(birthDate));
        result.put(KEY_STUDENT_BASE_LESSON_DURATION, student.getBaseLessonDuration());
        result.put(KEY_STUDENT_BASE_LESSON_PRICE, student.getBaseLessonPrice());
        result.put(KEY_STUDENT_PHONE_NUMBER, student.getPhoneNumber());
        result.put(KEY_STUDENT_ADDRESS, student.getAddress());
        // getDateCreated must not return null, because SimpleDateFormat.format throws on a null
        // date.
        result.put(KEY_STUDENT_DATE_CREATED, simpleDateFormat.format(student.getDateCreated()));
        result.put(KEY_STUDENT_SCHOOL_GRADE, student.getSchoolGrade());
        result.put(KEY_STUDENT_FINISHED_STUDYING, student.isFinishedStudy() ? 1 : 0);
        // A null or blank avatar path is stored as an empty string, so the column never holds
        // NULL.
        result.put(KEY_STUDENT_AVATAR_PATH, student.getAvatarPath() != null &&
                !student.getAvatarPath().trim().isEmpty() ? student.getAvatarPath() : "");
        result.put(KEY_STUDENT_DETAILS, student.getDetails());
        result.put(KEY_STUDENT_IS_DELETED, student.isDeleted() ? 1 : 0);

        return result;
    }

    /**
     * Trims all three texts. lessonPlanId compares the stored title and text with trimmed input,
     * so they must be stored trimmed too.
     */
    private ContentValues lessonPlanContentValues(LessonPlan newPlan) {
        ContentValues result = new ContentValues();

        result.put(KEY_LESSON_PLAN_TITLE, newPlan.getTitle().trim());
        result.put(KEY_LESSON_PLAN_TEXT, newPlan.getPlanText().trim());
        result.put(KEY_LESSON_PLAN_TEXT_NO_HTML, newPlan.getPlanNoHtml().trim());
        result.put(KEY_LESSON_PLAN_IS_FAVOURITE, newPlan.isFavourite() ? 1 : 0);

        return result;
    }

    private ContentValues lessonContentValues(Lesson lesson) {
        ContentValues result = new ContentValues();

        result.put(KEY_LESSON_STUDENT_ID, lesson.getStudentId());
        result.put(KEY_LESSON_START_DATE, simpleFullDateFormat.format(lesson.getStartDate().getTime()));
        result.put(KEY_LESSON_DURATION_MINUTES, lesson.getDurationMinutes());
        result.put(KEY_LESSON_PLAN_ID, lesson.getLessonPlanId());
        result.put(KEY_LESSON_CANCELED, lesson.isCanceled() ? 1 : 0);
        result.put(KEY_LESSON_COST, lesson.getCost());
        result.put(KEY_LESSON_PAID, lesson.getPaid());
        // Writes repeat_group_id only when a group object exists. An insert then keeps the column
        // default, and an update keeps the stored value.
        if (lesson.getLessonRepeatGroup() != null) {
            result.put(KEY_LESSON_REPEAT_GROUP_ID, lesson.getLessonRepeatGroup().getId());
        }

        return result;
    }

    private Student parseStudentFromCursor(Cursor cursor) {
        Date birthDate = new Date();
        try {
            // A missing or unparsable date falls back to the current time rather than failing the
            // whole row.
            birthDate = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_BIRTH_DATE)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Date dateCreated = new Date();
        try {
            dateCreated = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_DATE_CREATED)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Student result = new Student(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_FIRST_NAME)),
                cursor.getString(cursor.getColumnIndex(KEY_STUDENT_LAST_NAME)), birthDate,
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_BASE_LESSON_DURATION))),
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_BASE_LESSON_PRICE))),
                cursor.getString(cursor.getColumnIndex(KEY_STUDENT_PHONE_NUMBER)),
                cursor.getString(cursor.getColumnIndex(KEY_STUDENT_ADDRESS)), dateCreated,
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_SCHOOL_GRADE))),
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_FINISHED_STUDYING))) == 0 ? false : true,
                cursor.getString(cursor.getColumnIndex(KEY_STUDENT_AVATAR_PATH)),
                cursor.getString(cursor.getColumnIndex(KEY_STUDENT_DETAILS)),
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_STUDENT_IS_DELETED))) == 0 ? false : true);

        //Set the id
        result.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_TABLE_ID))));

        return result;
    }

    private Lesson parseLessonFromCursor (Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID));
        int studentId = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_STUDENT_ID));
        Calendar startDate = Calendar.getInstance();
        try {
            startDate.setTime(simpleFullDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_LESSON_START_DATE))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int durationMinutes = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_DURATION_MINUTES));
        int lessonPlanId = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PLAN_ID));
        boolean canceled = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_CANCELED)) == 1;
        int cost = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_COST));
        int paid = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PAID));
        // Builds a group object for every lesson, even when the id is -1. Each call to
        // getUntilDateOfLessonGroup runs one more query, and a missing group gets the current time
        // as its until date.
        int lessonRepeatGroupId = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_REPEAT_GROUP_ID));
        LessonRepeatGroup lessonRepeatGroup = new LessonRepeatGroup(lessonRepeatGroupId,
                getUntilDateOfLessonGroup(lessonRepeatGroupId).getTime());

        return new Lesson(id, studentId, startDate, durationMinutes, lessonPlanId,
                canceled, cost, paid, lessonRepeatGroup);
    }

    private LessonPlan parseLessonPlanFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID));
        String title = cursor.getString(cursor.getColumnIndex(KEY_LESSON_PLAN_TITLE));
        String planText = cursor.getString(cursor.getColumnIndex(KEY_LESSON_PLAN_TEXT));
        String planNoHtml = cursor.getString(cursor.getColumnIndex(KEY_LESSON_PLAN_TEXT_NO_HTML));
        int isFavourite = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PLAN_IS_FAVOURITE));

        // Loads the plan's materials at once, which runs one query per plan and one more per
        // binding.
        return new LessonPlan(id, title, planText, planNoHtml, isFavourite == 1, getLessonPlanMaterials(id));
    }

    private Material parseMaterialFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID));
        String author = cursor.getString(cursor.getColumnIndex(KEY_MATERIAL_AUTHOR));
        String title = cursor.getString(cursor.getColumnIndex(KEY_MATERIAL_TITLE));
        String url = cursor.getString(cursor.getColumnIndex(KEY_MATERIAL_URL));
        boolean isFavourite = cursor.getInt(cursor.getColumnIndex(KEY_MATERIAL_IS_FAVOURITE)) == 1;

        return new Material(id, author, title, url, isFavourite);
    }

    private LessonPlanMaterial parseLessonPlanMaterialFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID));
        int materialLessonPlanId = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PLAN_MATERIAL_LESSON_PLAN_ID));
        // Runs a separate query for each binding, and returns a null material when the material
        // row is gone.
        Material material = getMaterial(cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PLAN_MATERIAL_MATERIAL_ID)));
        String details = cursor.getString(cursor.getColumnIndex(KEY_LESSON_PLAN_MATERIAL_DETAILS));
        int indexInPlan = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_PLAN_MATERIAL_INDEX_IN_PLAN));

        return new LessonPlanMaterial(id, materialLessonPlanId, material, details, indexInPlan);
    }

    /**
     * Collects the lesson ids first, then closes the cursor and the database before dropping each
     * cached view by id. This covers every lesson of the student, past and future.
     */
    private void deleteAllLessonViewCacheWith(int studentId) {
        List<Integer> lessonsList = new ArrayList<Integer>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT " + KEY_TABLE_ID + " FROM " + TABLE_LESSONS +
                " WHERE " + KEY_LESSON_STUDENT_ID + " = " + studentId;
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()){
            lessonsList.add(cursor.getInt(cursor.getColumnIndex(KEY_TABLE_ID)));
        }
        cursor.close();
        db.close();
        LessonViewCache cache = LanroViaApplication.getInstance().getLessonViewCache();

        for (int id : lessonsList) {
            cache.deleteLessonView(id);
        }
    }
}
