/*
 * Supplies the watch host with the rows it stores at registration: one ContentValues describing
 * the extension (name, settings screen, its caption and icon) and a one-element array describing
 * its only notification source. Both methods read strings and drawables through the Context kept
 * at construction, so that Context must still be usable whenever the host asks for them.
 */
package peldeto.android.customnotifierextension;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * What the watch host registers for this extension: the extension itself and its one
 * notification source, EXTENSION_SPECIFIC_ID.
 */
public class CustomNotifierRegistrationInformation extends RegistrationInformation {
    private final Context mContext;

    public CustomNotifierRegistrationInformation(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        ContentValues values = new ContentValues();
        values.put(Notification.ExtensionColumns.NAME, mContext.getString(R.string.extension_name));
        // The settings screen is given as a class name string, so renaming or moving
        // CustomNotifierPreferenceActivity changes what gets registered.
        values.put(Notification.ExtensionColumns.CONFIGURATION_ACTIVITY, CustomNotifierPreferenceActivity.class.getName());
        values.put(Notification.ExtensionColumns.CONFIGURATION_TEXT, mContext.getString(R.string.configuration_text));
        values.put(Notification.ExtensionColumns.ICON_URI, ExtensionUtils.getUriString(mContext, R.drawable.icon_extension));
        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        ContentValues values = new ContentValues();
        // Host.sourceId in the tests looks the source up by this same constant, so events are tied
        // to this source only while the two agree.
        values.put(Notification.SourceColumns.EXTENSION_SPECIFIC_ID, CustomNotifierExtensionService.EXTENSION_SPECIFIC_ID);
        values.put(Notification.SourceColumns.NAME, mContext.getString(R.string.source_name));
        values.put(Notification.SourceColumns.ENABLED, true);
        values.put(Notification.SourceColumns.ICON_URI, ExtensionUtils.getUriString(mContext, R.drawable.icn_30x30_message_notification));
        values.put(Notification.SourceColumns.TEXT_TO_SPEECH, mContext.getString(R.string.text_to_speech));
        values.put(Notification.SourceColumns.ACTION_1, mContext.getString(R.string.action_event_1));
        // A single element means exactly one source row, which
        // registrationRequestRegistersExtensionAndSource counts.
        return new ContentValues[] {values};
    }
}
