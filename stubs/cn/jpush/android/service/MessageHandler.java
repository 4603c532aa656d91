package cn.jpush.android.service;

import android.os.Handler;

/** Stand-in for the push SDK's message handler, which no registry serves: DownloadService compiles against it. */
public class MessageHandler extends Handler {
    public MessageHandler(DownloadService service) {
    }
}
