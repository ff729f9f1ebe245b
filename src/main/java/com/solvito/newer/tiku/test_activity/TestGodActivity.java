package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/** The exam-god (拜考神) screen that the reminder opens. */
public class TestGodActivity extends Activity {
}
