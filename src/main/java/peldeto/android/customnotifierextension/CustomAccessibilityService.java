/*
 * Watches notification-state accessibility events. For a notification with ticker text whose
 * package is enabled in the "TargetApplications" preferences, it builds a NotificationItem from
 * the texts set on its content view and hands it to the single static listener, unless a title or
 * text regex filter for that package matches. The text pieces are read by reflection from the
 * RemoteViews' internal mActions list, and the ids that pick out title and text come from the
 * platform's internal id class at construction. Any failure while handling an event is swallowed
 * and logged only in debug builds.
 */
package peldeto.android.customnotifierextension;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

public class CustomAccessibilityService extends AccessibilityService {

	/**
	 * Static, so it is shared by every instance of this service; it stays null until the extension
	 * service registers itself.
	 */
	private static OnNotificationStateChangedListener mOnNotificationStateChangedListener;
	/**
	 * View ids from the platform's internal id class, used as keys into the map from
	 * getTextActions to pick out the title and the text.
	 */
	private final int mTitleResourceID;
	private final int mTextResourceID;
	/**
	 * Passed as notificationTimeout, so events of this type reach the service at most about once
	 * per 80 ms.
	 */
	private static final int NOTIFICATION_TIMEOUT_MILLIS = 80;
	/**
	 * Maps a package name to a boolean; a package with no entry counts as not targeted. It is only
	 * opened in onServiceConnected, so events need a connected service.
	 */
	private SharedPreferences mTargetApplications;

	public CustomAccessibilityService() {
		final Class<?> clazz = getR_ID_Class();
		mTitleResourceID = getStaticFieldValue(clazz, "title");
		mTextResourceID = getStaticFieldValue(clazz, "text");
	}

	/**
	 * 通知の状態が変更された場合のリスナーを設定します。
	 * このリスナーには、通知情報などが設定されます。
	 * 1つのリスナーを複数のReceiverで共有できはしますが推奨しません。
	 */
	public static final void setOnNotificationStateChangedListener(OnNotificationStateChangedListener listener) {
		// Replaces any earlier listener, so only the last registered one receives items.
		mOnNotificationStateChangedListener = listener;
	}

	public static final void removeOnNotificationStateChangedListener() {
		mOnNotificationStateChangedListener = null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onServiceConnected() {
    	mTargetApplications = getSharedPreferences("TargetApplications", Context.MODE_PRIVATE);
    	AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = NOTIFICATION_TIMEOUT_MILLIS;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    	try {
			switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				Notification notification = (Notification)event.getParcelableData();
				if (notification.tickerText != null) {
			        PendingIntent pendingintent = notification.contentIntent;
			        // Without a content intent the package is the one that posted the notification.
			        String targetPackageName = (pendingintent == null) ? event.getPackageName().toString() : pendingintent.getTargetPackage();
					boolean isTarget = mTargetApplications.getBoolean(targetPackageName, false);
					if (isTarget) {
						TreeMap<Integer, String> textActions = getTextActions(notification.contentView);
						NotificationItem notificationItem = getNotificationItem(targetPackageName, notification.icon, notification.tickerText, textActions);
						boolean isExclude = isExclude(targetPackageName, notificationItem);
						if (! isExclude) {
							sendAnnounce(this, notificationItem);
						}
					}
				}
				break;

			default:
				break;
			}
    	} catch (Exception ex) {
       		// Any exception in the chain above drops the event. This covers a missing content
       		// view, a failed reflection read, a null title reaching a filter and an invalid regex.
       		if (BuildConfig.DEBUG)
        		Log.d(CustomNotifierExtensionService.LOG_TAG, "onAccessibilityEvent Error " + ex.getMessage());
    	}
    }

    @Override
    public void onInterrupt() {
    }

    private final void sendAnnounce(Context context, NotificationItem notificationItem) {
		// Without a registered listener the item is dropped silently.
		if (mOnNotificationStateChangedListener != null) {
			mOnNotificationStateChangedListener.onNotificationStateChanged(notificationItem);
		}
   }

    /**
     * Title filters are checked first, so text filters are only read from the database when no
     * title filter matched.
     */
    private final boolean isExclude(String packageName, NotificationItem notificationItem) {
    	boolean isTitleExclude = isTitleExclude(packageName, notificationItem.getTitle());
    	if (isTitleExclude) {
    		return true;
    	}
    	boolean isTextExclude = isTextExclude(packageName, notificationItem.getText());
    	if (isTextExclude) {
    		return true;
    	}
    	return false;
    }

    private final boolean isTitleExclude(String packageName, String msg) {
		TitleDBHelper helper = new TitleDBHelper(this);
		FilterRowBase[] rows = helper.getRows(packageName);
    	for (FilterRowBase row : rows) {
    		// String.matches needs the whole title to match: the regex ".*sale.*" excludes "Big
    		// sale today", while "sale" alone does not.
    		if (msg.matches(row.Regex)) {
    			return true;
    		}
    	}
		return false;
    }

    private final boolean isTextExclude(String packageName, String msg) {
		TextDBHelper helper = new TextDBHelper(this);
		FilterRowBase[] rows = helper.getRows(packageName);
    	for (FilterRowBase row : rows) {
    		// A notification with no text has nothing for a text filter to match.
    		if (msg != null && msg.matches(row.Regex)) {
    			return true;
    		}
    	}
		return false;
    }

    private final NotificationItem getNotificationItem(String packageName, int icon, CharSequence tickerText, final TreeMap<Integer, String> textActions) {
		String title = textActions.get(mTitleResourceID);
		String text = textActions.get(mTextResourceID);
		Set<Integer> set = textActions.keySet();
		// Whenever any setText action was captured, the text becomes all captured strings, title
		// included. They are joined in ascending view-id order, each followed by a space: ids 5 to
		// "Alice" and 9 to "Hi" give "Alice Hi ".
		if (set.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i : set) {
				builder.append(textActions.get(i)).append(" ");
			}
			text = builder.toString();
		}
		// With no title action, the ticker text becomes the title; the caller has already checked
		// that it is non-null.
		return (title == null) ? new NotificationItem(packageName, icon, tickerText.toString(), text) : new NotificationItem(packageName, icon, title, text);
    }


    private final TreeMap<Integer, String> getTextActions(RemoteViews contentView) {
    	TreeMap<Integer, String> textActions = new TreeMap<Integer, String>();
    	final ArrayList<Object> actions = getActions(contentView);
    	if (actions == null) {
    		return textActions;
    	}
    	for (Object action : actions) {
    		try {
	    		// An action class without a methodName field yields null here and is skipped.
	    		final String methodName = getFieldValue(action, "methodName");
	    		if ("setText".equals(methodName)) {
	    			try {
	    				// getFieldValue returns null for a field it cannot read, so a missing
	    				// viewId throws when unboxed to int, and a non-String value fails the
	    				// String assignment. Either case sends control to the fallback below.
	    				final int viewId = getFieldValue(action, "viewId");
	    				final String text = getFieldValue(action, "value");
						textActions.put(viewId, text);
	    			} catch (Exception ex) {
	    				// The fallback reads a field named INT as the view id and takes value
	    				// through toString, which also accepts non-String text.
	    				final int viewId = getFieldValue(action, "INT");
	    				final Object value = getFieldValue(action, "value");
	    				textActions.put(viewId, value.toString());
	    			}
	    		}
    		} catch (Exception ex) {
    			// One unreadable action makes the whole result empty rather than partial, so the
    			// title falls back to the ticker text.
    			textActions.clear();
    			break;
    		}
    	}
    	return textActions;
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
     */
    private <E> E getFieldValue(Object object, String fieldName) {
    	return getFieldValue(object, object.getClass(), fieldName);
    }

    private final <E> E getStaticFieldValue(Class<?> clazz, String fieldName) {
    	return getFieldValue(null, clazz, fieldName);
    }

	/**
	 * Returns null when the class is null, the field is missing or the read fails; a caller
	 * storing the result into an int then throws on unboxing.
	 */
	private <E> E getFieldValue(Object object, Class<?> clazz, String fieldName) {
		E result = null;
		try {
	    	Field field = clazz.getDeclaredField(fieldName);
	        field.setAccessible(true);
	    	@SuppressWarnings("unchecked")
			E value = (E)field.get(object);
	    	result = value;
		} catch (Exception ignored) {
		}
    	return result;
	}

    @SuppressWarnings("unchecked")
	private ArrayList<Object> getActions(RemoteViews contentView) {
    	ArrayList<Object> result = null;
    	try {
	        // A null contentView throws inside the try, so it also yields null, and getTextActions
	        // then returns an empty map.
	        Field field = contentView.getClass().getDeclaredField("mActions");
	        field.setAccessible(true);
	        result = (ArrayList<Object>)field.get(contentView);
		} catch (Exception ignored) {
		}
    	return result;
    }

    private final Class<?> getR_ID_Class() {
		Class<?> clazz = null;
		try {
			// Scans the nested classes of the internal R class for the one named "id"; the result
			// is null if either class is missing.
			final Class<?> rClass = Class.forName("com.android.internal.R");
			Class<?>[] clazzes = rClass.getClasses();
			for (Class<?> c : clazzes) {
				if ("id".equals(c.getSimpleName())) {
					clazz = c;
					break;
				}
			}
		} catch (ClassNotFoundException ignored) {
		}
		return clazz;
	}
}
