/*
 * Checks that starting the application sets a repeating wake-up alarm on whole minutes aimed at
 * AlarmReceiver. It then fires that alarm once and checks that the exam-god check has run, which
 * resets a due reminder frequency to "0".
 */
package com.solvito.newer.tiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.solvito.tiku.alarm.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Android creates ExamApplication from the manifest, and its tick runs AlarmReceiver every minute. */
@RunWith(RobolectricTestRunner.class)
public class ExamApplicationTest {

	@Test
	public void startSetsTheMinuteTickGoingAndTheTickRunsAlarmReceiver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ExamApplication);
		assertNotNull(ExamApplication.mVibrator);

		ScheduledAlarm tick = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(60 * 1000, tick.getIntervalMs());
		// nextMinute rounds the current time up to the next whole minute, so the first trigger
		// divides evenly by 60000; for example, 125000 ms becomes (2 + 1) * 60000 = 180000.
		assertEquals(0, tick.getTriggerAtMs() % (60 * 1000));
		assertEquals(AlarmReceiver.class.getName(), shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());

		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		AlarmReceiver.mNotificationManager = null;
		// No LastBlessTime is stored, so it reads "0" and a one-hour frequency is long past; the
		// test expects the tick to reset the frequency to "0".
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "1");
		tick.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", ExamApplication.getFrequency(ExamApplication.getSubjectID()));
	}
}
