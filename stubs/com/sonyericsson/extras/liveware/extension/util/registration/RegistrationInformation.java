/*
 * Stand-in for the watch maker's extension library, which no registry serves: what an extension
 * hands over to be registered with the watch host.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    /** The extension's row, in Notification.ExtensionColumns. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /** One row per notification source, in Notification.SourceColumns. */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}
