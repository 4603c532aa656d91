/*
 * Plays one video URL on its own MediaPlayer, drawn into the SurfaceView, and keeps the controls
 * in step with it. setUrl stops and resets the player, shows the loading cover and prepares
 * asynchronously. The prepared listener then starts playback, sets the seek bar range and total
 * time, and starts the once-a-second progressTick. The state field holds a PlayState value and
 * decides what onPlayTurn and onProgressChange may do, while seekBarState keeps the ticks off the
 * thumb during a drag. Completion, errors, back and orientation changes go out to the IPlayerImpl
 * given to setPlayerController, and updateActivityOrientation resizes the view for the host's
 * orientation.
 */
package com.pelrolio.app;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Native video player layered over the web view: an android.media.MediaPlayer drawn on a
 * SurfaceView, with a top bar (back, title), a loading cover and a bottom control bar.
 */
public class TxVideoPlayer extends FrameLayout implements IControllerImpl {

    /**
     * Public so code outside the view can show or hide the loading cover; setUrl shows it and the
     * prepared listener hides it.
     */
    public RelativeLayout rl_loading;

    /**
     * The one player for the view's whole life: setUrl reuses it through reset, and since the
     * field is final, nothing recreates it after destory releases it.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity mHostActivity;
    private MainActivity mainActivity;
    /**
     * Starts as a plain IPlayerImpl, so completion, error, back and orientation calls have a
     * target before setPlayerController is called.
     */
    private IPlayerImpl playerImpl = new IPlayerImpl();
    /**
     * Null while no surface exists. setUrl attaches whatever holder is current, and surfaceCreated
     * attaches a surface that appears later.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * IDLE from setUrl until prepared; then PLAY, PAUSE or COMPLETE; STOP after stop; ERROR after
     * any failure.
     */
    private int state = PlayState.IDLE;
    private int seekBarState = SeekBarState.STOP_TRACKING;
    // The layout's own height, kept before the first resize for landscape.
    private Integer layoutHeight;

    private ImageView iv_adv;
    private TextView tv_title;
    private ImageButton btn_play;
    private SeekBar seek_bar;
    private TextView tv_current;
    private TextView tv_total;

    // Once a second while playing; the thumb is left alone while it is dragged.
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            int pos = mediaPlayer.getCurrentPosition();
            if (seekBarState == SeekBarState.STOP_TRACKING) {
                seek_bar.setProgress(pos);
            }
            tv_current.setText(Formatter.formatTime(pos));
            // The label still updates during a drag, so tv_current follows playback even while the
            // thumb is held.
            handler.postDelayed(this, 1000);
        }
    };

    public TxVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true puts the layout's views under this FrameLayout, which
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.tx_video_player, this, true);
        rl_loading = findViewById(R.id.rl_loading);
        iv_adv = findViewById(R.id.iv_adv);
        tv_title = findViewById(R.id.tv_title);
        btn_play = findViewById(R.id.btn_play);
        seek_bar = findViewById(R.id.seek_bar);
        tv_current = findViewById(R.id.tv_current);
        tv_total = findViewById(R.id.tv_total);

        SurfaceView surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Attaching here covers the case where setUrl ran before the surface existed.
                surfaceHolder = holder;
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detached so the player never draws into a destroyed surface.
                mediaPlayer.setDisplay(null);
            }
        });
        // 双击画面切换播放与暂停
        surfaceView.setOnClickListener(new com.pelrolio.app.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lone tap does nothing; only a tap that isDoubleClick accepts as the second of
                // a pair toggles playback.
                if (isDoubleClick()) {
                    onPlayTurn();
                }
            }
        });
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayTurn();
            }
        });
        findViewById(R.id.btn_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrientationChange();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerImpl.onBack();
            }
        });
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any state other than STOP_TRACKING makes progressTick leave the thumb where the
                // finger put it.
                seekBarState = SeekBarState.START_TRACKING;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user moves count; setProgress calls from progressTick arrive with
                    // fromUser false and leave the state alone.
                    seekBarState = SeekBarState.IN_PROGRESS;
                    tv_current.setText(Formatter.formatTime(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarState = SeekBarState.STOP_TRACKING;
                // The seek happens once, on release, with the thumb's final value, which is in
                // milliseconds because setMax received the duration.
                onProgressChange(seekBar.getProgress(), seekBar.getMax());
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins as soon as preparation ends, with no separate start call from
                // the host.
                mp.start();
                state = PlayState.PLAY;
                rl_loading.setVisibility(View.GONE);
                int duration = mp.getDuration();
                // The bar's range is the duration in milliseconds, so bar progress and seek
                // positions share units: a 60000 ms video gives a bar from 0 to 60000.
                seek_bar.setMax(duration);
                tv_total.setText(Formatter.formatTime(duration));
                btn_play.setImageResource(R.drawable.video_pause);
                handler.post(progressTick);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = PlayState.COMPLETE;
                handler.removeCallbacks(progressTick);
                btn_play.setImageResource(R.drawable.video_play);
                // COMPLETE lets onPlayTurn start the video again and lets onProgressChange seek.
                playerImpl.onComplete();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true keeps MediaPlayer from also calling the completion listener after
                // an error.
                onPlayError(what, extra);
                return true;
            }
        });
    }

    private void onPlayError(int what, int extra) {
        state = PlayState.ERROR;
        handler.removeCallbacks(progressTick);
        btn_play.setImageResource(R.drawable.video_play);
        // The message carries both codes, as in prefix plus what plus extra.
        playerImpl.onError(what, "播放出错：" + what + "，" + extra);
    }

    public void setmHostActivity(Activity activity) {
        mHostActivity = activity;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public void setPlayerController(IPlayerImpl impl) {
        playerImpl = impl;
    }

    /**
     * Prepares url asynchronously behind the loading cover; playback starts once it is prepared.
     */
    public void setUrl(String url) {
        // Resets the player to idle, which setDataSource requires, and drops any earlier source
        // and ticks.
        stop();
        // IDLE replaces the STOP that stop set, so onPlayTurn and onProgressChange ignore input
        // until preparation ends.
        state = PlayState.IDLE;
        rl_loading.setVisibility(View.VISIBLE);
        try {
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad URL or an unreachable source is reported through the same path as player
            // errors, with the state set to ERROR.
            onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * A file path or URI of an image shown on the loading cover until playback starts.
     */
    public void setAdvUrlPath(String path) {
        // A null or empty path clears and hides the image, so no cover from an earlier video
        // remains.
        if (TextUtils.isEmpty(path)) {
            iv_adv.setImageDrawable(null);
            iv_adv.setVisibility(View.GONE);
        } else {
            iv_adv.setImageURI(Uri.parse(path));
            iv_adv.setVisibility(View.VISIBLE);
        }
    }

    public boolean isPlaying() {
        // Only the PLAY state counts; a paused, completed or preparing player reports false.
        return state == PlayState.PLAY;
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public void seekTo(long msec) {
        // The long is truncated to int for MediaPlayer.
        mediaPlayer.seekTo((int) msec);
    }

    /**
     * Safe in every state: reset also cancels a preparation under way.
     */
    public void stop() {
        handler.removeCallbacks(progressTick);
        mediaPlayer.reset();
        state = PlayState.STOP;
        btn_play.setImageResource(R.drawable.video_play);
    }

    public void destory() {
        handler.removeCallbacks(progressTick);
        // After this, the view cannot play again, because mediaPlayer is final and is never
        // recreated.
        mediaPlayer.release();
    }

    /**
     * Full height in landscape, the layout's own height in portrait; then the host places the
     * player for the new orientation.
     */
    public void updateActivityOrientation() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Captured on the first call only, before any change, so the portrait height survives: a
        // 600 px layout becomes MATCH_PARENT in landscape and returns to 600 in portrait.
        if (layoutHeight == null) {
            layoutHeight = params.height;
        }
        int orientation = OrientationUtil.getOrientation(mHostActivity);
        params.height = orientation == OrientationUtil.HORIZONTAL
                ? ViewGroup.LayoutParams.MATCH_PARENT : layoutHeight;
        setLayoutParams(params);
        // The host hears of the orientation only after the resize, so it places a player that
        // already has its new height.
        playerImpl.onScreen(orientation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, back is consumed and goes no further; in portrait it falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && OrientationUtil.getOrientation(mHostActivity) == OrientationUtil.HORIZONTAL) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayTurn() {
        // IDLE, STOP and ERROR fall through both branches, so a tap before preparation or after a
        // failure does nothing.
        if (state == PlayState.PLAY) {
            mediaPlayer.pause();
            state = PlayState.PAUSE;
            handler.removeCallbacks(progressTick);
            btn_play.setImageResource(R.drawable.video_play);
        } else if (state == PlayState.PAUSE || state == PlayState.COMPLETE) {
            // Also used after COMPLETE, where MediaPlayer.start plays the video again.
            mediaPlayer.start();
            state = PlayState.PLAY;
            // Restarts the progress chain that pause or completion removed.
            handler.post(progressTick);
            btn_play.setImageResource(R.drawable.video_pause);
        }
    }

    @Override
    public void onProgressChange(int pos, int duration) {
        // A seek is accepted only once a source is prepared; in IDLE, STOP or ERROR the request is
        // dropped.
        if (state == PlayState.PLAY || state == PlayState.PAUSE || state == PlayState.COMPLETE) {
            mediaPlayer.seekTo(pos);
            tv_current.setText(Formatter.formatTime(pos));
        }
    }

    @Override
    public void onOrientationChange() {
        // Only asks the host activity for the other orientation; updateActivityOrientation does
        // the resizing separately.
        OrientationUtil.changeOrientation(mHostActivity);
    }
}
