/*
 * Stand-in for the Gensee SDK's recorded-lecture downloader, which no registry serves. It really
 * downloads: recording <vodId> is read from the base address in the system property
 * gensee.vod.base (a folder, or an http address on this machine) and copied into the download
 * folder, one at a time, on a worker thread. The listener is called on the main thread. The list is
 * kept in downloads.ser in the download folder, so that a new instance finds unfinished downloads.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {
	public static final String BASE_PROPERTY = "gensee.vod.base";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int nPercent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int error);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private boolean autoDownloadNext;
	private VodDownLoadEntity current;
	private volatile boolean stopCurrent;
	private volatile boolean released;

	@SuppressWarnings("unchecked")
	private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
		this.listener = listener;
		this.dir = dir != null ? new File(dir) : new File(context.getFilesDir(), "vod");
		listFile = new File(this.dir, "downloads.ser");
		if (listFile.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
				list = (List<VodDownLoadEntity>) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				android.util.Log.w("VodDownLoader", "download list unreadable", e);
			}
		}
	}

	/** dir null: the folder vod in the app's files. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(context, listener, dir);
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/**
	 * Queues a recording and starts it when nothing downloads. Returns 0 queued, 1 already in the
	 * queue, 3 download folder not writable, 4 base folder not there, 5 empty vodId, 6 no base set.
	 */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) return 5;
		String base = System.getProperty(BASE_PROPERTY, "");
		if (base.isEmpty()) return 6;
		if (!base.contains("://") && !new File(base).isDirectory()) return 4;
		if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) return 3;
		VodDownLoadEntity entity = find(vodId);
		if (entity == null) {
			entity = new VodDownLoadEntity(vodId);
			list.add(entity);
		} else if (entity == current || current != null && entity.status == VodDownLoadStatus.WAIT.getStatus()) {
			return 1;
		}
		entity.status = VodDownLoadStatus.WAIT.getStatus();
		if (current == null) start(entity);
		save();
		return 0;
	}

	/** Ends the download (onDLStop), or takes a waiting one out of the queue. */
	public synchronized void stop(String vodId) {
		VodDownLoadEntity entity = find(vodId);
		if (entity == null) return;
		if (entity == current) {
			stopCurrent = true;
		} else if (entity.status == VodDownLoadStatus.WAIT.getStatus()) {
			entity.status = VodDownLoadStatus.STOP.getStatus();
			save();
			post(() -> listener.onDLStop(vodId));
		}
	}

	/** Removes the downloads from the list, with their files. */
	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			VodDownLoadEntity entity = find(vodId);
			if (entity == null) continue;
			list.remove(entity);
			if (entity == current) stopCurrent = true;
			else new File(dir, vodId).delete();
		}
		save();
	}

	/** Ends the work of this instance; unfinished downloads stay in the list as they are. */
	public synchronized void release() {
		released = true;
		save();
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(vodId)) return entity;
		}
		return null;
	}

	private void start(VodDownLoadEntity entity) {
		current = entity;
		stopCurrent = false;
		entity.status = VodDownLoadStatus.BEGIN.getStatus();
		post(() -> listener.onDLPrepare(entity.downLoadId));
		new Thread(() -> copy(entity), "VodDownLoader").start();
	}

	private void copy(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File file = new File(dir, id);
		int error = 0;
		try {
			String base = System.getProperty(BASE_PROPERTY, "");
			URL source = base.contains("://") ? new URL(base + "/" + id) : new File(base, id).toURI().toURL();
			URLConnection connection = source.openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				synchronized (this) {
					entity.length = connection.getContentLengthLong();
					entity.status = VodDownLoadStatus.START.getStatus();
				}
				post(() -> listener.onDLStart(id));
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (!stopCurrent && !released && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.length > 0 ? (int) (done * 100 / entity.length) : 0;
					if (percent != entity.percent) {
						entity.percent = percent;
						post(() -> listener.onDLPosition(id, percent));
					}
				}
			}
		} catch (FileNotFoundException e) {
			error = 4;
		} catch (IOException e) {
			error = 3;
		}
		finish(entity, file, error);
	}

	private synchronized void finish(VodDownLoadEntity entity, File file, int error) {
		if (released) return;
		current = null;
		String id = entity.downLoadId;
		if (stopCurrent) {
			entity.status = VodDownLoadStatus.STOP.getStatus();
			post(() -> listener.onDLStop(id));
		} else if (error != 0) {
			entity.status = VodDownLoadStatus.FAILED.getStatus();
			post(() -> listener.onDLError(id, error));
		} else {
			entity.status = VodDownLoadStatus.FINISH.getStatus();
			post(() -> listener.onDLFinish(id, file.getAbsolutePath()));
		}
		if (!list.contains(entity)) file.delete();
		if (autoDownloadNext) {
			for (VodDownLoadEntity next : list) {
				if (next.status == VodDownLoadStatus.WAIT.getStatus()) {
					start(next);
					break;
				}
			}
		}
		save();
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(list));
		} catch (IOException e) {
			android.util.Log.w("VodDownLoader", "download list not saved", e);
		}
	}

	/** Calls the listener on the main thread, unless released by then. */
	private void post(Runnable call) {
		mainHandler.post(() -> {
			if (!released) call.run();
		});
	}
}
