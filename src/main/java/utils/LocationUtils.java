package utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class LocationUtils {
    // The last device fix that the app read, null until one is read
    private static Location lastLocation;

    /**
     * sendSettings sets this from the GPS fix before posting, so it changes even when the upload
     * then fails.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    static void setLastLocation(Location location) {
        lastLocation = location;
    }

    // The network provider's last known location, null without coarse location permission
    public static Location getLastCoarseLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    // The location that the last successful settings upload sent, null before any
    public static Location getSentLocation(Context context) {
        SharedPreferences state = UserUtils.state(context);
        if (!state.contains("sent_lat")) {
            return null;
        }
        // The values are kept as strings because SharedPreferences has no double type. Both keys
        // are written together, so the "0" defaults are not reached while sent_lat exists.
        Location location = new Location("sent");
        location.setLatitude(Double.parseDouble(state.getString("sent_lat", "0")));
        location.setLongitude(Double.parseDouble(state.getString("sent_lng", "0")));
        return location;
    }

    /**
     * AppConfig calls this only after a server has answered, so the stored location is the one the
     * server last received.
     */
    static void setSentLocation(Context context, Location location) {
        UserUtils.state(context).edit()
            .putString("sent_lat", String.valueOf(location.getLatitude()))
            .putString("sent_lng", String.valueOf(location.getLongitude()))
            .apply();
    }
}
