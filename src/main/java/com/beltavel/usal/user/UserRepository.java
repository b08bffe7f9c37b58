package com.beltavel.usal.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one signed-in user across restarts in the app's SharedPreferences.
 */
public class UserRepository {
    private static final String TOKEN = "USER_TOKEN";
    private static final String USER_TYPE = "USER_TYPE";
    private final SharedPreferences prefs;

    public UserRepository(Context context) {
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public void insertUpdateUser(User user) {
        // commit writes at once, so a new repository reads this user. A null token removes the
        // key, which signs the user out.
        prefs.edit().putString(TOKEN, user.getToken()).putString(USER_TYPE, user.getUserType()).commit();
    }

    public void removeUser() {
        prefs.edit().remove(TOKEN).remove(USER_TYPE).commit();
    }

    /**
     * Returns the stored user, or null when no one is signed in.
     */
    public User getUser() {
        String token = prefs.getString(TOKEN, null);
        // The token alone decides sign-in, and the type may be null.
        return token == null ? null : new User(prefs.getString(USER_TYPE, null), token);
    }
}
