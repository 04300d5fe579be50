package com.callavia.android.utilities;

import com.callavia.android.db.Prefs;

public class Utility {
    /** The site's base URL setting without its scheme, ending in '/', for example "example.com/". */
    public static String getBaseUrlWithoutPrefix() {
        String url = Prefs.getBaseUrl().replaceFirst("^https?://", "");
        return url.endsWith("/") ? url : url + "/";
    }
}
