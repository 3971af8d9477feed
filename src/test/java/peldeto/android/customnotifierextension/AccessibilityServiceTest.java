/*
 * Drives CustomAccessibilityService under Robolectric as Android would and checks which
 * notifications it forwards to the static listener. connect creates and connects the service, tick
 * marks a package in the TargetApplications shared preferences, and post installs that package and
 * delivers a TYPE_NOTIFICATION_STATE_CHANGED event carrying a Notification. The helpers are static
 * and package-visible because ExtensionServiceTest reuses them. A package has to be ticked before
 * its post, as the unticked com.example.other shows.
 */
package peldeto.android.customnotifierextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The accessibility service as Android runs it once the user has turned it on. */
    static CustomAccessibilityService connect() {
        CustomAccessibilityService service = Robolectric.buildService(CustomAccessibilityService.class).create().get();
        // Robolectric's create() does not call onServiceConnected, which Android calls once the
        // user enables the service, so it is called by hand.
        service.onServiceConnected();
        return service;
    }

    static void tick(String packageName) {
        // commit writes synchronously, so the tick is visible to the service as soon as this
        // returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("TargetApplications", Context.MODE_PRIVATE)
                .edit().putBoolean(packageName, true).commit();
    }

    /** Posts a notification of packageName, as the system reports it to the service. */
    static void post(CustomAccessibilityService service, String packageName, String ticker) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceActivityTest.install(packageName, packageName);
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.tickerText = ticker;
        notification.contentView = new RemoteViews(packageName, R.layout.linear);
        // The view holds a different string from the ticker, so the assertions prove that the item
        // title comes from tickerText.
        notification.contentView.setTextViewText(android.R.id.title, "ignored");
        notification.contentIntent = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW),
                PendingIntent.FLAG_IMMUTABLE);
        // A real PendingIntent names the app that created it; without this the creator would be
        // this test app rather than packageName.
        shadowOf(notification.contentIntent).setCreatorPackage(packageName);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setParcelableData(notification);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void tickedNotificationsReachTheListenerUnlessAFilterMatchesTheWholeTitle() {
        List<NotificationItem> items = new ArrayList<>();
        CustomAccessibilityService.setOnNotificationStateChangedListener(items::add);
        new TitleDBHelper(context).insert("com.example.mail", FilterPreferencesTest.row("Sale"));
        // The notifications carry no text, which a text filter then has nothing to match.
        new TextDBHelper(context).insert("com.example.mail", FilterPreferencesTest.row(".*"));
        tick("com.example.mail");
        CustomAccessibilityService service = connect();

        post(service, "com.example.mail", "Mail from Ann");
        post(service, "com.example.mail", "Sale");
        post(service, "com.example.mail", "Sale ends");
        post(service, "com.example.mail", null);
        post(service, "com.example.other", "Other app");

        // Of five posts two arrive: "Sale" is dropped because the title filter matches it whole,
        // "Sale ends" passes because "Sale" covers only its start, the null ticker is dropped, and
        // com.example.other was never ticked.
        assertEquals(2, items.size());
        assertEquals("com.example.mail", items.get(0).getPackageName());
        assertEquals(R.drawable.icon, items.get(0).getIcon());
        assertEquals("Mail from Ann", items.get(0).getTitle());
        assertEquals("Sale ends", items.get(1).getTitle());
    }
}
