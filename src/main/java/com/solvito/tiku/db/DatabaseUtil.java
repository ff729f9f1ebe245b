package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database. Table livevod holds the recorded lectures that the lecture list screen
 * adds: vodId, status and localPath.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "wantiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the key, so each lecture has one row. Rows inserted with vodId alone read ""
		// rather than null.
		db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT NOT NULL DEFAULT '',"
				+ " localPath TEXT NOT NULL DEFAULT '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The lecture's row, or an empty LiveVod (status "") when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT status, localPath FROM livevod WHERE vodId = ?",
				new String[] { vodId });
		// At most one row can match. With none, vod keeps its "" defaults.
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Writes the status and local path of the lecture's row. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Only changes an existing row. An unknown vodId changes nothing and adds no row.
		getWritableDatabase().update("livevod", values, "vodId = ?", new String[] { vodId });
	}
}
