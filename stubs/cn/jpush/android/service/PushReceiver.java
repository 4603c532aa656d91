package cn.jpush.android.service;

/** Stand-in for the push SDK's receiver, which no registry serves: DownloadService compiles against it. */
public class PushReceiver {
}
