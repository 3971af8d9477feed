package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import host.HostNotificationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registrationRequestRegistersExtensionAndSource() {
        HostNotificationProvider provider = Host.provider();
        Host.register();

        try (Cursor extension = provider.query(Notification.Extension.URI, null, null, null, null)) {
            assertTrue(extension.moveToFirst());
            assertEquals(CustomNotifierExtensionService.EXTENSION_KEY,
                    extension.getString(extension.getColumnIndexOrThrow(Notification.ExtensionColumns.EXTENSION_KEY)));
        }
        long sourceId = NotificationUtil.getSourceId(context, CustomNotifierExtensionService.EXTENSION_SPECIFIC_ID);
        assertNotEquals(-1L, sourceId);
        try (Cursor source = provider.query(Notification.Source.URI, null, null, null, null)) {
            assertEquals(1, source.getCount());
        }
    }
}
