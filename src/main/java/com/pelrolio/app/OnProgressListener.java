/*
 * Receives playback progress updates and MediaPlayer errors.
 */
package com.pelrolio.app;

import android.media.MediaPlayer;

/**
 * 监听播放进度
 */
public interface OnProgressListener {
    void onProgress(int progress);

    void onPlayError(MediaPlayer mp, int what, int extra);
}
