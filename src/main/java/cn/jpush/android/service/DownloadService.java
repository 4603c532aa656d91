/*
 * Runs pushed download tasks on the IntentService worker thread, tracks them in a shared static
 * queue, and shows progress and result notifications. onHandleIntent reads a serialized
 * PushMessage from the intent and checks external storage. It may then report a start action,
 * enqueues the task, chooses a notification id and an urgent flag, and hands off to a
 * DownloadCheckTask with a DownloadCallback. The static onDownloadFinished and
 * showResultNotification take the service, so they reach the notificationManager and layout ids
 * prepared in onCreate. dispatchPending drains the queue, runs ready tasks and requeues the rest.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.NotificationBuilder;
import cn.jpush.android.data.ActionReporter;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichPushMessage;
import cn.jpush.android.data.TimeWindowChecker;
import cn.jpush.android.util.IntentHelper;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	/**
	 * Created once per service instance on the first progress update. Later calls only change its
	 * views or text, so every task shares this object.
	 */
	private Notification notification;
	/**
	 * A resource id of 0 means not resolved. onCreate fills these ids, and a missing map entry
	 * unboxes to null, which is why layoutId is null-checked before use.
	 */
	private Integer titleViewId = 0;
	private Integer progressBarId = 0;
	private Integer iconViewId = 0;
	private Integer progressTextId = 0;
	private Integer layoutId = 0;
	// 下载封装的消息
	PushMessage task;
	private DownloadHandler downloadHandler;
	/**
	 * Static, so it outlives service instances. onCreate creates it only when null, and it is
	 * passed to every DownloadCheckTask.
	 */
	private static Bundle sharedBundle;
	private RemoteViews remoteViews;

	/**
	 * onHandleIntent adds a task only when contains() finds no equal task already queued.
	 */
	public static ConcurrentLinkedQueue<PushMessage> pendingDownloads = new ConcurrentLinkedQueue<PushMessage>();

	public DownloadService() {
		// The name passed to the superclass names the worker thread.
		super(strings[10]);
	}

	Handler messageHandler = new MessageHandler(this);

	// 执行已就绪的任务，其余任务放回队列
	public static void dispatchPending(Context context) {
		// This local name hides the static field but refers to the same queue.
		ConcurrentLinkedQueue<PushMessage> pendingDownloads = DownloadService.pendingDownloads;
		StringBuilder sb = new StringBuilder(strings[16])
				.append(pendingDownloads.size());
		Logger.debug();

		PushMessage task = null;

		// Tasks that are not ready are kept aside and re-offered after the loop. Offering them
		// inside the loop would let poll() return them again and never finish.
		ArrayList<PushMessage> notReady = new ArrayList<PushMessage>();

		// Example: for a queue of [A ready, B not ready, C ready], A and C are executed, B is
		// requeued, and the queue ends as [B].
		while ((task = pendingDownloads.poll()) != null) {
			if (task.readyToRun) {
				sb = new StringBuilder(strings[17]).append(task.messageId);
				Logger.debug();
				ServiceInterface.executeTask(context, task);
			} else {
				Logger.verbose();
				notReady.add(task);
			}
		}

		for (PushMessage m : notReady) {
			pendingDownloads.offer(m);
		}
	}

	/********************************** 显示相关 ****************************************************/

	// 下载中的进度显示
	final void updateProgressNotification(PushMessage task, int notId,
			long progress, long total) {

		if (notification == null) {
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.when = System.currentTimeMillis();
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			Intent intent = new Intent();
			notification.contentIntent = PendingIntent.getActivity(getApplicationContext(),
					notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		String title = task.title;
		String progressText = strings[11];
		// The percent is computed before the total check. For progress 512 and total 2048 it gives
		// 0.25 * 100 = 25. The start call from onHandleIntent passes 0 and 0, so 0f/0 is NaN,
		// which casts to 0.
		int pro = (int) (((float) progress / total) * 100);
		// The number is appended to the text only for a known positive total; otherwise the base
		// text shows alone.
		if (total > 0) {
			progressText = progressText + pro + "";
		}

		// The custom layout is used only when onCreate resolved a positive layout id. Otherwise
		// the platform's standard notification layout is filled.
		if (layoutId != null && layoutId > 0) {
			// 使用自定义布局

			if (remoteViews == null) {
				// The RemoteViews and its icon are set up once. Title and progress are rewritten
				// on every call because the same views serve each task.
				remoteViews = new RemoteViews(getPackageName(), layoutId);
				// 设置图标
				remoteViews.setImageViewResource(iconViewId,
						ResourceIds.notificationIcon);
			}
			// 设置标题（每个任务各自的标题）和进度
			remoteViews.setTextViewText(titleViewId, title);
			remoteViews.setTextViewText(progressTextId, pro + "");
			// The bar maximum of 100 matches the percent scale of pro.
			remoteViews.setProgressBar(progressBarId, 100, pro, false);
			notification.contentView = remoteViews;

		} else {
			Intent intent = new Intent();

			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), notId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, title, progressText,
					contentIntent);
		}

		// Notifying again with the same notId replaces the earlier progress notification instead
		// of stacking a new one.
		notificationManager.notify(notId, notification);
	}

	// 下载完毕之后的通知显示
	final void showTaskNotification(PushMessage task, boolean _bUrgentDialog) {
		boolean useSound = task.useSound();
		Intent intent = null;
		boolean isViaPostActivity = false;
		boolean isViaReceiver = false;

		// A rich push that is not urgent is routed through PushReceiver, and the style recorded on
		// the task follows its sound setting. Every other case takes an intent from IntentHelper,
		// with isViaReceiver still false.
		if (task.isRichPush() && !_bUrgentDialog) {

			isViaPostActivity = true;

			intent = new Intent();
			intent.putExtra(strings[15], task);
			intent.setClass(getApplicationContext(), PushReceiver.class);
			intent.setAction(strings[20]);

			if (task.useSound()) {
				task.notificationStyle = strings[19];
			} else {
				task.notificationStyle = strings[21];
			}

		} else {
			intent = IntentHelper.createIntent(this.getApplicationContext(), task, isViaReceiver);
		}

		// Mode 0 is passed here, while onHandleIntent passes 1 to get the progress notification
		// id.
		int notId = NotificationBuilder.getNotificationId(task, 0);
		Notification n = NotificationBuilder.buildNotification(
				getApplicationContext(), notId, intent, task, useSound,
				isViaPostActivity);
		// buildNotification can return null. In that case nothing is shown and only an error is
		// logged.
		if (n != null) {
			notificationManager.notify(notId, n);
		} else {
			Logger.error();
		}
	}

	// 下载结果的通知显示
	static void showResultNotification(DownloadService service, int notId,
			PushMessage task, int result) {
		// Result 0 and silent tasks show nothing. Results 2 and 3 give insistent notices, 1 gives
		// an ongoing one, and any other value returns early.
		if (result != 0 && !task.isSilentTask()) {
			int flags = Notification.FLAG_INSISTENT;
			String text;
			if (2 == result) {
				text = strings[14];
			} else if (3 == result) {
				text = strings[13];
			} else {
				if (1 != result) {
					return;
				}
				text = strings[12];
				flags = Notification.FLAG_ONGOING_EVENT;
			}

			String title = task.title;
			Intent intent = new Intent();
			// 可重试时点击通知重新启动下载
			if (DownloadCheckTask.shouldRetry(result)) {
				// downloadStatus is reset to -1 on the task before it is put in the intent, so a
				// restarted download starts from that status. For results that cannot be retried,
				// the intent stays empty.
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				task.downloadStatus = -1;
				intent.putExtra(strings[15], task);
			}

			Notification n = new Notification();
			n.icon = android.R.drawable.stat_sys_download_done;
			n.when = System.currentTimeMillis();
			n.flags = flags;
			// Using notId as the request code with FLAG_UPDATE_CURRENT replaces the extras of any
			// earlier pending intent that has the same id.
			PendingIntent contentIntent = PendingIntent.getService(service,
					notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(service.getApplicationContext(), title,
					text, contentIntent);
			service.notificationManager.notify(notId, n);
		}
	}

	// 下载完成后的处理
	static void onDownloadFinished(DownloadService service, PushMessage task) {
		// Silent tasks go to IntentHelper. Other tasks need a non-empty file path, either as a
		// rich push or as a direct notification; anything else is only logged.
		if (task.isSilentTask()) {
			IntentHelper.handleSilentTask(service.getApplicationContext(), task);
		} else {
			String filePath = task.getFilePath();
			if (task.isRichPush() && !TextUtils.isEmpty(filePath)) {
				RichPushMessage richMessage = (RichPushMessage) task;
				// strings[0] is the fallback report data when the message carries none.
				String reportData = richMessage.hasReportData ? richMessage.reportData : strings[0];
				PackageInfo info = null;
				try {
					// Package info is read from the downloaded archive. An exception is logged and
					// handled the same as not finding a package.
					info = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
				} catch (Exception e) {
					Logger.exception();
				}
				String packageName;
				if (info != null) {
					packageName = info.packageName;
				} else {
					packageName = "";
				}
				// Reports the archive's package name, or the name carried in the message when the
				// archive gave none and the message has one.
				ActionReporter.report(service, task,
						TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(richMessage.packageName)
								? richMessage.packageName : packageName,
						reportData);
				// Inside the time window, only the urgent notification is shown and nothing is
				// installed. Outside the window, the showNotification and installDirectly flags
				// each act on their own.
				if (TimeWindowChecker.isInWindow(richMessage.timeWindowStart,
						richMessage.timeWindowEnd, service.getApplicationContext())) {
					service.showTaskNotification(task, true);
				} else {
					if (richMessage.showNotification) {
						service.showTaskNotification(task, false);
					}
					if (richMessage.installDirectly) {
						IntentHelper.installApk(service.getApplicationContext(), filePath);
					}
					if (!richMessage.showNotification && !richMessage.installDirectly) {
						Logger.debug();
					}
				}
			} else if (task.isDirectNotification() && !TextUtils.isEmpty(filePath)) {
				service.showTaskNotification(task, false);
			} else {
				StringBuilder sb = new StringBuilder(strings[1]).append(filePath);
				Logger.debug();
			}
		}
	}

	/********************************** 辅助 ********************************************************/

	NotificationManager notificationManager;

	public static boolean hasPendingDownloads() {
		// size() on a ConcurrentLinkedQueue walks the whole queue, so its cost grows with the
		// number of queued tasks.
		return pendingDownloads.size() > 0;
	}

	@Override
	public void onCreate() {
		Logger.debug();

		super.onCreate();

		downloadHandler = new DownloadHandler(this,
				getApplicationContext());

		// IntentService runs onCreate before any onHandleIntent, so this manager is set before
		// notifications are posted.
		notificationManager = (NotificationManager) getSystemService(strings[8]);
		if (sharedBundle == null) {
			sharedBundle = new Bundle();
		}
		try {
			// The lookup runs once per service instance while layoutId is still 0. Any exception
			// leaves the ids at 0, so the standard layout is used.
			if (layoutId == 0) {
				HashMap<String, Integer> content_ids = NotificationBuilder.getResourceIds(
						strings[9],
						new String[] { strings[3] });
				if (content_ids.size() > 0) {
					layoutId = content_ids.get(strings[3]);
				}
				HashMap<String, Integer> view_ids = NotificationBuilder
						.getResourceIds(strings[7], new String[] { strings[6],
								strings[5],
								strings[2],
								strings[4] });
				if (view_ids.size() > 0) {
					titleViewId = view_ids.get(strings[6]);
					progressBarId = view_ids.get(strings[5]);
					iconViewId = view_ids.get(strings[2]);
					progressTextId = view_ids.get(strings[4]);
				}
			}

		} catch (Exception e) {
			Logger.exception();
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug();
		super.onDestroy();
	}

	/********************************** 核心执行逻辑 ************************************************/

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug();

		// 一个任务信息
		task = (PushMessage) intent
				.getSerializableExtra(strings[15]);

		// An intent without a task is ignored.
		if (task == null) {
			Logger.warn();
			return;
		}

		// check required media
		if (!Environment.getExternalStorageState().equals(
				strings[18])) {
			Logger.warn();
			downloadHandler.sendEmptyMessage(0);
			return;
		}

		// Skipped tasks return before the start report and before being enqueued.
		if (task.skipDownload) {
			Logger.debug();
			return;
		}

		if (task.reportDownloadStart) {
			ServiceInterface.reportAction(task.messageId,
					1012,
					this);
		}

		if (!pendingDownloads.contains(task)) {
			pendingDownloads.offer(task);
		}

		int notId = NotificationBuilder.getNotificationId(
				task, 1);

		boolean isUrgentDialog = false;

		// Silent tasks, rich pushes inside their time window and direct notifications are urgent.
		// Only a rich push outside its window shows a progress notification, starting at 0.
		if (task.isSilentTask()) {
			isUrgentDialog = true;
		} else if (task.isRichPush()) {
			if (!TimeWindowChecker.isInWindow(((RichPushMessage) task).timeWindowStart,
					((RichPushMessage) task).timeWindowEnd, this)) {
				updateProgressNotification(task, notId, 0L, 0L);
			} else {
				isUrgentDialog = true;
			}
		}

		if (isUrgentDialog || task.isDirectNotification()) {
			isUrgentDialog = true;
		}

		// 下载一个新资源，优先级需要降低
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// The new DownloadCheckTask is not kept in any field, and results come back through the
		// DownloadCallback.
		new DownloadCheckTask(this, task, sharedBundle,
				new DownloadCallback(this, isUrgentDialog, notId),
				3000);
	}
	/**
	 * Filled once by the static block below before any use.
	 */
	static final String strings[];

	// 解码字符串常量
	static {
		// 22 slots. Each decode pass fills one slot in order, from values[0] through values[21].
		String[] values = new String[22];
		String s = "";
		int i = -1;
		int j = 0;
		decode: while (true) {
			char[] chars = s.toCharArray();
			int length = chars.length;
			int pos = 0;
			do {
				int key;
				// The key cycles with position: 0→30, 1→69, 2→43, 3→125, 4→43, then 5→30 again.
				// XOR with the same key is its own inverse, so applying this twice returns the
				// input.
				switch (pos % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 43;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			} while (length > pos);
			s = new String(chars).intern();
			// i starts at -1, so the default branch stores values[0]. Case k then stores
			// values[k+1], and case 20 stores values[21] and leaves the loop.
			switch (i) {
			default:
				values[j] = s;
				s = "";
				i = 0;
				j = 1;
				break;

			case 0:
				values[j] = s;
				s = "";
				i = 1;
				j = 2;
				break;

			case 1:
				values[j] = s;
				s = "";
				i = 2;
				j = 3;
				break;

			case 2:
				values[j] = s;
				s = "";
				i = 3;
				j = 4;
				break;

			case 3:
				values[j] = s;
				s = "";
				i = 4;
				j = 5;
				break;

			case 4:
				values[j] = s;
				s = "";
				i = 5;
				j = 6;
				break;

			case 5:
				values[j] = s;
				s = "";
				i = 6;
				j = 7;
				break;

			case 6:
				values[j] = s;
				s = "";
				i = 7;
				j = 8;
				break;

			case 7:
				values[j] = s;
				s = "";
				i = 8;
				j = 9;
				break;

			case 8:
				values[j] = s;
				s = "";
				i = 9;
				j = 10;
				break;

			case 9:
				values[j] = s;
				s = "";
				i = 10;
				j = 11;
				break;

			case 10:
				values[j] = s;
				s = "";
				i = 11;
				j = 12;
				break;

			case 11:
				values[j] = s;
				s = "";
				i = 12;
				j = 13;
				break;

			case 12:
				values[j] = s;
				s = "";
				i = 13;
				j = 14;
				break;

			case 13:
				values[j] = s;
				s = "";
				i = 14;
				j = 15;
				break;

			case 14:
				values[j] = s;
				s = "";
				i = 15;
				j = 16;
				break;

			case 15:
				values[j] = s;
				s = "";
				i = 16;
				j = 17;
				break;

			case 16:
				values[j] = s;
				s = "";
				i = 17;
				j = 18;
				break;

			case 17:
				values[j] = s;
				s = "";
				i = 18;
				j = 19;
				break;

			case 18:
				values[j] = s;
				s = "";
				i = 19;
				j = 20;
				break;

			case 19:
				values[j] = s;
				s = "";
				i = 20;
				j = 21;
				break;

			case 20:
				values[j] = s;
				break decode;
			}
		}
		// Published only after all 22 slots are set.
		strings = values;
	}
}
