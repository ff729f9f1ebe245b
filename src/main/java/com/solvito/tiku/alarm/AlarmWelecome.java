/*
 * Shows the time of the alarm that rang, taken from the Hour and Minute extras, above a button
 * that stops the ring and vibration kept in ExamApplication's statics and then closes the screen.
 */
package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;

/** The alarm screen: shows the alarm's time; its button stops the ring and the vibration. */
public class AlarmWelecome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView time = new TextView(this);
		// The minute is zero-padded, so hour 7 and minute 5 show as 7:05; a missing extra reads as
		// 0.
		time.setText(String.format("%d:%02d", getIntent().getIntExtra("Hour", 0), getIntent().getIntExtra("Minute", 0)));
		time.setTextSize(48);
		layout.addView(time);
		Button close = new Button(this);
		close.setText("关闭闹铃");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared player is null when nothing is ringing; after release the field is
				// cleared so no code later touches a released player.
				if (ExamApplication.mediaPlayer != null) {
					ExamApplication.mediaPlayer.stop();
					ExamApplication.mediaPlayer.release();
					ExamApplication.mediaPlayer = null;
				}
				ExamApplication.mVibrator.cancel();
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}
