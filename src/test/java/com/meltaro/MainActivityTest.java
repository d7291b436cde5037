/*
 * Drives MainActivity and its screens under Robolectric on the JVM. It checks the start state, the
 * permission flow, the gallery and favorites lists, sharing, the About dialog, back handling,
 * crash handling and the small utilities. The static helpers start the activity, drain the main
 * looper, find the fragment the navigation host shows, and lay out lists so their holders exist;
 * the other test classes reuse them. Work posted to the main looper runs only when idle drains it,
 * so each navigation or dialog click is followed by idle before its result is read.
 */
package com.meltaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meltaro.classes.UnCaughtException;
import com.meltaro.storage.DBConnection;
import com.meltaro.utility.FileUtil;
import com.meltaro.utility.Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolved the same way GalleryFragment resolves it, so files made here are the ones the
     * gallery lists.
     */
    private final File appDir = FileUtil.getAppDir(RuntimeEnvironment.getApplication());

    static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible; the extra idle then runs work
        // those steps posted, such as showing the start destination.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the host's child manager is the destination on
        // screen, and each navigation puts a new instance there.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static RecyclerView galleryList(MainActivity activity) {
        RecyclerView list = (RecyclerView) shown(activity).getView();
        // Measuring and laying out at 1000 by 2000 makes the list bind its rows; before that
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static String rowText(RecyclerView list, int position) {
        // Works only for rows bound by the last layout; an unbound position gives a null holder
        // and a NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lblMenuText)).getText().toString();
    }

    private MainActivity startWithPictures() throws Exception {
        appDir.mkdirs();
        // b.jpg is made before a.jpg, so the expected a then b order comes from the gallery's
        // sort, not from creation order.
        new File(appDir, "b.jpg").createNewFile();
        new File(appDir, "a.jpg").createNewFile();
        return start();
    }

    private static String dialogTitle(android.app.Dialog dialog) {
        // alertTitle is the title view inside the appcompat AlertDialog.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startShowsGalleryWithLockedDrawerAndAsksForMedia() {
        MainActivity activity = start();

        assertEquals("Gallery", activity.getSupportActionBar().getTitle().toString());
        // No navigation icon shows that disableMenu ran when the first screen resumed.
        assertNull(activity.toolbar.getNavigationIcon());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(shown(activity) instanceof GalleryFragment);
        // The database file exists before any favorite is touched, so startup must open it, as
        // createDataBase does.
        assertTrue(activity.getDatabasePath("gallery.db").exists());
        assertTrue(appDir.isDirectory());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the one the later onRequestPermissionsResult calls pass back.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // Startup installs UnCaughtException as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCaughtException);
    }

    @Test
    public void grantMakesAppFolderAndRationaleDialogAsksAgain() {
        MainActivity activity = start();
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES};
        // Deleting first shows that only a granted result makes the folder again; delete succeeds
        // only on an empty folder, and this test adds no pictures.
        appDir.delete();
        activity.onRequestPermissionsResult(1, media, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(appDir.exists());
        activity.onRequestPermissionsResult(1, media, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(appDir.isDirectory());

        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With a rationale due, requestPermission shows a dialog instead of asking at once;
        // assertSame on the last request proves nothing was asked yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(media[0], true);
        activity.requestPermission();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Media Permission Needed", dialogTitle(dialog));
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        // The positive button then sends a new request with the same code and permission.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(1, again.requestCode);
        assertArrayEquals(media, again.requestedPermissions);
    }

    @Test
    public void galleryListsAppFolderFromHomeAndDrawer() throws Exception {
        MainActivity activity = startWithPictures();
        RecyclerView list = galleryList(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a.jpg", rowText(list, 0));
        assertEquals("b.jpg", rowText(list, 1));

        // The toolbar Home item and the drawer Gallery item must each open a new gallery listing
        // the same two pictures.
        for (Runnable open : new Runnable[]{
                () -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnHome)),
                () -> activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_gallery))}) {
            Fragment before = shown(activity);
            open.run();
            idle();
            assertNotSame(before, shown(activity));
            assertEquals(2, galleryList(activity).getAdapter().getItemCount());
        }
    }

    @Test
    public void tapTogglesFavoriteAndFavoritesListsOnlyThem() throws Exception {
        MainActivity activity = startWithPictures();
        // Row 1 is b.jpg after sorting; the tap stores its absolute path and toasts.
        galleryList(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("b.jpg added to favorites", ShadowToast.getTextOfLatestToast());

        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_favorites));
        idle();
        RecyclerView list = galleryList(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("b.jpg", rowText(list, 0));
        // Tapping in the favorites view removes the path again, and showFiles rebuilds the list.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("b.jpg removed from favorites", ShadowToast.getTextOfLatestToast());

        // Opened from the toolbar this time, the favorites screen has no rows once b.jpg is gone.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnFavorites));
        idle();
        assertEquals(0, galleryList(activity).getAdapter().getItemCount());
    }

    @Test
    public void favoritesAreKeptOnceInOrderAndRemoved() {
        // Uses the helper directly on the application context, with no activity.
        DBConnection db = new DBConnection(RuntimeEnvironment.getApplication());
        db.addFavorite("/p/b.jpg");
        db.addFavorite("/p/it's.jpg");
        db.addFavorite("/p/a.jpg");
        // The repeated add is ignored, and getFavorites returns paths in sorted order, not
        // insertion order: a, b, then it's. The quote in it's.jpg passes because values are bound
        // as arguments.
        db.addFavorite("/p/a.jpg");
        assertEquals(Arrays.asList("/p/a.jpg", "/p/b.jpg", "/p/it's.jpg"), db.getFavorites());
        db.removeFavorite("/p/it's.jpg");
        assertFalse(db.isFavorite("/p/it's.jpg"));
        assertTrue(db.isFavorite("/p/a.jpg"));
        db.close();
    }

    @Test
    public void shareOffersAppNameAndStoreLink() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnShareApp));
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        // The toolbar item and the drawer item each start one chooser, read back in the order they
        // started.
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            // The shared text must hold the app name and a store details link for this package.
            assertTrue(text, text.contains("Gallery") && text.contains("details?id=com.meltaro"));
        }
    }

    @Test
    public void aboutShowsHelpDialog() {
        MainActivity activity = start();
        // The About item and two drawer items, slideshow included, must all open the same dialog
        // under the tag About.
        for (Runnable open : new Runnable[]{
                () -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnAbout)),
                () -> activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about)),
                () -> activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_slideshow))}) {
            open.run();
            idle();
            DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("About");
            assertTrue(about instanceof HelpFragment);
            assertTrue(about.getDialog().isShowing());
            assertEquals("Gallery", dialogTitle(about.getDialog()));
            // Dismissing and idling removes the fragment, so the next round finds the dialog its
            // own action opened.
            about.dismiss();
            idle();
        }
    }

    @Test
    public void goBackPopsBackStackOrThanksAndFinishes() {
        MainActivity activity = start();
        // An empty fragment on the back stack gives goBack one entry to pop.
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "extra").addToBackStack(null).commit();
        idle();
        // With an entry to pop, goBack pops it and the activity stays; with the stack empty, the
        // second call toasts thanks and finishes.
        activity.goBack();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        activity.goBack();
        assertEquals("Thank you very much for using our application!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionLogsFinishesAndKillsProcess() {
        MainActivity activity = start();
        // Calls the installed handler directly; ShadowProcess records the kill instead of ending
        // the test JVM.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("boom"));
        // The error is logged under the Gallery tag with the throwable attached.
        assertTrue(ShadowLog.getLogsForTag("Gallery").stream().anyMatch(log -> log.throwable instanceof IllegalStateException));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void disableMenuHidesIconAfterNavigationAndUpStaysOnTopLevel() {
        MainActivity activity = start();
        // Navigating to favorites would show the drawer indicator again; the new fragment's
        // onResume hides it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnFavorites));
        idle();
        assertNull(activity.toolbar.getNavigationIcon());
        Fragment favorites = shown(activity);
        // On a top-level destination Up has nowhere to go, so the same fragment instance stays.
        activity.onSupportNavigateUp();
        idle();
        assertSame(favorites, shown(activity));
    }

    @Test
    public void validatorAndAssetRules() {
        assertTrue(Validator.isEmpty(null));
        assertTrue(Validator.isEmpty(""));
        // A single space is not empty, since nothing is trimmed.
        assertFalse(Validator.isEmpty(" "));
        String data = FileUtil.getAssetData("related_apps.txt", RuntimeEnvironment.getApplication());
        // The asset starts with a CRLF line and then an LF line, and getAssetData keeps both
        // endings unchanged.
        assertTrue(data, data.startsWith("com.meltaro.notes\r\ncom.meltaro.wifitool\n"));
        // A missing asset throws inside getAssetData, which logs it and returns null.
        assertNull(FileUtil.getAssetData("missing.txt", RuntimeEnvironment.getApplication()));
    }
}
