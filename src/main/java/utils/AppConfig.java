/*
 * Gathers the user id, push token, app version, every PrefUtils setting and, with fine location
 * permission, the last GPS fix into one JSON body, then posts it to the main server or, on
 * failure, to the backup. Only once an answer has been read does it record the server used, the
 * update flag, TimeChecker's offset, the sent location and the body itself. The stored body lets
 * an unforced call skip an identical upload.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.evlalor.myhurricanetracker.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Uploads the settings to the app's server, main or else backup, and keeps what it answers
public class AppConfig {
    /**
     * Both flags are written by the uploading thread and read from others, so volatile makes a
     * read see the latest result; a failed upload leaves their last values in place.
     */
    private static volatile boolean usingBackupServer = false;
    private static volatile boolean updateRequired = false;

    public static boolean isUsingBackupServer() {
        return usingBackupServer;
    }

    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    /**
     * Sends the settings as JSON. Unless force, settings equal to the last ones sent are not sent
     * again. Throws when neither server can be reached.
     */
    public static synchronized void sendSettings(Context context, boolean force) throws Exception {
        JSONObject settings = new JSONObject();
        settings.put("appUserID", UserUtils.getAppUserId(context));
        settings.put("pushID", PushUtils.getPushToken(context));
        settings.put("appVersionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        settings.put("windUnit", PrefUtils.getWindUnit(context));
        settings.put("myUnit", PrefUtils.getMyUnit(context));
        settings.put("showStorms", PrefUtils.getShowStorms(context));
        settings.put("notificationType", PrefUtils.getNotificationType(context));
        settings.put("tornadoNotifications", PrefUtils.getTornadoNotifications(context));
        settings.put("notificationSounds", PrefUtils.getNotificationSounds(context));
        settings.put("notificationSoundURI", PrefUtils.getNotificationSoundUri(context));
        settings.put("notificationVibrate", PrefUtils.getNotificationVibrate(context));

        // Without fine permission, or without a GPS fix, the body has no lat and lng keys at all.
        // The fix is kept as LocationUtils' last location even if the upload later fails.
        Location location = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                LocationUtils.setLastLocation(location);
                settings.put("lat", location.getLatitude());
                settings.put("lng", location.getLongitude());
            }
        }

        String body = settings.toString();
        SharedPreferences state = UserUtils.state(context);
        // The check compares the exact text, so a new GPS fix alone makes the body differ and
        // sends it; with no stored body, as on a fresh install, the upload goes out.
        if (!force && body.equals(state.getString("sent_settings", null))) {
            return;
        }

        HttpURLConnection connection;
        boolean backup = false;
        // Any IOException from the main server, a timeout included, switches to the backup; if the
        // backup also fails, its exception leaves the method with nothing recorded.
        try {
            connection = post(context.getString(R.string.main_server_url), body);
        } catch (IOException e) {
            connection = post(context.getString(R.string.backup_server_url), body);
            backup = true;
        }

        String answer;
        // getInputStream throws for an error status, so a 4xx or 5xx answer also leaves the flags
        // and stored body unchanged and the next unforced call tries again.
        try (InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        usingBackupServer = backup;
        updateRequired = new JSONObject(answer).optBoolean("updateRequired", false);
        // getDate gives 0 when the answer has no Date header, and then the previous offset is
        // kept.
        if (connection.getDate() > 0) {
            TimeChecker.setServerTime(connection.getDate());
        }
        if (location != null) {
            LocationUtils.setSentLocation(context, location);
        }
        state.edit().putString("sent_settings", body).apply();
    }

    // Opens a POST of the JSON body; throws when the server can't be reached
    private static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status code makes the request actually go out here, so connect and send
        // failures throw inside post, where sendSettings can catch them and try the backup.
        connection.getResponseCode();
        return connection;
    }
}
