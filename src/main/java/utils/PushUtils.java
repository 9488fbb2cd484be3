package utils;

import android.content.Context;

public class PushUtils {

    // The push token that the push service gave, "" while there is none
    public static String getPushToken(Context context) {
        // The token is read from the app state file, and "" is sent as pushID until a token is
        // saved.
        return UserUtils.state(context).getString("push_token", "");
    }
}
