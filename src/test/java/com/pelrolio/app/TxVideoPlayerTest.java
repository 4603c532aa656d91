/*
 * Drives the main screen's TxVideoPlayer through MainActivity's calls and the player's own
 * controls, with shadow media for a primary and a backup host. setUp captures the shadow of the
 * only MediaPlayer, registers both URLs and starts the activity. play hands a source to the
 * activity and triggers it through videoUIhandler, and runFor advances the clock so preparation
 * and ticks happen. The tests cover the loading cover, seek clamping, switching to the backup host
 * after errors, the play controls and the full-screen layout.
 */
package com.pelrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TxVideoPlayerTest {

    private static final String URL = "http://primary.media.example/lesson.mp4";
    private static final String BACKUP_URL = "http://backup.media.example/lesson.mp4";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private TxVideoPlayer player;
    // The shadow of the player's MediaPlayer, the only one the activity creates.
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        // Set before startMain, so the listener catches the player that the activity's
        // TxVideoPlayer creates.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media = shadow);
        addMedia(URL);
        addMedia(BACKUP_URL);
        controller = AppLauncher.startMain();
        main = controller.get();
        player = main.findViewById(R.id.mTxVideoPlayer);
    }

    private static ShadowMediaPlayer.MediaInfo addMedia(String url) {
        // 60 s long, prepared after 1 s.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private void play(String url, String ad) {
        main.setPlaySource(url, "第一课", ad);
        // Message 1 shows and starts the video set by setPlaySource; message 0, used later, is
        // expected to stop it and hide the layout.
        main.videoUIhandler.sendEmptyMessage(1);
        // Runs the message only; preparation still needs another 1000 ms of clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runFor(long msec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    private void assertShowing(int drawable, int viewId) {
        ImageButton button = player.findViewById(viewId);
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playsLessonWithTitleAndAdCoverThenHides() {
        // A real image file from the project, so the cover gets a drawable.
        play(URL, new File("src/main/res/drawable/video_play.png").getAbsolutePath());
        assertEquals(View.VISIBLE, main.videoViewLayout.getVisibility());
        assertEquals(View.VISIBLE, player.rl_loading.getVisibility());
        ImageView ad = player.findViewById(R.id.iv_adv);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getDrawable());
        assertEquals("第一课", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());

        runFor(1000);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(URL), media.getDataSource());
        assertEquals(View.GONE, player.rl_loading.getVisibility());
        // 60000 ms shows as 01:00 in this player's minutes:seconds format.
        assertEquals("01:00", ((TextView) player.findViewById(R.id.tv_total)).getText().toString());
        // Ticks run from the end of preparation at 0, 1000, 2000 and 3000 ms, so the label reads
        // 00:03.
        runFor(3500);
        assertEquals("00:03", ((TextView) player.findViewById(R.id.tv_current)).getText().toString());

        main.videoUIhandler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, main.videoViewLayout.getVisibility());
    }

    @Test
    public void noAdPathShowsNoAdCover() {
        play(URL, "");
        assertEquals(View.GONE, player.findViewById(R.id.iv_adv).getVisibility());
    }

    @Test
    public void seeksAreClampedAndIgnoredWhenNotPlaying() {
        // -1 means nothing is playing, and the forwardVideo call that follows is expected to
        // change nothing.
        assertEquals(-1, main.getCurrentTime());
        main.forwardVideo("10");
        play(URL, null);
        // 1000 ms of preparation, then 5000 ms of playback, gives 5 s.
        runFor(1000 + 5000);
        assertEquals(5, main.getCurrentTime());

        // 5 - 10 clamps at 0.
        main.backWardVideo("10");
        runFor(0);
        assertEquals(0, player.getCurrentPosition());
        main.seekVideo("30");
        runFor(0);
        assertEquals(30, main.getCurrentTime());
        main.backWardVideo("10");
        runFor(0);
        assertEquals(20, main.getCurrentTime());
        // 20 + 50 = 70 s passes the 60 s length, so the position clamps to 60000 ms.
        main.forwardVideo("50");
        runFor(0);
        assertEquals(60000, player.getCurrentPosition());

        main.stopVideo();
        assertEquals(-1, main.getCurrentTime());
    }

    @Test
    public void timeoutErrorSwitchesToBackupHostAndReplays() {
        // Replaces the URL's media info with one that raises error 4008 at 2000 ms of playback,
        // reached at 1000 + 2000 ms of clock time; running to 4000 ms covers it.
        addMedia(URL).scheduleErrorAtOffset(2000, 4008, 0);
        play(URL, null);
        runFor(1000 + 3000);

        assertEquals("加载超时，正在切换其它服务器，请稍候...", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(BACKUP_URL), media.getDataSource());
        // The backup URL also needs 1000 ms to prepare.
        runFor(1000);
        assertTrue(player.isPlaying());
    }

    @Test
    public void otherErrorAsksToRetryOnBackupHostOrGiveUp() {
        String broken = "http://primary.media.example/broken.mp4";
        // setDataSource throws for this URL, so setUrl reports an I/O error and the activity asks
        // what to do in a dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        // Registered so that a retry on the backup host can prepare.
        addMedia("http://backup.media.example/broken.mp4");

        play(broken, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载数据失败，可能是网络状态不稳定或视频文件问题！",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource("http://backup.media.example/broken.mp4"), media.getDataSource());
        runFor(1000);
        assertTrue(player.isPlaying());

        // On a second failure, the loading cover stays up while the dialog is open, and declining
        // hides it.
        play(broken, null);
        assertEquals(View.VISIBLE, player.rl_loading.getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, player.rl_loading.getVisibility());
    }

    @Test
    public void playButtonDoubleTapAndSeekBarControlPlayback() {
        play(URL, null);
        runFor(1000);
        assertShowing(R.drawable.video_pause, R.id.btn_play);

        player.findViewById(R.id.btn_play).performClick();
        assertFalse(player.isPlaying());
        assertShowing(R.drawable.video_play, R.id.btn_play);
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(player.isPlaying());
        assertShowing(R.drawable.video_pause, R.id.btn_play);

        View picture = player.findViewById(R.id.surface_view);
        // The first tap alone is not a double click, so playback goes on; the second, right after
        // it, pauses.
        picture.performClick();
        assertTrue(player.isPlaying());
        picture.performClick();
        assertFalse(player.isPlaying());
        // Resumes playback so the drag below happens while the video plays.
        player.onPlayTurn();

        // A drag: the ticks leave the thumb alone, the release seeks.
        SeekBar bar = player.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // While tracking, the tick at 1000 ms leaves the thumb at 40000.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40000);
        runFor(1000);
        assertEquals(40000, bar.getProgress());
        // The release seeks to 40000 ms, which reads back as 40 s.
        drag.onStopTrackingTouch(bar);
        runFor(0);
        assertEquals(40, main.getCurrentTime());
    }

    @Test
    public void fullScreenMovesPlayerBelowBarAndBackRestoresPortrait() {
        play(URL, null);
        runFor(1000);
        int portraitHeight = player.getLayoutParams().height;

        player.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The orientation request alone does not change the resource configuration here; the
        // qualifier change and configurationChange deliver it to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) player.getLayoutParams();
        // 48 dp in pixels, rounded by adding 0.5 before the cast: at density 1.5, 72 + 0.5
        // truncates to 72.
        assertEquals((int) (48 * main.getResources().getDisplayMetrics().density + 0.5f), params.y);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);

        // The player's back button goes through onBack, which is expected to request portrait.
        player.findViewById(R.id.btn_back).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Landscape is set again so the back key can be checked to return to portrait as well.
        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        params = (AbsoluteLayout.LayoutParams) player.getLayoutParams();
        assertEquals(0, params.y);
        // The height kept in layoutHeight before the first resize comes back in portrait.
        assertEquals(portraitHeight, params.height);
    }
}
