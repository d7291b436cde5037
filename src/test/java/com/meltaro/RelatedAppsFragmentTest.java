/*
 * Checks the More apps screen against a local MockWebServer that serves one store page per package
 * id. The list must show three apps, named from the page titles, and fetch each icon named on the
 * page. Taps open the market scheme, or the store's https pages when only a browser can handle
 * them. The server's base address goes into the store.url system property before each test and is
 * cleared after it.
 */
package com.meltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RelatedAppsFragmentTest {

    /**
     * Started fresh for each test, so its recorded requests begin empty.
     */
    private MockWebServer store;

    /** The stand-in store: one page a package, named after the id it is asked for. */
    @Before
    public void startStore() throws Exception {
        store = new MockWebServer();
        store.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The package id comes from the id query parameter; requests without one, icon
                // fetches included, get 404 but are still recorded.
                String id = request.getRequestUrl().queryParameter("id");
                if (id == null) return new MockResponse().setResponseCode(404);
                // The last dot segment names the app: com.meltaro.wifitool gives wifitool, shown
                // as Wi-Fi Tool, while the others use the segment as it is.
                String app = id.substring(id.lastIndexOf('.') + 1);
                String name = app.equals("wifitool") ? "Wi-Fi Tool" : app;
                // The icon source comes bare, protocol-relative or absolute.
                String prefix = app.equals("notes") ? "" : app.equals("camera") ? "//" : "http://";
                // The row name is the title without its " - Store" suffix, as the expected names
                // show; the image inside cover-container points back at this server's /app.png, so
                // each icon fetch is recorded.
                return new MockResponse().setBody("<html><head><meta charset=\"utf-8\"><title id=\"main-title\">" + name
                        + " - Store</title></head><body><div class=\"cover-container\"><img src=\"" + prefix
                        + store.getHostName() + ":" + store.getPort() + "/" + app + ".png\"></div></body></html>");
            }
        });
        store.start();
        // The base address is set before any screen opens, so every page request reaches this
        // server.
        System.setProperty("store.url", "http://" + store.getHostName() + ":" + store.getPort());
    }

    @After
    public void stopStore() throws Exception {
        // Cleared before shutdown so no later test sees an address that is gone.
        System.clearProperty("store.url");
        store.shutdown();
    }

    private static View openMoreApps(MainActivity activity, boolean fromDrawer) throws InterruptedException {
        // fromDrawer picks whether the drawer item or the toolbar item opens the screen.
        if (fromDrawer) activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_more_app));
        else activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnMoreApps));
        MainActivityTest.idle();
        View root = MainActivityTest.shown(activity).getView();
        RecyclerView list = root.findViewById(R.id.my_recycler_view);
        // The adapter appears only after the store pages are read, so this polls up to 200 times
        // at 50 ms, about 10 seconds, draining the looper each time. If none arrives, the asserts
        // that follow fail.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            MainActivityTest.idle();
        }
        // Layout makes the list bind its rows so row can find their holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return root;
    }

    private static View row(View root, int position) {
        // Gives a NullPointerException for a position the last layout did not bind.
        return ((RecyclerView) root.findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void moreAppsListsStorePagesAndOpensMarket() throws Exception {
        MainActivity activity = MainActivityTest.start();
        View root = openMoreApps(activity, false);

        assertTrue(MainActivityTest.shown(activity) instanceof RelatedAppsFragment);
        assertEquals("More apps", activity.getSupportActionBar().getTitle().toString());
        assertNull(activity.toolbar.getNavigationIcon());
        // The loading indicator is gone once the list is filled.
        assertEquals(View.GONE, root.findViewById(R.id.prgLoading).getVisibility());
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        String[] names = {"notes", "Wi-Fi Tool", "camera"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(root, i).findViewById(R.id.lblMenuText)).getText().toString());
        }
        // takeRequest returns requests in arrival order, so the first is the page for the first
        // package, with an hl language parameter.
        assertTrue(store.takeRequest().getPath().startsWith("/store/apps/details?id=com.meltaro.notes&hl="));
        // Each row's icon is fetched, whatever form its source has on the page.
        List<String> icons = Arrays.asList("/notes.png", "/wifitool.png", "/camera.png");
        Set<String> asked = new HashSet<>();
        // Icons arrive in no fixed order, so requests are gathered until all three paths are seen
        // or a 10-second wait returns null; the notes and camera icons show that bare and
        // protocol-relative sources are resolved.
        for (RecordedRequest request; !asked.containsAll(icons) && (request = store.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            asked.add(request.getPath());
        }
        assertTrue(asked.toString(), asked.containsAll(icons));

        // Row 1 is the wifitool app; the tap starts a VIEW intent on the market scheme with its
        // package id.
        row(root, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.meltaro.wifitool", open.getDataString());

        // The browse button opens the developer's page in the market app.
        root.findViewById(R.id.btnBrowseOtherApps).performClick();
        assertEquals("market://dev?id=Sample+Developer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutMarketAppTheWebPagesOpen() throws Exception {
        MainActivity activity = MainActivityTest.start();
        View root = openMoreApps(activity, true);
        // checkActivities makes startActivity fail for any intent nothing resolves, so the market
        // intents cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter matches only VIEW on https, so only the web pages resolve, to the added
        // browser.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Row 2 is the camera app, which now opens as a web page.
        row(root, 2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.meltaro.camera",
                shadowOf(activity).getNextStartedActivity().getDataString());
        root.findViewById(R.id.btnBrowseOtherApps).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Developer",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
