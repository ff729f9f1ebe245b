/*
 * Drives MusicPlayService with the play, pause, seek and stop broadcasts the player screens send,
 * and reads back its state, progress and buffering broadcasts. Robolectric's ShadowMediaPlayer
 * plays the registered paths: each is 10000 ms long, and the two streams take 100 ms to prepare. A
 * create listener keeps the latest MediaPlayer the service makes.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** MusicPlayService driven by the player screens' broadcasts; media info stands for the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String FILE = "/sdcard/lecture.mp3";
	private static final String STREAM = "http://lectures.example/lecture.mp3";
	private static final String SECURE_STREAM = "https://lectures.example/lecture.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.destroy();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent play(String path) {
		// EXTRA_NEW_MEDIA true asks for the given path; false, as in the resume below, continues
		// the current one.
		return new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, true)
				.putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path);
	}

	private Intent seekTo(int millis) {
		return new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, millis);
	}

	private Intent last(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	@Test
	public void playsPausesResumesStopsAndReportsItsState() throws Exception {
		send(play(FILE));
		assertTrue(player.isPlaying());
		assertEquals(GlobalConsts.STATE_PLAYING, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(10000, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		// Progress comes from a worker thread, so the test waits up to 3 s of real time for the
		// first update.
		for (int i = 0; i < 30 && last(GlobalConsts.ACTION_UPDATE_PROGRESS) == null; i++) Thread.sleep(100);
		assertTrue(last(GlobalConsts.ACTION_UPDATE_PROGRESS).hasExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS));

		// Moves the shadow clock 3000 ms so the file is at 3000 when paused; the resume is
		// expected to continue from there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertFalse(player.isPlaying());
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());

		// The remaining 7000 ms reach the 10000 ms end, and the last state broadcast is expected
		// to be STATE_OVER.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		assertEquals(GlobalConsts.STATE_OVER, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));

		send(play(SECURE_STREAM));
		// A stream is expected to prepare asynchronously, so the player stays PREPARING until its
		// 100 ms delay passes on the looper.
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState()); // not on the main thread
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(player.isPlaying());

		send(play(FILE));
		// The stop action is sent under this literal string, not a GlobalConsts constant.
		send(new Intent("com.solvito.WNKhushi.tiku.action.STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void destroyEndsTheProgressWorkerBeforeReleasingThePlayer() throws Exception {
		send(play(FILE));
		for (int i = 0; i < 30 && last(GlobalConsts.ACTION_UPDATE_PROGRESS) == null; i++) Thread.sleep(100);
		// Reads the private progress thread by reflection so that, right after destroy, the test
		// can check it has ended.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		// Nulled so that tearDown does not destroy the service a second time.
		controller = null;
		assertFalse(worker.isAlive());
	}

	@Test
	public void playsASegmentOfTheAnalysisFromItsStart() {
		// From the analysis screen, a segment starting at 2000 ms for 3000 ms is expected to begin
		// at 2000, with no duration in the state broadcast.
		send(play(FILE).putExtra(GlobalConsts.EXTRA_FROM_ANALY, true)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 2000).putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 3000));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
		assertEquals(GlobalConsts.STATE_PLAYING, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertFalse(last(GlobalConsts.ACTION_PLAY_STATE).hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}

	@Test
	public void seeksWithinTheFileOrTheBufferedPartOfAStream() {
		send(play(FILE));
		send(seekTo(4000));
		assertEquals(4000, player.getCurrentPosition());
		// 12000 lies past the 10000 ms end, so this seek is expected to be ignored, leaving the
		// position at 4000.
		send(seekTo(12000));
		assertEquals(4000, player.getCurrentPosition());

		send(play(STREAM));
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(player.isPlaying());
		// the decoder reports half of the stream buffered
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 50);
		assertEquals(50, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
		int buffering = player.getCurrentPosition();
		// 50 % of 10000 ms is buffered up to 5000, so a seek to 6000 is expected to be ignored and
		// a seek to 4000 carried out.
		send(seekTo(6000));
		assertEquals(buffering, player.getCurrentPosition());
		send(seekTo(4000));
		assertEquals(4000, player.getCurrentPosition());
	}
}
