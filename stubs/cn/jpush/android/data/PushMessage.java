package cn.jpush.android.data;

import java.io.Serializable;

/** Stand-in for the push SDK's message, which no registry serves: DownloadService compiles against it. */
public class PushMessage implements Serializable {
    public boolean readyToRun;
    public String messageId;
    public String title;
    public String notificationStyle;
    public int downloadStatus;
    public boolean skipDownload;
    public boolean reportDownloadStart;

    public boolean useSound() {
        return false;
    }

    public boolean isRichPush() {
        return false;
    }

    public boolean isSilentTask() {
        return false;
    }

    public boolean isDirectNotification() {
        return false;
    }

    public String getFilePath() {
        return null;
    }
}
