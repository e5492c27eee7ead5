package com.firebase.client;

/**
 * Stand-in for the Firebase realtime database's listener of a value.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError firebaseError);
}
