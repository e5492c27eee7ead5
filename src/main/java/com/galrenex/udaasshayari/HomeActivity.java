/*
 * Shows record titles from the local database as a list, and opens the tapped record in
 * kalmadetail, passing its _id and category.
 */
package com.galrenex.udaasshayari;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the stored records of catId (all records for 0) in seq order, newest first with ltFlag 1.
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int catId = getIntent().getIntExtra("catId", 0);
        String order = getIntent().getIntExtra("ltFlag", 0) == 1 ? " order by seq DESC" : " order by seq";
        SQLiteDatabase db = new DatabaseHandler(this).getReadableDatabase();
        // Take records B (seq 2) and A (seq 1) in category 1: the category list shows A, then B.
        // ltFlag 1 with catId 0 puts the highest seq across all categories first.
        Cursor cursor = catId == 0
                ? db.rawQuery("select _id, title, category from records" + order, null)
                : db.rawQuery("select _id, title, category from records where category=?" + order,
                        new String[]{String.valueOf(catId)});
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is its cursor, moved to the tapped row. Column 2 is category, and id
        // is that row's _id.
        Cursor record = (Cursor) l.getItemAtPosition(position);
        Intent i = new Intent(this, kalmadetail.class);
        i.putExtra("itemID", String.valueOf(id));
        i.putExtra("category", record.getString(2));
        startActivity(i);
    }
}
