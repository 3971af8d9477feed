/*
 * Stand-in for the watch maker's extension library, which no registry serves: the names of the
 * watch host's notification provider (extension, sources, events) and of its intent extras, as
 * this app's code and the stand-in provider host.HostNotificationProvider use them.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Notification {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private Notification() {
    }

    public static final class Intents {
        public static final String EXTENSION_REGISTER_REQUEST_INTENT = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
        public static final String VIEW_EVENT_INTENT = "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL";
        public static final String REFRESH_REQUEST_INTENT = "com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST";
        public static final String EXTRA_ACTION = "action";
        public static final String EXTRA_EVENT_ID = "event_id";
    }

    public static final class Extension {
        public static final String TABLE = "extension";
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Source {
        public static final String TABLE = "source";
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Event {
        public static final String TABLE = "event";
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public interface ExtensionColumns extends BaseColumns {
        String PACKAGE_NAME = "packageName";
        String EXTENSION_KEY = "extension_key";
        String NAME = "name";
        String CONFIGURATION_ACTIVITY = "configurationActivity";
        String CONFIGURATION_TEXT = "configurationText";
        String ICON_URI = "iconLargeUri";
    }

    public interface SourceColumns extends BaseColumns {
        String PACKAGE_NAME = "packageName";
        String EXTENSION_SPECIFIC_ID = "extension_specific_id";
        String NAME = "name";
        String ENABLED = "enabled";
        String ICON_URI = "iconUri";
        String TEXT_TO_SPEECH = "textToSpeech";
        String ACTION_1 = "action_1";
    }

    public interface EventColumns extends BaseColumns {
        String SOURCE_ID = "sourceId";
        String READ_STATUS = "readStatus";
        String DISPLAY_NAME = "display_name";
        String MESSAGE = "message";
        String PERSONAL = "personal";
        String PROFILE_IMAGE_URI = "profile_image_uri";
        String IMAGE_URI = "image_uri";
        String PUBLISHED_TIME = "publishedTime";
    }
}
