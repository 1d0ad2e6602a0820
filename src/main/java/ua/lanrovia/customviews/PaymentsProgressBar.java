/*
 * A view that draws a horizontal payment bar. A faint track spans the width; a debt segment runs
 * from the left to income plus debt; an income segment drawn over it ends at income. The minimum
 * and maximum labels sit below, and when debt is positive a pointer and label mark the debt end.
 * Paints are built once in the constructors from resources. onMeasure caches the size for onDraw.
 * initialSetup and setDebt replace the values and invalidate; until then, sample numbers are
 * drawn.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;

public class PaymentsProgressBar extends View {

    private int maxIncome, minIncome, income, debt;
    private int width, height;
    private int strokeWidth;

    private int debtProgressColor, incomeProgressColor, maxIncomeTextColor, minIncomeTextColor;
    private int maxIncomeTextSize, minIncomeTextSize;

    /**
     * Reused on every draw to hold the debt label's bounds, so no Rect is allocated during onDraw.
     */
    private Rect boounds;
    private Paint unfinishedPaint, debtLinePaint, incomeLinePaint, maxIncomePaint, minIncomePaint, debtPointerPaint,
            debtTextPaint;

    public PaymentsProgressBar(Context context) {
        super(context);
        initDefaults();
        initPaints();
    }

    public PaymentsProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
        initPaints();
    }

    private int getColor(int resource) {
        return getResources().getColor(resource);
    }

    private int getTextSize(int resource) {
        return getResources().getDimensionPixelSize(resource);
    }

    /**
     * Must run before initPaints, because the paints read these colours, sizes and strokeWidth.
     */
    private void initDefaults() {
        maxIncomeTextSize = getTextSize(R.dimen.text_size_payments_progress_max_min);
        maxIncomeTextColor = getColor(R.color.colorIncome);

        minIncomeTextSize = getTextSize(R.dimen.text_size_payments_progress_max_min);
        minIncomeTextColor = getColor(R.color.colorIncomeTransparent);

        debtProgressColor = getColor(R.color.colorPrimaryTransparent);
        incomeProgressColor = getColor(R.color.colorIncome);

        // Sample values shown until initialSetup. The debt label's bounds are measured on each
        // draw from the debt shown.
        income = 1300;
        debt = 200;
        maxIncome = 1700;
        minIncome = 0;

        strokeWidth = getResources().getDimensionPixelSize(R.dimen.payments_progress_default_stroke_width);
    }

    private void initPaints() {
        unfinishedPaint = new Paint();
        initStrokePaint(unfinishedPaint, getResources().getColor(R.color.colorPrimaryVeryTransparent), strokeWidth);

        debtLinePaint = new Paint();
        initStrokePaint(debtLinePaint, debtProgressColor, strokeWidth);

        incomeLinePaint = new Paint();
        initStrokePaint(incomeLinePaint, incomeProgressColor, strokeWidth);

        debtPointerPaint = new Paint();
        // The pointer uses a 2 px square-capped stroke, thinner than the bar.
        initStrokePaint(debtPointerPaint, debtProgressColor, 2);
        debtPointerPaint.setStrokeCap(Paint.Cap.SQUARE);

        maxIncomePaint = new Paint();
        initTextPaint(maxIncomePaint, maxIncomeTextColor, maxIncomeTextSize);

        minIncomePaint = new Paint();
        initTextPaint(minIncomePaint, minIncomeTextColor, minIncomeTextSize);

        debtTextPaint = new Paint();
        initTextPaint(debtTextPaint, getResources().getColor(R.color.colorPrimaryDark), minIncomeTextSize);
        boounds = new Rect();
    }

    private void initStrokePaint(Paint paint, int color, int strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    private void initTextPaint(Paint paint, int color, int textSize) {
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
    }

    /**
     * min is used only for the left label; the scale in onDraw depends on max alone.
     */
    public void initialSetup(int min, int max, int earnedIncome, int debt) {
        income = earnedIncome;
        this.debt = debt;
        maxIncome = max;
        minIncome = min;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String maxIncomeText = LanroViaApplication.getInstance().getCurrencyString(maxIncome);
        String minIncomeText = LanroViaApplication.getInstance().getCurrencyString(minIncome);
        String currDebtText = LanroViaApplication.getInstance().getCurrencyString(debt, true);
        debtTextPaint.getTextBounds(currDebtText, 0, currDebtText.length(), boounds);
        // Integer division happens before the float conversion. For example, a height of 60 with a
        // stroke of 8 gives 26.
        float middleOfBar = height / 2 - strokeWidth / 2;

        // Both ends are inset by strokeWidth so the round caps stay inside the view.
        canvas.drawLine(strokeWidth,
                        middleOfBar,
                        width - strokeWidth,
                        middleOfBar,
                        unfinishedPaint);

        // Pixels per currency unit. For example, a width of 1000 with a max of 2000 gives 0.5, so
        // income 1300 plus debt 200 ends the debt line at 750. A max of 0 makes this float
        // division give Infinity instead of throwing.
        float incomeConstant = width / (float) maxIncome;
        float debtEndX = incomeConstant * income + incomeConstant * debt;
        if (debt > 0) {
            // Drawn before the income line, so only the part beyond income stays visible in the
            // debt colour.
            canvas.drawLine(strokeWidth,
                            middleOfBar,
                            debtEndX - strokeWidth,
                            middleOfBar,
                            debtLinePaint);
        }

        if (income > 0) {
            canvas.drawLine(strokeWidth,
                            middleOfBar,
                            incomeConstant * income - strokeWidth,
                            middleOfBar,
                            incomeLinePaint);
        }

        canvas.drawText(minIncomeText,
                        0,
                        middleOfBar + strokeWidth * 2,
                        minIncomePaint);

        // Right-aligned by subtracting the label's measured width from the view width.
        canvas.drawText(maxIncomeText,
                        width - maxIncomePaint.measureText(maxIncomeText),
                        middleOfBar + strokeWidth * 2,
                        maxIncomePaint);

        if (debt > 0) {
            // Pointer from the end of the debt line up to the debt label, drawn towards the center
            float pointerX = debtEndX > width / 2 ? debtEndX - strokeWidth : debtEndX;
            canvas.drawLine(debtEndX - strokeWidth / 2,
                            middleOfBar,
                            pointerX,
                            boounds.height() + 10,
                            debtPointerPaint);
            // The label line runs left by the label width plus 20 when the debt end is past the
            // centre, otherwise right. For example, 750 on a 1000 px bar goes left.
            float lineEndX = debtEndX > width / 2 ? pointerX - boounds.width() - 20 : boounds.width() + pointerX + 20;
            canvas.drawLine(pointerX,
                            boounds.height() + 10,
                            lineEndX,
                            boounds.height() + 10,
                            debtPointerPaint);
            // The baseline at the bounds height keeps the label at the top of the view, offset 20
            // px from the pointer on the same side as the line.
            canvas.drawText(currDebtText,
                            debtEndX > width / 2 ? pointerX - 20 - boounds.width() : pointerX + 20,
                            boounds.height(),
                            debtTextPaint);
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw, which reads these instead of querying the view.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    /**
     * Redraws with the new debt; the label bounds are measured again on that draw.
     */
    public void setDebt(int debt) {
        this.debt = debt;
        invalidate();
    }
}
