/*
 * Stand-in for the watch maker's extension library, which no registry serves: the extension's
 * service, which answers the watch host's intents (registration, event view, refresh).
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
    private static final String LOG_TAG = "ExtensionService";
    private final String mExtensionKey;

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        // Only these three actions are handled and any other is ignored, so createControlExtension
        // is never called in this stub, unlike the Sony library, whose service also passes the
        // host's control intents to the controls it creates.
        if (Notification.Intents.EXTENSION_REGISTER_REQUEST_INTENT.equals(action)) {
            // Registration runs at once on the thread that delivered the intent in this stub,
            // unlike the Sony library, which registers in a background task.
            onRegisterResult(register());
        } else if (Notification.Intents.VIEW_EVENT_INTENT.equals(action)) {
            onViewEvent(intent);
        } else if (Notification.Intents.REFRESH_REQUEST_INTENT.equals(action)) {
            onRefreshRequest();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    protected void onViewEvent(Intent intent) {
    }

    protected void onRefreshRequest() {
    }

    public void onRegisterResult(boolean success) {
    }

    protected void stopSelfCheck() {
        if (!keepRunningWhenConnected()) {
            stopSelf();
        }
    }

    /**
     * Writes the extension and its sources to the host's provider, updating the rows of an
     * earlier registration of this package.
     */
    private boolean register() {
        RegistrationInformation information = getRegistrationInformation();
        ContentValues extension = information.getExtensionRegistrationConfiguration();
        extension.put(Notification.ExtensionColumns.PACKAGE_NAME, getPackageName());
        extension.put(Notification.ExtensionColumns.EXTENSION_KEY, mExtensionKey);
        try {
            store(Notification.Extension.URI, extension, Notification.ExtensionColumns.PACKAGE_NAME + " = ?",
                    new String[] {getPackageName()});
            for (ContentValues source : information.getSourceRegistrationConfigurations()) {
                source.put(Notification.SourceColumns.PACKAGE_NAME, getPackageName());
                store(Notification.Source.URI, source, Notification.SourceColumns.PACKAGE_NAME + " = ? AND "
                        + Notification.SourceColumns.EXTENSION_SPECIFIC_ID + " = ?", new String[] {getPackageName(),
                        source.getAsString(Notification.SourceColumns.EXTENSION_SPECIFIC_ID)});
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Registration failed", e);
            return false;
        }
    }

    private void store(Uri uri, ContentValues values, String where, String[] whereArgs) {
        ContentResolver resolver = getContentResolver();
        if (resolver.update(uri, values, where, whereArgs) == 0 && resolver.insert(uri, values) == null) {
            throw new IllegalStateException("Host refused " + uri);
        }
    }
}
