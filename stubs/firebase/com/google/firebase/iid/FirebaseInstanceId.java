/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId, the push-token service, which cannot be had
 * here. It keeps only the two calls the app makes. The token is made once on the device (a random UUID)
 * and kept for the life of the process, so AuthManager.refreshAppToken() posts a real value.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }
}
