package com.onegravity.rteditor;

import android.text.Layout;
import android.view.ViewGroup;

import com.onegravity.rteditor.fonts.RTTypeface;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * A toolbar the editor manager drives: it is given a container (shown while an editor has focus)
 * and a listener, and is told the formatting at the cursor.
 */
public interface RTToolbar {

    ViewGroup getToolbarContainer();

    void setToolbarContainer(ViewGroup toolbarContainer);

    void setToolbarListener(RTToolbarListener listener);

    void removeToolbarListener();

    void setBold(boolean enable);

    void setItalic(boolean enable);

    void setUnderline(boolean enable);

    void setStrikethrough(boolean enable);

    void setSubscript(boolean enable);

    void setSuperscript(boolean enable);

    void setBullet(boolean enable);

    void setNumber(boolean enable);

    void setAlignment(Layout.Alignment align);

    void setFont(RTTypeface font);

    void setFontSize(int size);

    void setFontColor(int color);

    void setBGColor(int color);

    void removeFontColor();

    void removeBGColor();
}
