/*
 * Checks the JSON support report that the send feedback row opens in the browser, whose page URL
 * carries the report as Base64 in its p parameter, which report decodes. Each test gets a fresh
 * local main server and a cleared last location. Most first run a forced upload so the sent
 * location and server time exist. The tests cover the fields carried, the '-' placeholders, the
 * wording of location permissions, the encoding and the clock check.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evlalor.myhurricanetracker.controllers.SettingsActivity;
import com.evlalor.myhurricanetracker.controllers.SettingsActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class SupportReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsServer main;

    @Before
    public void startServer() throws Exception {
        main = new SettingsServer(SettingsUploadTest.MAIN_PORT, 100);
        // LocationUtils keeps the last fix in a static field that outlives a test, so it is
        // cleared to keep lastLat from leaking between tests.
        LocationUtils.setLastLocation(null);
    }

    @After
    public void stopServer() {
        main.stop();
    }

    // Starts the screen, uploads the settings, then sends feedback
    private JSONObject report() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The forced upload stores the sent location and TimeChecker's offset, which the report
        // then reads.
        AppConfig.sendSettings(activity, true);
        return report(activity);
    }

    // Clicks send feedback and decodes the report that the browser gets
    private static JSONObject report(SettingsActivity activity) throws Exception {
        Uri page = SettingsActivityTest.click(activity, "report_send").getData();
        assertEquals("/faqs/support/session.php", page.getPath());
        return new JSONObject(new String(Base64.decode(page.getQueryParameter("p"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void reportCarriesTheAppsState() throws Exception {
        UserUtils.state(app).edit().putString("push_token", "token-1").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wind_unit", "knots").putBoolean("notification_vibrate", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.761681);
        location.setLongitude(-80.191788);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        JSONObject report = report();
        assertEquals(UserUtils.getAppUserId(app), report.getString("appUserID"));
        assertEquals("token-1", report.getString("pushID"));
        // Coordinates are rounded to five decimals: 25.761681 gives 25.76168 and -80.191788 gives
        // -80.19179.
        assertEquals("25.76168", report.getString("lastLat"));
        assertEquals("-80.19179", report.getString("sentLng"));
        // Coarse and fine without background permission read as whenInUse, and fine makes the
        // precise flag true.
        assertEquals("whenInUse", report.getString("locPermission"));
        assertTrue(report.getBoolean("preciseLocPermission"));
        assertEquals("knots", report.getString("windUnit"));
        assertFalse(report.getBoolean("notificationVibrate"));
        // adNetworks comes from the ad network resource array, here holding a single entry.
        assertEquals("appodeal", report.getString("adNetworks"));
    }

    @Test
    public void pushIdIsHiddenWithoutTokenOrNotifications() throws Exception {
        // With no token stored the push id reads '-', and it stays '-' when a token exists but
        // notifications are switched off.
        assertEquals("-", report().getString("pushID"));
        UserUtils.state(app).edit().putString("push_token", "token-1").commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("-", report().getString("pushID"));
    }

    @Test
    public void locationPermissionWords() throws Exception {
        JSONObject report = report();
        // With no permission the word is never and both coordinates are '-'; coarse alone gives
        // whenInUse without precise, and background on top gives always.
        assertEquals("never", report.getString("locPermission"));
        assertEquals("-", report.getString("lastLat"));
        assertEquals("-", report.getString("sentLat"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        report = report();
        assertEquals("whenInUse", report.getString("locPermission"));
        assertFalse(report.getBoolean("preciseLocPermission"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("always", report().getString("locPermission"));
    }

    // The report is longer than one Base64 line, and its '+', '/' and '=' must reach the page as they are
    @Test
    public void reportReachesThePageWhole() throws Exception {
        String p = SettingsActivityTest.click(Robolectric.setupActivity(SettingsActivity.class), "report_send").getData().getQueryParameter("p");
        // Re-encoding the decoded value with NO_WRAP reproduces p only if p has no line breaks and
        // no '+', '/' or '=' was altered on the way into the URL.
        assertEquals(Base64.encodeToString(Base64.decode(p, Base64.DEFAULT), Base64.NO_WRAP), p);
    }

    @Test
    public void clockOffTheServerIsReported() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        AppConfig.sendSettings(activity, true);
        // Right after a real upload the server's Date header is close to the device clock, so the
        // report has no incorrectTime key at all.
        assertFalse(report(activity).has("incorrectTime"));
        // Setting the server ten minutes behind exceeds TimeChecker's five-minute limit, so the
        // flag appears as true.
        TimeChecker.setServerTime(System.currentTimeMillis() - 10 * 60 * 1000);
        assertTrue(report(activity).getBoolean("incorrectTime"));
    }
}
