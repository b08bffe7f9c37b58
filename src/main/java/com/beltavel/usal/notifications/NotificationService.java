package com.beltavel.usal.notifications;

import android.content.Context;
import android.util.Log;

import com.beltavel.usal.R;
import com.beltavel.usal.user.User;
import com.beltavel.usal.user.UserRepository;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registers this device's push token with the portal for the signed-in user.
 */
public class NotificationService {
    /**
     * Root of the portal's addresses; the company ID and the endpoint follow it.
     */
    public static String portalRoot = "https://driver.portal.example/Android/";

    /**
     * Posts the stored user's token (empty when none) and the device token, off the main thread.
     * An empty device token clears the registration.
     */
    public void sendRegistrationToken(String deviceToken, Context context) {
        // The user is read on the caller's thread, so a user removed right after this call is
        // still sent.
        User user = new UserRepository(context).getUser();
        String token = user == null ? "" : user.getToken();
        String address = portalRoot + context.getResources().getString(R.string.CompanyID) + "/RegisterDevice";
        new Thread(() -> {
            try {
                // A null device token makes encode throw, and the catch below only logs it.
                String body = "Token=" + URLEncoder.encode(token, "UTF-8")
                        + "&DeviceToken=" + URLEncoder.encode(deviceToken, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code waits for the portal's answer. Any code is only
                // logged.
                Log.d("NotificationService", "Device registered: " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                // There is no retry: a failed registration is lost until the next call.
                Log.w("NotificationService", "Failed to register device", e);
            }
        }).start();
    }
}
