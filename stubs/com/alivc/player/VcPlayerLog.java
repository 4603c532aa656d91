package com.alivc.player;

import android.util.Log;

/**
 * Stand-in for the Aliyun player's logger: logs through android.util.Log.
 */
public class VcPlayerLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
