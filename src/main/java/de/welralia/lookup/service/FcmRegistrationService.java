package de.welralia.lookup.service;

import android.content.Context;
import android.util.Log;

import de.welralia.lookup.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import push.PushMessaging;
import unnamed.ApiException;
import unnamed.Preferences;

/**
 * Registers this installation's push-messaging token with the server, once: after success the
 * preference records it, and later calls do nothing.
 */
public final class FcmRegistrationService {

    private static final String TAG = "FcmRegistration";
    /**
     * One thread runs every registration in order. Two calls therefore never both pass the
     * isFcmRegistered check before one of them sets the flag.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FcmRegistrationService() {
    }

    /** Registers in the background; returns the background task. */
    public static Future<?> register(Context context) {
        return executor.submit(() -> {
            if (Preferences.isFcmRegistered()) {
                return;
            }
            try {
                App.getApiClient().registerPushToken(PushMessaging.getToken());
                // The flag is set only after the server accepts the token. On an ApiException it
                // stays false, and the next register call tries again.
                Preferences.setFcmRegistered(true);
            } catch (ApiException e) {
                Log.w(TAG, "push token not registered: " + e.getMessage());
            }
        });
    }
}
