package com.onegravity.rteditor.api;

import android.content.Context;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * Holds the context, proxy and media factory an editor manager is built with; the app calls none
 * of its members.
 */
public class RTApi {

    private final Context context;
    private final RTProxyImpl proxy;
    private final RTMediaFactoryImpl mediaFactory;

    public RTApi(Context context, RTProxyImpl proxy, RTMediaFactoryImpl mediaFactory) {
        this.context = context;
        this.proxy = proxy;
        this.mediaFactory = mediaFactory;
    }
}
