/*
 * Shows payment summaries for three date periods (today, the current month and a user-chosen
 * range) and exports an income report for any of them to a spreadsheet file. onCreateView builds
 * the three PaymentView rows in order, plus a range calendar that is kept out of the layout and
 * moved into a dialog each time the range row asks for it. Picked ranges update the range row and
 * are saved to Settings, which also supplies the range row's starting dates. Tapping a row's
 * details opens a report-mode choice, then exports on a background thread and opens the written
 * file.
 */
package ua.lanrovia.activity.frameactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customviews.PaymentView;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.FileUtils;
import ua.lanrovia.utils.Settings;

/**
 * A fragment with payments that have already been made by students
 * Activities that contain this fragment must implement the
 * {@link PaymentsFragment.PaymentsFragmentListener} interface.
 */
public class PaymentsFragment extends Fragment implements PaymentView.PaymentViewListener {
	/**
	 * Holds the three payment rows, added in the order today, month, range.
	 */
	private LinearLayout paymentHolderView;
	private View inflatedView;
	
	private PaymentView todayPaymentView;
	private PaymentView monthPaymentsView;
	private PaymentView rangePaymentsView;
	/**
	 * Built once and reused by every range dialog; it is never added to paymentHolderView.
	 */
	private MaterialCalendarView calendarView;
	
	private TextView calendarHintTextView;

	private Settings settings;
	/**
	 * Choice from the report-mode dialog: 0 means all lessons, and any other value means only
	 * completed ones.
	 */
	private int selectedModeIndex;
	
	private PaymentsFragmentListener listener;

	
	/**
	 * Must run after inflatedView and settings are set, since the rows need the holder from the
	 * view and the range row reads saved dates.
	 */
	private void initComponents() {
		paymentHolderView = (LinearLayout)inflatedView.findViewById(R.id.linear_layout_payment_views);
		
		initTodayPaymentsView();
		initThisMonthPaymentsView();
		initRangeSelectablePaymentsView();
		initRangeSelectionCalendarView();
	}
	
	private void initRangeSelectablePaymentsView(){
		// The range row starts from the dates last stored in Settings and is the only row built
		// with the final flag set to true.
		rangePaymentsView = new PaymentView(getContext(), this, getString(
				R.string.action_range), settings.getPaymentsStartDate(),
				settings.getPaymentsEndDate(), true);
		paymentHolderView.addView(rangePaymentsView);
	}
	
	private void initRangeSelectionCalendarView(){
		calendarView = new MaterialCalendarView(getContext());
		calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
		calendarView.setOnRangeSelectedListener(new OnRangeSelectedListener() {
			@Override
			public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
				// Only ranges of more than two days are applied. Picking the 3rd to the 5th gives
				// three days and updates the row, while the 3rd to the 4th gives two and leaves
				// the previous range in place.
				if (dates.size() > 2){ //& if range > 2 days
					Calendar start = dates.get(0).getCalendar();
					// Widens the range to whole days, from 00:00:00 on the first day to 23:59:59
					// on the last, so payments on both boundary days fall inside.
					start.set(Calendar.HOUR_OF_DAY, 0);
					start.set(Calendar.MINUTE, 0);
					start.set(Calendar.SECOND, 0);
					
					Calendar end = dates.get(dates.size()-1).getCalendar();
					end.set(Calendar.HOUR_OF_DAY, 23);
					end.set(Calendar.MINUTE, 59);
					end.set(Calendar.SECOND, 59);
					
					rangePaymentsView.setStartEnd(start, end);
					// Saving the range lets the range row start from it the next time the fragment
					// builds its views.
					settings.setPaymentsRangeDates(start, end);
					
					calendarHintTextView.setText(getResources().getString(
							R.string.hint_choose_range_of_dates,
							"\n" + DateUtils.dateToLocalString(start.getTime())) + " - " + 
							DateUtils.dateToLocalString(end.getTime()));
				}
			}
		});
		// A single tap marks the start of a range, so the hint shows that date followed by an open
		// dash.
		calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
				if (selected){
					calendarHintTextView.setText(getResources().getString(
							R.string.hint_choose_range_of_dates,
							"\n" + DateUtils.dateToLocalString(date.getDate()) + " - "));
				}
			}
		});
		//Calendar view title & hint
		calendarHintTextView = new TextView(getContext());
		// The listeners above read this field only when they fire, which happens after it has been
		// created here.
		calendarHintTextView.setText(getResources().getString(R.string.hint_choose_range_of_dates, ""));
		final int bottom_offset = getResources().getDimensionPixelSize(R.dimen.margin_large);
		final int top_offset = getResources().getDimensionPixelSize(R.dimen.margin_category);
		final int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_payments_date_range_hint);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(0, top_offset, 0, bottom_offset);
		calendarHintTextView.setLayoutParams(linearLayoutParams);
		calendarHintTextView.setGravity(Gravity.CENTER);
		calendarHintTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
		calendarHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	private void initThisMonthPaymentsView(){
		Calendar start = Calendar.getInstance();
		// Day 1 at midnight is the start of the current month.
		start.set(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		
		Calendar end = Calendar.getInstance();
		// The last day comes from the current month's actual length, for example 28 for February
		// in a non-leap year or 31 for March.
		end.set(Calendar.DATE, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH));
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		
		monthPaymentsView = new PaymentView(getContext(), this, getString(
				R.string.action_this_month), start, end, false);
		paymentHolderView.addView(monthPaymentsView);
	}
	
	private void initTodayPaymentsView(){
		Calendar start = Calendar.getInstance();
		// Today's start and end share the date and differ only in time of day, from 00:00:00 to
		// 23:59:59.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		todayPaymentView = new PaymentView(getContext(), this, getString(
				R.string.action_today), start, end, false);
		paymentHolderView.addView(todayPaymentView);
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment PaymentsFragment.
	 */
	public static PaymentsFragment newInstance() {
		return new PaymentsFragment();
	}

	
	private void showRangePickerDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(calendarHintTextView);
		layout.addView(calendarView);

		builder.setView(layout)
			.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// Removing the children on dismiss frees the shared views, since a view that still has a
		// parent cannot be added to the next dialog's layout.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				layout.removeAllViews();
			}
		});
	}

	private void showSelectReportModeAlert(final PaymentView paymentView){
		// Reset to match the preselected first item, so pressing Ok without touching the list
		// exports all lessons.
		selectedModeIndex = 0;
		final CharSequence[] items = {"All", "Only completed"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Show for lessons:")
			.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedModeIndex = which;
				}
			});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// onPreExecute reads the row's dates on the main thread before doInBackground
				// builds and writes the report for that range.
				new AsyncTask<Void, Void, Void>(){
					Date startDate = null;
					Date endDate = null;

					@Override
					protected Void doInBackground(Void... voids) {
						FileUtils.exportToExcel(LanroViaApplication.getInstance().getDataBaseHelper()
								.getIncomeReportFromRange(startDate, endDate, selectedModeIndex != 0));
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						Toast.makeText(getContext(), "Successful export", Toast.LENGTH_SHORT).show();

						//Open the exported file
						Intent target = new Intent(Intent.ACTION_VIEW);
						target.setDataAndType(Uri.parse("file:///" + FileUtils.getExcelFilePath()), "application/vnd.ms-excel");
						target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(target);
						super.onPostExecute(aVoid);
					}

					@Override
					protected void onPreExecute() {
						startDate = paymentView.getStartDate().getTime();
						endDate = paymentView.getEndDate().getTime();
						super.onPreExecute();
					}
				}.execute();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener, otherwise attaching fails with a
		// RuntimeException.
		if (context instanceof PaymentsFragmentListener) {
			listener = (PaymentsFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement PaymentsFragmentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.fragment_payments, container, false);
		// Settings must exist before initComponents, which reads the saved range dates from it.
		settings = new Settings(getContext());
		initComponents();
		return inflatedView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onDetailsTextViewClick(PaymentView paymentView) {
		showSelectReportModeAlert(paymentView);
	}
	
	@Override
	public void onRangeTextViewCLick() {
		showRangePickerDialog();
	}
	
	/**
	 * Reloads the figures for all three rows, so it is only valid after onCreateView has created
	 * them.
	 */
	public void refresh(){
		todayPaymentView.updateFields();
		monthPaymentsView.updateFields();
		rangePaymentsView.updateFields();
	}


	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow this fragment to cooperate with that activity.
	 */
	public interface PaymentsFragmentListener {
	}
}
