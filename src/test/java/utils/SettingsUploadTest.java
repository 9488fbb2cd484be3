/*
 * Runs local SettingsServer instances and checks AppConfig's uploads end to end: a changed setting
 * arriving, fallback to the backup with the support email showing it, the update-required answer
 * and its dialog, and unchanged uploads being skipped. Servers are stopped after each test so the
 * fixed ports stay free.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.myhurricanetracker.controllers.SettingsActivity;
import com.evlalor.myhurricanetracker.controllers.SettingsActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsUploadTest {
    /**
     * SupportReportTest reuses MAIN_PORT; the server URLs in the test resources must lead to these
     * ports, since the backup test succeeds with only BACKUP_PORT served.
     */
    static final int MAIN_PORT = 47811, BACKUP_PORT = 47812;
    private SettingsServer main, backup;

    @After
    public void stopServers() {
        if (main != null) main.stop();
        if (backup != null) backup.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // The settings that the server keeps for this install's user
    private static JSONObject received(SettingsServer server, Context context) {
        // The server keys what it received by appUserID, so the lookup uses the id that this
        // install got from UserUtils.
        return server.settings.get(UserUtils.getAppUserId(context));
    }

    @Test
    public void changedSettingReachesServer() throws Exception {
        main = new SettingsServer(MAIN_PORT, 100);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SettingsActivityTest.click(activity, "tornado_notifications");
        // The tornado row starts true and the click turns it off; the click does not wait for the
        // upload, so the test polls until false arrives.
        waitFor(() -> received(main, activity) != null && !received(main, activity).optBoolean("tornadoNotifications", true));
        assertEquals(194, received(main, activity).getInt("appVersionCode"));
        assertFalse(AppConfig.isUsingBackupServer());
    }

    @Test
    public void backupServerTakesOverAndEmailIsSent() throws Exception {
        backup = new SettingsServer(BACKUP_PORT, 100);
        Context context = RuntimeEnvironment.getApplication();
        UserUtils.state(context).edit().putString("push_token", "token-1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.5);
        location.setLongitude(-80.25);
        // With fine permission granted and a GPS fix set, the body gains lat and lng, which the
        // backup then holds.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        AppConfig.sendSettings(activity, true);
        // Only the backup runs, so the main post throws and sendSettings falls back.
        assertTrue(AppConfig.isUsingBackupServer());
        assertEquals(-80.25, received(backup, activity).getDouble("lng"), 0);

        Intent chooser = SettingsActivityTest.click(activity, "report_send");
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The support email's body lists the push token, the sent location from LocationUtils and
        // the main server as disconnected.
        assertTrue(body, body.contains("Token: token-1\n") && body.contains("Sent Lat: 25.5\nSent Lng: -80.25\n") && body.contains("Main: Disconnected"));

        backup.stop();
        backup = null;
        // With no server left the forced upload throws IOException, and a setting clicked
        // afterwards must leave the activity running.
        assertThrows(IOException.class, () -> AppConfig.sendSettings(activity, true));
        SettingsActivityTest.click(activity, "notification_vibrate");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oldVersionIsAskedToUpdate() throws Exception {
        // The server's second argument, 195, is one above the appVersionCode of 194 checked in
        // changedSettingReachesServer, and its answer asks for an update.
        main = new SettingsServer(MAIN_PORT, 195);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        AppConfig.sendSettings(activity, true);
        assertTrue(AppConfig.isUpdateRequired());

        SettingsActivityTest.click(activity, "report_send");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an update required, send feedback shows a dialog whose positive button opens the
        // app's own store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.evlalor.myhurricanetracker", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unchangedSettingsAreSentOnlyWhenForced() throws Exception {
        main = new SettingsServer(MAIN_PORT, 100);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        AppConfig.sendSettings(activity, true);
        // Clearing what the server holds shows whether the next call posts; the unforced call with
        // an unchanged body sends nothing, while the forced one posts again.
        main.settings.clear();
        AppConfig.sendSettings(activity, false);
        assertTrue(main.settings.isEmpty());
        AppConfig.sendSettings(activity, true);
        assertEquals(1, main.settings.size());
    }
}
