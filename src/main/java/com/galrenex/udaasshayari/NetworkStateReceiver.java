/*
 * Pushes likes that were collected offline to a remote counter when the device reports a network
 * connection. onReceive checks the connectivity broadcast and, on a CONNECTED state, calls
 * syncLikes, which walks every local record. For each row with a nonzero userLikes it reads the
 * remote value stored under the row's serverId, writes back the sum, and on success resets the
 * local count to 0. The remote read, the write and the reset all run later in callbacks, so each
 * row's values are captured in final locals rather than read from the shared map.
 */
package com.galrenex.udaasshayari;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Reused as scratch space for every row; it is overwritten on each pass of the loop, which is
     * why the callbacks use final copies.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    DatabaseHandler dbHelper;
    Firebase ref;

    private String TAG = "NetworkState";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Created for every broadcast and still used afterwards by the completion callbacks.
        dbHelper = new DatabaseHandler(context);

        Log.e("app", "Network connectivity change");
        if (intent.getExtras() != null) {
            // Connectivity broadcasts carry the affected network's NetworkInfo in this extra; only
            // a CONNECTED state starts a sync.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                Log.e("app", "Network " + ni.getTypeName() + " connected");
                syncLikes();
            }
        }
        if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            Log.e("app", "There's no network connectivity");
        }
    }

    public void syncLikes() {
        try {
            // Rows are walked in descending serverId order, but the remote requests finish in
            // whatever order the callbacks arrive.
            String q = "select * from records order by serverId DESC";
            Cursor cursor = dbHelper.query(q);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        map.put("userLikes", cursor.getString(cursor.getColumnIndex("userLikes")));
                        map.put("serverId", cursor.getString(cursor.getColumnIndex("serverId")));
                        final String serverId = map.get("serverId");
                        final String userLikes = map.get("userLikes");

                        // Push locally collected likes to the remote counter
                        if (!userLikes.matches("0")) {

                            ref = new Firebase("https://YOUR_FIREBASE_APP.firebaseio.com/" + serverId);
                            // The final copy keeps each callback bound to its own record's
                            // location, even after later rows reassign ref.
                            final Firebase recordRef = ref;

                            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    Log.e("List", "ID" + serverId + "likes" + userLikes);

                                    Log.e(TAG, "firebase values" + snapshot.getValue());
                                    // With no remote value, nothing is written and the local count
                                    // stays, so it is sent again on the next connection.
                                    if (snapshot != null && snapshot.getValue() != null) {

                                        // Example: a remote value of 10 plus a local userLikes of
                                        // 3 writes 13, after which the local count is reset to 0.
                                        int totalLikes = Integer.valueOf(snapshot.getValue().toString()) + Integer.valueOf(userLikes);
                                        Log.e(TAG, "Data saved" + totalLikes);


                                        recordRef.setValue(totalLikes, new Firebase.CompletionListener() {
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                                if (firebaseError != null) {
                                                    Log.e(TAG, "Data could not be saved. " + firebaseError.getMessage());
                                                } else {
                                                    Log.e(TAG, "Data saved successfully.");
                                                    // The reset happens only after a successful write,
                                                    // so a failed write leaves the likes pending for a
                                                    // later sync.
                                                    dbHelper.query("update records set userLikes = 0 where serverId=" + serverId).close();
                                                    String query = "SELECT userLikes FROM records WHERE serverId=" + serverId;
                                                    // Read back only to log the value after the reset.
                                                    String Val = dbHelper.queryValue(query);
                                                    Log.e(TAG, "userlikes--" + Val);
                                                }
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                }
                            });

                        }

                        // Moves to the next row whether or not the current one was sent.
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {
        }
    }

}
