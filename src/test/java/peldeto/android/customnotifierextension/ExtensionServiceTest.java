package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import host.HostNotificationProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final HostNotificationProvider provider = Host.provider();

    private void settings(boolean active, String repeats, boolean useAppIcon) {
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
        try (Cursor cursor = provider.query(Notification.Event.URI, null, null, null, Notification.EventColumns._ID)) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
                events.add(values);
            }
        }
        return events;
    }

    /** What the control sent to the watch host app, as "action extras". */
    private List<String> sentToHostApp() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.sonyericsson.extras.smartwatch".equals(intent.getPackage())) {
                sent.add(intent.getAction().replace("com.sonyericsson.extras.aef.control.", "") + " "
                        + intent.getIntExtra(ControlExtension.EXTRA_ON_DURATION, -1) + ","
                        + intent.getIntExtra(ControlExtension.EXTRA_OFF_DURATION, -1) + ","
                        + intent.getIntExtra(ControlExtension.EXTRA_REPEATS, -1) + ","
                        + intent.getIntExtra(ControlExtension.EXTRA_SCREEN_STATE, -1));
            }
        }
        return sent;
    }

    private long sourceId() {
        return NotificationUtil.getSourceId(context, CustomNotifierExtensionService.EXTENSION_SPECIFIC_ID);
    }

    private long insertEvent(long sourceId) {
        ContentValues event = new ContentValues();
        event.put(Notification.EventColumns.SOURCE_ID, sourceId);
        return Long.parseLong(provider.insert(Notification.Event.URI, event).getLastPathSegment());
    }

    @Test
    public void registrationRequestRegistersExtensionAndSource() {
        Host.register();

        try (Cursor extension = provider.query(Notification.Extension.URI, null, null, null, null)) {
            assertTrue(extension.moveToFirst());
            assertEquals(CustomNotifierExtensionService.EXTENSION_KEY,
                    extension.getString(extension.getColumnIndexOrThrow(Notification.ExtensionColumns.EXTENSION_KEY)));
        }
        assertNotEquals(-1L, sourceId());
        try (Cursor source = provider.query(Notification.Source.URI, null, null, null, null)) {
            assertEquals(1, source.getCount());
        }
    }

    @Test
    public void activeNotificationBecomesAnEventAtOnceWithoutRepeats() {
        Host.register();
        settings(false, "0", false);
        notifyMail("Off");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events().size());

        settings(true, "0", false);
        notifyMail("Mail from Ann");
        shadowOf(Looper.getMainLooper()).idle();
        List<ContentValues> events = events();
        assertEquals(1, events.size());
        assertEquals("Mail from Ann", events.get(0).getAsString(Notification.EventColumns.DISPLAY_NAME));
        assertEquals(sourceId(), (long) events.get(0).getAsLong(Notification.EventColumns.SOURCE_ID));
        assertEquals(null, events.get(0).getAsString(Notification.EventColumns.IMAGE_URI));
        assertTrue(sentToHostApp().isEmpty());
    }

    @Test
    public void repeatsVibrateTheWatchBeforeTheEventIsInserted() {
        Host.register();
        settings(true, "2", false);
        notifyMail("Mail from Ann");
        assertEquals(List.of("START_REQUEST -1,-1,-1,-1", "VIBRATE 200,150,2,-1", "SET_SCREEN_STATE -1,-1,-1,0"),
                sentToHostApp());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertEquals(0, events().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, events().size());
        assertEquals(List.of("STOP_VIBRATE -1,-1,-1,-1", "SET_SCREEN_STATE -1,-1,-1,3", "STOP_REQUEST -1,-1,-1,-1"),
                sentToHostApp().subList(3, 6));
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
        long first = insertEvent(sourceId());
        insertEvent(sourceId());
        insertEvent(sourceId());
        long otherExtensions = insertEvent(sourceId() + 1);

        Intent view = new Intent(Notification.Intents.VIEW_EVENT_INTENT);
        Host.broadcast(view.putExtra(Notification.Intents.EXTRA_ACTION, "action_1")
                .putExtra(Notification.Intents.EXTRA_EVENT_ID, (int) first));
        assertEquals(3, events().size());
        assertEquals(context.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        assertEquals(Service.START_STICKY, Host.broadcast(new Intent("com.sonyericsson.extras.aef.control.START")));
        assertEquals(3, events().size());

        Host.broadcast(view.putExtra(Notification.Intents.EXTRA_ACTION, "action_2"));
        assertEquals(1, events().size());
        assertEquals(otherExtensions, (long) events().get(0).getAsLong(Notification.EventColumns._ID));
        assertEquals(context.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
    }
}
