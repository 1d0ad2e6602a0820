/*
 * A stepper in which two buttons add or subtract incrementBy from an int value, show the result
 * and report it to the listener. setIncrementBy labels the buttons with the step, and setValue
 * sets the value without notifying. The listener must be set before the first tap, because both
 * handlers call it unchecked.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.lanrovia.R;

public class ValueEntry extends LinearLayout {

    /**
     * Stays 0 until setIncrementBy runs, so taps then leave the value unchanged but still notify
     * the listener.
     */
    private int incrementBy;
    private TextView buttonIncrement, buttonDecrement;
    private TextView display;
    private int value;
    private ValueEntryListener listener;

    public ValueEntry(Context context) {
        super(context);
        inflate(context, R.layout.value_entry_layout, this);
        initLayoutComponents();
    }

    public ValueEntry(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.value_entry_layout, this);
        initLayoutComponents();
    }

    private void decrement() {
        // There are no bounds, so the value can go negative. For example, 5 minus a step of 10
        // gives -5; at the int limits, Java arithmetic wraps around.
        value = value - incrementBy;
        display.setText("" + value);
        listener.onDecremented(value);
    }

    private void increment() {
        value = value + incrementBy;
        display.setText("" + value);
        listener.onIncremented(value);
    }

    private void initLayoutComponents() {
        buttonIncrement = (TextView) findViewById(R.id.value_entry_increment);
        buttonIncrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                increment();
            }
        });
        buttonDecrement = (TextView) findViewById(R.id.value_entry_decrement);
        buttonDecrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                decrement();
            }
        });

        display = ((TextView) findViewById(R.id.value_entry_display));

    }

    public void setIncrementBy(int incrementBy) {
        this.incrementBy = incrementBy;
        // For example, a step of 5 labels the buttons "-5" and "+5".
        buttonDecrement.setText("-" + incrementBy);
        buttonIncrement.setText("+" + incrementBy);
    }

    public void setListener(ValueEntryListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the display only; no listener method is called.
     */
    public void setValue(int value) {
        this.value = value;
        display.setText("" + value);
    }

    public interface ValueEntryListener {
        public void onDecremented(int val);

        public void onIncremented(int val);
    }
}
