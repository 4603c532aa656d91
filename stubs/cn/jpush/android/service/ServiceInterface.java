package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

/** Stand-in for the push SDK's service interface, which no registry serves: DownloadService compiles against it. */
public class ServiceInterface {
    public static void executeTask(Context context, PushMessage message) {
    }

    public static void reportAction(String messageId, int code, Context context) {
    }
}
