/*
 * Each getter reads one setting from the app's default shared preferences and falls back to a
 * fixed default when the key was never written, so AppConfig's upload carries a complete set even
 * on a fresh install.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Reads the settings screen's values, under the keys and with the defaults of its preference XML
public class PrefUtils {

    /**
     * The preferences are looked up on every call rather than kept in a field, so a getter returns
     * the latest saved value.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getWindUnit(Context context) {
        return prefs(context).getString("wind_unit", "mph");
    }

    public static String getMyUnit(Context context) {
        return prefs(context).getString("my_unit", "imperial");
    }

    public static String getShowStorms(Context context) {
        return prefs(context).getString("show_storms", "all");
    }

    public static String getNotificationType(Context context) {
        return prefs(context).getString("notification_type", "all");
    }

    /**
     * The three boolean settings default to true, so these notification options count as on until
     * the user turns them off.
     */
    public static boolean getTornadoNotifications(Context context) {
        return prefs(context).getBoolean("tornado_notifications", true);
    }

    public static boolean getNotificationSounds(Context context) {
        return prefs(context).getBoolean("notification_sounds", true);
    }

    /**
     * The default points at the system's default notification sound, so a URI is sent even before
     * the user picks one.
     */
    public static String getNotificationSoundUri(Context context) {
        return prefs(context).getString("notification_sound", "content://settings/system/notification_sound");
    }

    public static boolean getNotificationVibrate(Context context) {
        return prefs(context).getBoolean("notification_vibrate", true);
    }
}
