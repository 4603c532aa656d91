package cn.jpush.android.data;

/** Stand-in for the push SDK's rich message, which no registry serves: DownloadService compiles against it. */
public class RichPushMessage extends PushMessage {
    public boolean hasReportData;
    public String reportData;
    public String packageName;
    public String timeWindowStart;
    public String timeWindowEnd;
    public boolean showNotification;
    public boolean installDirectly;
}
