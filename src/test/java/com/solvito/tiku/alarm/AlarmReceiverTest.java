/*
 * Drives AlarmReceiver with the broadcast the minute tick sends and checks study alarms, postponed
 * alarms, the mock exam start, the exam-god reminder and the live notice. Each test starts from
 * reset statics in ExamApplication and sets which app is on top through the shadow
 * ActivityManager. It reads the results from started activities, from notifications (id 1 alarm, 2
 * live, 3 exam god) and from sent broadcasts.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.json.MoKaoInfo;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final ExamApplication app = (ExamApplication) RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final SharedPreferences prefs = app.getSharedPreferences(ExamApplication.PREFS, 0);

	@Before
	public void setUp() {
		// ExamApplication keeps its lists, player and flags in statics that outlive a test, so
		// each test resets them; HadEntry is set and the play, countdown and paper flags are
		// cleared. AlarmReceiver's static NotificationManager is also cleared, so no manager from
		// an earlier test is left behind.
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.UserInPlay = ExamApplication.IsInMokaoConutDown = ExamApplication.IsInMoKaoPaper = false;
		ExamApplication.HadEntry = true;
		AlarmReceiver.mNotificationManager = null;
		// Registers the ring resource with Robolectric's media player as 500 ms long with no
		// preparation delay, so the ring can start within one tick.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.wantiku1),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** An alarm at the current minute, not at its last second, so that the tick meets the same minute. */
	private TimerAlarm alarmNow(boolean state) throws InterruptedException {
		while (Calendar.getInstance().get(Calendar.SECOND) == 59) Thread.sleep(100);
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		alarm.Minute = Calendar.getInstance().get(Calendar.MINUTE);
		alarm.state = state;
		return alarm;
	}

	/**
	 * Makes the package the top activity of the only running task; the tests switch the app
	 * between foreground and background this way.
	 */
	private void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Sends the explicit broadcast the minute tick sends, then idles the main looper so onReceive
	 * and anything it posts have finished before the asserts.
	 */
	private void tick() {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent behind the notification's content intent, or null when no notification with that
	 * id is posted.
	 */
	private Intent opens(int notificationId) {
		Notification notification = shadowOf(notifications).getNotification(notificationId);
		return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
	}

	private Intent matchBroadcast() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalConsts.ACTION_MoKao_Match.equals(intent.getAction())) return intent;
		}
		return null;
	}

	private View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void studyAlarmRingsOrVibratesInTheBackgroundAndOnlyNotifiesInTheForeground() throws Exception {
		// With another app on top, a ringing alarm is expected to loop the ring and start
		// AlarmWelecome with the alarm's time. It is also expected to post notification 1 and
		// clear the pending tAlarm.
		onTop("com.other.app");
		TimerAlarm alarm = alarmNow(true);
		ExamApplication.listAlarm.add(alarm);
		ExamApplication.settAlarm(alarm);
		tick();
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), screen.getComponent().getClassName());
		assertEquals(alarm.Hour, screen.getIntExtra("Hour", -1));
		assertEquals(alarm.Minute, screen.getIntExtra("Minute", -1));
		assertEquals(AlarmWelecome.class.getName(), opens(1).getComponent().getClassName());
		assertEquals(alarm.Minute, opens(1).getIntExtra("Minute", -1));
		assertNull(ExamApplication.tAlarm);

		// The same alarm now set to vibrate; the player is nulled first, so a new ring would show
		// up as non-null.
		alarm.state = false;
		ExamApplication.mediaPlayer = null;
		tick();
		assertNull(ExamApplication.mediaPlayer);
		assertArrayEquals(new long[] { 300, 200, 300, 200, 200, 100 }, shadowOf(ExamApplication.mVibrator).getPattern());
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertNotNull(shadowOf(app).getNextStartedActivity());

		// With this app on top, the alarm is expected only to post the notification, with no
		// screen and no vibration; both were stopped just before.
		onTop(app.getPackageName());
		ExamApplication.mVibrator.cancel();
		notifications.cancelAll();
		tick();
		assertNotNull(opens(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());

		// the broadcast alone started the process: no task, so the app is in the background
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		tick();
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmNotificationOpensTheScreenWithTheTimeOfTheLatestAlarm() throws Exception {
		TimerAlarm first = alarmNow(true);
		TimerAlarm second = alarmNow(true);
		// The second alarm is an hour and half an hour later (10:45 gives 11:15). Both use
		// notification id 1, so the second replaces the first and its time is what the screen
		// gets.
		second.Hour = (first.Hour + 1) % 24;
		second.Minute = (first.Minute + 30) % 60;
		new AlarmReceiver().setNotify(app, first);
		new AlarmReceiver().setNotify(app, second);
		assertEquals(second.Hour, opens(1).getIntExtra("Hour", -1));
		assertEquals(second.Minute, opens(1).getIntExtra("Minute", -1));
	}

	@Test
	public void postponedAlarmFiresOnceAndANormalAlarmDropsItsPostponedCopy() throws Exception {
		onTop("com.other.app");
		// A postponed alarm is expected to fire once: after its tick it is gone from
		// listLaterAlarm, and a second tick in the same minute starts nothing.
		ExamApplication.listLaterAlarm.add(alarmNow(false));
		tick();
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		tick();
		assertNull(shadowOf(app).getNextStartedActivity());

		// A normal alarm and a postponed one at the same minute are equal by hour and minute; the
		// test expects one started screen and the postponed copy removed.
		ExamApplication.listAlarm.add(alarmNow(false));
		ExamApplication.listLaterAlarm.add(alarmNow(false));
		tick();
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmScreenShowsTheTimeAndItsButtonStopsRingAndVibration() throws Exception {
		onTop("com.other.app");
		TimerAlarm alarm = alarmNow(false);
		ExamApplication.listAlarm.add(alarm);
		tick();
		alarm.state = true;
		tick();
		// The second tick, now ringing, created this player; the third tick is expected to release
		// it (state END) and hold a new one.
		MediaPlayer first = ExamApplication.mediaPlayer;
		tick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer ring = ExamApplication.mediaPlayer;
		shadowOf(app).getNextStartedActivity();
		shadowOf(app).getNextStartedActivity();
		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) content(screen);
		assertEquals(String.format("%d:%02d", alarm.Hour, alarm.Minute), ((TextView) layout.getChildAt(0)).getText().toString());
		// The click runs AlarmWelecome's handler: it stops and releases the ring, nulls the shared
		// field, cancels the vibration and finishes.
		layout.getChildAt(1).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
		assertNull(ExamApplication.mediaPlayer);
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mockExamStartsAtTheFirstTickFromItsBeginTimeWithTheAppOnTopUnlessInAPaper() throws Exception {
		onTop(app.getPackageName());
		// BeginDate is stored as JSON in Unix seconds, the form PreUserManger.getMoKaoInfo parses;
		// the key uses the stored SubjectID, which is 0 by default.
		long now = System.currentTimeMillis() / 1000;
		prefs.edit().putString("MoKaoInfo" + ExamApplication.getSubjectID(), "{\"BeginDate\":" + now + "}").commit();
		tick();
		assertEquals(now, ((MoKaoInfo) matchBroadcast().getSerializableExtra("MoKaoInfo")).BeginDate);

		shadowOf(app).clearBroadcastIntents();
		// A begin time 30 s ahead brings no match broadcast yet, and one 30 s past still does, so
		// the start is expected at the first tick at or after BeginDate.
		prefs.edit().putString("MoKaoInfo" + ExamApplication.getSubjectID(), "{\"BeginDate\":" + (now + 30) + "}").commit();
		tick();
		assertNull(matchBroadcast());
		prefs.edit().putString("MoKaoInfo" + ExamApplication.getSubjectID(), "{\"BeginDate\":" + (now - 30) + "}").commit();
		tick();
		assertNotNull(matchBroadcast());

		shadowOf(app).clearBroadcastIntents();
		// While a paper is open (IsInMoKaoPaper), the tick is expected to send no match broadcast.
		ExamApplication.IsInMoKaoPaper = true;
		tick();
		assertNull(matchBroadcast());
	}

	@Test
	public void examGodReminderComesOnceItsFrequencyHasPassed() {
		int subject = ExamApplication.getSubjectID();
		ExamApplication.setFrequency(subject, "1");
		// Frequency is in hours. A blessing 10 minutes ago is within one hour, so nothing is
		// posted; one 2 hours ago is past it, so notification 3 opens TestGodActivity and the
		// frequency resets to "0".
		prefs.edit().putString("LastBlessTime" + subject, "" + (System.currentTimeMillis() - 10 * 60 * 1000)).commit();
		tick();
		assertEquals("1", ExamApplication.getFrequency(subject));
		assertNull(opens(3));

		prefs.edit().putString("LastBlessTime" + subject, "" + (System.currentTimeMillis() - 2 * 60 * 60 * 1000)).commit();
		tick();
		assertEquals("0", ExamApplication.getFrequency(subject));
		assertEquals(TestGodActivity.class.getName(), opens(3).getComponent().getClassName());
	}

	@Test
	public void liveNoticeOpensThePlayerWithTheLiveInfo() {
		AlarmReceiver receiver = new AlarmReceiver();
		receiver.onReceive(app, new Intent());
		LivePlayInfo info = new LivePlayInfo();
		info.shortSlogan = "高数串讲";
		receiver.setNotify(app, info);
		// The player is built from notification 2's intent, so the slogan on screen shows that the
		// LivePlayInfo came through in its "liveinfo" extra.
		PlayerLiveActivity player = Robolectric.buildActivity(PlayerLiveActivity.class, opens(2)).setup().get();
		assertEquals("高数串讲", ((TextView) content(player)).getText().toString());
	}
}
