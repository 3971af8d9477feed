/*
 * Plain stand-in for the watch host's notification content provider, which only the watch host
 * app provides: extensions, sources and events kept in SQLite, one table each, reached under
 * Notification.AUTHORITY. A test registers it there as the host would.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public class HostNotificationProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    /** The table is the last path segment: extension, source or event. */
    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (Notification.Extension.TABLE.equals(table) || Notification.Source.TABLE.equals(table)
                || Notification.Event.TABLE.equals(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * No caller or permission is checked here, unlike the host's provider, which serves only
     * extensions that hold the extension permission.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "host_notification.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table extension (_id integer primary key autoincrement, packageName text,"
                    + " extension_key text, name text, configurationActivity text, configurationText text,"
                    + " iconLargeUri text)");
            db.execSQL("create table source (_id integer primary key autoincrement, packageName text,"
                    + " extension_specific_id text, name text, enabled integer, iconUri text, textToSpeech text,"
                    + " action_1 text)");
            db.execSQL("create table event (_id integer primary key autoincrement, sourceId integer,"
                    + " readStatus integer, display_name text, message text, personal integer,"
                    + " profile_image_uri text, image_uri text, publishedTime integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
