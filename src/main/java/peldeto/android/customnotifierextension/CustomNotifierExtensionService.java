/*
 * Receives NotificationItems from the accessibility service through a listener registered in
 * onCreate and, while the is-active preference is on, turns each into a notification event for the
 * smart watch host. Each item may get its app icon rendered to a PNG file, is converted to
 * ContentValues and is held in mEventValues until mAutoRunnable inserts it. That happens at once
 * when repeats is zero, or after a CustomNotifierControl finishes vibrating. Only one event is
 * pending at a time, as a new item flushes the previous one first. Watch actions delete one event
 * or all of them.
 */
package peldeto.android.customnotifierextension;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Notification extension that forwards notifications of other applications
 * to the smart watch.
 */
public class CustomNotifierExtensionService extends ExtensionService {

    public static final String EXTENSION_KEY = "peldeto.android.customnotifierextension.key";
    public static final String LOG_TAG = "CustomNotifierExtension";
    public static final String EXTENSION_SPECIFIC_ID = "EXTENSION_SPECIFIC_ID_CUSTOMNOTIFIER";
    /**
     * Host app
     */
    private static final String HOST_APP_PACKAGE_NAME = "com.sonyericsson.extras.smartwatch";
    private static final String REPEATS_DEFAULT = "2";
    private CustomNotifierControl mControl;
    private ContentValues mEventValues;
    /**
     * 通知を受け取った時の実行するリスナーです。
     */
	private final OnNotificationStateChangedListener notificationStateChangedListener = new OnNotificationStateChangedListener() {
		@Override
		public void onNotificationStateChanged(NotificationItem notificationItem) {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomNotifierExtensionService.this);
			final boolean isActive = sharedPreferences.getBoolean(CustomNotifierExtensionService.this.getString(R.string.preference_key_is_active), false);
			if (isActive) {
				CustomNotifierExtensionService.this.addData(notificationItem);
			}
		}
	};

	/**
	 * 遅延処理を実行するハンドラーです。
	 */
	private Handler mHandler = new Handler();

	/**
	 * 通知イベントを登録する処理を含むRunnableです。
	 */
	private final Runnable mAutoRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mControl != null) {
					mControl.destroy();
					mControl = null;
				}
				getContentResolver().insert(Notification.Event.URI, mEventValues);
				mEventValues = null;
				stopSelfCheck();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to insert event", e);
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "Failed to insert event, is Live Ware Manager installed?", e);
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to insert event", e);
			}
		}
	};

	private final int APP_ICON_WIDTH = 28;
	private final int APP_ICON_HEIGHT = 30;

    public CustomNotifierExtensionService() {
        super(EXTENSION_KEY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is static on the accessibility service, so this instance receives
        // notifications only from here on, and a later instance replaces it.
        CustomAccessibilityService.setOnNotificationStateChangedListener(notificationStateChangedListener);
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A sticky restart delivers no intent.
    	final String controlAction = (intent == null) ? null : intent.getAction();
    	// Control intents from the host are answered with START_STICKY without reaching the base
    	// class; every other intent, including a null one, goes to super.
    	if ("com.sonyericsson.extras.aef.control.START".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.STOP".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.RESUME".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.PAUSE".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.ERROR".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.KEY_EVENT".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.TOUCH_EVENT".equals(controlAction)
    			|| "com.sonyericsson.extras.aef.control.SWIPE_EVENT".equals(controlAction)) {
    		return START_STICKY;
    	}

    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Control extensions are not created by this service.
     *
     * @return null
     */
    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {
        // The vibration control is built directly in addData rather than through this factory.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    /**
     * Add the notification as an event on the database of SW.
     *
     * @param notificationItem
     */
    private void addData(NotificationItem notificationItem) {
    	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Icon storage is on only when the "use_application_icon" preference is true; otherwise
    	// the event gets no image URI.
    	final boolean useAppIcon = sharedPreferences.getBoolean("use_application_icon", false);
    	String imageUri = null;
    	if (useAppIcon) {
	        final String packageName = notificationItem.getPackageName();
	        final int icon = notificationItem.getIcon();
    		imageUri = storeIconToFile(packageName, icon);
    	}
    	// An event still waiting for its vibration to end is inserted now, before its values and
    	// control are replaced.
    	if (mControl != null || mEventValues != null) {
    		mHandler.removeCallbacks(mAutoRunnable);
    		mAutoRunnable.run();
    	}
        mEventValues = getEventValues(imageUri, notificationItem);
    	final int repeats = getRepeats();
    	// With zero repeats there is no vibration, and the insert is posted to run on the handler
    	// right away. Otherwise the control posts mAutoRunnable itself once its vibration time has
    	// passed.
    	if (repeats == 0) {
    		mHandler.postDelayed(mAutoRunnable, 0L);
    	} else {
    		mControl = new CustomNotifierControl(this, HOST_APP_PACKAGE_NAME, repeats, mHandler, mAutoRunnable);
    		mControl.start();
    	}
    }

    private ContentValues getEventValues(String icon, NotificationItem notificationItem) {
        final long now = System.currentTimeMillis();
        ContentValues result;
        // A result of -1 is treated as failure: the method logs and returns null values.
        final long id = NotificationUtil.getSourceId(this, EXTENSION_SPECIFIC_ID);
        if (id == -1L) {
            Log.e(LOG_TAG, "Failed to insert data");
            result = null;
        } else {
        	final String profileImage = ExtensionUtils.getUriString(this, R.drawable.widget_default_userpic_bg);
            result = new ContentValues();
            result.put(Notification.EventColumns.READ_STATUS, false);
            result.put(Notification.EventColumns.DISPLAY_NAME, notificationItem.getTitle());
            result.put(Notification.EventColumns.MESSAGE, notificationItem.getText());
            result.put(Notification.EventColumns.PERSONAL, 0);
            result.put(Notification.EventColumns.PROFILE_IMAGE_URI, profileImage);
            result.put(Notification.EventColumns.PUBLISHED_TIME, now);
            result.put(Notification.EventColumns.SOURCE_ID, id);
            if (icon != null) {
                result.put(Notification.EventColumns.IMAGE_URI, "file://" + icon);
            }
        }
        return result;
    }

    private final int getRepeats() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String keyName = getString(R.string.preference_key_repeats);
		// Stored as a string; a non-numeric value throws NumberFormatException from parseInt,
		// which propagates out of addData.
		final String repeatsString = sharedPreferences.getString(keyName, REPEATS_DEFAULT);
		return Integer.parseInt(repeatsString);
    }

    private final String storeIconToFile(String packageName, int icon) {
    	FileOutputStream fos = null;
    	Bitmap bitmap = null;
        // The name combines package and resource id, so package "a.b" with icon 17 is stored as
        // "a.b_17.png", and later notifications with the same icon overwrite that file.
        final String iconFileName = packageName + "_" + icon + ".png";
        try {
			// The icon id belongs to the posting package, so its resources are reached through a
			// restricted package context.
			final Context context = createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
			final Resources resources = context.getResources();
			final Drawable notificationDrawable = resources.getDrawable(icon);
			bitmap = getBitmap(notificationDrawable);
            fos = openFileOutput(iconFileName, Context.MODE_WORLD_READABLE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
       } catch (Exception ex) {
    	   Log.e(LOG_TAG, "Failed to store to device", ex);
       } finally {
    	   try {
	   			// Recycling happens whether or not compress ran, and the stream is flushed and
	   			// closed only if it was opened.
	   			if (bitmap != null && ! bitmap.isRecycled()) {
	   				bitmap.recycle();
	   			}
	   			if (fos != null) {
	   				fos.flush();
	   				fos.close();
	   			}
    	   } catch (Exception ex) {
    		   Log.e(LOG_TAG, "Failed to store to device", ex);
    	   }
       }
       // The path is returned in every case, including when loading or writing failed above.
       final File cacheFilePath = getFileStreamPath(iconFileName);
       return cacheFilePath.getAbsolutePath();
    }

	public final Bitmap getBitmap(Drawable drawable) {
        // The bitmap spans the watch control's width and is 30 px high; the icon is drawn only
        // into the left 28 × 30 px.
        final int dispWidth = getResources().getDimensionPixelSize(R.dimen.smart_watch_control_width);
		final Bitmap bitmap = Bitmap.createBitmap(dispWidth, APP_ICON_HEIGHT, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, APP_ICON_WIDTH, APP_ICON_HEIGHT);
		drawable.draw(canvas);
		return bitmap;
	}

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.ExtensionService#onViewEvent
     * (android.content.Intent)
     */
	@Override
	protected void onViewEvent(Intent intent) {
		final String action = intent.getStringExtra(Notification.Intents.EXTRA_ACTION);
		// Defaults to -1 when the host sent no event id; action_2 does not use the id.
		final int eventId = intent.getIntExtra(Notification.Intents.EXTRA_EVENT_ID, -1);
		// Only these two action names do anything; any other action is ignored.
		if ("action_1".equals(action)) {
			doAction1(eventId);
		} else if ("action_2".equals(action)) {
			doAction2(eventId);
		}
	}

	/**
	 * Refresh request. Nothing to refresh.
	 * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#onRefreshRequest()
	 */
	@Override
	protected void onRefreshRequest() {
	}

	/**
	 * Delete item in the database.
	 * @param eventId
	 */
	public void doAction1(int eventId) {
        Log.d(LOG_TAG, "doAction1 event id: " + eventId);

		// eventId is an int, so the where clause holds only a number, for example "_id = 42".
		String where = Notification.EventColumns._ID + " = " + eventId;
		NotificationUtil.deleteEvents(this, where, null);
		Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();

	}


	/**
	 * Delete all items of this extension in the database.
	 * @param eventId
	 */
	public void doAction2(int eventId) {
        Log.d(LOG_TAG, "doAction2 event id: " + eventId);
		// Removes every event this extension stored, whatever eventId is.
		NotificationUtil.deleteAllEvents(this);
		Toast.makeText(this, R.string.clear_success, Toast.LENGTH_SHORT).show();
	}

    @Override
    public void onRegisterResult(boolean success) {
        super.onRegisterResult(success);
        Log.d(LOG_TAG, "onRegisterResult");
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new CustomNotifierRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }

}
