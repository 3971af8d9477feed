/*
 * Vibrates the watch through the host app for a set number of on/off cycles and turns the screen
 * off meanwhile. After the cycles' total length it posts the given Runnable on the given Handler,
 * and onStop undoes the vibration and screen state and ends the request.
 */
package peldeto.android.customnotifierextension;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

/**
 * Control extension that vibrates the watch for the configured number of
 * repeats and then runs the given Runnable.
 */
public class CustomNotifierControl extends ControlExtension{

	private final int mRepeats;
	private final int mOnDuration;
	private final int mOffDuration;
	private final Handler mHandler;
	private final Runnable mRunnable;
	public static final String ON_DURATION_DEFAULT = "200";
	public static final String OFF_DURATION_DEFAULT = "150";

	public CustomNotifierControl(Context context, String HostAppPackageName, int repeats, Handler handler, Runnable runnable) {
		super(context, HostAppPackageName);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mRepeats = repeats;
		// Durations are stored as strings in the default preferences; a non-numeric value makes
		// the constructor throw NumberFormatException.
		mOnDuration = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.preference_key_repeats_onduration), ON_DURATION_DEFAULT));
		mOffDuration = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.preference_key_repeats_offduration), OFF_DURATION_DEFAULT));
		mHandler = handler;
		mRunnable = runnable;
	}

	@Override
	public final void onStart() {
		super.onStart();
		startRequest();
		startVibrator(mOnDuration, mOffDuration, mRepeats);
		// screen off
		setScreenState(0);
		// The delay equals the full vibration length: with 2 repeats and the default durations, 2
		// × (200 + 150) = 700 ms.
		mHandler.postDelayed(mRunnable, mRepeats * (mOnDuration + mOffDuration));
	}

	@Override
	public final void onStop() {
		super.onStop();
		stopVibrator();
		// screen auto
		setScreenState(3);
		stopRequest();
	}

}
