/*
 * Hosts the app's navigation-host screen and its side drawer, sets up the local database at start,
 * and asks for the image-reading permission its storage work relies on. onCreate wires the
 * toolbar, AppBarConfiguration and NavController. It then hides the drawer indicator and locks the
 * drawer closed, so navigation in practice runs through the options menu. Drawer and options-menu
 * selections lead to the same NavController actions, the help dialog or the share chooser.
 * Permission results return through onRequestPermissionsResult under request code 1, which calls
 * FileUtil.initDir again once access is granted.
 */
package com.meltaro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.meltaro.classes.UnCaughtException;
import com.meltaro.storage.DBConnection;
import com.meltaro.utility.FileUtil;
import com.meltaro.utility.L;

public class MainActivity extends AppActivity implements  NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the five top-level destinations. It is shared by onCreate and onSupportNavigateUp so
     * the toolbar and Up handling agree on which screens count as roots.
     */
    private AppBarConfiguration mAppBarConfiguration;
    private DrawerLayout drawer;

    ActionBarDrawerToggle mDrawerToggle;
    Toolbar toolbar;

    /**
     * Single request code used by every permission request here, including the READ_MEDIA_IMAGES
     * request on Android 13 and later, and matched in onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE= 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        GalleryApp.setActivity(this);
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home,R.id.nav_gallery, R.id.nav_slideshow, R.id.nav_gallery_view, R.id.nav_related_apps)
                .setDrawerLayout(drawer)
                .build();
        // The lookup must follow setContentView, because nav_host_fragment lives inside
        // activity_main.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        // This installs a NavigationView item listener that setNavigationViewListener later
        // replaces with this activity, so drawer clicks end up in onNavigationItemSelected.
        NavigationUI.setupWithNavController(navigationView, navController);


        // The open and close overrides only call super. They are hooks for drawer events and
        // change nothing.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,R.string.drw_open,
                R.string.drw_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
            }
        };

        // Posting defers syncState until the drawer has been laid out, so the indicator matches
        // the drawer's restored open or closed state. The direct call below covers the state right
        // away.
        drawer.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Lets the toggle follow drawer slide, open and close events.
        drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // With the indicator hidden and the lock mode set, the drawer cannot be opened by tapping
        // or by swiping from the edge.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // A database setup failure is only logged through L.error, and startup continues without
        // it.
        try {
            DBConnection db = new DBConnection(activity);
            db.createDataBase();
            db.close();
        } catch (Exception e) {
            L.error(e);
        }

        // initDir runs before the permission check, so it also runs while access is still missing.
        FileUtil.initDir(this);
        if(!checkPermission()){
            requestPermission();
        }
        else Log.i("Permission", "Granted");


        // add navigation view listener
        setNavigationViewListener();

        // NavigationUI setup can show an Up arrow, so it is hidden again here after that setup.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(null);


        // The handler is installed last, so an exception thrown earlier in onCreate still reaches
        // the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
    }

    /**
     * Re-hides the drawer indicator and Up arrow. The NavController may show them again when it
     * reaches a destination outside the top-level set.
     */
    public void disableMenu(){
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(null);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE alone. The rationale and the plain branch send the same
     * request, and initDir runs at once only when access is already granted.
     */
    void checkPermissionOld(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);

                // The callback method gets the result of the request.
            }
        } else {
            FileUtil.initDir(this);
        }
    }

    /**
     * On API 33 (Tiramisu) and later it checks READ_MEDIA_IMAGES, and before that
     * WRITE_EXTERNAL_STORAGE. For example, an Android 12 device is checked for write access.
     */
    boolean checkPermission(){
        if (ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The rationale dialog appears only when the system reports an earlier denial. Its OK button
     * re-requests with the same code, so the result still reaches onRequestPermissionsResult.
     */
    public void requestPermission() {
        // Uses the same version split as checkPermission, so the permission requested is the one
        // that was checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                showExplanation("Media Permission Needed", "Rationale", Manifest.permission.READ_MEDIA_IMAGES, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExplanation("Storage Permission Needed", "Rationale", Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        }
    }

    /**
     * Only a positive button is set. If the dialog is dismissed with Back or by tapping outside,
     * no request is sent and onRequestPermissionsResult is never called.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {permission}, permissionRequestCode);
            }
        });
        builder.create().show();
    }

    /**
     * First tries the all-files-access screen for this app's own package URI. Any exception falls
     * back to the general all-files-access list. Both paths use request code 2296.
     */
    private void navigateToSettings()
    {
        try	{
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 2296);
        }
        catch (Exception ex)
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 2296);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    FileUtil.initDir(this);
                }
                // Results for any other request code fall through without action.
                return;
            }
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // If the NavController cannot go up, the activity's default Up handling is used.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Favorites uses the same action as Gallery but adds a bundle with IS_SHOWING_FAVORITES
        // set to the string "TRUE". Items that match no branch only close the drawer.
        if (id == R.id.nav_gallery) {
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_to_gallery);
        } else if (id == R.id.nav_favorites) {
            Bundle bundle = new Bundle();
            bundle.putString("IS_SHOWING_FAVORITES", "TRUE");
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_to_gallery, bundle);
        } else if (id == R.id.nav_more_app) {
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_gallery_to_nav_related_apps);
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_slideshow) {
            // Slideshow and About both show the same HelpFragment under the tag "About".
            new HelpFragment().show(getSupportFragmentManager(), "About");
        }  else if (id == R.id.nav_about) {
            new HelpFragment().show(getSupportFragmentManager(), "About");
        }

        // The drawer closes after every selection. Returning false leaves the tapped item unmarked
        // as selected in the NavigationView.
        drawer.closeDrawer(Gravity.START);
        return false;
    }
    private void setNavigationViewListener() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Builds a plain-text message with a fixed intro line, the app name and a store link for this
     * package, for example "...details?id=" plus getPackageName(), joined with CRLF line breaks,
     * and sends it through a chooser titled "Share via".
     */
    protected void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        String sAppPath = "http://play.google.com/store/apps/details?id=" + getPackageName();
        String sAppName = "Here is amazing app to try. \r\n" + getString(R.string.app_name) + "\r\n" + sAppPath;
        debug("sAppPath --> " + sAppPath);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sAppName);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }


    /**
     * Pops one fragment back-stack entry if any exist. With an empty stack it shows the goodbye
     * toast and finishes the activity.
     */
    @Override
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            toast("Thank you very much for using our application!");
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu repeats the drawer's targets: mnFavorites matches nav_favorites, mnHome
        // matches nav_gallery, mnMoreApps matches nav_more_app, and so on.
        switch (item.getItemId()) {
            case R.id.mnFavorites:
                Bundle bundle = new Bundle();
                bundle.putString("IS_SHOWING_FAVORITES", "TRUE");
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_to_gallery, bundle);
                break;
            case R.id.mnAbout:
                new HelpFragment().show(getSupportFragmentManager(), "About");
                break;
            case R.id.mnShareApp:
                shareApp();
                break;
            case R.id.mnMoreApps:
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_gallery_to_nav_related_apps);
                break;
            case R.id.mnHome:
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_nav_to_gallery);
                break;

        }
        // super is called for every item, handled or not, so the return value is always the
        // superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whatever the reason for it.
        toast("Thank you very much for using our application!");
        super.onDestroy();
    }
}
