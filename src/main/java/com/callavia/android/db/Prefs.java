/*
 * Keeps the app's settings in one private SharedPreferences file that init opens. Every getter and
 * setter uses that shared static handle, so init must run before any of them or they throw
 * NullPointerException. The setters use apply, which changes the in-memory values at once and
 * writes them to disk in the background.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's saved settings.
 */
public class Prefs {
    private static final String FILE = "callavia_prefs";
    private static final String KEY_FOR_YOU_SECTIONS = "for_you_sections";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String DEFAULT_BASE_URL = "https://YOUR_SITE_DOMAIN/";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The section names that the user picked for the "For You" feed, in their order. */
    public static List<String> getForYouSections() {
        // The sections are stored as one string joined by commas, so section names must not
        // contain a comma. For example, ["sports", "business"] is saved as "sports,business".
        String saved = preferences.getString(KEY_FOR_YOU_SECTIONS, "");
        // A missing or empty value has to be caught here, because "".split(",") gives [""], a list
        // holding one empty name, not an empty list.
        if (saved.isEmpty())
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    public static void setForYouSections(List<String> sections) {
        preferences.edit().putString(KEY_FOR_YOU_SECTIONS, String.join(",", sections)).apply();
    }

    public static String getBaseUrl() {
        return preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public static void setBaseUrl(String baseUrl) {
        preferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public static String getAuthToken() {
        // The null default means no token is saved, and UserProfile treats both null and empty as
        // signed out.
        return preferences.getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(String authToken) {
        preferences.edit().putString(KEY_AUTH_TOKEN, authToken).apply();
    }
}
