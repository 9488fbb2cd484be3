package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserUtils {

    /**
     * The app's own state, kept apart from the settings so that writing it starts no settings
     * upload.
     */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    // Made once per install, then kept
    public static synchronized String getAppUserId(Context context) {
        String id = state(context).getString("app_user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            state(context).edit().putString("app_user_id", id).apply();
        }
        return id;
    }
}
