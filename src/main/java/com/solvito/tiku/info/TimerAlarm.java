package com.solvito.tiku.info;

/**
 * A study alarm. Two alarms are equal when they ring at the same hour and minute.
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	/** true rings, false vibrates */
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm)) return false;
		TimerAlarm other = (TimerAlarm) o;
		// Seconds, isAlarm and state are ignored, so a ringing and a vibrating alarm at 7:30 are
		// equal.
		return Hour == other.Hour && Minute == other.Minute;
	}

	@Override
	public int hashCode() {
		// Matches equals: 7:30 gives 450 for both.
		return Hour * 60 + Minute;
	}
}
