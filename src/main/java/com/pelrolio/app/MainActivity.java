/*
 * Hosts the Cordova web view with a native video player layer stacked above it in one FrameLayout.
 * Callers store a source with setPlaySource, then send what 1 to videoUIhandler to show the layer
 * and load the url, title and ad path, or what 0 to stop, leave landscape and hide it. Player
 * events come back through playerImpl, which retries a timed-out load on a backup host, offers a
 * retry dialog otherwise and moves the player down in landscape. The start page is read per app
 * version from preferences, and the wake lock and analytics follow pause and resume.
 */
package com.pelrolio.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.nmbb.oplayer.ui.vitamio.LibsChecker;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.Vitamio;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Looked up by initAliPlayer; the playback methods below use it without a null check, so they
     * rely on onCreate having run.
     */
    private TxVideoPlayer mAliyunVodPlayerView = null;
    /**
     * Source url stored by setPlaySource; onError and the retry button may rewrite its host before
     * replaying.
     */
    private String mMedia_Url;
    private String mLesson_name;
    private String mAdv_Url;
    private Timer mediaTm;
    public PowerManager.WakeLock wakeLock;
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SS");
    private List<String> logStrs = new ArrayList<String>();

    private ScreenStatusController mScreenStatusController = null;

    /**
     * Layer that holds the player; showAliPlayerView and hideAliPlayerView switch its visibility.
     */
    public AbsoluteLayout videoViewLayout;

    /**
     * One toast made in onCreate and reused by onError with new text each time.
     */
    private Toast mToast;

    /**
     * Ensures the shared Pictures directory exists; the mkdirs result is not checked, and an
     * existing directory is left alone.
     */
    private void createPicturesDir() {
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
    }

    /**
     * True when the device name matches one of a fixed set, two entries also requiring the
     * manufacturer; the result is logged before returning.
     */
    private boolean isStrangePhone() {
        boolean strange = (Build.DEVICE.equalsIgnoreCase("mx5")
                || Build.DEVICE.equalsIgnoreCase("Redmi Note2")
                || Build.DEVICE.equalsIgnoreCase("Z00A_1")
                || Build.DEVICE.equalsIgnoreCase("hwH60-L02")
                || Build.DEVICE.equalsIgnoreCase("hermes")
                || (Build.DEVICE.equalsIgnoreCase("V4") && Build.MANUFACTURER
                .equalsIgnoreCase("Meitu")) || (Build.DEVICE
                .equalsIgnoreCase("m1metal") && Build.MANUFACTURER
                .equalsIgnoreCase("Meizu")));
        VcPlayerLog.e("lfj1115 ", " Build.Device = " + Build.DEVICE
                + " , isStrange = " + strange);
        return strange;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init builds appView and makes it the content view, so the detach and re-parenting below
        // must come after it.
        super.init();
        FrameLayout topview = (FrameLayout) View.inflate(this,
                R.layout.activity_main, null);
        // init() already set the web view as the content view; detach it before re-parenting.
        ((ViewGroup) appView.getView().getParent()).removeView(appView.getView());
        topview.addView(appView.getView());

        // Added after the web view, so the video layer draws above the page.
        videoViewLayout = (AbsoluteLayout) View.inflate(this,
                R.layout.activity_small_video, null);

        topview.addView(videoViewLayout);

        setContentView(topview);
        createPicturesDir();
        String versionName = "5.3.0";
        try {

            PackageManager pm = getPackageManager();

            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

            versionName = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Example: version 5.3.0 reads key indexPage_5.3.0, so a page saved under an earlier
        // version is ignored after an update and the configured start url loads instead.
        String keyName = "indexPage_" + versionName;

        if (settings.contains(keyName)) {
            // Read through getAll so a value of any stored type works; toString turns it into the
            // url to load.
            Object value = settings.getAll().get(keyName);
            this.loadUrl(value.toString());
        } else {

            this.loadUrl(Config.getStartUrl());
        }

        // Partial wake lock keeps the CPU running while the activity is in front: onPause releases
        // it and onResume takes it again. Not reference counted, so taking it twice holds it once.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                                PowerManager.ON_AFTER_RELEASE, "main"
                );
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // Must follow setContentView, because the player view is found by id in the content set
        // above.
        initAliPlayer();
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        /**
         * 初始化
         */
        new AsyncTask<Object, Object, Object>() {

            // Runs on the main thread before the background work; the dialog cannot be cancelled,
            // so it stays until uiHandler dismisses it.
            @Override
            protected void onPreExecute() {

                // 设置加载进度条
                mPD = new ProgressDialog(MainActivity.this);
                mPD.setCancelable(false);
                mPD.setMessage(getText(R.string.init_decoders));
                mPD.show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                // vitamio sdk 初始化
                Vitamio.initialize(getApplicationContext());
                // This runs off the main thread, so the dialog is dismissed by posting to
                // uiHandler, which belongs to the main thread it was created on.
                uiHandler.sendEmptyMessage(0);
                return null;

            }

        }.execute();

    }

    @SuppressWarnings("unused")
    private void updateMediaLibs() {
        LibsChecker.checkVitamioLibs(this, R.string.init_decoders);
    }

    /**
     * Created in onPreExecute and dismissed by uiHandler once Vitamio is initialized.
     */
    private ProgressDialog mPD;

    /**
     * Connects the player view to this activity and to playerImpl, then raises it above its
     * siblings in the video layer.
     */
    private void initAliPlayer() {
        mAliyunVodPlayerView = findViewById(R.id.mTxVideoPlayer);

        mAliyunVodPlayerView.setmHostActivity(this);

        mAliyunVodPlayerView.setPlayerController(playerImpl);
        mAliyunVodPlayerView.setMainActivity(this);
        mAliyunVodPlayerView.bringToFront();
    }

    /**
     * Command entry for playback: what 1 shows the layer and loads the stored source, what 0 stops
     * and hides it, and other codes do nothing. Created on the main thread, so messages are
     * handled there.
     */
    public Handler videoUIhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showAliPlayerView();
                startPlay();
            } else if (msg.what == 0) {
                hideAliPlayerView();
            }
        }
    };

    /**
     * Only stores the values; nothing plays until startPlay reads them, for example after
     * videoUIhandler gets what 1.
     */
    public void setPlaySource(String media_url, String lesson_name,
                              String adv_url) {
        this.mMedia_Url = media_url;
        this.mLesson_name = lesson_name;
        this.mAdv_Url = adv_url;
    }

    /**
     * Takes seconds as text, scaled to ms; non-numeric text makes Long.valueOf throw. Does nothing
     * unless playing. Example: at 50000 of 60000 ms, forward 15 targets 65000, clamped to 60000.
     */
    public void forwardVideo(String nSec) {
        if (mAliyunVodPlayerView.isPlaying()) {
            long nSecseek = Long.valueOf(nSec) * 1000;
            long ncurrtm = mAliyunVodPlayerView.getCurrentPosition();
            long ntotaltm = mAliyunVodPlayerView.getDuration();
            if (nSecseek + ncurrtm >= ntotaltm) {
                mAliyunVodPlayerView.seekTo(ntotaltm);
            } else {
                mAliyunVodPlayerView.seekTo(nSecseek + ncurrtm);
            }
        }
    }

    /**
     * Same scaling as forwardVideo, clamped at the start: at 10000 ms, back 15 gives -5000, so it
     * seeks to 0.
     */
    public void backWardVideo(String nSec) {
        if (mAliyunVodPlayerView.isPlaying()) {
            long nSecseek = Long.valueOf(nSec) * 1000;
            long ncurrtm = mAliyunVodPlayerView.getCurrentPosition();
            long ntotaltm = mAliyunVodPlayerView.getDuration();
            if (ncurrtm - nSecseek >= 0) {
                mAliyunVodPlayerView.seekTo(ncurrtm - nSecseek);
            } else {
                mAliyunVodPlayerView.seekTo(0L);
            }
        }
    }

    /**
     * Absolute seek to the given second, with no clamp to the duration; ignored when not playing.
     */
    public void seekVideo(String nSec) {
        if (mAliyunVodPlayerView.isPlaying()) {
            long nSecseek = Long.valueOf(nSec) * 1000;
            mAliyunVodPlayerView.seekTo(nSecseek);
        }
    }

    /**
     * Whole seconds played, truncated by integer division; -1 signals that nothing is playing.
     */
    public long getCurrentTime() {
        if (mAliyunVodPlayerView.isPlaying()) {
            return mAliyunVodPlayerView.getCurrentPosition() / 1000;
        }
        return -1;
    }

    public void stopVideo() {
        if (mAliyunVodPlayerView.isPlaying()) {
            mAliyunVodPlayerView.stop();
        }
    }

    /**
     * Stops any current playback, then hands the player the url, title and ad path last stored by
     * setPlaySource or rewritten by onError.
     */
    public void startPlay() {
        if (mAliyunVodPlayerView.isPlaying()) {
            mAliyunVodPlayerView.stop();
        }

        mAliyunVodPlayerView.setUrl(mMedia_Url);
        mAliyunVodPlayerView.setTitle(mLesson_name);
        mAliyunVodPlayerView.setAdvUrlPath(mAdv_Url);
    }

    /**
     * Dismisses the progress dialog on any message; the only sender shown is the Vitamio setup
     * task.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            mPD.dismiss();
        }

    };
    /**
     * Player callbacks; onComplete and onFinishTask keep the empty defaults, and onNetWorkError
     * does nothing.
     */
    private IPlayerImpl playerImpl = new IPlayerImpl() {

        @Override
        public void onBack() {
            mBackPressed();
        }

        @Override
        public void onError(int code, String error) {
            // Timeout codes 4003 and 4008 switch to the backup host and retry at once, only while
            // the url is still on the primary host; replaceAll reads the host as a regex. A timeout
            // after that shows the dialog, so retries are left to the user.
            if ((code == 4003 || code == 4008) && mMedia_Url.contains("primary.media.example")) {
                mToast.setText("加载超时，正在切换其它服务器，请稍候...");
                mToast.show();

                mMedia_Url = mMedia_Url.replaceAll("primary.media.example",
                        "backup.media.example");
                startPlay();
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(
                        MainActivity.this);
                dlg.setMessage("加载数据失败，可能是网络状态不稳定或视频文件问题！");
                dlg.setTitle("提示");
                dlg.setCancelable(true);
                dlg.setPositiveButton("重试一下",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Retry also points the url at the backup host, so a failure on
                                // the primary host is retried there; once switched, replaceAll
                                // changes nothing.
                                mMedia_Url = mMedia_Url.replaceAll(
                                        "primary.media.example", "backup.media.example");
                                startPlay();
                            }
                        });
                dlg.setNegativeButton("歇会再试",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Giving up only hides the loading indicator; the player layer and
                                // the stored source stay as they are.
                                mAliyunVodPlayerView.rl_loading.setVisibility(View.GONE);
                            }
                        });
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Back returns false so the cancelable dialog still closes on it; any
                        // other key is consumed and ignored.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        return true;
                    }
                });

                dlg.show();

            }

        }

        @Override
        public void onNetWorkError() {
        }

        @Override
        public void onScreen(int mode) {

            // 按模式设置播放器视图的纵向位置
            AbsoluteLayout.LayoutParams alParams = new AbsoluteLayout.LayoutParams(mAliyunVodPlayerView.getLayoutParams());
            // Modes other than these two keep the y copied from the current params.
            if (mode == OrientationUtil.VERTICAL) {
                alParams.y = 0;

            } else if (mode == OrientationUtil.HORIZONTAL) {

                // 48 dp in pixels, rounded: at density 3.0 that is 144 plus 0.5, cut to 144; at
                // 1.5 it is 72.5, cut to 72.
                float density = getResources().getDisplayMetrics().density;
                alParams.y = (int) (48 * density + 0.5f);

            }
            mAliyunVodPlayerView.setLayoutParams(alParams);

        }

    };

    public void showAliPlayerView() {
        videoViewLayout.setVisibility(View.VISIBLE);
        mAliyunVodPlayerView.bringToFront();

    }

    /**
     * Stops playback, returns to portrait if in landscape, then hides the layer; the stored source
     * stays for the next startPlay.
     */
    public void hideAliPlayerView() {
        mAliyunVodPlayerView.stop();
        mBackPressed();
        videoViewLayout.setVisibility(View.GONE);
    }

    private void mBackPressed() {
        // 全屏改为竖屏
        if (OrientationUtil.getOrientation(MainActivity.this) == OrientationUtil.HORIZONTAL) {
            OrientationUtil
                    .forceOrientation(MainActivity.this, OrientationUtil.VERTICAL);

            return;
        }

    }

    /**
     * Never passes back to the default handling, so the back key does not finish this activity; it
     * only leaves landscape.
     */
    @Override
    public void onBackPressed() {
        mBackPressed();
    }

    private void onPrepared() {

    }

    private void onCompletion() {
    }


    /**
     * 为完成监听提供的弱引用类
     */
    private static class MyCompletionListener implements
            IAliyunVodPlayer.OnCompletionListener {
        private WeakReference<MainActivity> activityWeakReference;

        public MyCompletionListener(MainActivity activity) {
            activityWeakReference = new WeakReference<MainActivity>(
                    activity);
        }

        @Override
        public void onCompletion() {
            // After the activity has been collected, the callback does nothing.
            MainActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.onCompletion();
            }
        }
    }

    /**
     * 为准备好监听提供的弱引用类
     */
    private static class MyPrepareListener implements
            IAliyunVodPlayer.OnPreparedListener {

        private WeakReference<MainActivity> activityWeakReference;

        public MyPrepareListener(MainActivity activity) {
            activityWeakReference = new WeakReference<MainActivity>(
                    activity);
        }

        @Override
        public void onPrepared() {
            MainActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.onPrepared();
            }
        }
    }

    /**
     * Releases the player, then System.exit ends the whole process, so no code after it runs.
     */
    @Override
    public void onDestroy() {
        if (mAliyunVodPlayerView != null) {
            mAliyunVodPlayerView.destory();
            mAliyunVodPlayerView = null;
        }
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();

        /**
         * 友盟统计sdk
         */
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();

        /**
         * 友盟统计sdk
         */
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("lfj1019", " orientation = "
                + getResources().getConfiguration().orientation);
        // The player adjusts its own layout to the new orientation, when it exists.
        if (mAliyunVodPlayerView != null) {
            mAliyunVodPlayerView.updateActivityOrientation();
        }
    }

    /**
     * 按键先交给播放器处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mAliyunVodPlayerView != null) {
            boolean ret = mAliyunVodPlayerView.onKeyDown(keyCode, event);
            // A false result from the player makes this return false, skipping the orientation
            // reset and the default handling; otherwise the screen leaves landscape before the key
            // goes on to the default handling.
            if (!ret) {
                return false;
            }
            mBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        VcPlayerLog.d("lfj1030", "onWindowFocusChanged = " + hasFocus);
    }
}
