package cn.jpush.android;

/** Stand-in for the push SDK's resource ids, which no registry serves: DownloadService compiles against it. */
public class ResourceIds {
    public static int notificationIcon = android.R.drawable.stat_sys_download_done;
}
