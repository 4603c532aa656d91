/*
 * Plays one audio source on a single MediaPlayer for a bound client and reports its position to an
 * OnProgressListener once a second while playing. The client reaches the service through
 * MsgBinder.getService. It must call setOnProgressListener and initParam before playMusic, then
 * drives playback with StartMusic, PauseMusic, FastMusic, BackMusic and seekTo. The prepared flag
 * is set by playMusic and cleared by playError, and it gates every playback call so none reaches
 * the player before a source is loaded. The progressTick chain on the main-thread handler is
 * stopped on pause, completion, error, a new playMusic and destruction.
 */
package com.pelrolio.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Bound audio player service for audioPlayerActivity: plays one lesson on a MediaPlayer and
 * reports its position once a second while playing.
 */
public class PlayerService extends Service {

    /**
     * Step of FastMusic and BackMusic in milliseconds: from 5000 ms, BackMusic goes to max(-5000,
     * 0) = 0, and FastMusic then goes to 10000, capped at the duration.
     */
    private static final int SKIP_MSEC = 10000;

    private final MsgBinder binder = new MsgBinder();
    /**
     * Main looper, so every progress callback reaches the listener on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private OnProgressListener onProgressListener;
    private Uri uri;
    private Context context;
    // True once the source is prepared, until an error.
    private boolean prepared = false;

    /**
     * Reports the position, then reposts itself after 1000 ms until a removeCallbacks call ends
     * the chain; it reads onProgressListener, so the listener must be set before playback starts.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            onProgressListener.onProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Returned from onBind, so a client in the same process can cast the IBinder and call this
     * instance directly.
     */
    public class MsgBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playError(what, extra);
                return true;
            }
        });
        // Completion only stops the ticks; prepared stays true, so StartMusic can start the player
        // again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    /**
     * Only stores the source; nothing loads until playMusic, which reads both fields.
     */
    public void initParam(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    /**
     * Prepares synchronously, so audioDuration() is known on return, then starts.
     */
    public void playMusic() {
        // The tick goes first so it never reads a player being reset; reset returns the player to
        // idle from any state, which setDataSource requires.
        handler.removeCallbacks(progressTick);
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(context, uri);
            // Any failure here is reported as an unknown I/O error through playError, which also
            // clears a prepared flag left over from an earlier source.
            mediaPlayer.prepare();
        } catch (Exception e) {
            playError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        prepared = true;
        StartMusic();
    }

    /**
     * Shared path for player errors and failed loads: later playback calls do nothing, the ticks
     * stop, and the codes go to the listener together with the player.
     */
    private void playError(int what, int extra) {
        prepared = false;
        handler.removeCallbacks(progressTick);
        onProgressListener.onPlayError(mediaPlayer, what, extra);
    }

    /**
     * Returns 0 before any successful load and after an error, so the client can show a zero
     * length.
     */
    public int audioDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    public void PauseMusic() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Removed even when nothing was playing, so a pause always ends the progress reports.
        handler.removeCallbacks(progressTick);
    }

    public void StartMusic() {
        if (prepared) {
            mediaPlayer.start();
            // Removing before posting keeps a single tick chain when StartMusic is called while
            // the player is already running.
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        }
    }

    public void FastMusic() {
        if (prepared) {
            // At duration 3725000 and position 3720000, the target is min(3730000, 3725000) =
            // 3725000.
            mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + SKIP_MSEC,
                    mediaPlayer.getDuration()));
        }
    }

    public void BackMusic() {
        if (prepared) {
            mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - SKIP_MSEC, 0));
        }
    }

    @Override
    public void onDestroy() {
        // The ticks stop before release so none reads a released player.
        handler.removeCallbacks(progressTick);
        mediaPlayer.release();
        super.onDestroy();
    }
}
