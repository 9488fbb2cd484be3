/*
 * Robolectric tests of the settings screen, driven through its real preference list. click finds a
 * row by preference key, clicks it as a user would and returns the intent that was started, and
 * toolbar digs the toolbar out of the view tree. The tests cover phone and tablet layouts, list
 * summaries, the pages and system screens rows open, the rate row vanishing with the pro package,
 * the coffee dialog, the upgrade screen and the banner view. click is public and static so the
 * upload and report tests reuse it.
 */
package com.evlalor.myhurricanetracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evlalor.myhurricanetracker.R;
import com.evlalor.myhurricanetracker.models.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit makes a new instance per test, so every test starts with a freshly created and resumed
     * activity.
     */
    private final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

    // Clicks the list row of the preference with this key, as a user would, and gives the intent started
    public static Intent click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's own view, position and id are passed, so the list's click handling
                // runs as for a real tap; getNextStartedActivity takes the next queued intent, or
                // null when the click only opened a dialog.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + key);
    }

    private Toolbar toolbar() {
        // Relies on the list sitting three parents below a LinearLayout whose first child is the
        // toolbar; a change to the activity's layout breaks this cast.
        return (Toolbar) ((LinearLayout) activity.getListView().getParent().getParent().getParent()).getChildAt(0);
    }

    @Test
    public void phoneShowsCategoriesUnderToolbar() {
        ListView list = activity.getListView();
        // Categories and their preferences share one flat adapter, so headers at rows 0, 4 and 11
        // leave three rows under General and six under Notifications; adding a preference shifts
        // these indices.
        assertEquals("General", ((Preference) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Notifications", ((Preference) list.getAdapter().getItem(4)).getTitle());
        assertEquals("Other", ((Preference) list.getAdapter().getItem(11)).getTitle());
        assertEquals("Settings", toolbar().getTitle());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getBackground()).getColor());
        assertEquals(0xFFCCCCCC, activity.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletShowsHeadersAndOnlyItsFragments() {
        PreferenceActivity tablet = Robolectric.setupActivity(SettingsActivity.class);
        // The xlarge qualifier makes the activity multi-pane, so its list holds the three headers
        // instead of preferences.
        assertTrue(tablet.onIsMultiPane());
        ListView headers = tablet.getListView();
        assertEquals(3, headers.getAdapter().getCount());
        assertEquals("Other", ((PreferenceActivity.Header) headers.getAdapter().getItem(2)).getTitle(tablet.getResources()));
        headers.performItemClick(headers.getAdapter().getView(2, null, headers), 2, 2);
        // The header click commits its fragment asynchronously, so pending transactions are run
        // before the fragment is checked.
        tablet.getFragmentManager().executePendingTransactions();
        assertTrue(tablet.getFragmentManager().getFragments().get(0) instanceof SettingsActivity.OtherPreferenceFragment);
        // isValidFragment accepts the app's own fragment class name and refuses the plain
        // framework fragment, so only the screen's own fragments can be opened by name.
        assertTrue(((SettingsActivity) tablet).isValidFragment(SettingsActivity.GeneralPreferenceFragment.class.getName()));
        assertFalse(((SettingsActivity) tablet).isValidFragment(android.preference.PreferenceFragment.class.getName()));
    }

    @Test
    public void listSummaryFollowsChoice() {
        click(activity, "wind_unit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry; the asserts show that the stored value is kmh while the summary
        // shows the entry text km/h.
        dialog.getListView().performItemClick(null, 1, 1);
        // the dismiss that the list posts to the dialog's window, which Robolectric doesn't run
        dialog.dismiss();
        // Runs the tasks queued on the main looper, so the dialog's close and the preference's
        // summary update have both happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ListPreference windUnit = (ListPreference) activity.findPreference("wind_unit");
        assertEquals("kmh", windUnit.getValue());
        assertEquals("km/h", windUnit.getSummary());
    }

    @Test
    public void rowsOpenTheirPages() {
        assertEquals("market://details?id=com.appmaker.myhurricanetracker", click(activity, "rate_app").getDataString());
        assertEquals("https://www.appmaker.example/faqs/apps/overview.php?app=7", click(activity, "view_faq").getDataString());
        // The notification report link carries this device's manufacturer and model from Build, so
        // the expected string is built the same way.
        assertEquals("https://appmaker.example/faqs/android-notifications/index.php?app=7&v=f&type=n&manufacturer="
            + Build.MANUFACTURER + "&model=" + Build.MODEL + "&android=35", click(activity, "report_notifications").getDataString());

        Intent share = click(activity, "share_app");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share row wraps a plain send intent in a chooser; its text is the search message
        // resource, a space and the link.
        assertEquals(activity.getString(R.string.main_search_message) + " https://share.example", sent.getStringExtra(Intent.EXTRA_TEXT));

        Intent redirect = click(activity, "notification_redirect");
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, redirect.getAction());
        assertEquals(activity.getPackageName(), redirect.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("com.myhurricanetracker.alerts", redirect.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void rateRowIsGoneWithProVersion() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.appmaker.myhurricanetrackerpro";
        // Installing a package under the pro name makes ProUtils.isProVersion true, but only
        // activities created afterwards drop the rate row; the one built before keeps it, so the
        // check runs during creation.
        shadowOf(activity.getPackageManager()).installPackage(pro);
        SettingsActivity withPro = Robolectric.setupActivity(SettingsActivity.class);
        assertNull(withPro.findPreference("rate_app"));
        assertNotNull(activity.findPreference("rate_app"));
    }

    @Test
    public void privacyPolicyOpensItsScreen() {
        Intent privacy = click(activity, "privacy_policy");
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        TextView text = (TextView) ((ScrollView) shadowOf(screen).getContentView()).getChildAt(0);
        assertEquals(screen.getString(R.string.privacy_policy_text), text.getText().toString());
    }

    @Test
    public void coffeeDialogOpensProPage() {
        click(activity, "buy_us_a_coffee");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs what the button posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.appmaker.myhurricanetrackerpro", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "buy_us_a_coffee");
        Dialog second = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        // The negative button dismisses the second dialog and starts nothing, so the
        // started-activity queue is empty.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toolbarOpensProUpgradeAndGoesBack() {
        toolbar().getMenu().performIdentifierAction(R.id.removeads, 0);
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("userInitiated", false));
        // The upgrade screen's child 2 is its button, and its click targets the pro store page.
        ProUpgradeActivity offer = Robolectric.buildActivity(ProUpgradeActivity.class, upgrade).setup().get();
        ((LinearLayout) shadowOf(offer).getContentView()).getChildAt(2).performClick();
        assertEquals("market://details?id=com.appmaker.myhurricanetrackerpro", shadowOf(offer).getNextStartedActivity().getDataString());

        // Clicking every ImageButton in the toolbar, which includes its navigation button, must
        // finish the settings activity.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerViewInflatesFromAttributes() {
        BannerView banner = new BannerView(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "match_parent")
            .addAttribute(android.R.attr.layout_height, "50dp").build());
        // Building BannerView from just width and height attributes checks that it can be inflated
        // from XML and that it is a FrameLayout.
        assertTrue(banner instanceof FrameLayout);
    }
}
