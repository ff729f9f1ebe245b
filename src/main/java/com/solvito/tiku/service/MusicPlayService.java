/*
 * Plays one audio source in the background and takes its commands as broadcasts: InnerReceiver
 * maps play, pause, stop, seek and stop-service actions onto the methods here. onCreate creates
 * the single MediaPlayer and its listeners, starts a worker thread and registers the receiver;
 * onDestroy stops the worker and releases the player. Sources containing "http:" or "https:" are
 * prepared asynchronously and start in onPrepared, while other paths are prepared and started at
 * once. While audio plays, the worker broadcasts the position once a second, then waits on its own
 * monitor until play, seekTo, onPrepared or onDestroy notify it. The buffering percent and total
 * duration are kept in fields so that seekTo can reject positions that are not yet buffered.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service{

	private MediaPlayer					player;			// 媒体播放器对象

	private Thread						workThread;		// 后台线程
	/**
	 * Read by the worker thread and cleared by STOP_SERVICE and onDestroy; while it is false, no
	 * progress is broadcast.
	 */
	private volatile boolean			needUpdate;		// 是否更新进度的旗标
	/**
	 * Once false, the worker's outer loop ends and its run method returns.
	 */
	private volatile boolean			isLooper;		// 是否运行后台线程旗标
	/**
	 * Lets play(false) resume from the paused position instead of reloading the source.
	 */
	private boolean						isPause;		// 是否暂停状态

	// 广播接收器内部类，用于接收主程序发送过来的控制命令
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {
				// 通知播放MP3
				boolean newMedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				// The extra defaults to true, so a plain ACTION_PLAY reloads from the path given
				// in the intent.
				if (newMedia) {
					player.reset();
				}
				if (newMedia) {
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					// In analysis mode, the duration and start offset come from the intent, and
					// onPrepared does not overwrite totalDuration with the player's value.
					if (isFromAnaly) {
						currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0); 
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}

				play(newMedia);
			} else if (GlobalConsts.ACTION_PAUSE.equals(action)) {
				// 通知暂停播放
				pause();
			} else if ("com.solvito.WNKhushi.tiku.action.STOP".equals(action)) {
				// 通知停止播放
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO.equals(action)) {
				// 通知用户改变当前播放进度
				int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			} else if (GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {
				// 通知服务停止
				needUpdate = false;
				stopSelf();
			}
		}

	}

	private InnerReceiver				receiver;		// 控制命令接收器
	private boolean isFromAnaly;
	private int startMills;
	
	// / 播放MP3
	public void play(boolean newMedia) {
		// Playback resumes only when the player is paused and no new media is requested;
		// play(false) after stop() reloads currentPath instead.
		if (isPause == true && newMedia == false) {
			player.start();
		} else {
			try {
				// 重置并重新装载音乐文件
				player.reset();
				// With an empty path it returns right after the reset, so isPause is not cleared
				// and the worker is not woken.
				if (currentPath.equals("")) {
					return;
				}
				// Cleared so that seekTo treats a new stream as unbuffered until buffering
				// callbacks arrive.
				bufferedPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					// prepareAsync returns immediately; start happens later in onPrepared.
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;		
		
		// 通知后台线程恢复更新播放进程的操作
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	// 暂停播放
	public void pause() {
		// Only a playing player is paused, so after stop() isPause stays false.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	// 停止播放
	public void stop() {
		player.stop();
		isPause = false;
	}

	// 转到指定的播放位置
	public void seekTo(int time) {
		// Example: totalDuration 200000 and bufferedPercent 50 give bufferedEnd 100000, so a seek
		// to 150000 is ignored. In analysis mode with startMills 60000, mediaEnd is 260000 and
		// bufferedEnd is 130000.
		int bufferedEnd = totalDuration * bufferedPercent / 100;
		int mediaEnd = totalDuration;
		if (isFromAnaly) {
			bufferedEnd = (totalDuration + startMills) * bufferedPercent / 100;
			mediaEnd = totalDuration + startMills;
		}
		
		// A path without "http" counts as fully buffered, so any position below mediaEnd is
		// accepted.
		if (!currentPath.contains("http")) {
			bufferedEnd = mediaEnd;
		}
		// Out-of-range positions are dropped without notice; a valid seek while paused also
		// resumes playback and wakes the worker.
		if (time >= 0 && time < mediaEnd && time < bufferedEnd) {
			player.seekTo(time);
			if (isPause == true) {
				player.start();
				isPause = false;				
				// 通知后台线程恢复更新播放进程的操作
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private int bufferedPercent = 0;
	private String currentPath = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;

		// 初始化多媒体对象
		player = new MediaPlayer();

		// 设置播放器监听器
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// 播放完毕后通知主程序
				Intent broadcastIntent = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcastIntent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(broadcastIntent);
			}

		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false means MediaPlayer calls the completion listener next, so an
				// error is reported as STATE_OVER.
				switch (what) {
				default:
					return false;
				}
			}

		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode playback starts at startMills, and no duration is included in
				// the broadcast below.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				// 装载流音频文件时在这里开始播放
				player.start();

				// 通知后台线程恢复更新播放进程的操作
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 通知主程序更新当前正在播放的歌曲的信息
				Intent broadcastIntent = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				broadcastIntent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if (!isFromAnaly) {
					broadcastIntent.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);//把时间传回去
				}
				sendBroadcast(broadcastIntent);
			}
		});

		// 播放器缓存监听器，目的显示第二缓冲的进度
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo's buffered limit and also sent as secondary progress.
				bufferedPercent = percent;
				Intent intent = new Intent(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}

		});

		// 创建后台线程
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// 循环主体，每秒运行1次，如果needUpdate为true，并且多媒体正在播放，运行更新操作
					while (needUpdate && player.isPlaying()) {
						// 通知主程序更新进度
						Intent intent = new Intent(GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, player.getCurrentPosition());
						sendBroadcast(intent);

						try {
							// The interrupt from onDestroy breaks this sleep; the loop then finds
							// needUpdate false and moves on to the wait check.
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// 在锁内检查后再等待，这样play、seekTo和onPrepared发出的通知不会丢失
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		// 定义和注册广播接收器
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction("com.solvito.WNKhushi.tiku.action.STOP");
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);
		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	private int totalDuration = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The flags are cleared before the notify, so the woken worker skips the wait and leaves
		// both loops.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		workThread.interrupt();	// 打断后台线程的休眠
		try {
			workThread.join();	// 后台线程结束后才释放播放器
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();		// 释放播放器
		unregisterReceiver(receiver);	// 注销接受器
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable; it is driven only by broadcasts.
		return null;
	}

}
