/*
 * Stand-in for the watch maker's extension library, which no registry serves: resource URIs and
 * what the host says of itself in the intent that opens the extension's settings.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

public final class ExtensionUtils {
    /** Boolean extra the host puts on the settings intent when it keeps an event history. */
    public static final String EXTRA_SUPPORTS_HISTORY = "supports_history";

    private ExtensionUtils() {
    }

    public static boolean supportsHistory(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SUPPORTS_HISTORY, false);
    }

    /**
     * The android.resource URI of one of this package's resources, which the host can open.
     */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }
}
