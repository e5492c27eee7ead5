/*
 * Drives SplashActivity and LandingActivity under Robolectric against Backend, whose data is
 * reloaded before each test so that one test's edits to Backend.data don't carry over. Timing is
 * checked with nextStarted, which moves the looper's virtual clock. Answers from network threads
 * are awaited with Wait.until, which does not move it.
 */
package com.galrenex.udaasshayari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.util.AQUtility;
import com.google.android.gms.analytics.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Splash, registration, landing, trackers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Config config = new Config(app);
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Time adds up across calls in one test: nextStarted(splash, 8) followed by
     * nextStarted(splash, 1) checks that the start falls after 8 and by 9 virtual seconds.
     */
    private static Intent nextStarted(Activity activity, long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartDownloadsTheListingThenOpensLanding() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.wi8).getVisibility());
        // Wait.until runs only tasks already due, so the virtual clock still reads the moment of
        // setup once the listing is stored.
        assertTrue(Wait.until(() -> "4".equals(db.queryValue("select count(*) from records"))));

        assertNull(nextStarted(splash, 8));
        assertEquals(LandingActivity.class.getName(), nextStarted(splash, 1).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withRecordsStoredLandingOpensAfterSixSeconds() {
        // A single stored row is enough for splash to skip the download, hide wi8 and open Landing
        // at 6 seconds, not by 5.
        ContentValues record = new ContentValues();
        record.put("serverId", 1);
        db.insert("records", record);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.wi8).getVisibility());
        assertNull(nextStarted(splash, 5));
        assertEquals(LandingActivity.class.getName(), nextStarted(splash, 1).getComponent().getClassName());
    }

    @Test
    public void firstStartWithoutNetworkShowsTheNoInternetDialog() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage());
        assertEquals("Setting", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // Ten virtual seconds later, splash has started nothing and stored nothing.
        assertNull(nextStarted(splash, 10));
        assertEquals("0", db.queryValue("select count(*) from records"));

        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The click reaches the dialog's listener through a posted message, so the looper must
        // idle before splash is seen finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registrationKeepsTheRegistrysSettings() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        assertTrue(Wait.until(() -> config.getLocal("imageurl") != null));
        // Backend answers the registry only over HTTPS, so these values also show that the
        // registration request goes there.
        assertEquals("http://www.imagehost.example/", config.getLocal("imageurl"));
        assertEquals("ca-app-pub-0000000000000000/1111111111", config.getLocal("admobFooter"));
        assertEquals("ca-app-pub-0000000000000000/2222222222", config.getLocal("admobFullscreen"));
        assertEquals("100000000001", config.getLocal("GCMProjectId"));
        assertEquals("server-key", config.getLocal("GCMServerKey"));
        assertEquals("0", config.getLocal("screenshotLocked"));
        assertEquals("12", config.getLocal("latestVersion"));
        assertEquals("http://partner.shop.example/shop", config.getLocal("shopurl"));
    }

    @Test
    public void registrationWithoutShopurlKeepsTheDefaultAndAFailedOneChangesNothing() throws Exception {
        Backend.data.getJSONObject("registry").remove("shopurl");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(Wait.until(() -> config.getLocal("shopurl") != null));
        // Without shopurl in the answer, the app keeps its default, which differs from the
        // registry's value.
        assertEquals("http://partner.shop.example", config.getLocal("shopurl"));

        Backend.data.getJSONObject("registry").put("shopurl", "");
        // Cleared first so that the wait sees the second answer rather than the first; an empty
        // shopurl falls back to the same default.
        config.setLocal("shopurl", null);
        splash.asyncJson("device");
        assertTrue(Wait.until(() -> config.getLocal("shopurl") != null));
        assertEquals("http://partner.shop.example", config.getLocal("shopurl"));

        // With no registry, Backend answers 404 with an empty body. Wait.until(() -> false) just
        // pumps the looper for its full five seconds, and latestVersion must still be 1
        // afterwards.
        Backend.data.remove("registry");
        config.setLocal("latestVersion", "1");
        splash.asyncJson("device");
        Wait.until(() -> false);
        assertEquals("1", config.getLocal("latestVersion"));
    }

    @Test
    public void landingShowsButtonsFooterAdBannerAndUpdateDialog() throws Exception {
        config.setLocal("admobFooter", "ca-app-pub-0000000000000000/1111111111");
        // 13 brings the update dialog, while 12 brings none in the Pakistan test below.
        config.setLocal("latestVersion", "13");
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        assertEquals(app.getString(R.string.update_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, ((LinearLayout) landing.findViewById(R.id.ad)).getChildCount());
        assertTrue(((MyApplication) landing.getApplication()).mTrackers.containsKey(MyApplication.TrackerName.APP_TRACKER));

        // 800 ms of app time runs Landing's delayed work; without a PK SIM, share is shown and the
        // store button stays gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.gotoStore).getVisibility());
        View banner = landing.findViewById(R.id.FeaturedApp);
        // The banner comes from the feed over a network thread; its content description is the
        // promoted package.
        assertTrue(Wait.until(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("com.example.loveletters", banner.getContentDescription());
    }

    @Test
    public void aBannerAnswerWithoutAppsLeavesTheBannerHiddenAndRaisesNothing() throws Exception {
        Backend.data.put("feed", new JSONObject().put("promotion", new JSONArray()));
        List<Throwable> raised = new ArrayList<>();
        // Exceptions that AQuery catches are collected in raised. The handler is set through a
        // static method, so the finally block resets it for later tests.
        AQUtility.setExceptionHandler((thread, e) -> raised.add(e));
        try {
            LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            // Returns early if anything is raised, otherwise after about five seconds.
            Wait.until(() -> !raised.isEmpty());
            assertEquals(Collections.emptyList(), raised);
            assertNotEquals(View.VISIBLE, landing.findViewById(R.id.FeaturedApp).getVisibility());
        } finally {
            AQUtility.setExceptionHandler(null);
        }
    }

    @Test
    public void landingInPakistanShowsTheStoreAndNoUpdateWhenCurrent() {
        config.setLocal("latestVersion", "12");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("PK");
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        // ProgressDialog is itself an AlertDialog, so with the version current, the latest dialog
        // is the progress one rather than the update prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals(0, ((LinearLayout) landing.findViewById(R.id.ad)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.gotoStore).getVisibility());
    }

    @Test
    public void oneTrackerPerNameMadeOnce() {
        // Robolectric builds the manifest's application class, so the cast holds. getTracker keeps
        // one Tracker per name.
        MyApplication application = (MyApplication) app;
        Tracker tracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        assertSame(tracker, application.getTracker(MyApplication.TrackerName.APP_TRACKER));
        assertNotSame(tracker, application.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER));
    }
}
