/*
 * Callback that receives the NotificationItem for a notification state change.
 */
package peldeto.android.customnotifierextension;

import java.util.EventListener;

public interface OnNotificationStateChangedListener extends EventListener {
    void onNotificationStateChanged(NotificationItem item);
}
