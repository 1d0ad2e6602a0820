/*
 * A card that shows income for a date range: a title, the earned amount, a PaymentsProgressBar
 * with maximum, earned and debt totals, and the range as text. updateFields queries the
 * application's database helper for the three totals between startDate and endDate, then pushes
 * them to the bar and labels. The programmatic constructor sets every field before initComponents,
 * so that card is filled at once. A card inflated from XML stays empty until setStartEnd supplies
 * a range. Clicks on the details and range texts go to the listener, which must be set first.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.utils.DateUtils;

public class PaymentView extends RelativeLayout {

    private TextView titleTextView, detailsTextView, rangeTextView, incomeTextView;
    private PaymentsProgressBar paymentsProgressBar;
    /**
     * Last totals read from the database by updateFields.
     */
    private int maxIncome, earnedIncome, debt;
    private String title;
    private Calendar startDate, endDate;
    private PaymentViewListener listener;
    private boolean isRangeSelectable;

    public PaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.view_payment_layout, this);
        initComponents();
    }

    public PaymentView(Context context, PaymentViewListener listener, String title, Calendar startDate,
                       Calendar endDate, boolean isRangeSelectable) {
        super(context);
        View.inflate(getContext(), R.layout.view_payment_layout, this);
        this.listener = listener;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isRangeSelectable = isRangeSelectable;
        initComponents();

    }

    /**
     * When earned is true, returns the user's income in the range; when false, returns the maximum
     * income. Both pass the calendars' Date values.
     */
    private int getIncomeFromRange(Calendar start, Calendar end, boolean earned) {
        return earned ? LanroViaApplication.getInstance().getDataBaseHelper().getUserIncomeFromRange(start
                .getTime(), end.getTime())
                       : LanroViaApplication.getInstance().getDataBaseHelper().getMaxIncomeFromRange(start
                               .getTime
                                        (), end
                                       .getTime());
    }

    private void initComponents() {
        paymentsProgressBar = ((PaymentsProgressBar) findViewById(R.id.payments_progress_bar));
        incomeTextView = ((TextView) findViewById(R.id.text_view_income));
        titleTextView = ((TextView) findViewById(R.id.text_view_payment_title));
        detailsTextView = ((TextView) findViewById(R.id.text_view_payment_details));
        detailsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card passes itself so one listener can tell several cards apart.
                listener.onDetailsTextViewClick(PaymentView.this);
            }
        });
        rangeTextView = ((TextView) findViewById(R.id.text_view_payment_range));
        // Visibility is decided once, here. A card inflated from XML has isRangeSelectable still
        // false, so its range text stays hidden.
        rangeTextView.setVisibility(isRangeSelectable ? VISIBLE : GONE);
        rangeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRangeTextViewCLick();
            }
        });

        // A view inflated from XML has no range yet; setStartEnd fills its fields.
        if (startDate != null) {
            updateFields();
        }
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setListener(PaymentViewListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the range and re-queries the database at once.
     */
    public void setStartEnd(Calendar start, Calendar end) {
        startDate = start;
        endDate = end;
        updateFields();
    }

    public void updateFields() {
        maxIncome = getIncomeFromRange(startDate, endDate, false);
        earnedIncome = getIncomeFromRange(startDate, endDate, true);
        debt = LanroViaApplication.getInstance().getDataBaseHelper().getDebtSumFromRange(startDate.getTime(),
                                                                                              endDate.getTime());

        // The bar's minimum is fixed at 0 for payment cards.
        paymentsProgressBar.initialSetup(0, maxIncome, earnedIncome, debt);
        incomeTextView.setText(LanroViaApplication.getInstance().getCurrencyString(earnedIncome));
        titleTextView.setText(title);
        // The text reads as both dates, each formatted by DateUtils.dateToLocalString, joined by "
        // - ".
        rangeTextView.setText(DateUtils.dateToLocalString(startDate.getTime()) + " - " + DateUtils.dateToLocalString
                (endDate.getTime()));
    }

    public interface PaymentViewListener {
        public void onDetailsTextViewClick(PaymentView pv);

        public void onRangeTextViewCLick();
    }

}
