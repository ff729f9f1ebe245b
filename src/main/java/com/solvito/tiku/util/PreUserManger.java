package com.solvito.tiku.util;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.json.MoKaoInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's stored data. A subject's mock exam is kept in the preferences
 * {@link ExamApplication#PREFS} under "MoKaoInfo" + subjectId, as JSON: {"BeginDate": seconds}.
 */
public class PreUserManger {
	/**
	 * Created eagerly, so every caller shares this one instance.
	 */
	private static final PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	/** The subject's stored mock exam, or null when none is stored. */
	public MoKaoInfo getMoKaoInfo(String subjectId) {
		String json = ExamApplication.prefs().getString("MoKaoInfo" + subjectId, null);
		// No stored entry means no mock exam.
		if (json == null) return null;
		try {
			MoKaoInfo info = new MoKaoInfo();
			// Kept in seconds, as stored.
			info.BeginDate = new JSONObject(json).getLong("BeginDate");
			return info;
		} catch (JSONException e) {
			// An entry that is not JSON, or has no BeginDate, also counts as no mock exam.
			return null;
		}
	}
}
