package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.jpush.android.data.PushMessage;

/** Stand-in for the push SDK's notification builder, which no registry serves: DownloadService compiles against it. */
public class NotificationBuilder {
    public static int getNotificationId(PushMessage message, int kind) {
        return 0;
    }

    public static Notification buildNotification(Context context, int notId, Intent intent,
                                                 PushMessage message, boolean useSound, boolean viaPostActivity) {
        return null;
    }

    public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
        return new HashMap<String, Integer>();
    }
}
