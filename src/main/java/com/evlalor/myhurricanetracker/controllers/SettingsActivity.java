/*
 * Builds the app's settings screen from preference XML resources and wires its action rows:
 * support report, rating, sharing, privacy policy, FAQ, notification help, channel settings and a
 * donation prompt. On extra-large screens the activity shows headers, and each header opens one of
 * three nested fragments that loads its own resource. On other screens setupPreferences stacks
 * every resource into one list with category dividers and attaches the click handlers itself. List
 * preferences show their chosen entry as the summary through the shared summaryUpdater. While the
 * activity is registered, every saved preference change starts a background thread that sends the
 * settings through AppConfig, and onDestroy removes that listener.
 */
package com.evlalor.myhurricanetracker.controllers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evlalor.myhurricanetracker.R;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import utils.AppConfig;
import utils.AdManager;
import utils.TimeChecker;
import utils.LocationUtils;
import utils.PushUtils;
import utils.ProUtils;
import utils.PrefUtils;
import utils.UserUtils;

import org.json.JSONObject;

// Android's settings screen
public class SettingsActivity extends PreferenceActivity {
    /**
     * Channel ID passed to the system's per-channel notification settings screen by both
     * notification_redirect handlers, so both pane modes open the same channel.
     */
    private static final String ALERTS_CHANNEL_ID = "com.myhurricanetracker.alerts";
    /**
     * Set to true by openFaq. It is static, so the value outlives any one activity instance for
     * the life of the process.
     */
    private static boolean faqOpened = false;
    /**
     * Default shared preferences, kept so onDestroy unregisters from the same object it registered
     * on. It stays null if the lookup in onPostCreate throws, and onDestroy then catches the
     * resulting exception.
     */
    private SharedPreferences preferences;
    /**
     * Held in a field because SharedPreferences keeps change listeners only weakly. A listener
     * referenced only by a local variable could be garbage collected and would stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Single pane is exactly the negation of isLargeScreen, so the two modes never overlap.
     * setupPreferences and onBuildHeaders each do their work in only one of them.
     */
    private static boolean isSinglePane(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * Masks the size bits out of screenLayout and compares the size class. Only the extra-large
     * class passes, so small, normal and large screens all use the single-pane layout.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources()
            .getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Opens a support page in the browser, passing a Base64 JSON report of device, app, push,
     * location, permission, ad and preference state. That path is tried only while the main server
     * is in use. If it throws anywhere before returning, or the backup server is active, the
     * method builds a plain-text email report and offers it through a chooser of email apps
     * instead.
     */
    public static void sendSupportInfo(final Activity activity) {
        if (!AppConfig.isUsingBackupServer()) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("appID", "7");
                jsonObj.put("appUserID", UserUtils.getAppUserId(activity));
                jsonObj.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
                // A failed package lookup throws out to the outer catch, which sends control to
                // the email report.
                jsonObj.put("appVersion", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
                jsonObj.put("appVersionCode", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode));
                jsonObj.put("lang", String.valueOf(Locale.getDefault().getLanguage()));
                jsonObj.put("model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));

                // The push ID is sent only when a token exists and notifications are enabled for
                // the app. If either condition fails, "-" is sent, so the server sees the same
                // placeholder in both cases.
                if ((PushUtils.getPushToken(activity)).length() > 0) { // proper token
                    if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                        jsonObj.put("pushID", PushUtils.getPushToken(activity));
                    } else {
                        jsonObj.put("pushID", "-");
                    }
                } else {
                    jsonObj.put("pushID", "-");
                }

                // Locale.US pins the decimal point and five places, so latitude 12.3456789 becomes
                // "12.34568" even on a device whose locale uses a comma. When no fix is known, "-"
                // fills both fields.
                if (LocationUtils.getLastLocation() != null) {
                    jsonObj.put("lastLat", String.format(Locale.US, "%.5f", LocationUtils.getLastLocation().getLatitude()));
                    jsonObj.put("lastLng", String.format(Locale.US, "%.5f", LocationUtils.getLastLocation().getLongitude()));
                } else {
                    jsonObj.put("lastLat", "-");
                    jsonObj.put("lastLng", "-");
                }

                // The last sent location gets the same formatting, and "-" marks both fields when
                // none is available.
                if (LocationUtils.getSentLocation(activity) != null) {
                    jsonObj.put("sentLat", String.format(Locale.US, "%.5f", LocationUtils.getSentLocation(activity).getLatitude()));
                    jsonObj.put("sentLng", String.format(Locale.US, "%.5f", LocationUtils.getSentLocation(activity).getLongitude()));
                } else {
                    jsonObj.put("sentLat", "-");
                    jsonObj.put("sentLng", "-");
                }

                // These defaults hold only below Android 6, where location permission is granted
                // at install time. Such devices therefore report "always" with precise access.
                String locPermissions = "always";
                boolean preciseLocPermission = true;

                // From Android 12 the user may grant coarse location without fine location. Coarse
                // decides whether location is allowed at all, background decides between whenInUse
                // and always, and fine decides precision separately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+

                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // DON'T have permission
                        locPermissions = "never";
                    } else { // do have permission
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // no background location access
                            locPermissions = "whenInUse";
                        } else { // have background permission
                            locPermissions = "always";
                        }
                    }

                    // Example: coarse granted, fine denied and background denied gives
                    // locPermission "whenInUse" with preciseLocPermission false.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // we have permission to detect approx location (ACCESS_COARSE_LOCATION), but not exact (ACCESS_FINE_LOCATION)
                        preciseLocPermission = false;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 to 11

                    // On Android 10 and 11, fine location is the foreground grant. With it but
                    // without a background grant, the value drops from the default "always" to
                    // "whenInUse".
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // we have foreground location
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) { // we don't have background location
                            locPermissions = "whenInUse";
                        }
                    } else { // don't have foreground location, won't have background location
                        locPermissions = "never";
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android (6-9)
                    // Android 6 to 9 has no separate background permission, so a fine-location
                    // grant is reported as "always".
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locPermissions = "always";
                    } else {
                        locPermissions = "never";
                    }
                }

                // Ad details are optional. A failure here is logged, and the report continues
                // without the aaid key.
                try {
                    String advertisingId = AdManager.getInstance(activity).getAdvertisingId();
                    if (advertisingId != null && advertisingId.length() > 0) {
                        jsonObj.put("aaid", advertisingId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                jsonObj.put("versionType", "free");

                try {
                    String adNetworkValues = "";
                    boolean gotAdNetwork = false;

                    // Joins network names with commas, writing the separator before every name
                    // after the first. For example, {"a","b","c"} gives "a,b,c", one name gives
                    // "a", and no networks give an empty string.
                    for (String network : AdManager.getInstance(activity).getAdNetworks()) {
                        if (gotAdNetwork) {
                            adNetworkValues += ",";
                        }

                        adNetworkValues += network;

                        gotAdNetwork = true; // put a comma for the second and higher network
                    }

                    jsonObj.put("adNetworks", adNetworkValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                jsonObj.put(
                        "locPermission", locPermissions
                );

                jsonObj.put(
                        "preciseLocPermission", preciseLocPermission
                );

                jsonObj.put("usingBackupServer", AppConfig.isUsingBackupServer());
                // Current preference values are copied in so the support page receives the user's
                // configuration along with the device data.
                jsonObj.put("windUnit", PrefUtils.getWindUnit(activity));
                jsonObj.put("notificationType", PrefUtils.getNotificationType(activity));
                jsonObj.put("myUnit", PrefUtils.getMyUnit(activity));
                jsonObj.put("showStorms", PrefUtils.getShowStorms(activity));
                jsonObj.put("tornadoNotifications", PrefUtils.getTornadoNotifications(activity));
                jsonObj.put("weatherNotifications", PrefUtils.getTornadoNotifications(activity));
                jsonObj.put("notificationSoundURI", PrefUtils.getNotificationSoundUri(activity));
                jsonObj.put("notificationSounds", PrefUtils.getNotificationSounds(activity));
                jsonObj.put("notificationVibrate", PrefUtils.getNotificationVibrate(activity));

                // The flag is added only when the clock check fails. A correct clock leaves the
                // key out instead of writing false.
                if (!TimeChecker.isTimeCorrect()) {
                    jsonObj.put("incorrectTime", true);
                }

                // If encoding throws, this stays empty and the page still opens, with an empty p
                // parameter.
                String jsonObjEnc = "";
                try {
                    // Base64.NO_WRAP is applied to the UTF-8 bytes of the whole JSON text and the
                    // URL escapes it, so the server must decode Base64 and then parse JSON.
                    jsonObjEnc = Base64.encodeToString(jsonObj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Uri.encode escapes the Base64 characters "+", "/" and "=" so the value stays one
                // query parameter. For example, the two bytes of "{}" encode to "e30=", which is
                // sent as "e30%3D".
                String url = String.format("https://www.appmaker.example/faqs/support/session.php?p=%s", Uri.encode(jsonObjEnc));
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse(
                                        url
                                )
                        )
                );

                // Reached only if startActivity did not throw. Returning here skips the email
                // fallback.
                return;
            } catch (Exception e) {
                // Any exception lands here, including the case where no app can open the URL, and
                // control continues to the email report.
                e.printStackTrace();
            }
        }

        // Still send the email support even if online the above stuff crashes/is unreachable
        String emailBody = "";
        // Fallback label used when the package lookup fails. The email is built either way.
        String appVersion = "Unknown";
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        emailBody += "If you have any comments, write them here: ";
        emailBody += "\n\n";
        emailBody += "<-- Do not change the information below -->";
        emailBody += "\n\n";

        // Each location line falls back to an "Unknown" line when its getter returns null. The
        // disconnected line appears only while the backup server is active.
        emailBody +=
            "Android Version: " + android.os.Build.VERSION.SDK_INT + "\n" +

                "App Version: " + appVersion + "\n" +

                "Token: " + PushUtils.getPushToken(activity) + "\n" +

                "Type: " + PrefUtils.getNotificationType(activity) + "\n" +

                (LocationUtils.getLastLocation() != null ? "Last Lat: " + LocationUtils.getLastLocation().getLatitude() + "\n" + "Last Lng: " + LocationUtils.getLastLocation().getLongitude() + "\n" : "Last Location Unknown\n") +

                (LocationUtils.getLastCoarseLocation(activity) != null ? "Last C. Lat: " + LocationUtils.getLastCoarseLocation(activity).getLatitude() + "\n" + "Last C. Lng: " + LocationUtils.getLastCoarseLocation(activity).getLongitude() + "\n" : "Last C. Location Unknown\n") +

                (LocationUtils.getSentLocation(activity) != null ? "Sent Lat: " + LocationUtils.getSentLocation(activity).getLatitude() + "\n" + "Sent Lng: " + LocationUtils.getSentLocation(activity).getLongitude() + "\n" : "Last Sent Location Unknown\n") +

                (AppConfig.isUsingBackupServer() ? "Main: Disconnected\n" : "") + "\n" +

                "<-- Do not change the information above -->";

        String email = "support@appmaker.example";
        String subject = "My Hurricane Tracker Debug Report";

        // The selector with a bare mailto: URI limits the matching apps to email clients. The
        // ACTION_SEND intent below carries the recipient, subject and body.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

        intent.setSelector(emailIntent);

        // Wrapping the intent in a chooser shows the app list on every call instead of reusing a
        // default app.
        activity.startActivity(Intent.createChooser(intent, "Send support email..."));
    }

    /**
     * Does its work only on single-pane screens. In multi-pane mode it returns at once, so none of
     * these handlers are attached, and the fragments load the same resources instead. Order
     * matters here: pref_top comes first, then each category header followed by its resource, so
     * the rows appear under the header added just before them.
     */
    private void setupPreferences() {
        if (!isSinglePane(this)) { // only using single pane
            return;
        } else { // is single pane
            // add top items
            addPreferencesFromResource(R.xml.pref_top);

            // add all other items with category item dividers
            Preference generalCat = new PreferenceCategory(this);
            generalCat.setTitle(getResources().getString(
                R.string.general));
            getPreferenceScreen().addPreference(generalCat);
            addPreferencesFromResource(R.xml.pref_general);

            Preference notificationsCat = new PreferenceCategory(this);
            notificationsCat.setTitle(getResources().getString(
                R.string.notifications));
            getPreferenceScreen().addPreference(notificationsCat);
            addPreferencesFromResource(R.xml.pref_notifications);

            Preference otherCat = new PreferenceCategory(this);
            otherCat.setTitle(getResources().getString(
                R.string.other));
            getPreferenceScreen().addPreference(otherCat);
            addPreferencesFromResource(R.xml.pref_other);
            // Binds summaries only after all four resources are added, so every list directly on
            // the screen is reached.
            bindListSummaries(getPreferenceScreen());
        }

        // Apart from notification_redirect, each findPreference result is used without a null
        // check, so these keys must exist in the loaded resources or the call throws.
        findPreference("report_send").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Update app - show pop up
                if (AppConfig.isUpdateRequired()) {
                    // setCancelable(false) means back presses and outside taps do not dismiss the
                    // dialog. The support report is not opened on this path.
                    new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.update_required)
                        .setCancelable(false)
                        .setMessage(R.string.update_required_text)
                        .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Open the Google Play app

                                String appID = "";

                                try {
                                    appID = getPackageName();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The market: scheme is tried first. Only an
                                // ActivityNotFoundException, meaning no app handles that scheme,
                                // triggers the web store URL.
                                try {
                                    startActivity(
                                        new Intent(Intent.ACTION_VIEW).setData(
                                            Uri.parse("market://details?id=" + appID)
                                        )
                                    );
                                } catch (ActivityNotFoundException anfe) { // Google Play Store not installed
                                    try {
                                        startActivity(
                                            new Intent(Intent.ACTION_VIEW).setData(
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + appID)
                                            )
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).show();

                    // Consumes the click without calling sendSupportInfo.
                    return true;
                }

                // Show 'Send us your feedback'
                sendSupportInfo(SettingsActivity.this);

                return true; // report_send onPreferenceClick
            }
        });

        // Attempt to hide rate if we know user purchased pro
        Preference rateApp = findPreference("rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Open the Google Play app to the "Rate us" page
                try {
                    startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("market://details?id=com.appmaker.myhurricanetracker")
                        )
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true; // rate_app onPreferenceClick
            }
        });

        // If the pro check throws, the exception is caught and the rate row stays visible.
        try {
            if (ProUtils.isProVersion(this)) { // Pro version
                getPreferenceScreen().removePreference(rateApp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findPreference("share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the localized message followed by a fixed link, sent as plain
                // text through a chooser.
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.main_search_message) + " https://share.example");

                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_the_app)));

                return true; // share_app onPreferenceClick
            }
        });

        findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Show privacy policy
                try {
                    Intent intent = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true; // Show privacy policy onPreferenceClick
            }
        });

        findPreference("view_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Show the FAQs webpage
                openFaq(SettingsActivity.this);

                return true; // view_faq onPreferenceClick
            }
        });

        findPreference("report_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Show the 'report notifications on android' webpage
                String encodedManu = "", encodedModel = "";
                try {
                    // URLEncoder form-encodes, so spaces become "+": a model named "Pixel 7" is
                    // sent as "Pixel+7". If encoding throws, the empty defaults are sent.
                    encodedManu = URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8");
                    encodedModel = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The page receives the app, manufacturer, model and SDK level as query
                    // parameters, and a failed launch is only logged.
                    startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("https://appmaker.example/faqs/android-notifications/index.php?app=7&v=f&type=n&manufacturer=" + encodedManu + "&model=" + encodedModel + "&android=" + Build.VERSION.SDK_INT)
                        )
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true; // report_notifications onPreferenceClick
            }
        });

        // notification_redirect is the one row checked for null, so the loaded resources may leave
        // it out.
        Preference notificationRedirect = findPreference("notification_redirect");
        if (notificationRedirect != null) {
            notificationRedirect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // This settings action exists only from Android 8. On older systems no
                    // activity handles it, the exception is caught, and the tap does nothing
                    // visible.
                    try {
                        // Open the "System" notification settings for this channel
                        final Intent notificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        notificationIntent.putExtra(Settings.EXTRA_CHANNEL_ID, ALERTS_CHANNEL_ID);
                        startActivity(notificationIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
        }

        // The donation dialog can be cancelled. Its negative button has an empty handler, so
        // tapping it just dismisses the dialog.
        findPreference("buy_us_a_coffee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { // cup of coffee
            public boolean onPreferenceClick(final Preference preference) {
                // Show the Pro version update dialog
                try {
                    new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.donate_title)
                        .setCancelable(true)
                        .setMessage(R.string.donate_subtitle)
                        .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Open the pro version page
                                    try {
                                        // Opens the pro listing through the market: scheme only,
                                        // with no web fallback, so without a store app the failure
                                        // is simply logged.
                                        startActivity(
                                            new Intent(Intent.ACTION_VIEW).setData(
                                                Uri.parse("market://details?id=com.appmaker.myhurricanetrackerpro")
                                            )
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        )
                        .setNegativeButton(R.string.no_polite, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        })
                        .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
    }

    /**
     * Sets faqOpened before launching, so the flag is true even when no browser is available and
     * the launch fails.
     */
    public static void openFaq(Activity activity) {
        // open faqs link using browser
        faqOpened = true;

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.appmaker.example/faqs/apps/overview.php?app=7")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same value as isLargeScreen, because isSinglePane is its negation. Multi-pane
     * therefore means extra-large screens only.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Headers load only in multi-pane mode. In single pane the target list stays empty, and
        // the activity shows the screen built by setupPreferences.
        if (!isSinglePane(this)) // only using multi pane
        {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Only the three nested fragment classes may be created from a header. Any other class name,
     * including one supplied through an intent, is refused.
     */
    @Override
    protected boolean isValidFragment(String fn) {
        return GeneralPreferenceFragment.class.getName().equals(fn)
            || NotificationsPreferenceFragment.class.getName().equals(fn)
            || OtherPreferenceFragment.class.getName().equals(fn);
    }

    /**
     * Shows the general settings in multi-pane mode and binds their list summaries. It attaches no
     * click handlers.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindListSummaries(getPreferenceScreen());
        }
    }

    /**
     * Shows the notification settings in multi-pane mode, binds their list summaries and wires the
     * channel-settings row when it exists.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);
            bindListSummaries(getPreferenceScreen());

            Preference notificationRedirect = findPreference("notification_redirect");
            // The activity is captured once in onCreate, and the click handler later reads the
            // package name from it.
            final Activity activity = getActivity();
            if (notificationRedirect != null) {
                notificationRedirect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        try {
                            // Open the "System" notification settings for this channel
                            final Intent notificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                            notificationIntent.putExtra(Settings.EXTRA_CHANNEL_ID, ALERTS_CHANNEL_ID);
                            startActivity(notificationIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Carries the same row handlers as setupPreferences for multi-pane mode, launching through the
     * host activity. It binds no list summaries.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OtherPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other);

            Preference reportPref = findPreference("report_send");
            // The cast requires this fragment to be hosted by SettingsActivity, and the handlers
            // below launch everything through that instance.
            final SettingsActivity activity = (SettingsActivity) getActivity();

            // Same flow as the single-pane handler: when an update is required, a non-cancelable
            // store dialog is shown; otherwise the support report opens.
            reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Update app - show pop up
                    if (AppConfig.isUpdateRequired()) {
                        new AlertDialog.Builder(activity)
                            .setTitle(R.string.update_required)
                            .setCancelable(false)
                            .setMessage(R.string.update_required_text)
                            .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    // Open the Google Play app
                                    String appID = "";

                                    try {
                                        appID = activity.getPackageName();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // As in the single-pane handler, the web store URL is tried
                                    // only after an ActivityNotFoundException for the market:
                                    // scheme.
                                    try {
                                        activity.startActivity(
                                            new Intent(Intent.ACTION_VIEW).setData(
                                                Uri.parse("market://details?id=" + appID)
                                            )
                                        );
                                    } catch (ActivityNotFoundException anfe) { // Google Play Store not installed
                                        try {
                                            activity.startActivity(
                                                new Intent(Intent.ACTION_VIEW).setData(
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appID)
                                                )
                                            );
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).show();

                        return true;
                    }

                    // Show 'Send us your feedback'
                    sendSupportInfo(activity);

                    return true; // report_send onPreferenceClick
                }
            });

            // Attempt to hide rate if we know user purchased pro
            Preference rateApp = findPreference("rate_app");
            // Launches through the captured activity, so a failed launch is only logged.
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Open the Google Play app to the "Rate us" page
                    try {
                        activity.startActivity(
                            new Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse("market://details?id=com.appmaker.myhurricanetracker")
                            )
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true; // rate_app onPreferenceClick
                }
            });

            try {
                // The pro check reads from the host activity. If it throws, the exception is
                // caught and the rate row stays visible.
                if (ProUtils.isProVersion(activity)) { // Pro version
                    getPreferenceScreen().removePreference(rateApp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            findPreference("share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.main_search_message) + " https://share.example");

                    // Unlike the neighbouring handlers, this calls the fragment's own
                    // startActivity.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_the_app)));

                    return true; // share_app onPreferenceClick
                }
            });


            findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Show privacy policy
                    try {
                        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true; // Show privacy policy onPreferenceClick
                }
            });

            findPreference("view_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Show the FAQs webpage
                    openFaq(activity);

                    return true; // view_faq onPreferenceClick

                }
            });

            // Builds the same encoded manufacturer and model query as the single-pane handler.
            findPreference("report_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Show the 'report notifications on android' webpage
                    String encodedManu = "", encodedModel = "";
                    try {
                        encodedManu = URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8");
                        encodedModel = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        activity.startActivity(
                            new Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse("https://appmaker.example/faqs/android-notifications/index.php?app=7&v=f&type=n&manufacturer=" + encodedManu + "&model=" + encodedModel + "&android=" + Build.VERSION.SDK_INT)
                            )
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true; // report_notifications onPreferenceClick
                }
            });

            findPreference("buy_us_a_coffee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Show the Pro version update dialog
                    try {
                        // The dialog is built on the captured activity, and any exception while
                        // building or showing it is caught.
                        new AlertDialog.Builder(activity)
                            .setTitle(R.string.donate_title)
                            .setCancelable(true)
                            .setMessage(R.string.donate_subtitle)
                            .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Open the pro version page
                                        try {
                                            activity.startActivity(
                                                new Intent(Intent.ACTION_VIEW).setData(
                                                    Uri.parse("market://details?id=com.appmaker.myhurricanetrackerpro")
                                                )
                                            );
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            )
                            .setNegativeButton(R.string.no_polite, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            })
                            .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true; // buy_us_a_coffee onPreferenceClick
                }
            });
        }
    }


    /**
     * Runs after onCreate, when the list view from the base layout already exists, and the toolbar
     * steps below depend on it. Each step catches its own exceptions, so a failure in one does not
     * stop the later ones.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // Where this resource is true the screen is locked to portrait. A missing resource is
            // caught and ignored.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every change to any key in the default preferences starts a new thread that sends the
        // settings, as long as this listener stays registered. Several quick changes each start
        // their own thread.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Preference changed
                try { // ignore any crash

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Send the updated settings
                                AppConfig.sendSettings(SettingsActivity.this, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            // Registration must follow the listener's creation above, or a null field would be
            // registered.
            preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initializing action bar
        try {
            // Walks three parents up from the list to the LinearLayout that holds the screen's
            // content. If the hierarchy differs, the cast throws and this whole block is skipped,
            // including the status bar colour. With attachToRoot false, that parent is used only
            // for layout parameters. The toolbar is inserted later at index 0, so it sits above
            // the list.
            Toolbar actionBar = (Toolbar) LayoutInflater.from(
                this
            ).inflate(R.layout.activity_settings, (LinearLayout) findViewById(
                android.R.id.list
            ).getParent().getParent().getParent(), false);

            actionBar.inflateMenu(R.menu.menu_settings);

            ((LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent()).setBackgroundColor(Color.WHITE);

            ((LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent()).addView(actionBar, 0);

            // The navigation icon finishes this activity.
            actionBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.this.finish();
                }
            });

            // Menu
            actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                // Only removeads is handled. Every item, handled or not, is reported as consumed
                // by returning true.
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.removeads:
                                try {
                                    Intent intent = new Intent(SettingsActivity.this, ProUpgradeActivity.class);
                                    // Passes userInitiated=true to the upgrade screen along with
                                    // the launch.
                                    intent.putExtra("userInitiated", true);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            default:
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            // Light Grey(ish)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor exists from SDK 21.
                getWindow().setStatusBarColor(Color.LTGRAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set background color below activity
        try {
            // getListView throws if the content has no list. That is caught, so setup continues.
            getListView().setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called last, after the listener, toolbar and backgrounds are set up, and only after the
        // base layout exists.
        setupPreferences();

    }


    /**
     * Unregisters the listener so no new send threads start after the screen closes. If
     * preferences was never assigned, the resulting exception is caught.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // show each list's chosen entry as its summary, now and after every change
    private static void bindListSummaries(PreferenceGroup group) {
        // Scans only the direct children of the group, so a list inside a nested category or
        // screen is not bound. The listener is set first and then called once with the stored
        // value, so the summary is correct before any change.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (group.getPreference(i) instanceof ListPreference) {
                ListPreference listPref = (ListPreference) group.getPreference(i);
                listPref.setOnPreferenceChangeListener(summaryUpdater);
                // String.valueOf turns a null value into "null", which matches no entry value, so
                // an unset list shows no summary.
                summaryUpdater.onPreferenceChange(listPref, String.valueOf(listPref.getValue()));
            }
        }
    }

    // update summaries
    private static Preference.OnPreferenceChangeListener summaryUpdater =
        new Preference.OnPreferenceChangeListener() {
            // One stateless instance is shared by every bound list in both pane modes.
            @Override
            public boolean onPreferenceChange(Preference target,
                                              Object value) {
                String stringValue = value.toString();

                // if it's a list, update summary
                if (target instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) target;

                    // findIndexOfValue returns -1 when nothing matches. Example: values
                    // {"mph","kt"} with entries {"Miles per hour","Knots"} and value "kt" give
                    // index 1 and the summary "Knots". An unknown value clears the summary.
                    int prefIndex = listPref.findIndexOfValue(stringValue);

                    target.setSummary((prefIndex >= 0) ? listPref
                        .getEntries()[prefIndex] : null);
                } else {
                    // Other preference types show the raw value text as their summary.
                    target.setSummary(stringValue); // sets value in settings
                    // screen
                }

                // Returning true lets the new value be saved; returning false would reject the
                // change.
                return true;
            }
        };

}
