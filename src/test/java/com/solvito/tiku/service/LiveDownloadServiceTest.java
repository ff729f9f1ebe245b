/*
 * Drives LiveDownloadService with the add, stop and delete broadcasts the lecture screens send.
 * Recordings come from a temporary folder or from a local HTTP server named by
 * VodDownLoader.BASE_PROPERTY. Progress is read from the livevod rows through DatabaseUtil and
 * from the last list broadcast under ACTION_LIVE_NOTIFYLIST. Downloads run off the main thread, so
 * the waits poll and idle the main looper.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** LiveDownloadService driven by the lecture screens' broadcasts; the recordings lie on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	@Rule
	public TemporaryFolder recordings = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws IOException {
		// DatabaseUtil.UpdateVodId updates rows but never inserts them, so the rows are created
		// here with an empty status and path; "missing" gets a row but no file.
		for (String vodId : new String[] { "v1", "v2", "missing" }) {
			db.getWritableDatabase().execSQL("INSERT INTO livevod (vodId) VALUES (?)", new Object[] { vodId });
		}
		// v1 is 20000 zero bytes so that the list can report its length; v2 holds short text so
		// that the content can be checked.
		Files.write(recordings.newFile("v1").toPath(), new byte[20000]);
		Files.write(recordings.newFile("v2").toPath(), "lecture two".getBytes());
		System.setProperty(VodDownLoader.BASE_PROPERTY, recordings.getRoot().getPath());
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		// Opens the gate in case a test failed before doing so, so that handler threads blocked in
		// gate.await can finish and the server can stop.
		gate.countDown();
		if (server != null) server.stop(0);
		System.clearProperty(VodDownLoader.BASE_PROPERTY);
	}

	/** Serves every recording over http on this machine: half of it, then the rest once the gate opens. */
	private void serveGated() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Declares 8192 bytes but sends 4096 and then waits, so a download stays at 50 % until
			// the test opens the gate.
			exchange.sendResponseHeaders(200, 8192);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[4096]);
			body.flush();
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(new byte[4096]);
			exchange.close();
		});
		server.start();
		// The base becomes this server's loopback address and the free port picked by binding port
		// 0.
		System.setProperty(VodDownLoader.BASE_PROPERTY,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", vodId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<VodDownEntity> last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(intent.getAction())) {
				last = (List<VodDownEntity>) intent.getSerializableExtra("vodentity");
			}
		}
		return last;
	}

	/** Lets the downloader work until the lecture's row has the status. */
	private void awaitRow(String vodId, VodDownLoadStatus status) throws InterruptedException {
		// Polls up to 100 times at 50 ms (about 5 s) and idles the looper each time; the status is
		// stored as the enum's number in text.
		for (int i = 0; i < 100 && !db.queryByVodId(vodId).status.equals(status.getStatus() + ""); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status.getStatus() + "", db.queryByVodId(vodId).status);
	}

	@Test
	public void addedLecturesDownloadInTurnAndTheirRowsAndTheListFollow() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "v1");
		send(GlobalConsts.ACTION_LIVE_ADD, "v2");
		awaitRow("v1", VodDownLoadStatus.FINISH);
		awaitRow("v2", VodDownLoadStatus.FINISH);
		assertArrayEquals(new byte[20000], Files.readAllBytes(new File(db.queryByVodId("v1").localPath).toPath()));
		assertEquals("lecture two", new String(Files.readAllBytes(new File(db.queryByVodId("v2").localPath).toPath())));
		List<VodDownEntity> list = lastList();
		// The test expects the list in the order the lectures were added.
		assertEquals("v1", list.get(0).getDownloadId);
		assertEquals(20000, list.get(0).getnLength);
		assertEquals("v2", list.get(1).getDownloadId);
		for (VodDownEntity entity : list) {
			assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
			assertEquals(100, entity.getnPercent);
		}
	}

	@Test
	public void aLectureStoppedMidwayStaysStoppedAndCanBeDeleted() throws Exception {
		serveGated();
		// live1 gets its own row. It is added twice, and the second add is expected to toast that
		// it is already queued.
		db.getWritableDatabase().execSQL("INSERT INTO livevod (vodId) VALUES (?)", new Object[] { "live1" });
		send(GlobalConsts.ACTION_LIVE_ADD, "live1");
		send(GlobalConsts.ACTION_LIVE_ADD, "live1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// Waits until the first 4096 of 8192 bytes show as 50 %, so the stop arrives mid-download.
		for (int i = 0; i < 100 && lastList().get(0).getnPercent != 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		send(GlobalConsts.ACTION_LIVE_STOP, "live1");
		// Opening the gate after the stop lets the server finish, yet the row is expected to stay
		// at STOP rather than reach FINISH.
		gate.countDown();
		awaitRow("live1", VodDownLoadStatus.STOP);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);

		// Delete takes a list of ids under "vodlist"; the test expects the lecture gone from the
		// list and no file left under files/vod.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
				.putStringArrayListExtra("vodlist", new ArrayList<>(Collections.singletonList("live1"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastList().isEmpty());
		assertFalse(new File(app.getFilesDir(), "vod/live1").exists());
	}

	@Test
	public void badRequestsToastAndAMissingRecordingFails() throws Exception {
		// An empty id is expected to toast an empty-argument message, a missing file to mark its
		// row FAILED, and an unset base to toast an empty-address message.
		send(GlobalConsts.ACTION_LIVE_ADD, "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "missing");
		awaitRow("missing", VodDownLoadStatus.FAILED);
		System.clearProperty(VodDownLoader.BASE_PROPERTY);
		send(GlobalConsts.ACTION_LIVE_ADD, "v1");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLectureLeftWaitingIsDownloadedWhenTheServiceIsCreatedAgain() throws Exception {
		serveGated();
		send(GlobalConsts.ACTION_LIVE_ADD, "v1");
		send(GlobalConsts.ACTION_LIVE_ADD, "v2");
		// Destroys the service while v1 is held halfway and v2 waits, then creates a new one; both
		// rows are still expected to reach FINISH.
		controller.destroy();
		gate.countDown();
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		awaitRow("v1", VodDownLoadStatus.FINISH);
		awaitRow("v2", VodDownLoadStatus.FINISH);
	}
}
