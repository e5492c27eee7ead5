/*
 * Robolectric tests that drive the landing screen and the screens it opens. They check the intents
 * started, the dialogs and toasts shown, and what is left in Config and in the records and
 * notifications tables. Each test builds its own activities over the shared app context, and
 * helpers add records, hide the network or click dialog buttons. Replies that arrive later are
 * awaited with Wait.until. Backend.clicks is read to see which click reports arrived, keyed as
 * package/type.
 */
package com.galrenex.udaasshayari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The landing screen's actions and the app's other screens. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Config config = new Config(app);
    /**
     * Both wrap the app context, so they see the same preferences file and database as the
     * activities under test.
     */
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Before
    public void startBackend() throws Exception {
        // Backend.start runs before every test, ahead of any activity that makes requests.
        Backend.start();
    }

    private static View category(LandingActivity landing, String id) {
        // Category buttons are matched by a content description equal to the id; the latest test
        // passes "0" here. No match fails the test.
        LinearLayout buttons = landing.findViewById(R.id.buttonLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (id.equals(buttons.getChildAt(i).getContentDescription())) return buttons.getChildAt(i);
        }
        throw new AssertionError("no button of category " + id);
    }

    /**
     * Inserts straight into records, with textlong set to the title plus " text", and returns the
     * new _id.
     */
    private long record(String serverId, String title, int category, int seq) {
        ContentValues values = new ContentValues();
        values.put("serverId", serverId);
        values.put("title", title);
        values.put("textlong", title + " text");
        values.put("category", category);
        values.put("seq", seq);
        return db.insert("records", values);
    }

    private static void noNetwork() {
        // A null active network makes isNetworkAvailable return false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void aNewCategoryIsDownloadedUnderTheSpinnerThenOpensOnceStored() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        // Nothing is stored for category 2 yet. The click therefore shows the spinner and starts
        // no screen until the download's callback runs.
        category(landing, "2").performClick();
        assertTrue(landing.ringProgressDialog.isShowing());
        assertNull(shadowOf(landing).getNextStartedActivity());

        // The callback records "2" as downloaded. Only then is HomeActivity started, with the one
        // category-2 record stored and offlinemode set to "false".
        assertTrue(Wait.until(() -> "2".equals(config.getLocal("offlineCategories"))));
        Intent home = shadowOf(landing).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("catId", -1));
        assertEquals("1", db.queryValue("select count(*) from records where category=2"));
        assertEquals("false", config.getLocal("offlinemode"));

        // Once stored, the category opens at once. A further feedCallback leaves the list reading
        // "2,".
        category(landing, "2").performClick();
        assertEquals(2, shadowOf(landing).getNextStartedActivity().getIntExtra("catId", -1));
        landing.feedCallback();
        assertEquals("2,", config.getLocal("offlineCategories"));
    }

    @Test
    public void aStoredTwelveIsNotCategoryOneAndLatestOpensAtOnce() {
        // A stored "12" must not count as category 1, so clicking 1 opens nothing. Latest opens at
        // once with catId 0 and ltFlag 1.
        config.setLocal("offlineCategories", "12");
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        category(landing, "1").performClick();
        assertNull(shadowOf(landing).getNextStartedActivity());

        landing.latestAction(category(landing, "0"));
        Intent home = shadowOf(landing).getNextStartedActivity();
        assertEquals(0, home.getIntExtra("catId", -1));
        assertEquals(1, home.getIntExtra("ltFlag", 0));
    }

    @Test
    public void homeListsACategoryInSeqOrderOrAllNewestFirst() {
        // Seq order within category 1 puts A (seq 1) first, so position 0 carries A's _id and
        // category "1".
        record("1", "B", 1, 2);
        long a = record("2", "A", 1, 1);
        record("3", "C", 2, 3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("catId", 1)).setup().get();
        ListView list = home.getListView();
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(kalmadetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(a), detail.getStringExtra("itemID"));
        assertEquals("1", detail.getStringExtra("category"));

        // Newest first across all categories puts C (seq 3, category 2) at position 0.
        HomeActivity latest = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("catId", 0).putExtra("ltFlag", 1)).setup().get();
        assertEquals(3, latest.getListView().getCount());
        shadowOf(latest.getListView()).performItemClick(0);
        assertEquals("2", shadowOf(latest).getNextStartedActivity().getStringExtra("category"));
    }

    @Test
    public void poemShowsItsTextCountsLikesAndGoesBackToLanding() {
        long id = record("7", "Night", 1, 1);
        Intent intent = new Intent(app, kalmadetail.class).putExtra("itemID", String.valueOf(id)).putExtra("noparent", "1");
        kalmadetail detail = Robolectric.buildActivity(kalmadetail.class, intent).setup().get();
        assertEquals("Night", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("Night text", ((TextView) detail.findViewById(R.id.text)).getText().toString());
        // Two likes on a fresh record leave userLikes at 2. With noparent "1", back starts the
        // landing screen.
        detail.likeAction(null);
        detail.likeAction(null);
        assertEquals("2", db.queryValue("select userLikes from records where serverId=7"));
        detail.onBackPressed();
        assertEquals(LandingActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareReportsTheClickAndSendsTheAppLink() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        landing.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with this app's package id, and the click is reported with type 5.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.galrenex.udaasshayari"));
        assertTrue(Wait.until(() -> Backend.clicks.containsKey("com.galrenex.udaasshayari/5")));
    }

    @Test
    public void storeShowsTheShopWithItsTrackingParameters() {
        config.setLocal("shopurl", "http://partner.shop.example/shop");
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        landing.findViewById(R.id.gotoStore).performClick();
        Intent store = shadowOf(landing).getNextStartedActivity();
        StoreSite site = Robolectric.buildActivity(StoreSite.class, store).setup().get();
        WebView page = (WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0);
        // The shop URL from Config gets tracking parameters appended, with this app's package id
        // as the campaign. StoreSite's WebView is the only child of its content view.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://partner.shop.example/shop"
                + "?utm_source=partnernetwork&utm_medium=inapp&utm_campaign=com.galrenex.udaasshayari&utm_term="));
    }

    @Test
    public void withoutNetworkStoreAndMoreAppsGiveTheToast() {
        noNetwork();
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        landing.findViewById(R.id.gotoStore).performClick();
        landing.findViewById(R.id.btnMore).performClick();
        // Both buttons show the same toast and start nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Sorry, Internet is required.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void moreAppsListsTheNetworksAppsAndATapOpensTheMarket() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        landing.findViewById(R.id.btnMore).performClick();
        appsternetworkActivity more = Robolectric.buildActivity(appsternetworkActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().get();
        // The list fills once the reply comes. Position 1 opens that app's market page, and the
        // tap is reported with type 2.
        assertTrue(Wait.until(() -> more.getListView().getCount() == 2));
        assertEquals("Evening Ghazals", more.getListView().getItemAtPosition(1));
        shadowOf(more.getListView()).performItemClick(1);
        assertEquals("market://details?id=com.example.ghazals", shadowOf(more).getNextStartedActivity().getDataString());
        assertTrue(Wait.until(() -> Backend.clicks.containsKey("com.example.ghazals/2")));
    }

    @Test
    public void theFeaturedAppReportsTheClickAndOpensTheMarket() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        // Advancing the main looper by 800 ms runs whatever the landing screen posted for that
        // span, before the banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View banner = landing.findViewById(R.id.FeaturedApp);
        assertTrue(Wait.until(() -> banner.getVisibility() == View.VISIBLE));
        banner.performClick();
        assertEquals("market://details?id=com.example.loveletters", shadowOf(landing).getNextStartedActivity().getDataString());
        assertTrue(Wait.until(() -> Backend.clicks.containsKey("com.example.loveletters/2")));
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling the main looper lets the work posted by the dialog button run before the test
        // checks the result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quitAsksThenNoStaysRateUsOpensTheMarketAndYesFinishesAndTrimsTheCache() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        File cache = AQUtility.getCacheDir(landing);
        // Four files of 1,000,000 bytes fill the AQuery cache, so trimming on quit can be seen.
        for (int i = 0; i < 4; i++) {
            try (RandomAccessFile file = new RandomAccessFile(new File(cache, "cached" + i), "rw")) {
                file.setLength(1000000);
            }
        }
        // The landing screen handles back by asking before it quits. No keeps it open, and the
        // neutral button opens this app's market page. Yes finishes it, after which the cache
        // drops to at most two files.
        assertTrue(landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.really_quit), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(landing.isFinishing());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.galrenex.udaasshayari", shadowOf(landing).getNextStartedActivity().getDataString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(landing.isFinishing());
        assertTrue(Wait.until(() -> cache.list().length <= 2));
    }

    @Test
    public void offlineShowsTheDialogWhoseOfflineModeSticks() {
        // With no network and offlinemode "false", start shows the no-connection dialog. Its
        // Offline Mode button stores "true".
        noNetwork();
        config.setLocal("offlinemode", "false");
        Robolectric.setupActivity(LandingActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage());
        assertEquals("Offline Mode", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("true", config.getLocal("offlinemode"));
    }

    @Test
    public void thePopupShowsOverTheLandingPage() {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        // The popup's content is a TextView showing the app name.
        landing.showFullscreen();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.app_name), ((TextView) popup.getContentView()).getText().toString());
    }

    @Test
    public void anUnreadNewAppShowsOnceOkMarksItAndOpensTheMarket() {
        // An unshown type 2 row is offered in a dialog on start. OK sets showed to 1 and opens the
        // market page of its app_url.
        ContentValues row = new ContentValues();
        row.put("title", "New Ghazals");
        row.put("type", 2);
        row.put("text", "Read the new ghazals");
        row.put("app_url", "com.example.ghazals");
        row.put("showed", 0);
        db.insert("notifications", row);
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Ghazals", shadowOf(dialog).getTitle().toString());
        assertEquals("Read the new ghazals", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", db.queryValue("select showed from notifications"));
        assertEquals("market://details?id=com.example.ghazals", shadowOf(landing).getNextStartedActivity().getDataString());
    }
}
