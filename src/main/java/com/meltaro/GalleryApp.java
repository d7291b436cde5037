/*
 * Keeps one activity in a static field; each setActivity call replaces the one stored before.
 */
package com.meltaro;

import android.app.Activity;
import android.app.Application;

/**
 * The application; remembers the activity that is in front.
 */
public class GalleryApp extends Application {

    private static Activity activity;

    public static void setActivity(Activity activity) {
        GalleryApp.activity = activity;
    }
}
