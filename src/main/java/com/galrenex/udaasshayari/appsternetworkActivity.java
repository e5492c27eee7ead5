/*
 * Fetches the promo network's featured apps as JSON and lists their titles. A tap reports the
 * click through DatabaseHandler and opens the package's market page. apps is filled by the reply
 * and read again on each tap, using the list position.
 */
package com.galrenex.udaasshayari;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the promo network's apps by title; a tap reports the click and opens the app's store page.
 */
public class appsternetworkActivity extends ListActivity {

    /**
     * Null until the reply arrives. The adapter is only set after that, so taps can only reach
     * this once it is filled.
     */
    private JSONArray apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "http://api.promo-network.example/1.2/featuredbanner/YOUR_API_KEY/";
        new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A failed request leaves the list empty.
                if (json == null) return;
                try {
                    apps = json.getJSONArray("apps");
                    List<String> titles = new ArrayList<String>();
                    for (int i = 0; i < apps.length(); i++) {
                        // Titles are added in array order, so a list position indexes the same
                        // element of apps.
                        titles.add(apps.getJSONObject(i).getString("title"));
                    }
                    setListAdapter(new ArrayAdapter<String>(appsternetworkActivity.this,
                            android.R.layout.simple_list_item_1, titles));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            String appPackage = apps.getJSONObject(position).getString("package");
            new DatabaseHandler(this).gotClick(appPackage, "2");
            // The click is reported first, so the report goes out even when no app can open the
            // market link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
        }
    }
}
