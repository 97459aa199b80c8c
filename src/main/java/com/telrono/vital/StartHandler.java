/*
 * Relays the start message that RKJniHelper.javaStartGame sends into a call to the activity's
 * startRecording, on this handler's looper thread.
 */
package com.telrono.vital;

import android.os.Handler;
import android.os.Message;

import com.telrono.vital.helpers.RKJniHelper;

class StartHandler extends Handler {

    final VitalCapacity activity;

    StartHandler(VitalCapacity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any other message code is ignored.
        switch (msg.what) {
            case RKJniHelper.C_PLUS_PLUS_START:
                activity.startRecording();
                break;
        }
    }
}
