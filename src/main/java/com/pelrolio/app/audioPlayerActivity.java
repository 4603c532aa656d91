/*
 * Android screen that binds to PlayerService, plays the address passed in the launching intent,
 * and mirrors playback in a seek bar and time labels. Once the binding connects, the activity
 * gives the service a listener whose progress callbacks go through a Handler to the main thread,
 * which moves the seek bar and updates the elapsed time. The buttons and seek-bar drags call the
 * service to start, pause, seek, or run FastMusic and BackMusic, and each does nothing until the
 * service is connected. The isPaused flag links the play button to the drag handling, and
 * onDestroy releases the binding.
 */
package com.pelrolio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class audioPlayerActivity extends Activity {

	/**
	 * Static, so it outlives this instance and can be reached from other classes.
	 */
	public static SeekBar audioSeekBar = null;
	private ServiceConnection conn;
	private PlayerService audioService;
	private Handler myHandler;
	private ImageButton playButton = null;
	private ImageButton mFrontButton = null;
	private ImageButton mLastButton = null;
	private ImageButton exit = null;

	private TextView durationTextView = null;
	private TextView playedTextView = null;
	private TextView lessonNameTextView = null;

	/**
	 * Set only by the play button; a seek-bar drag pauses playback without changing it, which lets
	 * onStopTrackingTouch tell the two pauses apart.
	 */
	private boolean isPaused = false;
	private AudioManager mAudioManager = null;
	private SeekBar audioVolume = null;
	public static List<String> mMusicList = new ArrayList<String>();
	private static final String MUSIC_PATH = new String("/mnt/sdcard/");

	public static int currentListItme = 0;
	private boolean isOnline = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_main);

		conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
			}

			// Runs on the main thread after onCreate has returned, so the views found there are
			// already assigned.
			public void onServiceConnected(ComponentName name, IBinder service) {
				// 从service获取到了返回的实例，就可以调用PlayerService里面的方法了
				audioService = ((PlayerService.MsgBinder) service).getService();
				// 把本Activity中的进度与错误回调传递给PlayerService
				audioService.setOnProgressListener(new OnProgressListener() {
					// The progress travels as the message's what field, which handleMessage reads
					// back as the position.
					public void onProgress(int progress) {
						// 将播放的进度发回到主线程中
						myHandler.sendEmptyMessage(progress);
					}
					public void onPlayError(MediaPlayer mp, int what,int extra) {
						new AlertDialog.Builder(audioPlayerActivity.this)
								.setTitle("播放已停止")
								.setMessage("格式解析错误")
								.setPositiveButton("确定",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {

													}
												}).setCancelable(false).show();
					}
				});

				// Playback starts only if the intent carries CHOOSE_URL; otherwise the labels stay
				// as set and nothing plays.
				Intent intentw = getIntent();
				String url = intentw.getStringExtra("CHOOSE_URL");
				String LessonName = "您正在收听的课件是：";
				LessonName += intentw.getStringExtra("LESSON_NAME");
				lessonNameTextView.setText(LessonName);
				if (url != null) {
					audioService.initParam(Uri.parse(url), audioPlayerActivity.this);

					// Any address containing "mnt" counts as a local file, and every other address
					// counts as online.
					if(url.contains("mnt"))
						isOnline = false;
					else
						isOnline = true;

					audioService.playMusic();

					playButton.setImageResource(R.drawable.video_pause);

					// The seek bar's maximum is the duration, so progress values from the service
					// map directly onto it.
					int max = audioService.audioDuration();
					audioSeekBar.setMax(max);

					// The duration is treated as milliseconds, like the progress shown in
					// handleMessage.
					max = max / 1000;
					int minute = max / 60;
					int hour = minute / 60;
					int second = max % 60;
					minute %= 60;
					durationTextView.setText(String.format("%02d:%02d:%02d", hour,
							minute, second));
				}

			}
		};
		// 绑定到PlayerService，以便与其通信
		Intent intent = new Intent(this, PlayerService.class);
		// BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later,
		// so audioService stays null until then.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		// 主线程接收消息，处理事件时用到
		myHandler = new Handler() {
			// The Handler was created on the main thread, so this runs there and may update views.
			// Example: 3725000 becomes 3725 seconds, so minute=62, hour=1, second=5, then
			// minute=2, giving "01:02:05".
			public void handleMessage(Message msg) {
				int progress = msg.what;
				audioSeekBar.setProgress(progress);
				progress = progress / 1000;
				int minute = progress / 60;
				int hour = minute / 60;
				int second = progress % 60;
				minute %= 60;
				String curmSec = String.format("%02d:%02d:%02d", hour, minute,
						second);
				playedTextView.setText(curmSec);

				super.handleMessage(msg);
			}
		};

		lessonNameTextView = findViewById(R.id.audio_lesson_name);
		durationTextView = findViewById(R.id.duration);
		playedTextView = findViewById(R.id.curduration);
		playButton = findViewById(R.id.btnPlay);
		mFrontButton = findViewById(R.id.btnFast);
		mLastButton = findViewById(R.id.btnBack);
		audioSeekBar = findViewById(R.id.seekbar);

		audioSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						// The fromUser check keeps the handler's own setProgress calls from
						// seeking the player again.
						if (fromUser && audioService != null) {
							audioService.seekTo(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Playback pauses while the thumb is dragged. It resumes on release unless
						// the play button had paused it. Before the service connects there is
						// nothing to pause.
						if (audioService != null)
							audioService.PauseMusic();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (audioService != null && !isPaused)
							audioService.StartMusic();
					}

				});

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the service connects there is nothing to play or pause.
				if (audioService == null)
					return;
				// 判断当前音乐播放状态，是暂停还是播放，然后进行判断
				if (isPaused) {
					audioService.StartMusic();
					playButton.setImageResource(R.drawable.video_pause);

				} else {
					audioService.PauseMusic();
					playButton.setImageResource(R.drawable.video_play);
				}

				// The flag flips only after the service call, so a click that returns early leaves
				// the state unchanged.
				isPaused = !isPaused;
			}
		});

		mFrontButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (audioService != null)
					audioService.FastMusic();
			}
		});

		mLastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (audioService != null)
					audioService.BackMusic();
			}
		});
	}

	protected void onDestroy() {
		// Matches the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key event still goes on to the default handling after finish().
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
