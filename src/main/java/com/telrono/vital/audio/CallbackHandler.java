/*
 * Turns VoiceDetector's message codes into Listener calls on the handler's looper thread: 156
 * starts speech, 157 reports a level and 158 ends speech.
 */
package com.telrono.vital.audio;

import android.os.Handler;
import android.os.Message;

class CallbackHandler extends Handler {

    final VoiceDetector owner;

    CallbackHandler(VoiceDetector owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {

        if (owner.listener == null) {
            return;
        }

        switch (msg.what) {
            case 156:
                owner.listener.onSpeakStart();
                break;
            case 157:
                // The level is read when the message is handled, not when it was sent.
                owner.listener.onLevel(owner.level);
                break;
            case 158:
                owner.listener.onSpeakEnd();
                break;
        }

        super.handleMessage(msg);
    }
}
