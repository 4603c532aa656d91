package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.data.PushMessage;

/** Stand-in for the push SDK's download task, which no registry serves: DownloadService compiles against it. */
public class DownloadCheckTask {
    public DownloadCheckTask(DownloadService service, PushMessage message, Bundle bundle,
                             DownloadCallback callback, int timeout) {
    }

    public static boolean shouldRetry(int result) {
        return false;
    }
}
