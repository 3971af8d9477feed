/*
 * Shared by the tests to run registration and watch actions the way the host would. broadcast
 * hands an intent to ExtensionReceiver, checks that it started CustomNotifierExtensionService, and
 * calls onStartCommand on a fresh service itself, because Robolectric records started services
 * without running them. sourceId and insertEvent let tests seed and inspect events under this
 * extension's source, and register must run before sourceId can find one.
 */
package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import host.HostNotificationProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the watch host in tests: its provider under its authority, and its broadcasts delivered
 * through ExtensionReceiver to the service that Android then starts.
 */
final class Host {
    private Host() {
    }

    static HostNotificationProvider provider() {
        return Robolectric.setupContentProvider(HostNotificationProvider.class, Notification.AUTHORITY);
    }

    /** Broadcasts intent as the host does and starts the service with what the receiver sent on. */
    static int broadcast(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver. If the receiver did not start the
        // service, the assertion on the next started service fails.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CustomNotifierExtensionService.class.getName(), started.getComponent().getClassName());
        CustomNotifierExtensionService service =
                Robolectric.buildService(CustomNotifierExtensionService.class, started).create().get();
        // This passes startId 1 and flags 0. The second idle runs what the service posted, so
        // callers see its effects on return.
        int result = service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Runs the main looper until condition holds, giving worker threads time to post to it. */
    static void idleUntil(BooleanSupplier condition) {
        // It runs at most 500 rounds of idle and sleep before the assertion below fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static long sourceId() {
        return NotificationUtil.getSourceId(RuntimeEnvironment.getApplication(), CustomNotifierExtensionService.EXTENSION_SPECIFIC_ID);
    }

    static long insertEvent(HostNotificationProvider provider, long sourceId) {
        ContentValues event = new ContentValues();
        event.put(Notification.EventColumns.SOURCE_ID, sourceId);
        // Only the source id is set; the new row id is parsed from the returned URI.
        return ContentUris.parseId(provider.insert(Notification.Event.URI, event));
    }

    static void register() {
        broadcast(new Intent(Notification.Intents.EXTENSION_REGISTER_REQUEST_INTENT));
    }
}
