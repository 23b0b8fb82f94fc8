/*
 * Reads one string from the app's private "share_data" preferences, through the Context that
 * JGApplication stores in onCreate.
 */
package jiguang.chat.utils.oss;

import android.content.Context;

import jiguang.chat.application.JGApplication;

public class SharedPreferenciesUtil {
    private static final String FILE_NAME = "share_data";

    /**
     * defaultValue must be a String or null, or the cast throws.
     */
    public static Object getData(String key, Object defaultValue) {
        return JGApplication.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(key, (String) defaultValue);
    }
}
