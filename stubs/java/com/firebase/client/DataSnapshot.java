package com.firebase.client;

/**
 * Stand-in for the Firebase realtime database's snapshot: the value at a path, or null.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
