/*
 * Keeps text values in a private SharedPreferences file named "secure_store", behind one lazily
 * created shared instance, and reads the device's ANDROID_ID. Every get and put first reopens the
 * file with the caller's context, so callers never need to call init beforehand.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Store of the server certificates that the library reads, in the app's private preferences.
 */
public class SecureStore {
    private static SecureStore instance;
    private SharedPreferences preferences;

    /**
     * @return shared SecureStore instance.
     */
    public static SecureStore getInstance() {
        if (instance == null) {
            instance = new SecureStore();
        }
        return instance;
    }

    /**
     * Opens the store.
     * @param context Android context.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE);
    }

    /**
     * @param key name of the value.
     * @param context Android context.
     * @return the stored text, or "" when there is none.
     */
    public String get(String key, Context context) {
        init(context);
        // A missing key yields "" rather than null, so callers test for emptiness.
        return preferences.getString(key, "");
    }

    /**
     * Stores a value, as the app provisions the certificates.
     * @param key name of the value.
     * @param value text to store.
     * @param context Android context.
     */
    public void put(String key, String value, Context context) {
        init(context);
        // commit writes synchronously, so a get right after put sees the value. Its boolean result
        // is ignored.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * @param context Android context.
     * @return the device's ANDROID_ID.
     */
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
