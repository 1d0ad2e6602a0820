/*
 * Shows a single lesson in two pager tabs, a lesson-details fragment and a lesson-plan fragment,
 * either to view and edit a stored lesson or to create a new one. onCreate loads or builds the
 * lesson from intent extras and keeps a snapshot copy of it. The fragments report edits through
 * listener callbacks, which update formedLesson and rebuild the options menu; Save is enabled only
 * when something differs from the snapshot or a student is set. Saving stores the plan, brings
 * repeat-group lessons in line with the snapshot, adds or updates the lesson, and returns it to
 * the caller as Gson JSON with a result code. The student, plan and material pickers report back
 * through onActivityResult.
 */
package ua.lanrovia.activity.lessoninfoactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.activity.MaterialPickerActivity;
import ua.lanrovia.activity.planpickeractivity.PlanPickerActivity;
import ua.lanrovia.activity.planviewactivity.FragmentPlanView;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoFragment;
import ua.lanrovia.activity.studentpickeractivity.StudentPickerActivity;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.KeyboardUtils;
import ua.lanrovia.utils.LessonClonerUtils;
import ua.lanrovia.utils.Settings;

/**
 * Implements both fragment listener interfaces, so each tab fragment calls back into this
 * activity.
 */
public class LessonInfoActivity extends AppCompatActivity
        implements LessonFragmentMain.LessonFragmentMainListener, FragmentPlanView.LessonFragmentPlanListener {

    /**
     * onActivityResult matches these codes to tell which started activity has returned.
     */
    public static final int REQUEST_CODE_STUDENT_PICKER = 0;
    public static final int REQUEST_CODE_STUDENT_INFO = 1;
    public static final int REQUEST_CODE_PLAN_PICKER = 2;
    public static final int REQUEST_CODE_MATERIAL_PICKER = 3;
    /**
     * Both getCount and the offscreen page limit use this value, and createTabFragments builds
     * exactly this many fragments.
     */
    private static final int NUMBER_OF_TABS = 2;


    /**
     * These custom result codes go back to the caller in place of RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_STUDENT_INFO_CHANGED = 123;
    public static final int RESULT_LESSON_ADDING_DENIED = 124; //for free version user tried to add more than 2 lessons for a day
    public static final int RESULT_LESSON_DELETED = 498;

    /**
     * The mode extra must be present, because mode.equals is called on it directly in several
     * places.
     */
    public static final String KEY_LESSON_INFO_ACTIVITY_MODE = "key_lesson_info_activity_mode";
    public static final String MODE_VIEW = "mode_view";
    public static final String MODE_CREATE_NEW = "mode_create_new";
    public static final String KEY_LAUNCHED_FROM_DATE = "key_launched_from_date";
    public static final String KEY_LAUNCHED_FROM_STUDENT = "key_launched_from_student";
    public static final String KEY_CLICKED_LESSON_ID = "key_clicked_lesson_id";
    public static final String KEY_SERIALIZED_LESSON = "key_serialized_lesson";
    public static final String KEY_POSSIBLE_CHANGE_FOR_GROUP = "key_possible_change_for_group";
    /**
     * Pattern used to parse the KEY_LAUNCHED_FROM_DATE extra in retrieveLessonFromExtras.
     */
    public static final String START_WITH_DATE_FORMAT = "yyyy-MM-dd";


    private Gson gson;
    /**
     * Read once in onCreate. It decides the titles, the menu item states, whether a lesson can be
     * marked paid, and whether saving adds or updates.
     */
    private String mode;
    /**
     * Set when the activity is launched for a given student; the main fragment is then told to
     * lock the student choice.
     */
    private boolean blockStudentSelection;
    /**
     * Set after StudentInfoActivity reports a change, so onBackPressed keeps the
     * RESULT_STUDENT_INFO_CHANGED result instead of resetting it to RESULT_CANCELED.
     */
    private boolean isStudentInfoChanged;

    private Toolbar toolbar;
    /**
     * The working lesson, edited through the fragments and written to the database by saveLesson.
     */
    private Lesson formedLesson;
    /**
     * Snapshot taken after the extras are applied. It is compared with formedLesson to enable
     * Save, to set the group-change flag and to work out repeat-group differences.
     */
    private Lesson originalLessonCopy;

    private Student student;
    private LessonPlan lessonPlan;

    private LessonFragmentMain lessonFragmentMain;
    private FragmentPlanView fragmentPlanView;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Kept from onCreateOptionsMenu so onActivityResult can check whether Save is enabled.
     */
    private Menu menu;

    private ViewPager mViewPager;

    /**
     * Serves a fixed list of prebuilt fragments, so the pager shows the same instances the
     * activity holds in its fields.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Returns the constant rather than fragments.size(); the list built by
            // createTabFragments has the same count.
            return NUMBER_OF_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";

            switch (position) {
                case 0:
                    title = getString(R.string.title_tab_lesson);
                    break;
                case 1:
                    title = getString(R.string.title_tab_plan);
                    break;
            }

            return title;
        }
    }

    /**
     * Creates both tab fragments and stores them in the fields that the callbacks and saveLesson
     * use. It must run after retrieveLessonFromExtras has set formedLesson, student and
     * lessonPlan.
     */
    private List<Fragment> createTabFragments() {
        List<Fragment> fragments = new ArrayList<>();
        lessonFragmentMain = LessonFragmentMain.newInstance(mode, formedLesson);
        if (blockStudentSelection) {
            lessonFragmentMain.blockStudentSelection();
        }
        fragments.add(lessonFragmentMain);

        // The plan tab receives the student's name, or an empty string when no student is linked.
        fragmentPlanView = FragmentPlanView.newInstance(mode, true, lessonPlan,
                ((student != null) ? student.getName() : ""));
        fragments.add(fragmentPlanView);

        return fragments;
    }


    /**
     * Used by both purchase-flow branches in onActivityResult. It closes this screen without
     * saving; the save dialog calls saveLesson first when the user chooses to keep changes.
     */
    private void exitForLaunchPurchaseFlow() {
        //result code that asks the caller to launch the purchase flow
        setResult(111);
        finish();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, hence the check. The up arrow leads to
        // onSupportNavigateUp and from there to onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViewPager() {
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Create the adapter that will return a fragment for each of the tabs
        mSectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager(), createTabFragments());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With the limit equal to the tab count, both fragments stay alive, so the plan fragment
        // keeps its edits while the lesson tab is shown.
        mViewPager.setOffscreenPageLimit(NUMBER_OF_TABS);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The keyboard is hidden on every page switch. The tab strip shows only on page 0;
                // any other page hides it and uses the lesson-plan title.
                KeyboardUtils.hideSoftKeyboard(LessonInfoActivity.this);
                String title;
                switch (position) {
                    case 0:
                        title = getString(R.string.title_tab_lesson);
                        tabLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        title = getString(R.string.title_lesson_plan);
                        tabLayout.setVisibility(View.GONE);
                }
                LessonInfoActivity.this.setTitle(title);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Follows setAdapter, so the tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

    }

    /**
     * True when the lesson differs from the snapshot by Lesson.equals, or when the plan fragment
     * reports changed text or materials. It reads fragmentPlanView, so it depends on initViewPager
     * having run.
     */
    private boolean originalLessonDataChanged() {
        return !originalLessonCopy.equals(formedLesson)
                || fragmentPlanView.originalLessonPlanTextDataChanged(true)
                || fragmentPlanView.lessonPlanMaterialsChanged();
    }

    /**
     * Required by the listener interface; it does nothing here.
     */
    @Override
    public void onAllFieldsEnteredValid() {

    }

    @Override
    public void onBackPressed() {
        // On the plan page, Back goes to the fragment first; the fragment can leave the activity
        // through onSuperBackPressed.
        if (mViewPager.getCurrentItem() == 1) {
            fragmentPlanView.onBackPressed();
        } else {
            // A student edit made earlier keeps its RESULT_STUDENT_INFO_CHANGED result; otherwise
            // the caller sees a cancel.
            if (!isStudentInfoChanged) {
                setResult(RESULT_CANCELED);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager's fragments are made anew below, so none is restored from a saved state.
        super.onCreate(null);
        setContentView(R.layout.activity_lesson_info);

        gson = new Gson();

        Intent intent = getIntent();
        mode = intent.getStringExtra(KEY_LESSON_INFO_ACTIVITY_MODE);

        String title = getString(R.string.title_add_lesson);

        // Any mode other than MODE_VIEW keeps the add-lesson title.
        if (mode.equals(MODE_VIEW)) {
            title = getString(R.string.title_tab_lesson);
        }

        // RESULT_CANCELED stays the result until a save, a delete or a student change replaces it.
        setResult(RESULT_CANCELED);
        setTitle(title);

        // Order matters: the lesson, student and plan must be loaded before initViewPager builds
        // the fragments from them.
        retrieveLessonFromExtras();

        initToolbar();
        initViewPager();

        KeyboardUtils.hideSoftKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lesson_info, menu);
        this.menu = menu;


        MenuItem menuItemSave = menu.findItem(R.id.action_save_lesson);

        // This runs again after each invalidateOptionsMenu, so Save follows the edits. In view
        // mode it is enabled only when originalLessonDataChanged returns true; in other modes
        // Delete is off and Save needs a lesson with a student.
        if (mode.equals(MODE_VIEW)) {
            menuItemSave.setEnabled(originalLessonDataChanged());
        } else {
            //delete should only be available in 'view' mode
            MenuItem menuItemDelete = menu.findItem(R.id.action_delete_lesson);
            menuItemDelete.setEnabled(false);

            menuItemSave.setEnabled(formedLesson != null && formedLesson.hasStudent());
        }

        return true;
    }

    @Override
    public void onLaunchMaterialPickerRequest() {
        // Each picker returns to onActivityResult under its own request code.
        Intent intent = new Intent(this, MaterialPickerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_MATERIAL_PICKER);
    }

    @Override
    public void onLaunchPlanPickerRequest() {
        Intent intent = new Intent(this, PlanPickerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PLAN_PICKER);
    }

    @Override
    public void onLaunchStudentInfoActivityRequest() {
        // Does nothing when no student is linked. Otherwise the student goes to
        // StudentInfoActivity as Gson JSON under string keys, with the lessons tab turned off.
        if (student != null) {
            String jsonData = gson.toJson(student);
            Intent intent = new Intent(this, StudentInfoActivity.class);
            intent.putExtra("serialized_student", jsonData);
            intent.putExtra("launch_mode", "mode_view");
            intent.putExtra("show_lessons_tab", false);
            startActivityForResult(intent, REQUEST_CODE_STUDENT_INFO);
        }
    }

    @Override
    public void onLaunchStudentPickerRequest() {
        Intent intent = new Intent(this, StudentPickerActivity.class);
        intent.putExtra("key_result_mode", 1);
        startActivityForResult(intent, REQUEST_CODE_STUDENT_PICKER);
    }

    @Override
    public void onLessonDataChanged(Lesson formedLesson) {
        // Stores the fragment's lesson, pushes it back into the main fragment and rebuilds the
        // menu so Save's state is recomputed.
        this.formedLesson = formedLesson;

        lessonFragmentMain.updateWithNewLesson(formedLesson);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Save consumes the event here. Delete only opens a dialog and still returns whatever the
        // superclass returns.
        boolean result = false;

        int id = item.getItemId();

        if (id == R.id.action_save_lesson) {
            // Passing RESULT_CANCELED means no override, so the caller gets the default success
            // code or the denial code.
            saveLesson(RESULT_CANCELED);
            result = true;
        } else if (id == R.id.action_delete_lesson) {
            showDeleteConfirmationAlert();
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPlanDataChanged() {
        // Both plan callbacks only rebuild the menu, so Save reflects the plan fragment's current
        // state.
        invalidateOptionsMenu();
    }

    @Override
    public void onPlanDataReversed() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //mark past lesson as paid if needed
        if (formedLesson != null) {
            setLessonPaidIfNeeded();
        }
    }

    @Override
    public void onSuperBackPressed() {
        // Lets the plan fragment leave the activity without going back through the page check in
        // onBackPressed.
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_STUDENT_PICKER:
                if (resultCode == RESULT_OK) {
                    // A missing id extra yields 0. The picked student's duration always replaces
                    // the lesson's duration. The cost is copied only when the base price is
                    // positive: a price of 250 sets the cost to 250, while a price of 0 keeps the
                    // current cost.
                    int pickedStudentId = data.getIntExtra("key_result_picked_student_id", 0);
                    formedLesson.setStudentId(pickedStudentId);

                    student = LanroViaApplication.getInstance().getDataBaseHelper()
                            .getStudent(formedLesson.getStudentId());
                    if (student.getBaseLessonPrice() > 0) {
                        formedLesson.setCost(student.getBaseLessonPrice());
                    }
                    formedLesson.setDurationMinutes(student.getBaseLessonDuration());

                    lessonFragmentMain.updateWithNewLesson(formedLesson);
                    invalidateOptionsMenu();
                } else if (resultCode == RESULT_CANCELED) {
                    //student might have been deleted
                    student = LanroViaApplication.getInstance().getDataBaseHelper()
                            .getStudent(formedLesson.getStudentId());
                    if (student != null && student.isDeleted()) {
                        setResult(RESULT_STUDENT_INFO_CHANGED);
                        finish();
                    }
                } else if (resultCode == 481) {
                    //picker asked to launch the purchase flow
                    exitForLaunchPurchaseFlow();
                }
                break;
            case REQUEST_CODE_STUDENT_INFO:
                if (resultCode == StudentInfoFragment.RESULT_STUDENT_INFO_CHANGED) {
                    // Reloads the student and records the change both for the caller and for
                    // onBackPressed. It then closes if the student was deleted, or refreshes the
                    // student preview otherwise.
                    student = LanroViaApplication.getInstance().getDataBaseHelper()
                            .getStudent(formedLesson.getStudentId());
                    setResult(RESULT_STUDENT_INFO_CHANGED);
                    isStudentInfoChanged = true;
                    if (student.isDeleted()) {
                        //student was deleted
                        finish();
                    } else {
                        lessonFragmentMain.fillStudentPreviewLayout();
                    }
                }
                break;
            case REQUEST_CODE_PLAN_PICKER:
                if (resultCode == RESULT_OK) {
                    // Picked ids default to -1 when the extra is missing and are passed to the
                    // plan fragment unchanged.
                    int pickedPlanId = data.getIntExtra("key_picked_plan_id", -1);
                    fragmentPlanView.onExistingLessonPlanPicked(pickedPlanId);
                }
                break;
            case REQUEST_CODE_MATERIAL_PICKER:
                if (resultCode == RESULT_OK) {
                    int pickedMaterialId = data.getIntExtra("picked_material_id", -1);
                    fragmentPlanView.onMaterialPicked(pickedMaterialId);
                } else if (resultCode == 111) {
                    //picker asked to launch the purchase flow
                    if (menu.findItem(R.id.action_save_lesson).isEnabled()) {
                        // Save is enabled only when there are unsaved edits, so this dialog offers
                        // to save them before leaving for the purchase flow.
                        new android.support.v7.app.AlertDialog.Builder(LessonInfoActivity.this)
                                .setTitle(R.string.title_confirmation)
                                .setMessage(R.string.message_about_to_leave_page)
                                .setPositiveButton(R.string.button_save_changes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveLesson(111);
                                        exitForLaunchPurchaseFlow();
                                    }
                                })
                                .setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitForLaunchPurchaseFlow();
                                    }
                                })
                                .create().show();
                    } else {
                        exitForLaunchPurchaseFlow();
                    }
                }
                break;
        }
    }

    /**
     * The lesson goes back as Gson JSON; the flag comes from saveLesson's comparison of student,
     * start, duration and cost.
     */
    private void passFormedLessonAndFinish(boolean possibleChangeForGroup, int result) {
        Intent i = new Intent();
        String jsonData = gson.toJson(formedLesson);
        i.putExtra(KEY_SERIALIZED_LESSON, jsonData);
        i.putExtra(KEY_POSSIBLE_CHANGE_FOR_GROUP, possibleChangeForGroup);
        setResult(result, i);
        finish();
    }

    private void retrieveLessonFromExtras() {

        String startDateString = getIntent().getStringExtra(KEY_LAUNCHED_FROM_DATE);
        // Without a date extra, or if parsing fails, the lesson starts at the current moment.
        Date date = Calendar.getInstance().getTime();  //started with today's date by default
        SimpleDateFormat dateFormat;

        if (startDateString != null && !startDateString.isEmpty()) {
            dateFormat = new SimpleDateFormat(START_WITH_DATE_FORMAT, Locale.getDefault());
            try {
                // A yyyy-MM-dd string parses to midnight of that day. The current hour and minute
                // are then copied in, while the seconds stay zero.
                date = dateFormat.parse(startDateString);
                Date now = new Date();
                date.setHours(now.getHours());
                date.setMinutes(now.getMinutes());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A missing lesson id gives -1. When the database returns no lesson, a new Lesson is built
        // from the chosen date and 60.
        int lessonId = getIntent().getIntExtra(KEY_CLICKED_LESSON_ID, -1);

        formedLesson = LanroViaApplication.getInstance().getDataBaseHelper().getLesson(lessonId);

        if (formedLesson == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            formedLesson = new Lesson(calendar, 60);
        }

        int launchedFromStudentId = getIntent().getIntExtra(KEY_LAUNCHED_FROM_STUDENT, -1);
        // A student id of 0 or more locks the student. It is applied before the snapshot, so it
        // does not count as an unsaved change.
        if (launchedFromStudentId >= 0) {
            blockStudentSelection = true;
            formedLesson.setStudentId(launchedFromStudentId);
        }

        // The snapshot is taken after all the extras are applied, so in view mode Save starts
        // disabled until something is edited.
        originalLessonCopy = new Lesson(formedLesson);

        // createTabFragments guards against a null student; lessonPlan is passed to the plan
        // fragment as returned.
        student = LanroViaApplication.getInstance().getDataBaseHelper()
                .getStudent(formedLesson.getStudentId());

        lessonPlan = LanroViaApplication.getInstance().getDataBaseHelper()
                .getLessonPlan(formedLesson.getLessonPlanId());

        // This runs before initViewPager, so lessonFragmentMain is still null and only the lesson
        // and the database are updated here.
        setLessonPaidIfNeeded();

    }

    /**
     * @return result of a saving process. -1 by default, RESULT_LESSON_ADDING_DENIED if adding was denied,
     * otherwise - any non-zero result that was passed in
     */
    private int saveLesson(int desiredResultCode) {
        // -1 is the value of Activity.RESULT_OK, so a normal save reports success to the caller.
        int result = -1; //by default

        //first save entered lesson plan
        if (fragmentPlanView.getFormedLessonPlan().getId() < 0) {
            if (!fragmentPlanView.getFormedLessonPlan().isEmpty()) {
                int planId = LanroViaApplication.getInstance().getDataBaseHelper()
                        .addLessonPlan(fragmentPlanView.getFormedLessonPlan());
                formedLesson.setLessonPlanId(planId);
            } else {
                //set -1 if the plan is empty (lesson may have been associated with lesson plan prior)
                formedLesson.setLessonPlanId(-1);
            }
        } else {
            //update existing lesson plan
            LanroViaApplication.getInstance().getDataBaseHelper()
                    .updateLessonPlan(fragmentPlanView.getFormedLessonPlan());
        }

        DataBaseHelper dataBaseHelper = LanroViaApplication.getInstance().getDataBaseHelper();

        // Repeat-group ids below 0 mean no group. A changed id covers two cases. If the lesson
        // joined a group, copies are generated. If it left a group, that group's lessons from this
        // start date up to the old until date are deleted and the group gets an end date.
        if (formedLesson.getLessonRepeatGroup().getId() != originalLessonCopy.getLessonRepeatGroup().getId()) {
            if (originalLessonCopy.getLessonRepeatGroup().getId() < 0) {
                //add multiple lessons using currently set data
                LessonClonerUtils.cloneLesson(formedLesson,
                        DateUtils.clone(formedLesson.getStartDate()),
                        DateUtils.clone(formedLesson.getLessonRepeatGroup().getUntilDate()));
                //store the picked until date in the group, which was added with the default one
                dataBaseHelper.updateLessonRepeatGroupUntilDate(formedLesson.getLessonRepeatGroup().getId(),
                        formedLesson.getLessonRepeatGroup().getUntilDate());
            } else if (formedLesson.getLessonRepeatGroup().getId() < 0) {
                //delete all lessons from the group starting from current start date
                dataBaseHelper.deleteLessonsFromRepeatGroup(originalLessonCopy.getLessonRepeatGroup().getId(),
                        formedLesson.getStartDate().getTime(),
                        originalLessonCopy.getLessonRepeatGroup().getUntilDate());

                //add end date to create filtering end condition
                dataBaseHelper.updateLessonRepeatGroupEndDate(originalLessonCopy.getLessonRepeatGroup().getId());
            }
        } else {
            // When the group is the same on both sides, only a moved until date needs work. A
            // later until date gives datesComparison > 0, so copies are added from the group's
            // last stored lesson up to the new date. An earlier one deletes the lessons between
            // the new and old until dates. Equal dates change nothing.
            if (formedLesson.getLessonRepeatGroup().getId() >= 0
                    && originalLessonCopy.getLessonRepeatGroup().getId() >= 0) {
                int datesComparison = formedLesson.getLessonRepeatGroup().getUntilDate()
                        .compareTo(originalLessonCopy.getLessonRepeatGroup().getUntilDate());
                if (datesComparison > 0) {
                    //user extended until date of repetition
                    Calendar calendar = Calendar.getInstance();
                    // Starting from the last stored lesson continues the series instead of
                    // regenerating it from this lesson's start.
                    calendar.setTime(dataBaseHelper.getDateOfLastLessonFromRepeatGroup(formedLesson.getLessonRepeatGroup().getId()));
                    //add lessons beginning with last one user added
                    LessonClonerUtils.cloneLesson(formedLesson,
                            calendar,
                            DateUtils.clone(formedLesson.getLessonRepeatGroup().getUntilDate()));

                    //add end date to create filtering end condition
                    dataBaseHelper.updateLessonRepeatGroupEndDate(formedLesson.getLessonRepeatGroup().getId());
                } else if (datesComparison < 0) {
                    //user made until date sooner, delete all lessons occured after until-date
                    dataBaseHelper.deleteLessonsFromRepeatGroup(formedLesson.getLessonRepeatGroup().getId(),
                            formedLesson.getLessonRepeatGroup().getUntilDate(),
                            originalLessonCopy.getLessonRepeatGroup().getUntilDate());

                    //add end date to create filtering end condition
                    dataBaseHelper.updateLessonRepeatGroupEndDate(formedLesson.getLessonRepeatGroup().getId());
                }

            }
        }

        // True if the student, start time, duration or cost differs from the snapshot; plan-only
        // edits leave it false.
        boolean possibleChangeForGroup = (formedLesson.getStudentId() != originalLessonCopy.getStudentId()
                || formedLesson.getStartDate().compareTo(originalLessonCopy.getStartDate()) != 0
                || formedLesson.getDurationMinutes() != originalLessonCopy.getDurationMinutes()
                || formedLesson.getCost() != originalLessonCopy.getCost());

        if (mode.equals(MODE_CREATE_NEW)) {
            //limit the number of lessons available for add for a day with free mode
            Settings settings = new Settings(this);
            boolean isPremium = settings.isProVersion();
            // Free users get at most two lessons per day. With two already on the start date,
            // size() is 2, so the lesson is not added and the result becomes
            // RESULT_LESSON_ADDING_DENIED.
            if (!isPremium && LanroViaApplication.getInstance().getDataBaseHelper()
                    .getAllLessonsFor(formedLesson.getStartDate()).size() >= 2) {
                result = RESULT_LESSON_ADDING_DENIED;
            } else {
                dataBaseHelper.addLesson(formedLesson);
            }
        } else {
            // Outside create mode the existing lesson is updated, and the per-day limit does not
            // apply.
            dataBaseHelper.updateLesson(formedLesson);
        }

        // A desired code other than RESULT_CANCELED replaces the default -1 but never the denial
        // code. For example, saveLesson(111) yields 111, or 124 when adding is denied.
        if (desiredResultCode != RESULT_CANCELED && result == -1) {
            result = desiredResultCode;
        }

        // The activity is finished here, inside saveLesson, before the result is returned.
        passFormedLessonAndFinish(possibleChangeForGroup, result);

        return result;
    }

    private void setLessonPaidIfNeeded() {
        // Only lessons in view mode whose start is now or earlier are touched. A paid value of -1
        // is replaced by the cost in both the lesson and the snapshot, so it does not enable Save,
        // and is written to the database at once.
        if (mode.equals(MODE_VIEW) &&
                formedLesson.getStartDate().compareTo(Calendar.getInstance()) <= 0) {
            if (formedLesson.getPaid() == -1) {
                formedLesson.setPaid(formedLesson.getCost());
                originalLessonCopy.setPaid(formedLesson.getCost());

                LanroViaApplication.getInstance().getDataBaseHelper().updateLesson(formedLesson);
            }

            //update paid status display if fragment is currently visible
            if (lessonFragmentMain != null && lessonFragmentMain.isVisible()) {
                lessonFragmentMain.setLesson(formedLesson);
            }
        }
    }

    private void showDeleteConfirmationAlert() {
        // Uses the framework AlertDialog rather than the support-library one; Cancel has no
        // listener and just dismisses the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.title_confirmation)
                .setMessage(R.string.message_lesson_delete_confirmation)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the lesson through the database helper and tells the caller with
                        // RESULT_LESSON_DELETED.
                        LanroViaApplication.getInstance().getDataBaseHelper().deleteLesson(formedLesson);
                        setResult(RESULT_LESSON_DELETED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_cancel,
                        null);

        AlertDialog alertDialog = alert.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface alertDialog) {
                // Button colours are set in onShow because getButton returns the buttons only once
                // the dialog is shown.
                int color = getResources().getColor(R.color.colorAccent);
                ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(color);
                ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(color);
            }
        });

        alertDialog.show();
    }
}
