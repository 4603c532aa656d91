package com.aliyun.vodplayer.media;

/**
 * Stand-in for the Aliyun VOD player interface: only the listener types the app implements.
 */
public interface IAliyunVodPlayer {
    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnPreparedListener {
        void onPrepared();
    }
}
