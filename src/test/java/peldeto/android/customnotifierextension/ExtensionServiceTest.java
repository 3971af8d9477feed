/*
 * Runs the extension service end to end against the test Host. A ticked app's notification goes
 * through the accessibility service, and the tests then read the events that reach the host
 * provider and the control intents broadcast to the watch host app. settings writes the default
 * shared preferences the service reads, events returns every event row in _ID order, and
 * sentToHostApp with assertSent checks the broadcast sequence. Each test calls Host.register first
 * so that a source exists for events to point at, and runs the main looper to let delayed inserts
 * happen.
 */
package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import host.HostNotificationProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * setupContentProvider registers the provider under Notification.AUTHORITY, so the app's
     * queries and inserts against Notification URIs reach it.
     */
    private final HostNotificationProvider provider = Host.provider();

    private void settings(boolean active, String repeats, boolean useAppIcon) {
        // The repeats count is stored as a string, and the icon key is written literally rather
        // than from a resource.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_key_is_active), active)
                .putString(context.getString(R.string.preference_key_repeats), repeats)
                .putBoolean("use_application_icon", useAppIcon).commit();
    }

    /** A ticked app's notification, read by the accessibility service. */
    private void notifyMail(String ticker) {
        AccessibilityServiceTest.tick("com.example.mail");
        AccessibilityServiceTest.post(AccessibilityServiceTest.connect(), "com.example.mail", ticker);
    }

    private List<ContentValues> events() {
        List<ContentValues> events = new ArrayList<>();
        // Sorting by _ID gives insertion order, which the tests rely on when they compare
        // events.get(0) and events.get(1).
        try (Cursor cursor = provider.query(Notification.Event.URI, null, null, null, Notification.EventColumns._ID)) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                events.add(values);
            }
        }
        return events;
    }

    /** The actions that the control sent to the watch host app. */
    private List<Intent> sentToHostApp() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Only broadcasts addressed to the host app's package are kept, so intents that the
            // tests themselves send are not counted.
            if ("com.sonyericsson.extras.smartwatch".equals(intent.getPackage())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /**
     * from is how many host intents earlier assertions already checked. The total must be exactly
     * from plus the new actions, so assertSent(0) asserts that nothing was sent, and assertSent(3,
     * a, b, c) checks indices 3 to 5 of six intents.
     */
    private void assertSent(int from, String... actions) {
        List<Intent> sent = sentToHostApp();
        assertEquals(from + actions.length, sent.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], sent.get(from + i).getAction());
        }
    }

    @Test
    public void registrationRequestRegistersExtensionAndSource() {
        Host.register();

        try (Cursor extension = provider.query(Notification.Extension.URI, null, null, null, null)) {
            assertTrue(extension.moveToFirst());
            assertEquals(CustomNotifierExtensionService.EXTENSION_KEY,
                    extension.getString(extension.getColumnIndexOrThrow(Notification.ExtensionColumns.EXTENSION_KEY)));
        }
        // The test treats -1 as no matching source, so this shows the source row was written under
        // EXTENSION_SPECIFIC_ID.
        assertNotEquals(-1L, Host.sourceId());
        try (Cursor source = provider.query(Notification.Source.URI, null, null, null, null)) {
            assertEquals(1, source.getCount());
        }
    }

    @Test
    public void activeNotificationBecomesAnEventAtOnceWithoutRepeats() {
        Host.register();
        settings(false, "0", false);
        notifyMail("Off");
        // idle runs whatever the service posted to the main looper, so the empty result below
        // means the inactive setting stopped the notification, not that work was still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events().size());

        settings(true, "0", false);
        notifyMail("Mail from Ann");
        shadowOf(Looper.getMainLooper()).idle();
        List<ContentValues> events = events();
        assertEquals(1, events.size());
        assertEquals("Mail from Ann", events.get(0).getAsString(Notification.EventColumns.DISPLAY_NAME));
        assertEquals(Host.sourceId(), (long) events.get(0).getAsLong(Notification.EventColumns.SOURCE_ID));
        assertNull(events.get(0).getAsString(Notification.EventColumns.IMAGE_URI));
        // With repeats "0" the control is never started, so no intent reaches the host app at all.
        assertSent(0);
    }

    @Test
    public void repeatsVibrateTheWatchBeforeTheEventIsInserted() {
        Host.register();
        settings(true, "2", false);
        notifyMail("Mail from Ann");
        // These are checked before the looper runs, so all three are sent at once when the
        // notification arrives.
        assertSent(0, ControlExtension.START_REQUEST_INTENT, ControlExtension.VIBRATE_INTENT,
                ControlExtension.SET_SCREEN_STATE_INTENT);
        Intent vibrate = sentToHostApp().get(1);
        assertEquals(200, vibrate.getIntExtra(ControlExtension.EXTRA_ON_DURATION, -1));
        assertEquals(150, vibrate.getIntExtra(ControlExtension.EXTRA_OFF_DURATION, -1));
        // The event falls due at 700 ms, the same as 2 × (200 on + 150 off), which the two idleFor
        // steps below pin down: 699 ms leaves it pending and one more millisecond inserts it.
        assertEquals(2, vibrate.getIntExtra(ControlExtension.EXTRA_REPEATS, -1));
        assertEquals(0, sentToHostApp().get(2).getIntExtra(ControlExtension.EXTRA_SCREEN_STATE, -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertEquals(0, events().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, events().size());
        assertSent(3, ControlExtension.STOP_VIBRATE_INTENT, ControlExtension.SET_SCREEN_STATE_INTENT,
                ControlExtension.STOP_REQUEST_INTENT);
        // Indices 3 to 5 follow the three start intents, and the screen state sent here differs
        // from the 0 sent at the start.
        assertEquals(3, sentToHostApp().get(4).getIntExtra(ControlExtension.EXTRA_SCREEN_STATE, -1));
    }

    @Test
    public void notificationDuringVibrationInsertsTheFirstEventAndEndsItsControl() {
        Host.register();
        settings(true, "2", false);
        notifyMail("Mail from Ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        notifyMail("Mail from Bob");
        // Ann's control is cut short when Bob's notification arrives at 300 ms. Her event is
        // inserted and her control stopped (intents 3 to 5), then Bob's control starts (6 to 8).
        // At 300 + 700 = 1000 ms his event is inserted and his control stopped (9 to 11).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        List<ContentValues> events = events();
        assertEquals(2, events.size());
        assertEquals("Mail from Ann", events.get(0).getAsString(Notification.EventColumns.DISPLAY_NAME));
        assertEquals("Mail from Bob", events.get(1).getAsString(Notification.EventColumns.DISPLAY_NAME));
        assertSent(3, ControlExtension.STOP_VIBRATE_INTENT, ControlExtension.SET_SCREEN_STATE_INTENT,
                ControlExtension.STOP_REQUEST_INTENT, ControlExtension.START_REQUEST_INTENT,
                ControlExtension.VIBRATE_INTENT, ControlExtension.SET_SCREEN_STATE_INTENT,
                ControlExtension.STOP_VIBRATE_INTENT, ControlExtension.SET_SCREEN_STATE_INTENT,
                ControlExtension.STOP_REQUEST_INTENT);
    }

    @Test
    public void applicationIconIsStoredAsPngForTheEvent() {
        Host.register();
        settings(true, "0", true);
        notifyMail("Mail from Ann");
        shadowOf(Looper.getMainLooper()).idle();

        File png = new File(context.getFilesDir(), "com.example.mail_" + R.drawable.icon + ".png");
        assertTrue(png.length() > 0);
        assertEquals("file://" + png.getAbsolutePath(), events().get(0).getAsString(Notification.EventColumns.IMAGE_URI));
    }

    @Test
    public void watchActionsDeleteEventsAndControlActionsChangeNothing() {
        Host.register();
        long first = Host.insertEvent(provider, Host.sourceId());
        Host.insertEvent(provider, Host.sourceId());
        Host.insertEvent(provider, Host.sourceId());
        // An event under the next source id belongs to no source of this extension and must
        // survive both deletions.
        long otherExtensions = Host.insertEvent(provider, Host.sourceId() + 1);

        Intent view = new Intent(Notification.Intents.VIEW_EVENT_INTENT);
        Host.broadcast(view.putExtra(Notification.Intents.EXTRA_ACTION, "action_1")
                .putExtra(Notification.Intents.EXTRA_EVENT_ID, (int) first));
        assertEquals(3, events().size());
        // action_1 with an event id deletes only that event, so four rows become three.
        assertEquals(context.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // A control START intent and a null restart intent both keep the service sticky and delete
        // nothing, as the unchanged count shows.
        assertEquals(Service.START_STICKY, Host.broadcast(new Intent("com.sonyericsson.extras.aef.control.START")));
        // Android restarts the sticky service with no intent.
        assertEquals(Service.START_STICKY,
                Robolectric.buildService(CustomNotifierExtensionService.class).create().get().onStartCommand(null, 0, 2));
        assertEquals(3, events().size());

        // The reused intent still carries the deleted first event's id, yet action_2 removes every
        // event of this source, leaving only otherExtensions.
        Host.broadcast(view.putExtra(Notification.Intents.EXTRA_ACTION, "action_2"));
        assertEquals(1, events().size());
        assertEquals(otherExtensions, (long) events().get(0).getAsLong(Notification.EventColumns._ID));
        assertEquals(context.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
    }
}
