package cn.jpush.android.data;

import android.content.Context;

/** Stand-in for the push SDK's time window check, which no registry serves: DownloadService compiles against it. */
public class TimeWindowChecker {
    public static boolean isInWindow(String start, String end, Context context) {
        return false;
    }
}
