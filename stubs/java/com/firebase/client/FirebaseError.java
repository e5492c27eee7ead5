package com.firebase.client;

/**
 * Stand-in for the Firebase realtime database's error. The in-memory stand-in never fails.
 */
public class FirebaseError {

    private final String message;

    FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
