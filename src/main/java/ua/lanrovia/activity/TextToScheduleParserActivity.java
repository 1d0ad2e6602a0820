package ua.lanrovia.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonRepeatGroup;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.DateUtils;

/**
 * Parses free schedule text of day abbreviations followed by lesson lines. It creates or reuses
 * students and stores weekly lessons up to two months ahead.
 */
public class TextToScheduleParserActivity extends AppCompatActivity {

    private List<String> days;
    private EditText parseScheduleEditText;
    List<Pair<String, String>> schedulePairs;

    /**
     * Returns (index into info, student) pairs. Lines without a first name are skipped, so the
     * result can be shorter than info.
     */
    private List<Pair<Integer, Student>> addStudents(List<Pair<String, String>> info) {
        List<Pair<Integer, Student>> result = new ArrayList<>();

        for (int i = 0; i < info.size(); i++) {
            Student nextStudent = studentFromInfoString(info.get(i).second);

            if (nextStudent != null) {
                DataBaseHelper helper = LanroViaApplication.getInstance().getDataBaseHelper();

                // A student with the same first and last name reuses its stored ID; otherwise a
                // new row is inserted.
                nextStudent.setId(
                        noSuchStudentDatabase(nextStudent) ?
                                helper.addStudent(nextStudent) : helper.getStudentId(nextStudent));

                result.add(new Pair<Integer, Student>(i, nextStudent));
            }
        }

        return result;
    }

    private List<Pair<String, String>> breakDownToIndividualLessons(
            List<Pair<String, String>> schedulePairs) {
        List<Pair<String, String>> detailed = new ArrayList<>();

        for (Pair<String, String> next : schedulePairs) {
            // Each non-blank line of a day block becomes one lesson, e.g. ("Mon", "\nAnn
            // 10:00\n\nBob 12:30\n") gives ("Mon", "Ann 10:00") and ("Mon", "Bob 12:30").
            List<String> split = Arrays.asList(next.second.split("\n"));

            for (String nextLesson : split) {
                if (nextLesson.trim().length() > 0) {
                    detailed.add(new Pair<>(next.first, nextLesson.trim()));
                }
            }
        }

        return detailed;
    }

    private int calendarDayOfWeek(String dayAbbr) {
        int dayOfWeek;

        switch (dayAbbr) {
            case "Mon":
                dayOfWeek = Calendar.MONDAY;
                break;
            case "Tue":
                dayOfWeek = Calendar.TUESDAY;
                break;
            case "Wed":
                dayOfWeek = Calendar.WEDNESDAY;
                break;
            case "Thu":
                dayOfWeek = Calendar.THURSDAY;
                break;
            case "Fri":
                dayOfWeek = Calendar.FRIDAY;
                break;
            case "Sat":
                dayOfWeek = Calendar.SATURDAY;
                break;
            case "Sun":
                dayOfWeek = Calendar.SUNDAY;
                break;
            default:
                // -1 marks an unknown abbreviation; getDateFromSchedulePair then returns null and
                // the lesson is dropped.
                dayOfWeek = -1;
                break;
        }

        return dayOfWeek;
    }

    /**
     * Stores copies one week apart, starting a week after the first lesson and strictly before
     * farthestDate. The caller stores the first lesson itself.
     */
    private void cloneFormedLesson(Lesson formedLesson, Date farthestDate) {
        Calendar nextDate = DateUtils.clone(formedLesson.getStartDate());
        nextDate.add(Calendar.WEEK_OF_YEAR, 1);

        while (nextDate.getTime().compareTo(farthestDate) < 0) {
            Lesson nextLessonClone = new Lesson(formedLesson);

            nextLessonClone.setStartDate(nextDate);

            LanroViaApplication.getInstance().getDataBaseHelper().addLesson(nextLessonClone);

            nextDate.add(Calendar.WEEK_OF_YEAR, 1);
        }
    }

    private void formLessons(List<Pair<String, String>> schedulePairs,
            final List<Pair<Integer, Student>> students) {
        for (int i = 0; i < schedulePairs.size(); i++) {
            Pair<String, String> next = schedulePairs.get(i);

            Student formedLessonStudent = getStudentCorrespondingTo(i, students);

            Calendar startDate = getDateFromSchedulePair(next);

            // A line without a name has no student, so it gives no lesson.
            if (startDate != null && formedLessonStudent != null) {
                // A stored duration of 0 falls back to 60 minutes; the cost is always 100.
                Lesson formedLesson = new Lesson(startDate, formedLessonStudent.getBaseLessonDuration() == 0 ?
                        60 : formedLessonStudent.getBaseLessonDuration());
                formedLesson.setStudentId(formedLessonStudent.getId());
                formedLesson.setCost(100);

                Calendar farthestDate = Calendar.getInstance();
                // Lenient Calendar rolls over months and years, e.g. 31 December plus two months
                // becomes 31 February, normalized to 2 or 3 March.
                farthestDate.set(Calendar.MONTH, farthestDate.get(Calendar.MONTH) + 2);

                int groupId = LanroViaApplication.getInstance().getDataBaseHelper()
                        .addLessonRepeatGroup(farthestDate.getTime());
                formedLesson.setLessonRepeatGroup(new LessonRepeatGroup(groupId, DateUtils.clone(farthestDate.getTime())));

                // The weekly copies are stored before the original lesson.
                cloneFormedLesson(formedLesson, DateUtils.clone(farthestDate.getTime()));

                LanroViaApplication.getInstance().getDataBaseHelper().addLesson(formedLesson);
            }
        }

        // Reached even when no line produced a lesson.
        setResult(RESULT_OK);
        finish();
    }

    private Calendar getDateFromSchedulePair(Pair<String, String> next) {
        // Takes the first space-separated token with ':' that parses as HH:mm, e.g. "Ann 17:30
        // 45min" gives 17:30.
        List<String> currentPairStrings = Arrays.asList(next.second.split(" "));
        String timeString = "";
        Date parsedDate = null;

        for (String nextPairString : currentPairStrings) {
            if (nextPairString.trim().contains(":")) {
                timeString = nextPairString.trim();
                SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                try {
                    parsedDate = timeDateFormat.parse(timeString);
                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        Calendar startDate = null;

        if (parsedDate != null) {
            startDate = Calendar.getInstance();
            // Only hour and minute are copied; the date, seconds and milliseconds stay from the
            // current time.
            startDate.set(Calendar.HOUR_OF_DAY, parsedDate.getHours());
            startDate.set(Calendar.MINUTE, parsedDate.getMinutes());

            int lessonDayOfWeek = calendarDayOfWeek(next.first);

            if (lessonDayOfWeek != -1) {
                // Moves forward to the matching weekday. If today matches, today is kept even when
                // the time has already passed.
                while (startDate.get(Calendar.DAY_OF_WEEK) != lessonDayOfWeek) {
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else {
                startDate = null;
            }
        }
        return startDate;
    }

    private Student getStudentCorrespondingTo(int i, List<Pair<Integer, Student>> result) {
        Student target = null;

        for (int j = 0; j < result.size(); j++) {
            // first is unboxed because i is an int, so this compares values.
            if (result.get(j).first == i) {
                target = result.get(j).second;
                break;
            }
        }

        return target;
    }

    private boolean isDayAbbr(String s) {
        List<String> abbreviations = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");
        return abbreviations.contains(s);
    }

    /** The three letters at ptr stand as a word, so "Monica" or "Sunny" is no day. */
    private boolean standsAlone(String text, int ptr) {
        return (ptr == 0 || !Character.isLetter(text.charAt(ptr - 1)))
                && (ptr + 3 == text.length() || !Character.isLetter(text.charAt(ptr + 3)));
    }

    private boolean noSuchStudentDatabase(Student nextStudent) {
        List<Student> existingStudents = LanroViaApplication.getInstance().getDataBaseHelper()
                .getStudents("", null, null, false);

        boolean noSuchStudent = true;

        for (Student student : existingStudents) {
            // The match is exact and case-sensitive on both names.
            if (student.getName().equals(nextStudent.getName())
                    && student.getLastName().equals(nextStudent.getLastName())) {
                noSuchStudent = false;
                break;
            }
        }

        return noSuchStudent;
    }

    /**
     * Two-state scan. "Mon\nAnn 10:00\nTue\n" gives ("Mon", "\nAnn 10:00\n") and ("Tue", "\n").
     * Abbreviations match case-sensitively as whole words only, so "Monica" stays a name.
     */
    private List<Pair<String, String>> parse(String scheduleText) {
        List<Pair<String, String>> result = new ArrayList<>();

        int ptr = 0;

        final int STATE_SEARCHING_DAYS = 0;
        final int STATE_COLLECTING_INFO = 1;

        int state = STATE_SEARCHING_DAYS;
        String currentDay = "", currentInfo = "";

        for (; ptr < scheduleText.length(); ptr++) {
            if (state == STATE_SEARCHING_DAYS) {
                // An abbreviation needs three characters, so the last two characters can never
                // start one.
                if (ptr + 2 < scheduleText.length()) {
                    String possibleAbbr = scheduleText.substring(ptr, ptr + 3);

                    if (isDayAbbr(possibleAbbr) && standsAlone(scheduleText, ptr)) {
                        currentDay = possibleAbbr;
                        state = STATE_COLLECTING_INFO;
                        ptr += 2; // +3 - 1 because of the loop increment

                        // A day abbreviation at the very end of the text is recorded with empty
                        // info.
                        if (ptr == scheduleText.length() - 1) {
                            result.add(new Pair<>(currentDay, currentInfo));
                        }
                    }
                }
            } else if (state == STATE_COLLECTING_INFO) {
                if (ptr + 2 < scheduleText.length()) {
                    String possibleAbbr = scheduleText.substring(ptr, ptr + 3);

                    if (isDayAbbr(possibleAbbr) && standsAlone(scheduleText, ptr)) {
                        state = STATE_SEARCHING_DAYS;
                        result.add(new Pair<>(currentDay, currentInfo));
                        currentInfo = "";
                        currentDay = "";
                        // Steps back so the loop increment rereads the abbreviation in the
                        // searching state.
                        ptr--;
                    } else {
                        currentInfo += scheduleText.charAt(ptr);
                    }
                } else {
                    currentInfo += scheduleText.charAt(ptr);
                }

                // Flushes the last block when the text ends.
                if (ptr == scheduleText.length() - 1) {
                    result.add(new Pair<>(currentDay, currentInfo));
                }
            }
        }

        return result;
    }

    private Student studentFromInfoString(String singleStudentInfo) {
        // "NNmin" sets the duration (parseInt throws on non-digits), 8 to 20 digits with an
        // optional '+' is the phone number, and tokens with ':' are skipped. The first word is the
        // first name; later words join the last name with no space, e.g. "Ann Lee Ray 17:30 45min"
        // gives "Ann", "LeeRay", 45.
        List<String> split = Arrays.asList(singleStudentInfo.split(" "));
        String firstName = "";
        String lastName = "";
        String phone = "";
        int lessonDuration = 60;

        for (String next : split) {
            if (next.trim().length() > 0) {
                if (next.trim().matches("^\\d+min$")) {
                    if (next.replace("min", "").length() > 0) {
                        lessonDuration = Integer.parseInt(next.replace("min", ""));
                    }
                } else if (next.trim().matches("^[+]?[0-9]{8,20}$")) {
                    phone = next.trim();
                } else if (!next.contains(":")) {
                    if (firstName.isEmpty()) {
                        firstName = next;
                    } else if (lastName.isEmpty()) {
                        lastName = next;
                    } else {
                        lastName += next;
                    }
                }
            }
        }

        if (lastName.isEmpty()) {
            // With this default, any line that has a first name yields a student.
            lastName = "Blank";
        }

        Student result = null;

        if (!firstName.isEmpty() && !lastName.isEmpty()) {
            result = new Student(firstName, lastName, new Date(), lessonDuration, 0, phone, "",
                    new Date(), 0, false, "", "", false);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_to_schedule_parser);

        parseScheduleEditText = (EditText) findViewById(R.id.edit_text_parse_schedule);

        parseScheduleEditText.setText(
                "Sun\n" +
                "\n" +

                "Mon\n" +
                "\n" +

                "Tue\n" +
                "\n" +

                "Wed\n" +
                "\n" +

                "Thu\n" +
                "\n" +

                "Fri\n" +
                "\n" +

                "Sat\n" +
                "\n");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_schedule_parser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_parse_schedule:

                new AsyncTask<Void, Void, Void>() {

                    final ProgressDialog progressBarDialog = new ProgressDialog(TextToScheduleParserActivity.this);
                    // Field initializers run when the task is created on the main thread, so the
                    // text is read there.
                    String scheduleText = parseScheduleEditText.getText().toString();

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Parsing, student matching and all database writes run off the main
                        // thread.
                        schedulePairs = TextToScheduleParserActivity.this.parse(scheduleText);
                        schedulePairs = TextToScheduleParserActivity.this.breakDownToIndividualLessons(schedulePairs);

                        List<Pair<Integer, Student>> students = addStudents(schedulePairs);

                        formLessons(schedulePairs, students);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        progressBarDialog.cancel();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressBarDialog.setTitle("Please wait...");
                        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressBarDialog.show();
                    }
                }.execute();

                break;
            case R.id.action_clear_lessons:
                // Sets the result but leaves the activity open.
                LanroViaApplication.getInstance().getDataBaseHelper().clearLessonsAndStudents();

                setResult(RESULT_OK);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
