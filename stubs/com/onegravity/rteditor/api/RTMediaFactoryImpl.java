package com.onegravity.rteditor.api;

import android.content.Context;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * Holds the context and the storage choice it is built with; the app calls none of its members
 * and the editor embeds no media.
 */
public class RTMediaFactoryImpl {

    private final Context context;
    private final boolean externalStorage;

    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
        this.context = context;
        this.externalStorage = externalStorage;
    }
}
