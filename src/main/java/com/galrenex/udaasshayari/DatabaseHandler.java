/*
 * Owns the app's SQLite store of records and notifications, and fetches listings into it. Raw SQL
 * helpers serve the screens. getListingFromService downloads a JSON array and upserts each element
 * by serverId. For a single category, it then calls back the landing screen once the rows are
 * written. Click reports and the likes push go out through AQuery and NetworkStateReceiver, and
 * both depend on the Context kept at construction.
 */
package com.galrenex.udaasshayari;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "records.db";
    private static final int DATABASE_VERSION = 1;

    private Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // serverId is the server's id. A download matches on it, so a known record is updated
        // rather than added as a second row. userLikes counts local likes since the last push; it
        // starts at 0, and the likes sync sets it back to 0.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, title TEXT,"
                + " textlong TEXT, category INTEGER, seq INTEGER, userLikes INTEGER DEFAULT 0)");
        // showed starts at 0. The landing screen's dialog sets it to 1 once its OK button is
        // pressed.
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type INTEGER,"
                + " text TEXT, app_url TEXT, large_icon TEXT, showed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs sql and gives its cursor already on the first row, which also carries out an UPDATE.
     */
    public Cursor query(String sql) {
        Cursor cursor = getWritableDatabase().rawQuery(sql, null);
        // The cursor is returned open, and the caller must close it, as queryValue does.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public String queryValue(String sql) {
        Cursor cursor = query(sql);
        // Checking getCount avoids reading from an empty cursor. A select count(*) always has a
        // row, so it gives "0" rather than null.
        String value = cursor.getCount() > 0 ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where) {
        return getWritableDatabase().update(table, values, where, null);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads the listing of catId ("0" for every category) from the hosting server and stores
     * each record by its serverId. For any category but "0" the landing screen is then called back.
     */
    public void getListingFromService(final String catId) {
        String host = new Config(context).getLocal("imageurl");
        // With no imageurl setting, the built-in host is used. For example, catId "2" becomes
        // listing/2/ under that host.
        String url = (host != null ? host : "http://www.imagehost.example/") + "listing/" + catId + "/";
        new AQuery(context).ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            @Override
            public void callback(String url, JSONArray json, AjaxStatus status) {
                // A failed request gives null json. Returning here also skips the landing
                // callback.
                if (json == null) {
                    return;
                }
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject record = json.getJSONObject(i);
                        ContentValues map = new ContentValues();
                        map.put("serverId", record.getString("id"));
                        map.put("title", record.getString("title"));
                        map.put("textlong", record.getString("text"));
                        map.put("category", record.getString("category"));
                        map.put("seq", record.getString("seq"));
                        // update returns the number of rows changed, so 0 means this serverId is
                        // new and the row is inserted. Downloading id 55 twice therefore rewrites
                        // that one row.
                        if (db.update("records", map, "serverId=?", new String[]{record.getString("id")}) == 0) {
                            db.insert("records", null, map);
                        }
                    }
                } catch (JSONException e) {
                    // A bad element stops the loop. Rows written before it stay, and the callback
                    // below still runs.
                    e.printStackTrace();
                }
                if (!"0".equals(catId)) {
                    LandingActivity.classRef.feedCallback();
                }
            }
        });
    }

    /**
     * Reports a click on package, of the given type, to the promo network.
     */
    public void gotClick(String appPackage, String type) {
        String url = "http://api.promo-network.example/1.2/click/YOUR_API_KEY/" + appPackage + "/" + type + "/";
        // The reply is ignored; the empty callback only fires the request.
        new AQuery(context).ajax(url, String.class, new AjaxCallback<String>());
    }

    /**
     * Pushes the stored likes to the remote counters when the network is up.
     */
    public void fireVal() {
        if (isNetworkAvailable()) {
            // Reuses the receiver's sync by handing it this handler directly, without waiting for
            // a connectivity broadcast.
            NetworkStateReceiver receiver = new NetworkStateReceiver();
            receiver.dbHelper = this;
            receiver.syncLikes();
        }
    }
}
