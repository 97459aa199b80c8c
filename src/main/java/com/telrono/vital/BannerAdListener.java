/*
 * Receives the banner view's callbacks for the game screen, and writes a warning tagged
 * BannerAdListener to Android's log when no ad arrives.
 */
package com.telrono.vital;

import android.util.Log;

import com.baidu.mobads.AdViewListener;

/**
 * Logs what the banner AdView reports.
 */
class BannerAdListener implements AdViewListener {

    private static final String TAG = "BannerAdListener";

    final VitalCapacity activity;

    BannerAdListener(VitalCapacity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailed(String reason) {
        Log.w(TAG, "no ad: " + reason);
    }
}
