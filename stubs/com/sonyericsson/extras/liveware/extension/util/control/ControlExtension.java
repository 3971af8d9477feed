/*
 * Stand-in for the watch maker's extension library, which no registry serves: a control on the
 * watch, driven by broadcasts to the host app's package.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;

public abstract class ControlExtension {
    public static final String START_REQUEST_INTENT = "com.sonyericsson.extras.aef.control.START_REQUEST";
    public static final String STOP_REQUEST_INTENT = "com.sonyericsson.extras.aef.control.STOP_REQUEST";
    public static final String VIBRATE_INTENT = "com.sonyericsson.extras.aef.control.VIBRATE";
    public static final String STOP_VIBRATE_INTENT = "com.sonyericsson.extras.aef.control.STOP_VIBRATE";
    public static final String SET_SCREEN_STATE_INTENT = "com.sonyericsson.extras.aef.control.SET_SCREEN_STATE";
    public static final String EXTRA_AEA_PACKAGE_NAME = "aea_package_name";
    public static final String EXTRA_ON_DURATION = "on_duration";
    public static final String EXTRA_OFF_DURATION = "off_duration";
    public static final String EXTRA_REPEATS = "repeats";
    public static final String EXTRA_SCREEN_STATE = "screen_state";

    private final Context mContext;
    private final String mHostAppPackageName;
    private boolean mStarted;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public final void start() {
        mStarted = true;
        onStart();
    }

    /** Ends a started control through onStop; a control never started sends nothing. */
    public final void destroy() {
        if (mStarted) {
            mStarted = false;
            // Destroy ends in onStop in this stub, unlike the Sony library, whose destroy calls
            // onDestroy.
            onStop();
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    protected void startRequest() {
        sendToHostApp(new Intent(START_REQUEST_INTENT));
    }

    protected void stopRequest() {
        sendToHostApp(new Intent(STOP_REQUEST_INTENT));
    }

    protected void startVibrator(int onDuration, int offDuration, int repeats) {
        sendToHostApp(new Intent(VIBRATE_INTENT).putExtra(EXTRA_ON_DURATION, onDuration)
                .putExtra(EXTRA_OFF_DURATION, offDuration).putExtra(EXTRA_REPEATS, repeats));
    }

    protected void stopVibrator() {
        sendToHostApp(new Intent(STOP_VIBRATE_INTENT));
    }

    protected void setScreenState(int state) {
        sendToHostApp(new Intent(SET_SCREEN_STATE_INTENT).putExtra(EXTRA_SCREEN_STATE, state));
    }

    private void sendToHostApp(Intent intent) {
        intent.putExtra(EXTRA_AEA_PACKAGE_NAME, mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        // The broadcast is sent without a receiver permission in this stub, unlike the Sony
        // library, which requires the host app's permission on it.
        mContext.sendBroadcast(intent);
    }
}
