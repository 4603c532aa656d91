package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushMessage;

/** Stand-in for the push SDK's intent helper, which no registry serves: DownloadService compiles against it. */
public class IntentHelper {
    public static Intent createIntent(Context context, PushMessage message, boolean viaReceiver) {
        return new Intent();
    }

    public static void handleSilentTask(Context context, PushMessage message) {
    }

    public static void installApk(Context context, String filePath) {
    }
}
