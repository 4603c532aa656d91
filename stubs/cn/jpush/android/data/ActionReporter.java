package cn.jpush.android.data;

import android.content.Context;

/** Stand-in for the push SDK's action reporter, which no registry serves: DownloadService compiles against it. */
public class ActionReporter {
    public static void report(Context context, PushMessage message, String packageName, String data) {
    }
}
