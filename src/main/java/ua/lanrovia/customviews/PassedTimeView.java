/*
 * A compound view that inflates one fixed layout from either constructor and can hide or show that
 * layout's bottom line; hiding uses GONE, so the line also stops taking up space.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ua.lanrovia.R;

public class PassedTimeView extends LinearLayout {

    public PassedTimeView(Context context) {
        super(context);
        inflate(context, R.layout.passed_time_view_layout, this);
    }

    public PassedTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.passed_time_view_layout, this);
    }

    public void removeBottomLine(){
        findViewById(R.id.passed_time_view_bottom_line).setVisibility(GONE);
    }

    public void showBottomLine(){
        findViewById(R.id.passed_time_view_bottom_line).setVisibility(VISIBLE);
    }
}
