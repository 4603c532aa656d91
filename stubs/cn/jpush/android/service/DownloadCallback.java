package cn.jpush.android.service;

/** Stand-in for the push SDK's download callback, which no registry serves: DownloadService compiles against it. */
public class DownloadCallback {
    public DownloadCallback(DownloadService service, boolean urgent, int notId) {
    }
}
