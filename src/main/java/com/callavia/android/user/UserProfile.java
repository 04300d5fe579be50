package com.callavia.android.user;

import com.callavia.android.db.Prefs;

/**
 * The signed-in user, known by the auth token kept in Prefs. Sign-in itself happens elsewhere
 * and hands its token to setAuthToken; null signs out.
 */
public class UserProfile {
    public static boolean isLoggedIn() {
        String token = Prefs.getAuthToken();
        // An empty token counts as signed out, the same as no token.
        return token != null && !token.isEmpty();
    }

    public static String getAuthToken() {
        return Prefs.getAuthToken();
    }

    public static void setAuthToken(String authToken) {
        // Null removes the stored token.
        Prefs.setAuthToken(authToken);
    }
}
