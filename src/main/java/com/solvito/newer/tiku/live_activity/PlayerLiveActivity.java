package com.solvito.newer.tiku.live_activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solvito.tiku.live.LivePlayInfo;

/** The live lecture screen: shows the slogan of the live info it gets under "liveinfo". */
public class PlayerLiveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView slogan = new TextView(this);
		// The intent has to carry a LivePlayInfo under "liveinfo". Without it, this line throws
		// NullPointerException.
		slogan.setText(((LivePlayInfo) getIntent().getSerializableExtra("liveinfo")).getShortSlogan());
		setContentView(slogan);
	}
}
