/*
 * Runs the app once under Robolectric and prints the action bar title, the gallery row count and
 * each row's file name, using MainActivityTest's helpers.
 */
package com.meltaro;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here: launches MainActivity under Robolectric, the Android host, and prints
 * what its screen shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MainActivity activity = MainActivityTest.start();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // galleryList lays the list out first; without that no holders exist and rowText would
        // fail.
        RecyclerView list = MainActivityTest.galleryList(activity);
        System.out.println(list.getAdapter().getItemCount() + " pictures in the app folder");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("  " + MainActivityTest.rowText(list, i));
        }
    }
}
