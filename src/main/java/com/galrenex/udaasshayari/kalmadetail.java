/*
 * Loads a single record by the _id string passed as itemID. Likes are written straight to the
 * database, so a like survives leaving the screen.
 */
package com.galrenex.udaasshayari;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the title and text of record itemID. A like adds 1 to its userLikes, which
 * NetworkStateReceiver later pushes.
 */
public class kalmadetail extends Activity {

    private DatabaseHandler dbHandler;
    private String itemID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kalmadetail);
        dbHandler = new DatabaseHandler(this);
        itemID = getIntent().getStringExtra("itemID");

        Cursor cursor = dbHandler.getReadableDatabase().rawQuery(
                "select title, textlong from records where _id=?", new String[]{itemID});
        // An itemID with no row leaves both views showing their layout text.
        if (cursor.moveToFirst()) {
            ((TextView) findViewById(R.id.title)).setText(cursor.getString(0));
            ((TextView) findViewById(R.id.text)).setText(cursor.getString(1));
        }
        cursor.close();
    }

    public void likeAction(View v) {
        // Adding in SQL keeps the count in the database; two taps on a record at 0 leave 2.
        dbHandler.getWritableDatabase().execSQL(
                "update records set userLikes = userLikes + 1 where _id=?", new Object[]{itemID});
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification through the splash, there is no landing screen behind.
        if ("1".equals(getIntent().getStringExtra("noparent"))) {
            // The landing screen is started before the default back handling finishes this one.
            startActivity(new Intent(this, LandingActivity.class));
        }
        super.onBackPressed();
    }
}
