package com.onegravity.rteditor.api;

import android.app.Activity;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * Holds the activity the editor works for; the app calls none of its members.
 */
public class RTProxyImpl {

    private final Activity activity;

    public RTProxyImpl(Activity activity) {
        this.activity = activity;
    }
}
