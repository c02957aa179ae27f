// Replacement (stubs/) for Firebase's Timestamp: a point in time as the Firestore replacement stores it.
package com.google.firebase;

import java.util.Date;

public class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(millis);
    }
}
