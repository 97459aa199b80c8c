/*
 * Static bridge to the native game code: javaStartGame posts a start message to the handler given
 * to init, and the native methods are how Java calls into C++.
 */
package com.telrono.vital.helpers;

import android.os.Handler;

public class RKJniHelper {

    public static final int C_PLUS_PLUS_START = 1;
    private static Handler handler = null;

    public static void init(Handler handler) {
        RKJniHelper.handler = handler;
    }

    public static void javaStartGame() {
        // init must have run first, or handler is still null.
        handler.sendEmptyMessage(C_PLUS_PLUS_START);
    }

    // java调用C++方法
    public static native void javaSendValue(float value);

    // java调用C++方法
    public static native void javaExitApp();

}
