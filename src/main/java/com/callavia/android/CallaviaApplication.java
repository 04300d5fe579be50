package com.callavia.android;

import android.app.Application;

import com.callavia.android.db.Prefs;
import com.callavia.android.sections.DbUtil;

/**
 * The app's start: the host creates it from the manifest and it hands the application context
 * to the settings and the local bookmark store.
 */
public class CallaviaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Both stores keep this context in static fields, and their methods throw
        // NullPointerException if called before this runs.
        Prefs.init(this);
        DbUtil.init(this);
    }
}
