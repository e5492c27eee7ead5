/*
 * Splash screen that chooses, after a delay, between a record's detail screen and the landing
 * screen. onCreate checks the local records table. If the table is empty and the device is online,
 * it starts the first download and waits longer; if it is empty and offline, it shows a dialog
 * instead of scheduling the splash; otherwise it uses the normal delay. Extras from a notification
 * can name an item to open and can clear saved offline categories. It also initialises the image
 * loader with a disk cache and registers the device, saving the response (image host, ad ids, shop
 * link) into Config, where MyFirebaseMessagingService later reads the image host.
 */
package com.galrenex.udaasshayari;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds; raised to 9000 when the first download has to fill an empty database.
     */
    private long SPLASHTIME = 6000;
    private static final int STOPSPLASH = 0;

    private Config config;
    private boolean byNotification = false;
    private String ItemId, Category = null;
    /**
     * The one message scheduled for the handler. Its what field is assigned after it is sent, but
     * the default of 0 already equals STOPSPLASH.
     */
    Message splashmsg = new Message();
    DatabaseHandler dbHelper;
    Context context;
    private String TAG;
    AQuery aq;

    @SuppressLint("HandlerLeak")
    private Handler splashHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOPSPLASH:

                    // ItemId is set later in onCreate than the message is scheduled; the delay
                    // means it has been read from the extras by the time this runs.
                    if (ItemId != null) {
                        //Launch the requested item.
                        Intent i = new Intent(
                                SplashActivity.this.context,
                                kalmadetail.class
                        )
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("itemID", ItemId);
                        i.putExtra("category", Category);
                        i.putExtra("noparent", "1");
                        SplashActivity.this.context.startActivity(i);
                    } else {
                        //Launch Categories List
                        Intent i = new Intent(SplashActivity.this.context, LandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SplashActivity.this.context.startActivity(i);
                    }

                    //Close Splashscreen
                    ((Activity) SplashActivity.this.context).finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        dbHelper = new DatabaseHandler(getApplicationContext());

        context = this;
        aq = new AQuery(context);

        this.config = new Config(this);
        //check local database
        Cursor cursor = dbHelper.query("Select * FROM records");
        // Three cases: empty and online downloads then waits, non-empty just waits, and empty and
        // offline shows the dialog without scheduling navigation.
        if (cursor.getCount() == 0 && dbHelper.isNetworkAvailable()) {

            TextView txtWait = (TextView) findViewById(R.id.wi8);
            txtWait.setVisibility(View.VISIBLE);
            SPLASHTIME = 9000;
            dbHelper.getListingFromService("0");
            splashHandler.sendMessageDelayed(splashmsg, SPLASHTIME);
        } else if (cursor.getCount() != 0) {
            splashHandler.sendMessageDelayed(splashmsg, SPLASHTIME);
        } else {
            showNoInternetDialog();
        }
        cursor.close();

        splashmsg.what = STOPSPLASH;
        dbHelper.fireVal();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Set by notifications that open this screen; clearing offlineCategories runs before
            // any navigation.
            if (extras.getString("update") != null) {
                config.setLocal("offlineCategories", "");
            }

            // Both extras must be present. A record notification whose insert failed sends a null
            // itemID, so navigation falls back to the landing screen.
            if (extras.getString("itemID") != null && extras.getString("category") != null) {
                ItemId = extras.getString("itemID");
                Category = extras.getString("category");
                byNotification = true;
            }
        }

        // Images are cached under the app's own cache directory, with no size limit and file names
        // taken from hash codes.
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "iqbalshayari");
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();

        ImageLoader.getInstance().init(imageLoaderConfig);

        // The platform ANDROID_ID is used as the device identifier in the registration URL.
        String device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        asyncJson(device_id);
    }

    /**
     * Close ends the activity. Setting opens the wireless settings and ends the activity, and if
     * no settings screen exists the dialog simply closes.
     */
    public void showNoInternetDialog() {
        AlertDialog.Builder alertD = new AlertDialog.Builder(this);
        alertD.setIcon(android.R.drawable.ic_dialog_alert);
        alertD.setTitle(R.string.app_name);
        alertD.setMessage(R.string.no_internet_connection);
        alertD.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        Log.e(TAG, "Show offline" + " " + config.getLocal("offlinemode"));
        alertD.setNeutralButton("Setting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    finish();
                } catch (ActivityNotFoundException e) {

                }

            }
        });

        alertD.show();
    }

    public void asyncJson(String dId) {
        String url = "https://auth2.registry.example/register/" + "YOUR_APP_KEY" + "/" + dId + "/";
        Log.e(TAG,url);
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A failed request leaves every saved value as it was.
                if (json == null) {
                    return;
                }
                // Keys are read in order, so a missing key throws and stops the remaining saves
                // while keeping the ones already written; a missing hostingserver saves nothing,
                // because it is read first for the log.
                try {
                    Log.e(TAG, "RR----" + json.getString("hostingserver"));
                    config.setLocal("admobFooter", json.getString("pocket_1"));
                    config.setLocal("admobFullscreen", json.getString("pocket_2"));
                    config.setLocal("GCMProjectId", json.getString("GCMProjectId"));
                    config.setLocal("GCMServerKey", json.getString("GCMServerKey"));
                    config.setLocal("screenshotLocked", json.getString("screenshot"));
                    config.setLocal("latestVersion", json.getString("ver"));
                    // MyFirebaseMessagingService prefixes notification image names with this host.
                    config.setLocal("imageurl", json.getString("hostingserver"));

                    // A missing or empty shopurl both store the same default link.
                    if (json.has("shopurl")) {
                        if (!json.getString("shopurl").isEmpty()) {
                            config.setLocal("shopurl", json.getString("shopurl"));
                        } else {
                            config.setLocal("shopurl", "http://partner.shop.example");
                        }
                    } else {
                        config.setLocal("shopurl", "http://partner.shop.example");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
