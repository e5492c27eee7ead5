/*
 * Unlike the real client, values live in one static map keyed by URL path alone, and listeners run
 * synchronously.
 */
package com.firebase.client;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase realtime database's client (no server for it is reachable here):
 * client and server in one, the values kept in this process's memory by path. Listeners are
 * called at once.
 */
public class Firebase {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<String, Object>();

    private final String path;

    public interface CompletionListener {
        void onComplete(FirebaseError firebaseError, Firebase firebase);
    }

    public static void setAndroidContext(Context context) {
    }

    public Firebase(String url) {
        path = url.replaceFirst("^[a-z]+://[^/]*", "");
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(VALUES.get(path)));
    }

    public void setValue(Object value, CompletionListener listener) {
        VALUES.put(path, value);
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }
}
