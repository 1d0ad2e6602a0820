/*
 * Shows a dialog for picking a lesson duration in hours and minutes. The value is kept in the hour
 * and minute fields of a Calendar, so minute arithmetic carries across hours. Each plus or minus
 * on the two ValueEntry widgets adjusts that Calendar within 0:15 and 10:55, then writes both
 * fields back through updateFields. The OK button hands the current hour and minute to the
 * listener given to the constructor.
 */
package ua.lanrovia.customviews.lessonview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.Calendar;

import ua.lanrovia.R;
import ua.lanrovia.customviews.ValueEntry;

public class DurationSelectionDialog extends AlertDialog {

    private static final int MINUTES_INCREMENT_BY = 5;
    private static final int MAX_HOURS_DURATION = 10;
    private static final int MIN_MINUTES_DURATION = 15;

    public interface DurationPickedListener {
        void onDurationPicked(int hours, int minutes);
    }

    private AlertDialog.Builder builder;
    private ValueEntry hoursEntry;
    private ValueEntry minutesEntry;
    private View view;
    private DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {

        }
    };
    private DurationPickedListener listenr;
    private Calendar formedCalendar;

    public DurationSelectionDialog(@NonNull Context context,int hours, int minutes, DurationPickedListener listener) {
        super(context);
        listenr = listener;
        setOnShowListener(onShowListener);
        formedCalendar = Calendar.getInstance();
        // Only the hour and minute fields matter; the date part stays today's and is never read.
        formedCalendar.set(Calendar.HOUR_OF_DAY,hours);
        formedCalendar.set(Calendar.MINUTE,minutes);
        this.view = getLayoutInflater().inflate(R.layout.duration_input_alert_layout, null);
        builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDurationPicked(formedCalendar.get(Calendar.HOUR_OF_DAY), formedCalendar.get(Calendar.MINUTE));
            }
        });

        hoursEntry = (ValueEntry) view.findViewById(R.id.hours_entry);
        hoursEntry.setIncrementBy(1);
        hoursEntry.setValue(hours);
        hoursEntry.setListener(new ValueEntry.ValueEntryListener() {
            @Override
            public void onDecremented(int value) {
                // Removes a whole hour only from 1:00 up, and the minimum check that follows still
                // applies: e.g. 1:10 drops to 0:10 and is then raised to 0:15.
                if (formedCalendar.get(Calendar.HOUR_OF_DAY) > 0)
                    formedCalendar.add(Calendar.MINUTE, -60);
                if (formedCalendar.get(Calendar.HOUR_OF_DAY) == 0 && formedCalendar.get(Calendar.MINUTE) < MIN_MINUTES_DURATION) {
                    formedCalendar.set(Calendar.MINUTE,MIN_MINUTES_DURATION);
                }
                updateFields();
            }

            @Override
            public void onIncremented(int value) {
                // From 9:xx one more hour still passes, e.g. 9:30 becomes 10:30, so hours top out
                // at 10.
                if (formedCalendar.get(Calendar.HOUR_OF_DAY) < MAX_HOURS_DURATION) {
                    formedCalendar.add(Calendar.MINUTE, 60);
                }
                updateFields();
            }
        });

        minutesEntry= (ValueEntry) view.findViewById(R.id.minutes_entry);
        minutesEntry.setValue(minutes);
        minutesEntry.setIncrementBy(MINUTES_INCREMENT_BY);
        minutesEntry.setListener(new ValueEntry.ValueEntryListener() {
            @Override
            public void onDecremented(int value) {
                // In the first hour, minutes stop at the 15 minute minimum; above it, subtracting
                // borrows from the hour, e.g. 1:00 becomes 0:55.
                if (formedCalendar.get(Calendar.HOUR_OF_DAY) == 0) {
                    if (formedCalendar.get(Calendar.MINUTE) > MIN_MINUTES_DURATION)
                        formedCalendar.add(Calendar.MINUTE, -MINUTES_INCREMENT_BY);
                } else
                    formedCalendar.add(Calendar.MINUTE, -MINUTES_INCREMENT_BY);
                updateFields();
            }

            @Override
            public void onIncremented(int value) {
                // Below ten hours, five minutes carry into the hour, e.g. 9:55 becomes 10:00; at
                // ten hours, minutes rise only to 55, so 10:55 is the upper bound.
                if (formedCalendar.get(Calendar.HOUR_OF_DAY) < MAX_HOURS_DURATION) {
                    formedCalendar.add(Calendar.MINUTE, MINUTES_INCREMENT_BY);
                } else if (formedCalendar.get(Calendar.MINUTE) < 60-MINUTES_INCREMENT_BY) {
                    formedCalendar.add(Calendar.MINUTE, MINUTES_INCREMENT_BY);
                }
                updateFields();
            }
        });

    }

    private void updateFields() {
        hoursEntry.setValue(formedCalendar.get(Calendar.HOUR_OF_DAY));
        minutesEntry.setValue(formedCalendar.get(Calendar.MINUTE));
    }

    @Override
    public void show() {
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
