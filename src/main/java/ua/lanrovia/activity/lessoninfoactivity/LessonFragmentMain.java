/*
 * Shows and edits one lesson: its student, date, start time and duration, cost, paid amount and a
 * repeat-until date. The lesson arrives as Gson JSON in the fragment arguments and is rebuilt into
 * a working copy in onCreateView, after which the init methods wire each card, calendar and picker
 * and then fill them from that copy. Each user edit changes the copy and reports it to the host
 * through LessonFragmentMainListener.onLessonDataChanged, and the host can push a replacement back
 * with setLesson or updateWithNewLesson. Student details, debt and base price are read again from
 * the application's database helper on each refresh. The host must implement the listener, and
 * blockStudentSelection only takes effect if called before the view is created.
 */
package ua.lanrovia.activity.lessoninfoactivity;

import agency.tango.android.avatarview.views.AvatarView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customviews.LessonTimePickerView;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonRepeatGroup;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.AvatarLoader;
import ua.lanrovia.utils.DateUtils;

public class LessonFragmentMain extends Fragment {
    /**
     * Opacity given to the repeat-until and paid cards while they are disabled, and restored to 1
     * when they are enabled again.
     */
    private static final float ALPHA_DISABLED = .4f;
    private static final String KEY_SERIALIZED_LESSON = "key_serialized_lesson";
    private static final String KEY_FRAGMENT_MODE = "key_fragment_mode";
    /**
     * Pattern for the repeat-until label, used both when the calendar is configured and when a
     * limit date is picked.
     */
    private static final String LESSON_REPEAT_UNTIL_DATE_FORMAT = "dd.MM.yyyy ";
    public static final String LESSON_DATE_FORMAT = "EEEE, d MMM. yyyy";

    private View inflatedView;

    private CardView studentPreviewCardView;
    private RelativeLayout studentPreviewLayout;
    private TextView disaabledExplanationTextView;
    private TextView studentPreviewName;
    private AvatarView studentPreviewAvatar;
    private TextView studentPreviewPhone;
    private TextView studentDebtTextView;
    private CardView repeatLessonCardView;
    private LinearLayout repeatLessonRoot;
    private CardView repeatUntilCardView;
    private TextView repeatUntilTextView;
    private ImageView repeatLessonImageView;
    private CardView lessonPaidLayout;
    private CardView lessonCostLayout;
    private TextView lessonPaidTextView;
    private TextView lessonCostTextView;
    private TextView lessonDateTextView;
    private MaterialCalendarView repeatLimitCalendarView;

    private ImageView swapStudentImageView;
    private MaterialCalendarView calendarView;
    private LessonTimePickerView lessonTimePickerView;
    private CheckBox calculatePriceCheckbox;

    /**
     * Working copy deserialized from the arguments or handed in by the host; every view is filled
     * from it and every edit is written into it before the listener is notified.
     */
    private Lesson lesson;
    private Gson gson;

    private LessonFragmentMainListener listener;

    /**
     * Fragment mode from the arguments; updatePaymentFields enables the paid field only when it
     * equals "mode_view".
     */
    private String mode;
    /**
     * Created in onCreateView and used only to delay the scroll after the repeat-limit calendar is
     * shown.
     */
    private Handler handler;
    /**
     * Read by initStudentLayout during view creation and by onStudentLayoutClick, so setting it
     * after onCreateView hides nothing already laid out but still stops the card's click.
     */
    private boolean blockStudentPreview;

    /**
     * Stores the mode and the lesson serialized to JSON in the argument bundle, so the lesson can
     * be rebuilt with Gson in onCreateView, which yields a new object rather than the caller's
     * instance.
     */
    public static LessonFragmentMain newInstance(String mode, Lesson lesson) {
        LessonFragmentMain fragment = new LessonFragmentMain();
        Bundle args = new Bundle();
        args.putString(KEY_FRAGMENT_MODE, mode);
        args.putString(KEY_SERIALIZED_LESSON, new Gson().toJson(lesson));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LessonFragmentMainListener) {
            listener = (LessonFragmentMainListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LessonFragmentMainListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.lesson_fragment_main, container, false);
        gson = new Gson();
        if (getArguments() != null) {
            mode = getArguments().getString(KEY_FRAGMENT_MODE);
            lesson = gson.fromJson(getArguments().getString(KEY_SERIALIZED_LESSON), Lesson.class);
        }
        handler = new Handler();
        init();
        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Order matters: fillInLessonData comes last because fillLessonDateLayout uses the checkbox
     * and explanation text found in initLessonTimePickerView, and each fill step relies on views
     * found by the earlier init calls.
     */
    private void init() {
        colorPointerImageViews();
        initStudentLayout();
        initLessonDateTextView();
        initLessonTimePickerView();
        initLessonCostLayout();
        initRepeatLessonLayout();
        fillInLessonData();
    }

    /**
     * Shows a zero amount until updatePaymentFields writes the lesson's cost; tapping the cost
     * card opens the price dialog in cost mode.
     */
    private void initLessonCostLayout() {
        lessonCostLayout = inflatedView.findViewById(R.id.card_view_lesson_cost);
        lessonCostTextView = inflatedView.findViewById(R.id.text_view_lesson_cost);
        lessonCostTextView.setText(LanroViaApplication.getInstance().getCurrencyString(0));
        lessonCostTextView.setTextColor(getResources().getColor(R.color.colorIncome));
        lessonCostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPriceLayout(true);
            }
        });
        lessonPaidLayout = inflatedView.findViewById(R.id.card_view_lesson_paid);
        lessonPaidTextView = inflatedView.findViewById(R.id.text_view_lesson_paid);
        lessonPaidTextView.setTextColor(getResources().getColor(R.color.colorIncome));
    }

    /**
     * Refreshes every section from the current lesson; it touches views found in init, so it only
     * works once onCreateView has run.
     */
    public void fillInLessonData() {
        fillStudentPreviewLayout();
        fillLessonDateLayout();
        fillLessonTimeLayout();
        updatePaymentFields();
    }

    private void fillLessonTimeLayout() {
        lessonTimePickerView.setStartValues(lesson.getStartDate(), lesson.getDurationMinutes());
    }

    /**
     * Besides the date label, this decides whether automatic price calculation is offered: the
     * checkbox is enabled only when the lesson's student exists and has a base lesson price above
     * zero, and the explanation text is shown exactly when it is disabled.
     */
    private void fillLessonDateLayout() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LESSON_DATE_FORMAT, Locale.getDefault());
        lessonDateTextView.setText(simpleDateFormat.format(lesson.getStartDate().getTime()));
        Student student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId());
        if (student != null) {
            calculatePriceCheckbox.setEnabled(student.getBaseLessonPrice() > 0);
        } else {
            calculatePriceCheckbox.setEnabled(false);
        }
        disaabledExplanationTextView.setVisibility(calculatePriceCheckbox.isEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Also finds the calculate-price checkbox and the explanation text, which fillLessonDateLayout
     * later enables or shows.
     */
    private void initLessonTimePickerView() {
        lessonTimePickerView = inflatedView.findViewById(R.id.lesson_time_picker_view);
        lessonTimePickerView.setActivityContext(getActivity());
        lessonTimePickerView.setStartValues(lesson.getStartDate(), lesson.getDurationMinutes());
        lessonTimePickerView.setCallBack(new LessonTimePickerView.TimePickerCallBack() {
            // Copies the lesson's start date and replaces only the hour and minute, so the chosen
            // day is kept; the duration is stored first so that a price recalculation triggered
            // here already uses the new duration.
            @Override
            public void onTimePicked(Calendar startTime, int duration) {
                lesson.setDurationMinutes(duration);
                Calendar startDate = DateUtils.clone(lesson.getStartDate());
                startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
                lesson.setStartDate(startDate);
                listener.onLessonDataChanged(lesson);
                if (calculatePriceCheckbox.isChecked())
                    recalculatePrice();

            }
        });
        calculatePriceCheckbox = inflatedView.findViewById(R.id.checkbox_calculate_price);
        calculatePriceCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Recalculates only when the box becomes checked; unchecking keeps whatever cost is
            // currently set.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (calculatePriceCheckbox.isChecked()) {
                    recalculatePrice();
                }
            }
        });
        disaabledExplanationTextView = inflatedView.findViewById(R.id.text_view_disabled_explanation);
        disaabledExplanationTextView.setVisibility(View.GONE);
    }

    /**
     * The date calendar starts at the lesson's date with paging disabled and is toggled open and
     * closed by taping the date card.
     */
    private void initLessonDateTextView() {
        calendarView = inflatedView.findViewById(R.id.lesson_date_calendar_view);
        calendarView.setSelectedDate(lesson.getStartDate());
        calendarView.setPagingEnabled(false);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                if (selected) {
                    Calendar startDate = lesson.getStartDate();
                    startDate.set(Calendar.YEAR, date.getCalendar().get(Calendar.YEAR));
                    startDate.set(Calendar.MONTH, date.getCalendar().get(Calendar.MONTH));
                    startDate.set(Calendar.DAY_OF_MONTH, date.getCalendar().get(Calendar.DAY_OF_MONTH));
                    lesson.setStartDate(startDate);
                    listener.onLessonDataChanged(lesson);
                    calendarView.setVisibility(View.GONE);
                }
            }
        });
        lessonDateTextView = inflatedView.findViewById(R.id.text_view_lesson_date);
        inflatedView.findViewById(R.id.card_view_lesson_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLessonDateViewClick();
            }
        });
    }

    /**
     * isShown is false when the calendar or any ancestor is not visible, so a hidden calendar is
     * opened and a shown one is closed.
     */
    private void onLessonDateViewClick() {
        calendarView.setVisibility(calendarView.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Wires the repeat toggle card, the repeat-until card and the limit calendar, then sets their
     * initial state from the lesson's repeat group through setRepeatCheckedIfNeeded.
     */
    private void initRepeatLessonLayout() {
        repeatLessonRoot = inflatedView.findViewById(R.id.liner_layout_repeat_lesson_root);
        repeatLessonCardView = inflatedView.findViewById(R.id.card_view_repeat_lesson);
        repeatUntilCardView = inflatedView.findViewById(R.id.card_view_repeat_until_date);
        repeatUntilTextView = inflatedView.findViewById(R.id.text_view_repeat_until_date);
        repeatLessonImageView = inflatedView.findViewById(R.id.image_view_repeat_lesson);
        repeatLimitCalendarView = inflatedView.findViewById(R.id.material_calendar_repeat_limit);
        repeatLimitCalendarView.setPagingEnabled(false);
        repeatLimitCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                lesson.getLessonRepeatGroup().setUntilDate(date.getDate());
                listener.onLessonDataChanged(lesson);
                repeatLimitCalendarView.setVisibility(View.GONE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LESSON_REPEAT_UNTIL_DATE_FORMAT, Locale.getDefault());
                repeatUntilTextView.setText(simpleDateFormat.format(date.getDate()));
            }
        });
        repeatLessonCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRepeatLessonCardViewClick();
            }
        });
        repeatUntilCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatUntilDateCalendar();
            }
        });
        repeatLessonImageView.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        setRepeatCheckedIfNeeded();
    }

    /**
     * A repeat group id of zero or more means the lesson repeats, so the stored until date, which
     * must then be present, drives the calendar and label; a negative id shows the toggle as off
     * and preloads the default date one month ahead.
     */
    private void setRepeatCheckedIfNeeded() {
        if (lesson.getLessonRepeatGroup().getId() >= 0) {
            Calendar repeatUntilCalendar = Calendar.getInstance();
            repeatUntilCalendar.setTime(lesson.getLessonRepeatGroup().getUntilDate());
            activateRepeat(repeatUntilCalendar);
        } else {
            deactivateRepeat();
            configureRepeatUntilCalendarView(getDefaultRepeatUntilCalendar());
        }
    }

    /**
     * When opening, the scroll to the bottom is posted 300 ms later so the newly visible calendar
     * has been laid out and is brought into view.
     */
    private void showRepeatUntilDateCalendar() {
        if (repeatLimitCalendarView.isShown()) {
            repeatLimitCalendarView.setVisibility(View.GONE);
        } else {
            repeatLimitCalendarView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NestedScrollView nestedScrollView = inflatedView.findViewById(R.id.nested_scroll_view_fragment_main);
                    nestedScrollView.scrollTo(0, nestedScrollView.getBottom());
                }
            }, 300);
        }
    }

    /**
     * Toggles repeating. Turning it on creates a repeat group row in the database with the default
     * until date, copies the returned id and the date into the lesson's group, and enables the
     * until card. Turning it off only sets the lesson's group id to -1, which
     * setRepeatCheckedIfNeeded and this method read as not repeating.
     */
    private void onRepeatLessonCardViewClick() {
        if (lesson.getLessonRepeatGroup().getId() < 0) {
            Calendar repeatUntilCalendar = getDefaultRepeatUntilCalendar();
            LessonRepeatGroup lessonRepeatGroup = new LessonRepeatGroup(-1, repeatUntilCalendar.getTime());
            int id = LanroViaApplication.getInstance().getDataBaseHelper().addLessonRepeatGroup(repeatUntilCalendar.getTime());
            lessonRepeatGroup.setId(id);
            lesson.getLessonRepeatGroup().setId(id);
            lesson.getLessonRepeatGroup().setUntilDate(repeatUntilCalendar.getTime());
            listener.onLessonDataChanged(lesson);
            activateRepeat(repeatUntilCalendar);
        } else {
            lesson.getLessonRepeatGroup().setId(-1);
            listener.onLessonDataChanged(lesson);
            deactivateRepeat();
        }
    }

    /**
     * Accent tint on the repeat icon marks repeating as on, and the until card becomes usable with
     * its calendar set to the given date.
     */
    private void activateRepeat(Calendar repeatUntilCalendar) {
        repeatLessonImageView.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        configureRepeatUntilCalendarView(repeatUntilCalendar);
        enableRepeatUntilCardView();
    }

    /**
     * Transparent tint marks repeating as off; the until card is dimmed and made unclickable and
     * its calendar is closed.
     */
    private void deactivateRepeat() {
        repeatLessonImageView.setColorFilter(getResources().getColor(R.color.colorPrimaryTransparent), PorterDuff.Mode.SRC_ATOP);
        disableRepeatUntilCardView();
        repeatLimitCalendarView.setVisibility(View.GONE);
    }

    private void disableRepeatUntilCardView() {
        repeatUntilCardView.setAlpha(ALPHA_DISABLED);
        repeatUntilCardView.setClickable(false);
    }

    private void enableRepeatUntilCardView() {
        repeatUntilCardView.setAlpha(1f);
        repeatUntilCardView.setClickable(true);
    }

    /**
     * When student selection is blocked, the swap button is hidden and the preview card stops
     * taking clicks and focus; otherwise the swap button asks the host to open the student picker.
     */
    private void initStudentLayout() {
        studentPreviewLayout = inflatedView.findViewById(R.id.relative_layout_student_preview);
        studentPreviewCardView = inflatedView.findViewById(R.id.card_view_student_preview_layout);
        studentPreviewCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStudentLayoutClick();
            }
        });
        studentPreviewPhone = inflatedView.findViewById(R.id.text_view_student_preview_phone);
        studentDebtTextView = inflatedView.findViewById(R.id.text_view_student_preview_debt);
        studentPreviewAvatar = inflatedView.findViewById(R.id.circle_image_view_student_preview);
        studentPreviewName = inflatedView.findViewById(R.id.text_view_student_preview_name);
        swapStudentImageView = inflatedView.findViewById(R.id.image_view_swap_student);
        swapStudentImageView.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        swapStudentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLaunchStudentPickerRequest();
            }
        });
        if (blockStudentPreview) {
            swapStudentImageView.setVisibility(View.GONE);
            studentPreviewCardView.setClickable(false);
            studentPreviewCardView.setFocusable(false);
        }
    }

    /**
     * Tints the pointer icons: account and date in the primary color, paid and cost in the income
     * color, the cost icon being tinted twice with the income tint applied last.
     */
    private void colorPointerImageViews() {
        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        ImageView pointerToAccountImageView = inflatedView.findViewById(R.id.account_pointer_image_view);
        pointerToAccountImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);

        ImageView pointerToCostImageView = inflatedView.findViewById(R.id.cost_pointer_image_view);
        pointerToCostImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);

        ImageView pointerToDateImageView = inflatedView.findViewById(R.id.date_pointer_image_view);
        pointerToDateImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);

        ImageView pointerToPaidImageView = inflatedView.findViewById(R.id.paid_pointer_image_view);
        pointerToPaidImageView.setColorFilter(getResources().getColor(R.color.colorIncome), PorterDuff.Mode.SRC_ATOP);

        ImageView pointerToCostImageView2 = inflatedView.findViewById(R.id.cost_pointer_image_view);
        pointerToCostImageView2.setColorFilter(getResources().getColor(R.color.colorIncome), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A shown avatar and name mean a student is set, so the host opens that student's info;
     * otherwise, as after switchStudentPreviewToAddNew makes the layout invisible, the host opens
     * the picker instead.
     */
    private void onStudentLayoutClick() {
        if (!blockStudentPreview) {
            if (studentPreviewAvatar.isShown() && studentPreviewName.isShown())
                listener.onLaunchStudentInfoActivityRequest();
            else
                listener.onLaunchStudentPickerRequest();
        }
    }

    /**
     * Looks up the lesson's student; without one the card switches to its add-new state. With one,
     * the debt row shows the absolute sum: a positive sum in the debt color, a negative one in the
     * income color, and zero hides the row. For example a sum of -200 is formatted from 200 with
     * the second flag false and shown in the income color.
     */
    public void fillStudentPreviewLayout() {
        Student student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId());
        if (student != null) {
            switchStudentPreviewToShow();
            studentPreviewName.setText(student.getFullName(" "));
            int debtSum = LanroViaApplication.getInstance().getDataBaseHelper().getStudentDebtSum(student.getId());
            int textColor = getResources().getColor(R.color.colorDebt);
            RelativeLayout debtRootLayout = inflatedView.findViewById(R.id.layout_student_debt_root);
            String strDebtSum = LanroViaApplication.getInstance().getCurrencyString(debtSum < 0 ? Math.abs(debtSum) : debtSum, debtSum > 0);
            if (debtSum > 0) {
                debtRootLayout.setVisibility(View.VISIBLE);
            } else if (debtSum < 0) {
                textColor = getResources().getColor(R.color.colorIncome);
                debtRootLayout.setVisibility(View.VISIBLE);
            } else {
                debtRootLayout.setVisibility(View.GONE);
            }
            studentDebtTextView.setText(strDebtSum);
            studentDebtTextView.setTextColor(textColor);
            studentPreviewPhone.setText(student.getPhoneNumber());
            // Falls back to the student's details when the phone number is blank, and hides the
            // line if both are blank.
            if (studentPreviewPhone.getText().toString().trim().isEmpty()) {
                studentPreviewPhone.setText(student.getDetails());
            }
            if (studentPreviewPhone.getText().toString().trim().isEmpty()) {
                studentPreviewPhone.setVisibility(View.GONE);
            } else {
                studentPreviewPhone.setVisibility(View.VISIBLE);
            }
            AvatarLoader.loadAvatar(getContext(),
                    student.getAvatarPath(), student.getName(),
                    AvatarLoader.defaultAvatarDimen(getContext()),
                    studentPreviewAvatar);
        } else {
            switchStudentPreviewToAddNew();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the preview's space in the layout while the account pointer
     * is shown instead.
     */
    public void switchStudentPreviewToAddNew() {
        studentPreviewLayout.setVisibility(View.INVISIBLE);
        inflatedView.findViewById(R.id.account_pointer_image_view).setVisibility(View.VISIBLE);
    }

    public void switchStudentPreviewToShow() {
        studentPreviewLayout.setVisibility(View.VISIBLE);
        inflatedView.findViewById(R.id.account_pointer_image_view).setVisibility(View.GONE);
    }

    /**
     * Callbacks the host activity must implement, checked in onAttach.
     */
    public interface LessonFragmentMainListener {
        void onLaunchStudentPickerRequest();

        void onLaunchStudentInfoActivityRequest();

        void onLessonDataChanged(Lesson lesson);

        void onAllFieldsEnteredValid();
    }

    /**
     * The paid field is active only in "mode_view" with a paid amount of zero or more; setting a
     * click listener makes it clickable again. In any other case it is dimmed, unclickable and
     * shows zero whatever the lesson's paid value is.
     */
    public void updatePaymentFields() {
        lessonCostTextView.setText(LanroViaApplication.getInstance().getCurrencyString(lesson.getCost()));
        if (mode.equals("mode_view") && lesson.getPaid() >= 0) {
            lessonPaidTextView.setText(LanroViaApplication.getInstance().getCurrencyString(lesson.getPaid()));
            lessonPaidLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectPriceLayout(false);
                }
            });
            lessonPaidLayout.setAlpha(1f);
        } else {
            lessonPaidLayout.setAlpha(ALPHA_DISABLED);
            lessonPaidLayout.setClickable(false);
            lessonPaidTextView.setText(LanroViaApplication.getInstance().getCurrencyString(0));
        }
    }

    /**
     * Replaces the working lesson and refreshes all sections without notifying the listener, so
     * the host is not told back about its own change.
     */
    public void updateWithNewLesson(Lesson newLesson) {
        lesson = newLesson;
        fillInLessonData();
    }

    /**
     * Same as updateWithNewLesson, followed by a further payment refresh.
     */
    public void setLesson(Lesson newLesson) {
        lesson = newLesson;
        fillInLessonData();
        updatePaymentFields();
    }

    /**
     * One dialog serves both amounts: true edits the cost, false edits the paid amount, which only
     * changes the icon, the prefilled value and the field written.
     */
    private void showSelectPriceLayout(final boolean lessonCost) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.price_input_alert_layout, null);
        ImageView priceImageView = dialogLayout.findViewById(R.id.image_view_price_input_image);
        priceImageView.setColorFilter(getResources().getColor(R.color.colorIncome));
        priceImageView.setImageResource(lessonCost ? R.drawable.ic_monetization_on_black_36dp : R.drawable.ic_check_circle_black_36dp);
        TextView displayCurrencyTextView = dialogLayout.findViewById(R.id.text_view_currency_display_name);
        displayCurrencyTextView.setText(LanroViaApplication.getInstance().getCurrencyDisplayName());
        final EditText editText = dialogLayout.findViewById(R.id.edit_text_price_input);
        // The field is prefilled only when the cost is above zero, even in paid mode, where it
        // then shows the paid amount; the cursor is placed after the text.
        if (lesson.getCost() > 0) {
            editText.setText(String.format(Locale.getDefault(), "%d", lessonCost ? lesson.getCost() : lesson.getPaid()));
            editText.setSelection(editText.getText().length());
        }
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idint) {

                // An empty entry leaves everything unchanged. A number is stored, the payment and
                // student preview refreshed and the host notified; text that fails to parse is
                // only logged. In both of these cases the calculate box is then unchecked so a
                // manual amount is not overwritten by the next time change.
                String str = editText.getText().toString();
                if (!str.isEmpty()) {
                    try {
                        int newValue = Integer.parseInt(str);
                        if (lessonCost)
                            lesson.setCost(newValue);
                        else
                            lesson.setPaid(newValue);
                        updatePaymentFields();
                        fillStudentPreviewLayout();
                        listener.onLessonDataChanged(lesson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    calculatePriceCheckbox.setChecked(false);
                }
            }
        });
        final AlertDialog alertDialog = builder.create();
        // Asks for the soft keyboard to open with the dialog; a failure here is logged and the
        // dialog still shows.
        try {
            if (alertDialog.getWindow() != null)
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception se) {
            se.printStackTrace();
        }
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button only exists once the dialog is shown, so its color is set in
                // the show listener.
                Button buttonPositive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonPositive.setTextColor(getResources().getColor(R.color.colorIncome));
            }
        });
        alertDialog.show();
    }

    /**
     * Scales the student's base price by the lesson's share of the base duration using integer
     * arithmetic: base price 300 for 60 minutes and a 90-minute lesson gives 300 * 90 / 60 = 450,
     * while 100 for 45 minutes and a 50-minute lesson gives 5000 / 45 = 111. Nothing changes when
     * no lesson or student is found.
     */
    private void recalculatePrice() {
        if (lesson != null) {
            Student student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId());
            if (student != null) {
                int cost = student.getBaseLessonPrice() * lesson.getDurationMinutes() / student.getBaseLessonDuration();
                lesson.setCost(cost);
                updatePaymentFields();
                listener.onLessonDataChanged(lesson);
            }
        }
    }

    /**
     * Both selects the date and pages the calendar to its month, since paging is disabled and the
     * user could not reach that month otherwise; the label is updated in the same step.
     */
    private void configureRepeatUntilCalendarView(Calendar untilCalendar) {
        repeatLimitCalendarView.setSelectedDate(untilCalendar);
        repeatLimitCalendarView.setCurrentDate(untilCalendar);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LESSON_REPEAT_UNTIL_DATE_FORMAT, Locale.getDefault());
        repeatUntilTextView.setText(simpleDateFormat.format(untilCalendar.getTime()));
    }

    /**
     * Adds one to the month of the current time; the lenient Calendar rolls the last month into
     * the next year and a day beyond the new month's length into the following month.
     */
    private Calendar getDefaultRepeatUntilCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        return calendar;
    }

    /**
     * Must be called before onCreateView, since initStudentLayout reads the flag only while
     * building the view.
     */
    public void blockStudentSelection() {
        blockStudentPreview = true;
    }
}
