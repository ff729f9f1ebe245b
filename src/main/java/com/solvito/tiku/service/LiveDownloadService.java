/*
 * Relays download commands that the UI sends as broadcasts to a VodDownLoader, stores each
 * download's status in the local database through DatabaseUtil, and broadcasts a snapshot of the
 * whole download list back after every command or downloader callback. onCreate makes this service
 * the loader's listener, re-queues unfinished entries and then registers the receiver; onDestroy
 * unregisters it and releases the loader. Each onDL* callback looks up the LiveVod row by download
 * id, changes its status, writes it back and only then calls notifyData, so the snapshot is built
 * after the write.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements  VodDownLoader.OnDownloadListener{
		private final static String TAG = "DownloadService";
		private VodDownLoader mVodDownLoader;
		private DatabaseUtil baseUtil;
		private String currentVodId;
		/**
		 * Sent with each snapshot and incremented afterwards; being static, it keeps counting
		 * across service instances in the same process.
		 */
		private static int index = 0;
		private static final int	DURTIME	= 2 * 1000;
		// 广播定义
		protected class LiveReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.v("LiveLoad","action: "+action);
				// ADD goes through download(), which reports the queue result by toast, while
				// BEGIN calls the loader directly and ignores its return value.
				if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
					String vodId = intent.getStringExtra("vodId");
					download(vodId);
				} else if (GlobalConsts.ACTION_LIVE_DELETE.equals(action)) {
					ArrayList<String> vodlist = intent.getStringArrayListExtra("vodlist");
					mVodDownLoader.delete(vodlist);
					notifyData(1);
				}else if (GlobalConsts.ACTION_LIVE_BEGIN.equals(action)) {
					String vodId = intent.getStringExtra("vodId");
					mVodDownLoader.download(vodId);
					notifyData(2);
				}else if (GlobalConsts.ACTION_LIVE_STOP.equals(action)) {
					String vodId = intent.getStringExtra("vodId");
					mVodDownLoader.stop(vodId);
					notifyData(3);
				}else if (GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)){
					notifyData(4);
				}
			}
		}

		private LiveReceiver receiver;
		private IntentFilter filter;
		@Override
		public void onCreate() {
			super.onCreate();
			baseUtil = new DatabaseUtil(this);
			ChatResource.initChatResource(this);
			// This service is passed as the listener, so the onDL* methods below receive this
			// loader's events.
			mVodDownLoader = VodDownLoader.instance(LiveDownloadService.this,
					this, null);
			mVodDownLoader.setAutoDownloadNext(true);
			List<VodDownLoadEntity> downloadList = mVodDownLoader
					.getDownloadList();
			// 继续下载的
			for (int i = 0; i < downloadList.size(); i++) {
				if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
						.getStatus()
						|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
								.getStatus()
						|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
								.getStatus()
						|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
								.getStatus()) {
					mVodDownLoader.download(downloadList.get(i).getDownLoadId());
				}
			}
			 // The receiver is registered only after the loader exists and the resume loop has
			 // run, so no command can reach a null loader.
			 receiver = new LiveReceiver();
			 filter = new IntentFilter();
			filter.addAction(GlobalConsts.ACTION_LIVE_ADD);
			filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
			filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
			filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
			filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);//通知更新
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps cannot reach it; older versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);//注册广播
			} else {
				registerReceiver(receiver, filter);//注册广播
			}
		}
		

		/**
		 * 下载完成-通知界面更新
		 */
		@Override
		public void onDLFinish(String downLoadId,String localPath) {
			LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
			vodBean.status = VodDownLoadStatus.FINISH.getStatus()+"";
			vodBean.localPath = localPath;
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(5);
			Log.v("LiveLoad","vodBean.status -- "+vodBean.status+", localPath= "+localPath);
		}

		/**
		 * 更新进度
		 */
		@Override
		public void onDLPosition(String downLoadId, int nPercent) {
			notifyData(6);
		}

		@Override
		public void onDLPrepare(String downLoadId) {
			GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId );
			currentVodId = downLoadId;
			LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
			// Stores the string "100" rather than a VodDownLoadStatus value.
			vodBean.status = 100+"";
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(7);
		}

		@Override
		public void onDLStart(String downLoadId) {
			GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
			LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
			vodBean.status = VodDownLoadStatus.START.getStatus()+"";
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(8);
		}

		@Override
		public void onDLStop(String downLoadId) {
			LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
			// A row whose stored status is the empty string is left unchanged, and no snapshot is
			// broadcast for that stop.
			if(!"".equals(vodBean.status)){
				vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
				baseUtil.UpdateVodId(vodBean, downLoadId);
				// 先修改状态，再查询发消息通知界面更新
				notifyData(9);
			}
		}

		@Override
		public void onDLError(String downLoadId, int error) {
			LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
			// The error code is not stored; every error becomes FAILED.
			vodBean.status = VodDownLoadStatus.FAILED.getStatus()+"";
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(10);
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returning null makes the service unbindable, so broadcasts are its only control
			// path.
			return null;
		}

		@Override
		public void onDestroy() {
			// Unregistering first means no command can arrive after the loader is released and
			// cleared.
			unregisterReceiver(receiver);
			mVodDownLoader.release();
			mVodDownLoader = null;
			super.onDestroy();
		}
		
		private void download(String vodId) {
			mVodDownLoader.setAutoDownloadNext(true);
			synchronized (this) {
				int ret = mVodDownLoader.download(vodId);
				// Codes 1, 3, 4, 5 and 6 each show a toast; 0 and any other code are silent. For
				// example, adding an id that is already queued returns 1.
				switch (ret) {
				case 0:
					break;
				case 1:
					Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
					break;
				case 3:
					Toast.makeText(this, "SD卡异常", DURTIME).show();
					break;
				case 4:
					Toast.makeText(this, "目标不存在", DURTIME).show();
					break;
				case 5:
					Toast.makeText(this, "传入参数为空", DURTIME).show();
					break;
				case 6:
					Toast.makeText(this, "下载地址为空", DURTIME).show();
					break;
				}
			}
		}

		/**
		 * 发送广播给界面更新进度
		 * @param tag
		 */
		private void notifyData(int tag) {
			// Every loader entry is copied into a VodDownEntity with status, subject, percent, id
			// and length, and the resulting ArrayList goes out as a Serializable extra.
			List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
			List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
			// The tag only changes logging: 5 also logs the list size and each nickname, while the
			// list itself is built the same way for every tag.
			if(tag == 5)
			{
				Log.v("LiveLoad","downloadList : "+downloadList.size());
				for (int i = 0; i < downloadList.size(); i++) {
					Log.v("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName());
				}
			}
			for (int i = 0; i < downloadList.size(); i++) {
				VodDownEntity entity = new VodDownEntity();
				entity.getnStatus = downloadList.get(i).getnStatus();
				entity.getVodSubject = downloadList.get(i).getVodSubject();
				entity.getnPercent = downloadList.get(i).getnPercent();
				entity.getDownloadId = downloadList.get(i).getDownLoadId();
				entity.getnLength = downloadList.get(i).getnLength();
				downlist.add(entity);
			}
			Intent intent = new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
			intent.putExtra("vodentity", (Serializable) downlist);
			// Post-increment: the first broadcast carries 0, the next 1, and so on.
			intent.putExtra("index", index++);
			sendBroadcast(intent);
		}
	}
