/*
 * Tests audioPlayerActivity together with PlayerService under Robolectric, with a shadow
 * MediaPlayer that knows one lesson URL of length LENGTH. setUp records the service's player and
 * binds the service before each test builds the activity through open. runFor advances the main
 * looper's clock so the once-a-second progress ticks run. The tests cover the lesson texts, the
 * playback controls, seek bar dragging, the error dialog and the back key.
 */
package com.pelrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private static final String URL = "http://primary.media.example/lesson1.mp3";
    /**
     * 3725000 ms is 3725 s, or 1 h 2 min 5 s, which the activity shows as 01:02:05.
     */
    private static final int LENGTH = 3725000;

    // The service's MediaPlayer, the only one created.
    private MediaPlayer media;

    @Before
    public void setUp() {
        // Set before bindPlayerService creates the service, so the listener sees the player that
        // onCreate makes.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media = mediaPlayer);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        AppLauncher.bindPlayerService();
    }

    private static audioPlayerActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), audioPlayerActivity.class)
                .putExtra("CHOOSE_URL", url)
                .putExtra("LESSON_NAME", "第一课");
        audioPlayerActivity activity = Robolectric.buildActivity(audioPlayerActivity.class, intent).setup().get();
        // runFor(0) runs only work already due, such as the service connection and the first tick.
        runFor(0);
        return activity;
    }

    private static void runFor(long msec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    private static String text(audioPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensLessonAndFollowsPlayback() {
        audioPlayerActivity activity = open(URL);
        assertEquals("您正在收听的课件是：第一课", text(activity, R.id.audio_lesson_name));
        assertEquals("01:02:05", text(activity, R.id.duration));
        assertTrue(media.isPlaying());

        // Ticks run at 0, 1000, 2000 and 3000 ms; the last reads about 3000 ms, shown as 00:00:03,
        // and 3500 ms stops short of the 4000 ms tick.
        runFor(3500);
        assertEquals("00:00:03", text(activity, R.id.curduration));
        int progress = audioPlayerActivity.audioSeekBar.getProgress();
        assertTrue(progress >= 3000 && progress < 4000);
    }

    @Test
    public void playPauseFastBackAndDragControlPlayback() {
        audioPlayerActivity activity = open(URL);
        ImageButton play = activity.findViewById(R.id.btnPlay);
        play.performClick();
        assertFalse(media.isPlaying());
        assertEquals(R.drawable.video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(media.isPlaying());
        assertEquals(R.drawable.video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        runFor(5000);
        // After 5000 ms of playback, back goes to max(5000 - 10000, 0) = 0, and fast then goes to
        // 0 + 10000.
        activity.findViewById(R.id.btnBack).performClick();
        runFor(0);
        assertEquals(0, media.getCurrentPosition());
        activity.findViewById(R.id.btnFast).performClick();
        runFor(0);
        assertEquals(10000, media.getCurrentPosition());

        SeekBar bar = audioPlayerActivity.audioSeekBar;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The assertions expect a drag to pause playback and its release to seek and resume.
        drag.onStartTrackingTouch(bar);
        assertFalse(media.isPlaying());
        drag.onProgressChanged(bar, LENGTH - 5000, true);
        drag.onStopTrackingTouch(bar);
        runFor(0);
        assertTrue(media.isPlaying());
        assertEquals(LENGTH - 5000, media.getCurrentPosition());

        // From LENGTH - 5000, a 10 s skip would pass the end, so FastMusic clamps to LENGTH.
        activity.findViewById(R.id.btnFast).performClick();
        runFor(0);
        assertEquals(LENGTH, media.getCurrentPosition());
    }

    @Test
    public void unreadableSourceShowsStoppedDialog() {
        // No media info is registered for this URL, so loading it fails; playMusic reports the
        // error, the activity shows the dialog, and audioDuration returns 0.
        audioPlayerActivity activity = open("http://primary.media.example/missing.mp3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("播放已停止", shadowOf(dialog).getTitle().toString());
        assertEquals("00:00:00", text(activity, R.id.duration));
    }

    @Test
    public void backKeyFinishes() {
        audioPlayerActivity activity = open(URL);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
