package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;

/** Stand-in for the push SDK's download handler, which no registry serves: DownloadService compiles against it. */
public class DownloadHandler extends Handler {
    public DownloadHandler(DownloadService service, Context context) {
    }
}
