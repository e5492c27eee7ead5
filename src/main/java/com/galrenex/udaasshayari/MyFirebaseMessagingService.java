/*
 * Turns incoming push data messages into one system notification whose look, tap target and local
 * database side effects depend on the numeric "type" field. onMessageReceived builds fresh Config
 * and DatabaseHandler helpers for each message and passes the data map to downloadImage.
 * downloadImage either posts at once or first loads a large image through the shared ImageLoader
 * and posts from the loader callback, so the notification may appear after the method returns.
 * sendNotification picks a style and PendingIntent per type, may upsert a record or log a row, and
 * always posts under one fixed ID. isAppInForeground decides whether a record opens its detail
 * screen directly or goes through SplashActivity.
 */
package com.galrenex.udaasshayari;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    DatabaseHandler dbHelper;
    Config config;
    /**
     * Every notify call uses this same ID, so a new push replaces the notification already shown
     * instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Both helpers are rebuilt for every message and must exist before downloadImage runs,
        // because sendNotification reads config for the image host and type 5 queries dbHelper.
        config = new Config(getApplicationContext());
        dbHelper = new DatabaseHandler(getApplicationContext());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // using payload here
        if (remoteMessage.getData().size() > 0) {
            try {
                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
                downloadImage(remoteMessage.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // using simple notification here
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Picks between an immediate text-only post and an image-backed post. Example: type "5" with
     * large_icon "a.jpg" and a stored imageurl of H loads H + "img/a.jpg", then posts with the
     * bitmap, or without it if loading fails.
     */
    private void downloadImage(final Map<String, String> extras) throws JSONException {

        // matches needs the whole string to match, so only exactly "3" or "1" skip the image;
        // "13", "2", "5" or "7" load one. The containsKey test short-circuits first, so a missing
        // type never reaches get.
        if (!extras.containsKey("type") || (extras.get("type").matches("3")) || (extras.get("type").matches("1"))) {
            sendNotification(extras, null);
        } else {
            String LargeIcon;
            if (extras.get("type").matches("7")) {
                Log.e("TAG", "i am in");
                // For type 7, app_url is itself a JSON object and its "image" field names the
                // picture; every other type uses large_icon as it is.
                JSONObject jsonStoreObj = new JSONObject(extras.get("app_url"));
                LargeIcon = jsonStoreObj.getString("image");
            } else {
                LargeIcon = extras.get("large_icon");
            }

            // A value without a scheme is treated as a file name under the host saved as imageurl
            // by SplashActivity's registration call, inside an "img/" folder; a fixed host is used
            // until that value has been saved.
            if (!LargeIcon.contains("http://") && !LargeIcon.contains("https://")) {
                if (config.getLocal("imageurl") != null) {
                    LargeIcon = config.getLocal("imageurl") + "img/" + LargeIcon;
                } else {
                    LargeIcon = "http://www.imagehost.example/img/" + LargeIcon;
                }
            }
            // The configuration built here has no disk cache options; SplashActivity initialises
            // the same singleton loader with a disk cache.
            ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader imageloader = ImageLoader.getInstance();
            imageloader.init(imageLoaderConfig);
            // Loading is asynchronous, so sendNotification runs on the loader callback and not
            // before downloadImage returns.
            imageloader.loadImage(LargeIcon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    try {
                        sendNotification(extras, loadedImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Notification Downloaded.");

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load is routed to the cancel path, so the message still ends up as
                    // a notification without a picture instead of being dropped.
                    onLoadingCancelled(imageUri, view);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    try {
                        sendNotification(extras, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    private void sendNotification(Map<String, String> extras
            , Bitmap bitmap) throws JSONException {
        Log.e(TAG, "Xtrs:" + extras);
        config = new Config(getApplicationContext());
        String bigImg;

        if (config.getLocal("imageurl") != null) {
            bigImg = config.getLocal("imageurl") + "img/" + extras.get("large_icon");
        } else {
            bigImg = "http://www.imagehost.example/img/" + extras.get("large_icon");
        }
        Log.e(TAG, "ABC:" + bigImg);
        String appurl = extras.get("app_url");
        // Without a type key the value 8 matches no case, so the default branch applies. A
        // non-numeric type throws NumberFormatException, which is not caught here.
        int type = 8;

        if (extras.containsKey("type")) {
            type = Integer.valueOf(extras.get("type"));
        }

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Shared by types 1, 3 and the default branch. The "update" extra makes SplashActivity
        // clear the saved offlineCategories value.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class).putExtra("update", "true"), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(extras.get("title"))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(extras.get("text"));

        // Fall back through the available default sounds
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Notification, then ringtone, then alarm default; if all three are null, setSound later
        // gets null and the notification plays no custom sound.
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            }
        }

        switch (type) {

            // Type 5 carries a record in app_url JSON and upserts it into the records table, keyed
            // by serverId. Example: id "42" not yet stored is inserted, and _id becomes the new
            // row id; if it is already stored, that row is updated and its existing _id is reused.
            case 5:
                String _id = null;
                String CategoryID = "";
                Log.e(TAG, "Record : " + appurl);

                try {
                    ContentValues map = new ContentValues();
                    JSONObject jsonObj = new JSONObject(appurl);

                    map.put("serverId", jsonObj.getString("id"));
                    map.put("title", jsonObj.getString("title"));
                    map.put("textlong", jsonObj.getString("text"));
                    map.put("category", jsonObj.getString("category"));
                    map.put("seq", jsonObj.getString("seq"));
                    CategoryID = jsonObj.getString("category");

                    Log.e(TAG, "Noti Data:" + map.toString());
                    Cursor cursor;
                    try {
                        // sqlEscapeString quotes the id, so the lookup compares it as a text
                        // literal.
                        cursor = dbHelper.query("select _id from records where serverId=" + DatabaseUtils.sqlEscapeString(jsonObj.getString("id")));
                        if (cursor.getCount() == 0) {
                            _id = String.valueOf(dbHelper.insert("records", map));
                            Log.e(TAG, "Insert of " + _id + " & Cat : " + CategoryID);
                        } else {
                            cursor.moveToFirst();
                            _id = String.valueOf(cursor.getInt(0));
                            dbHelper.update("records", map, "serverId=" + DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
                            Log.e(TAG, "Update of " + _id + " & Cat : " + CategoryID);
                        }

                        cursor.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception---------:" + e);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordIntent;
                Log.e(TAG, CategoryID + " x " + _id);
                // In the foreground the detail screen opens directly; otherwise SplashActivity
                // receives the same extras and forwards them after its delay.
                if (isAppInForeground(this)) {
                    recordIntent = new Intent(this, kalmadetail.class);
                    recordIntent.putExtra("itemID", _id);
                    recordIntent.putExtra("category", CategoryID);
                } else {
                    recordIntent = new Intent(this, SplashActivity.class);
                    recordIntent.putExtra("itemID", _id);
                    recordIntent.putExtra("category", CategoryID);
                }

                // Request code 0 is shared with the other intents here; FLAG_CANCEL_CURRENT
                // discards any earlier matching PendingIntent so the new itemID and category are
                // not replaced by stale extras.
                PendingIntent recordPendingIntent = PendingIntent.getActivity(this, 0, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // The bitmap is null when the image failed or was cancelled, so the text style is
                // used instead of the picture style.
                if (bitmap == null) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(extras.get("title"))
                            .setSummaryText(extras.get("text")));
                } else {
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                            .setBigContentTitle(extras.get("title"))
                            .setSummaryText(extras.get("text")));
                }
                mBuilder.setContentIntent(recordPendingIntent);
                break;

            // Type 7 is a store offer. app_url JSON supplies the link opened in StoreSite and the
            // title and descript shown in the expanded view.
            case 7:

                JSONObject jsonStoreObj = new JSONObject(extras.get("app_url"));
                Log.e("Store", "JSON STORE " + jsonStoreObj);
                Intent StoreLink = new Intent(this, StoreSite.class);
                StoreLink.putExtra("url", jsonStoreObj.getString("url"));
                PendingIntent StoreIntent = PendingIntent.getActivity(this, 0, StoreLink, PendingIntent.FLAG_CANCEL_CURRENT);
                SpannableString storespanString = new SpannableString(jsonStoreObj.getString("price"));
                storespanString.setSpan(new StrikethroughSpan(), 0, storespanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                if (bitmap == null) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(jsonStoreObj.getString("title"))
                            .setSummaryText(jsonStoreObj.getString("descript")));
                } else {
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                            .setBigContentTitle(jsonStoreObj.getString("title"))
                            .setSummaryText(jsonStoreObj.getString("descript")));
                }
                mBuilder.setContentIntent(StoreIntent);

                break;

            // Type 3 is a rating prompt: its action button opens this app's own market listing,
            // and a tap on the body opens SplashActivity.
            case 3:
                Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent ratingIntent = PendingIntent.getActivity(this, 0, myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.btn_star_big_on, "Rate Us", ratingIntent);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                break;


            // Type 2 promotes another app. The push is also stored in the notifications table with
            // showed set to 0, and both the tap and the Install button open the market page.
            case 2:
                ContentValues insertmap = new ContentValues();

                insertmap.put("title", extras.get("title"));
                insertmap.put("type", Integer.valueOf(extras.get("type")));
                insertmap.put("text", extras.get("text"));
                insertmap.put("app_url", extras.get("app_url"));
                insertmap.put("large_icon", extras.get("large_icon"));
                insertmap.put("showed", 0);
                try {
                    Log.e(TAG, "Log new app record");
                    // A new helper is created here on the service context; a failed insert is only
                    // logged and the notification is still posted.
                    dbHelper = new DatabaseHandler(this);
                    dbHelper.insert("notifications", insertmap);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e);
                }

                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                        .setBigContentTitle(extras.get("title"))
                        .setSummaryText(extras.get("text")));

                // For this type app_url is a plain package name, not the JSON object used by types
                // 5 and 7.
                Uri newAppuri = Uri.parse("market://details?id=" + appurl);
                Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
                PendingIntent newAppIntent = PendingIntent.getActivity(this, 0, AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.stat_sys_download, "Install", newAppIntent);
                mBuilder.setContentIntent(newAppIntent);

                break;

            case 1:
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                mBuilder.setContentIntent(contentIntent);
                break;

            default:
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                break;
        }

        // Set after the switch so every type gets the same sound and is dismissed when tapped.
        mBuilder.setSound(alarmSound);
        mBuilder.setAutoCancel(true);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Looks only at the top activity of the most recent task and compares its package with this
     * app's package, ignoring case; an empty task list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (task.isEmpty()) {
            return false;
        }
        return task.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
    }
}
