/*
 * Tests the settings screen CustomNotifierPreferenceActivity through its list rows and dialogs.
 * install registers an extra package whose resources are this app's. open starts the screen from
 * the launcher intent and waits until the app rows have appeared, which can take more than one
 * idle. click and position tap a row by finding its preference in the list adapter. The helpers
 * are static because the filter and accessibility tests use them too.
 */
package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import host.HostNotificationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Installs an app labelled label; its resources are this app's, so its icon can be loaded. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Pointing publicSourceDir at this app's APK lets the package manager load icons and
        // labels for the added package from real resources.
        info.applicationInfo.publicSourceDir = RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Opens the settings screen from the launcher intent and waits for the app rows. */
    static CustomNotifierPreferenceActivity open(boolean supportsHistory) {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage needs the settings screen to be this app's launcher activity.
        // supportsHistory is the extra that decides whether the clear option appears.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(ExtensionUtils.EXTRA_SUPPORTS_HISTORY, supportsHistory);
        CustomNotifierPreferenceActivity activity =
                Robolectric.buildActivity(CustomNotifierPreferenceActivity.class, intent).setup().get();
        Host.idleUntil(() -> applications(activity).getPreferenceCount() > 0);
        return activity;
    }

    static PreferenceCategory applications(CustomNotifierPreferenceActivity activity) {
        return (PreferenceCategory) activity.findPreference("application_list");
    }

    static int position(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The comparison uses identity, not equals, because the row must hold this very
            // Preference object.
            if (list.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError("no row for " + item);
    }

    static void click(PreferenceActivity activity, String key) {
        click(activity, activity.findPreference(key));
    }

    /** Taps the list row that shows preference, as the user does. */
    static void click(PreferenceActivity activity, Preference preference) {
        ListView list = activity.getListView();
        int position = position(list, preference);
        // A null view is enough here, because the click is routed by position and id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void listsInstalledAppsByLabelAndStoresTicks() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        SharedPreferences targets = context.getSharedPreferences("TargetApplications", Context.MODE_PRIVATE);
        targets.edit().putBoolean("com.example.gone", true).commit();

        CustomNotifierPreferenceActivity activity = open(false);

        PreferenceCategory apps = applications(activity);
        assertEquals(2, apps.getPreferenceCount());
        // Zeta is installed first but Alpha is listed first, so rows are ordered by label.
        assertEquals("Alpha", apps.getPreference(0).getTitle());
        assertEquals("com.example.zeta", apps.getPreference(1).getKey());
        // A ticked package that is no longer installed is removed from the stored targets when the
        // screen opens.
        assertFalse(targets.contains("com.example.gone"));
        assertNotNull(activity.findPreference(context.getString(R.string.preference_key_is_active)));

        click(activity, "com.example.zeta");
        assertTrue(((CheckBoxPreference) apps.getPreference(1)).isChecked());
        assertTrue(targets.getBoolean("com.example.zeta", false));
        click(activity, "com.example.zeta");
        // The second click unticks it and stores false rather than removing the key, since the
        // default of true is not returned.
        assertFalse(targets.getBoolean("com.example.zeta", true));
    }

    @Test
    public void readMeOpensItsDialog() {
        install("com.example.alpha", "Alpha");
        CustomNotifierPreferenceActivity activity = open(false);
        click(activity, context.getString(R.string.preference_key_read_me));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.preference_option_read_me_txt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void durationEditSetsSummaryAndStoresValue() {
        install("com.example.alpha", "Alpha");
        CustomNotifierPreferenceActivity activity = open(false);
        String key = context.getString(R.string.preference_key_repeats_onduration);
        // The summary shows the stored value, here 200, the same on-duration that repeated
        // notifications send to the watch.
        assertEquals("200", activity.findPreference(key).getSummary());
        click(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText("350");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("350", activity.findPreference(key).getSummary());
        assertEquals("350", PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
    }

    @Test
    public void clearDeletesThisExtensionsEventsWhenHostKeepsHistory() {
        HostNotificationProvider provider = Host.provider();
        Host.register();
        Host.insertEvent(provider, Host.sourceId());
        Host.insertEvent(provider, Host.sourceId());
        install("com.example.alpha", "Alpha");
        String clear = context.getString(R.string.preference_key_clear);
        // Without history support from the host, the clear option is not shown at all.
        assertNull(open(false).findPreference(clear));

        CustomNotifierPreferenceActivity activity = open(true);
        click(activity, clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is awaited with idleUntil rather than a single idle, so the clear may finish
        // well after the click; the provider is checked only once the toast is there.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        try (Cursor events = provider.query(Notification.Event.URI, null, null, null, null)) {
            // Both events of this extension's source are gone.
            assertEquals(0, events.getCount());
        }
    }
}
