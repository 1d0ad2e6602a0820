/*
 * Extends the rich-text editor's RTManager so that, after the library has handled each text
 * change, an optional listener is notified, letting a screen react to edits without subclassing
 * the manager itself.
 */
package ua.lanrovia.utils;

import android.os.Bundle;
import android.text.Spannable;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;

/**
 * Implements custom RTManager for rich editor
 */

public class CustomRTManager extends RTManager {

    private RTEManagerListener listener;

    public CustomRTManager(RTApi rtApi, Bundle savedInstanceState) {
        super(rtApi, savedInstanceState);
    }

    @Override
    public void onTextChanged(RTEditText rtEditText, Spannable s, Spannable prev,
                              int selStart, int selEnd, int modStart, int modEnd) {
        super.onTextChanged(rtEditText, s, prev, selStart, selEnd, modStart, modEnd);
        // With no listener set, text changes are handled only by the superclass.
        if (listener != null) {
            listener.onRTEditTextChanged();
        }
    }

    public void setListener(RTEManagerListener listener) {
        this.listener = listener;
    }

    public interface RTEManagerListener {
        void onRTEditTextChanged();
    }
}
