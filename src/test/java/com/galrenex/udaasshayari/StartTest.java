package com.galrenex.udaasshayari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    private Intent nextStarted(android.app.Activity activity, long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartDownloadsTheListingThenOpensLanding() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.wi8).getVisibility());
        DatabaseHandler db = new DatabaseHandler(app);
        assertTrue(Wait.until(() -> "4".equals(db.queryValue("select count(*) from records"))));

        assertNull(nextStarted(splash, 8));
        assertEquals(LandingActivity.class.getName(), nextStarted(splash, 1).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
