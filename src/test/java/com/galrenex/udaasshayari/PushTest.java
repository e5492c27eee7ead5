/*
 * Robolectric tests that feed pushes to MyFirebaseMessagingService and inspect the notification it
 * posts. They also open SplashActivity with deep-link extras and send connectivity broadcasts,
 * checking that stored likes are added to per-record counters. Pushes are built from key/value
 * extras, and counters are read back from COUNTERS plus the serverId.
 */
package com.galrenex.udaasshayari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The deep link, pushes and the likes sync. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Each record's like counter lives at this base plus its serverId, as in COUNTERS + "71".
     */
    private static final String COUNTERS = "https://YOUR_FIREBASE_APP.firebaseio.com/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    private Notification push(String... extras) throws Exception {
        Bundle bundle = new Bundle();
        // Extras come in key/value pairs, so an odd count would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) bundle.putString(extras[i], extras[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only NOTIFICATION_ID is watched. Cancelling everything afterwards keeps the next push's
        // wait from seeing this notification.
        Wait.until(() -> shadowOf(manager).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        manager.cancelAll();
        return notification;
    }

    private static Intent tap(Notification notification) {
        // The intent saved in the content PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Rows made here have a serverId, category 1 and a starting like count, but no title or text.
     */
    private long record(String serverId, int likes) {
        ContentValues values = new ContentValues();
        values.put("serverId", serverId);
        values.put("category", 1);
        values.put("userLikes", likes);
        return db.insert("records", values);
    }

    /**
     * Returns whatever the single-value listener has stored by the time the read call returns, or
     * null if nothing was stored.
     */
    private static Object counter(String serverId) {
        Object[] value = new Object[1];
        new Firebase(COUNTERS + serverId).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        return value[0];
    }

    @Test
    public void textPushesOpenTheSplashAndRateUsHasItsAction() throws Exception {
        // Type 1 posts big text and opens the splash with update "true". Type 3 adds a Rate Us
        // action that opens this app's market page. Type 9, and a push without a type, still post
        // big text.
        Notification text = push("type", "1", "title", "Hello", "text", "A new poem a day");
        assertEquals("A new poem a day", shadowOf(text).getBigText());
        assertEquals("true", tap(text).getStringExtra("update"));
        assertEquals(SplashActivity.class.getName(), tap(text).getComponent().getClassName());

        Notification rate = push("type", "3", "title", "Like us?", "text", "Rate the app");
        assertEquals("Rate Us", rate.actions[0].title);
        assertEquals("market://details?id=com.galrenex.udaasshayari", shadowOf(rate.actions[0].actionIntent).getSavedIntent().getDataString());

        Notification other = push("type", "9", "title", "News", "text", "Anything else", "large_icon", "n.png");
        assertEquals("Anything else", shadowOf(other).getBigText());
        assertEquals(SplashActivity.class.getName(), tap(other).getComponent().getClassName());
        Notification untyped = push("title", "Plain", "text", "No type given");
        assertEquals("No type given", shadowOf(untyped).getBigText());
    }

    @Test
    public void aNewAppPushStoresItsRowAndOffersTheInstall() throws Exception {
        // Type 2 shows a big picture and offers Install. Its tap opens the market page of app_url,
        // and it saves a notifications row with showed 0.
        Notification notification = push("type", "2", "title", "Ghazals", "text", "Try it", "app_url", "com.example.ghazals", "large_icon", "g.png");
        assertNotNull(shadowOf(notification).getBigPicture());
        assertEquals("Install", notification.actions[0].title);
        assertEquals("market://details?id=com.example.ghazals", tap(notification).getDataString());
        assertEquals("0", db.queryValue("select showed from notifications where app_url='com.example.ghazals'"));
    }

    @Test
    public void aRecordPushStoresItByServerIdAndOpensItThroughTheSplashOrDirectly() throws Exception {
        String record = "{\"id\":\"55\",\"title\":\"%s\",\"text\":\"t\",\"category\":\"3\",\"seq\":\"9\"}";
        // For type 5, app_url holds the record JSON. The record is stored by its id 55 and opened
        // through the splash, with the local _id and category "3".
        Intent tap = tap(push("type", "5", "title", "New", "text", "n", "large_icon", "p.png", "app_url", String.format(record, "First")));
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        String id = db.queryValue("select _id from records where serverId=55");
        assertEquals(id, tap.getStringExtra("itemID"));
        assertEquals("3", tap.getStringExtra("category"));

        // With LandingActivity on top of the task, the tap opens kalmadetail directly. The second
        // push rewrites the same row, leaving one record titled Second.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, LandingActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        tap = tap(push("type", "5", "title", "New", "text", "n", "large_icon", "p.png", "app_url", String.format(record, "Second")));
        assertEquals(kalmadetail.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getStringExtra("itemID"));
        assertEquals("1", db.queryValue("select count(*) from records"));
        assertEquals("Second", db.queryValue("select title from records"));
    }

    @Test
    public void aStorePushOpensTheOfferInTheStore() throws Exception {
        String offer = "{\"url\":\"http://partner.shop.example/offer\",\"image\":\"o.png\",\"price\":\"9\",\"title\":\"Sale\",\"descript\":\"Half price\"}";
        Notification notification = push("type", "7", "title", "Offer", "text", "o", "app_url", offer);
        assertEquals(StoreSite.class.getName(), tap(notification).getComponent().getClassName());
        assertEquals("http://partner.shop.example/offer", tap(notification).getStringExtra("url"));
        // Type 7 carries the offer JSON and opens its url in StoreSite. An image named missing.jpg
        // still yields a notification.
        Notification noImage = push("type", "7", "title", "Offer", "text", "o", "app_url", offer.replace("o.png", "missing.jpg"));
        assertNotNull(noImage);
        assertEquals(StoreSite.class.getName(), tap(noImage).getComponent().getClassName());
    }

    @Test
    public void aDeepLinkOpensTheRecordWithoutParentAndUpdateEmptiesTheOfflineCategories() {
        long id = record("1", 0);
        // update "true" empties offlineCategories as the splash starts. After 6 seconds the splash
        // opens the record with noparent "1".
        new Config(app).setLocal("offlineCategories", "1,2");
        Intent link = new Intent(app, SplashActivity.class).putExtra("itemID", String.valueOf(id)).putExtra("category", "1").putExtra("update", "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals("", new Config(app).getLocal("offlineCategories"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent detail = shadowOf(splash).getNextStartedActivity();
        assertEquals(kalmadetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(id), detail.getStringExtra("itemID"));
        assertEquals("1", detail.getStringExtra("noparent"));
    }

    private void connectivityChange(NetworkInfo.State state) {
        // Broadcasts CONNECTIVITY_ACTION with a wifi NetworkInfo in the given state, then idles so
        // the receiver runs.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectedNetworkPushesTheLikesToTheirCountersAndResetsThem() {
        // A disconnected state pushes nothing. A connected state adds 3 to 71's counter of 10,
        // making 13, and resets its likes to 0. Record 72 has 0 likes, so its string counter "4"
        // is left alone. Record 73 has no counter, so it stays null and the record keeps its 2
        // likes.
        record("71", 3);
        record("72", 0);
        record("73", 2);
        new Firebase(COUNTERS + "71").setValue(10, null);
        new Firebase(COUNTERS + "72").setValue("4", null);

        connectivityChange(NetworkInfo.State.DISCONNECTED);
        assertEquals(10, counter("71"));

        connectivityChange(NetworkInfo.State.CONNECTED);
        assertEquals(13, counter("71"));
        assertEquals("0", db.queryValue("select userLikes from records where serverId=71"));
        assertEquals("4", counter("72"));
        assertNull(counter("73"));
        assertEquals("2", db.queryValue("select userLikes from records where serverId=73"));
    }

    @Test
    public void theSplashPushesTheLikesWhenTheNetworkIsUp() {
        // Starting the splash with the network up adds 5 likes to a counter of 1, giving 6, and
        // resets the record to 0.
        record("81", 5);
        new Firebase(COUNTERS + "81").setValue(1, null);
        Robolectric.setupActivity(SplashActivity.class);
        assertEquals(6, counter("81"));
        assertEquals("0", db.queryValue("select userLikes from records where serverId=81"));
    }
}
