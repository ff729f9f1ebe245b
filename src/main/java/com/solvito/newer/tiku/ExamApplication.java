package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. Holds the study alarms in memory, the ringing alarm and the app's flags, keeps
 * the user's settings in the shared preferences {@link #PREFS}, and sets going the tick that calls
 * AlarmReceiver at the start of every minute.
 */
public class ExamApplication extends Application {
	/**
	 * The preferences file that prefs() opens. The tests open it by this name as well.
	 */
	public static final String PREFS = "wantiku";
	/** The interval of the tick that runs AlarmReceiver: a minute, in ms. */
	public static final long TICK = 60 * 1000;

	private static ExamApplication instance;
	/** 普通闹铃 */
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	/** 推迟闹铃 */
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	public static boolean UserInPlay;
	public static boolean IsInMokaoConutDown;
	public static boolean IsInMoKaoPaper;
	public static boolean HadEntry;
	/** The pending alarm; a fired alarm clears it. */
	public static TimerAlarm tAlarm;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, because prefs() and getInstance() read it. Calling them before
		// onCreate throws NullPointerException in prefs().
		instance = this;
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Rounds up to the next whole minute. For example, 125,000 ms gives (2 + 1) × 60,000 =
		// 180,000, so every tick lands on second 0.
		long nextMinute = (System.currentTimeMillis() / TICK + 1) * TICK;
		// Each start builds the same intent with request code 0, so it gets the same
		// PendingIntent. setRepeating then replaces the earlier tick instead of adding a second
		// one.
		PendingIntent tick = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, nextMinute, TICK, tick);
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	public static SharedPreferences prefs() {
		return instance.getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	public static int getSubjectID() {
		return prefs().getInt("SubjectID", 0);
	}

	/** The exam-god reminder frequency of a subject, in hours; "0" when none is set. */
	public static String getFrequency(int subjectId) {
		// The key is "Frequency" followed by the subject id, so each subject keeps its own value.
		return prefs().getString("Frequency" + subjectId, "0");
	}

	public static void setFrequency(int subjectId, String frequency) {
		// apply() writes to disk later, but getFrequency sees the new value at once.
		prefs().edit().putString("Frequency" + subjectId, frequency).apply();
	}

	/** The last exam-god bless time of a subject, in ms. */
	public static String getLastBlessTime(int subjectId) {
		return prefs().getString("LastBlessTime" + subjectId, "0");
	}
}
