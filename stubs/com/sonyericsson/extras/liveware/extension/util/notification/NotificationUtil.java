/*
 * Stand-in for the watch maker's extension library, which no registry serves: queries and deletes
 * on the watch host's notification provider for the calling extension's sources and events.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    /**
     * Returns the id of this package's source registered under extensionSpecificId, or -1 when
     * there is none or the host can't be asked.
     */
    public static long getSourceId(Context context, String extensionSpecificId) {
        String where = Notification.SourceColumns.PACKAGE_NAME + " = ? AND "
                + Notification.SourceColumns.EXTENSION_SPECIFIC_ID + " = ?";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Notification.Source.URI,
                    new String[] {Notification.SourceColumns._ID}, where,
                    new String[] {context.getPackageName(), extensionSpecificId}, null);
            return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : -1L;
        } catch (RuntimeException e) {
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the events that match where; returns how many, or -1 when the host can't be asked.
     */
    public static int deleteEvents(Context context, String where, String[] selectionArgs) {
        try {
            return context.getContentResolver().delete(Notification.Event.URI, where, selectionArgs);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Deletes every event of this package's sources; returns how many, or -1 on failure.
     */
    public static int deleteAllEvents(Context context) {
        String where = Notification.EventColumns.SOURCE_ID + " IN (SELECT "
                + Notification.SourceColumns._ID + " FROM " + Notification.Source.TABLE + " WHERE "
                + Notification.SourceColumns.PACKAGE_NAME + " = ?)";
        return deleteEvents(context, where, new String[] {context.getPackageName()});
    }
}
