package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

import host.HostNotificationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
    static ServiceController<CustomNotifierExtensionService> broadcast(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CustomNotifierExtensionService.class.getName(), started.getComponent().getClassName());
        ServiceController<CustomNotifierExtensionService> controller =
                Robolectric.buildService(CustomNotifierExtensionService.class, started).create();
        controller.startCommand(0, 1);
        return controller;
    }

    static ServiceController<CustomNotifierExtensionService> register() {
        return broadcast(new Intent(Notification.Intents.EXTENSION_REGISTER_REQUEST_INTENT));
    }
}
