/*
 * Reacts to each alarm broadcast in three steps. It compares the current clock time with the
 * regular and snoozed alarms held in static ExamApplication lists, checks whether a mock exam has
 * just begun, and checks whether the TestGodActivity reminder interval has passed. A matched alarm
 * rings a looping sound or vibrates only while the app is in the background, then hands the stored
 * TimerAlarm to mHandler. The handler either opens AlarmWelecome and notifies, or only notifies.
 * All shared state lives in ExamApplication statics and the static NotificationManager, so
 * separate receiver instances see the same lists and player.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.json.MoKaoInfo;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver{
	/**
	 * Set at the start of each onReceive; the handler's live-info case and the LivePlayInfo
	 * overload of setNotify read it, so they only work on an instance that has already received a
	 * broadcast.
	 */
	private Context context;
	/**
	 * Static, so whichever notify method runs first creates it, and later receiver instances reuse
	 * it.
	 */
	public static NotificationManager	mNotificationManager;
	private TimerAlarm tAlarm = null;
	/**
	 * Built with no explicit Looper, so it delivers to the thread that constructs the receiver;
	 * messages sent from onReceive on that thread are handled only after onReceive returns.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Background case: starting an activity from the application context needs
			// FLAG_ACTIVITY_NEW_TASK, then the notification is posted and the application's stored
			// alarm is cleared.
			case 0:
				Intent intent = new Intent(ExamApplication.getInstance(),AlarmWelecome.class);
				TimerAlarm tAlarm = (TimerAlarm) msg.obj;
				intent.putExtra("Hour", tAlarm.Hour);
				intent.putExtra("Minute", tAlarm.Minute);
				intent.putExtra("State", tAlarm.state);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intent);
				setNotify(ExamApplication.getInstance(),tAlarm);
				ExamApplication.settAlarm(null);
				break;
			case 1:
				setNotify(ExamApplication.getInstance(), (TimerAlarm) msg.obj);
				break;
			// Re-broadcasts a LivePlayInfo under ACTION_LIVE through the context field, which
			// onReceive must have set first.
			case 273:
				Intent intentResever = new Intent();
				intentResever.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo livePlayInfo = (LivePlayInfo) msg.obj;
				Bundle bundle = new Bundle();
				bundle.putSerializable("LivePlayInfo", livePlayInfo);
				intentResever.putExtras(bundle);
				context.sendBroadcast(intentResever);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Seconds are copied into the probe too, so whether it matches a list entry depends on how
		// TimerAlarm compares alarms; the probe's state is fixed to true and never chooses between
		// sound and vibration.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int secends = now.get(Calendar.SECOND);
		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = secends;
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		/**
		 * 判断是否是计划任务里面要播放的铃声，
		 * 普通闹铃 listAlarm
		 * 推迟闹铃 listLaterAlarm
		 * */
		if(ExamApplication.listAlarm.contains(tAlarm)){	
			// A snoozed entry at the same time is dropped here, because this branch handles the
			// tick and the else-if below would never reach it to remove it.
			if(ExamApplication.listLaterAlarm.contains(tAlarm)){
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}
			// The stored entry, not the probe, supplies state: true rings the sound, false only
			// vibrates.
			TimerAlarm timerAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm.indexOf(tAlarm));
			// Sound or vibration starts only when the app is not in front; in the foreground the
			// user gets only the notification through message 1.
			if(!isRunningForeground(context)){
				// The vibration pattern waits 300 ms, then runs on 200, off 300, on 200, off 200,
				// on 100; repeat index 0 restarts it from the first element.
				if(timerAlarm.state){
					/***show alams***/
					try {
						// A ring still looping from an earlier alarm is released before the new one
						if (ExamApplication.mediaPlayer != null) ExamApplication.mediaPlayer.release();
						ExamApplication.mediaPlayer = MediaPlayer.create(context,R.raw.wantiku1);
						// Looping playback and the vibration pattern with repeat index 0 both
						// continue until stopped somewhere else.
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
						
					}
				}else{
					/***just vibrate**/
					ExamApplication.mVibrator.vibrate(new long[]{300,200,300,200,200,100}, 0);
				}
			}
	        // Message 0 opens AlarmWelecome and notifies, message 1 only notifies; in both cases
	        // the handler receives the stored TimerAlarm, not the probe.
	        Message msg = new Message();
	        if(isRunningForeground(context)){
	        	msg.what = 1; 			
	        }
	        else{
	        	msg.what = 0; 
	        }
	        msg.obj = timerAlarm;
	        mHandler.sendMessage(msg);
		}else if(ExamApplication.listLaterAlarm.contains(tAlarm)){
			// Handled like a regular alarm, except that the snoozed entry is removed after the
			// message is posted, so it fires only once.
			TimerAlarm timerAlarm = ExamApplication.listLaterAlarm.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));
			
			StringBuilder sb = new StringBuilder();
			// Each entry is written as hour:minute:isAlarm:state followed by a comma; entries 8:30
			// with sound and 9:5 vibrate-only give 8:30:true:true,9:5:true:false, and minutes are
			// not zero-padded.
			for(int i=0;i<ExamApplication.listLaterAlarm.size();i++){
				sb.append(ExamApplication.listLaterAlarm.get(i).Hour+":"+ExamApplication.listLaterAlarm.get(i).Minute+":"+
						ExamApplication.listLaterAlarm.get(i).isAlarm+":"+ExamApplication.listLaterAlarm.get(i).state+",");
			}
			String str = sb.toString();
			// Drops the trailing comma; the length check leaves an empty builder unchanged.
			if(str.length()>1) str = str.substring(0, str.length()-1);

			if(!isRunningForeground(context)){
				if(timerAlarm.state){
					/***show alams***/
					try {
						if (ExamApplication.mediaPlayer != null) ExamApplication.mediaPlayer.release();
						ExamApplication.mediaPlayer = MediaPlayer.create(context,R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
						
					}
				}else{
					/***just vibrate**/
					ExamApplication.mVibrator.vibrate(new long[]{300,200,300,200,200,100}, 0);
				}
			}
	        Message msg = new Message();
	        if(isRunningForeground(context)){
	        	msg.what = 1; 			
	        }
	        else{
	        	msg.what = 0; 
	        }
	        msg.obj = timerAlarm;
	        mHandler.sendMessage(msg);
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}
		
		// BeginDate is compared with currentTimeMillis()/1000, so it is held in epoch seconds; the
		// logged difference is the seconds left until the exam begins, and it turns negative once
		// that time has passed.
		if(PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"")!=null){
			Log.v("AlarmDount","BeginDate :: "+PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"").BeginDate);
			Log.v("AlarmDount","currentTimeMillis :: "+System.currentTimeMillis()/1000);
			Log.v("AlarmDount","alarmDount :: "+(PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"").BeginDate - System.currentTimeMillis()/1000));
		}
		
		/**
		 * 开考
		 * */
		MoKaoInfo moKaoInfo = PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"");
		// Seconds from the begin time to this tick, read once: the first tick at or after the begin
		// second starts the exam.
		long sinceBegin = moKaoInfo == null ? -1 : System.currentTimeMillis()/1000 - moKaoInfo.BeginDate;
		// The broadcast fires only in the window [0, TICK/1000) seconds after BeginDate, so a
		// single tick starts it. With a TICK of 60000, a begin of 1000 and ticks at 1030 and 1090
		// give 30 (fires) and 90 (skipped). It also needs the app in front, HadEntry set, and no
		// playback, countdown or paper already open. A tick inside the window that fails these
		// checks is not retried later.
		if(moKaoInfo!=null 
				&& sinceBegin >= 0 && sinceBegin < ExamApplication.TICK/1000
				&& isRunningForeground(context) 
				&& !ExamApplication.UserInPlay 
				&& !ExamApplication.IsInMokaoConutDown 
				&& !ExamApplication.IsInMoKaoPaper
				&& ExamApplication.HadEntry){//时间到
            // Pending push notifications are cleared before MoKaoInfo is broadcast for the
            // ACTION_MoKao_Match listener.
            JPushInterface.clearAllNotifications(context);
            Intent intentExtraInfo = new Intent(GlobalConsts.ACTION_MoKao_Match);
            Bundle bundle = new Bundle();
			bundle.putSerializable("MoKaoInfo", moKaoInfo);
			intentExtraInfo.putExtras(bundle);  
			context.sendBroadcast(intentExtraInfo);
		}
		
		// A frequency of "0" turns the reminder off; any other value is parsed as hours and
		// compared with the milliseconds since the last stored time, so "1.5" gives 1.5*3600000 =
		// 5400000 ms. Text that is not a number makes parseDouble or parseLong throw
		// NumberFormatException out of onReceive.
		if(!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0")){
			double dFrequency = Double.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));
			long lastBlessTime = Long.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));
			Log.v("Frequency", "Frequency Diff :: "+(System.currentTimeMillis()-lastBlessTime));
			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: "+dFrequency * 60 * 60 * 1000);
			if(System.currentTimeMillis()-lastBlessTime>=dFrequency * 60 *60* 1000){
				// Resetting to "0" makes the reminder fire once; it stays off until a new
				// frequency is stored.
				ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
				Log.v("Frequency", "getFrequency-time :: "+ExamApplication.getFrequency(ExamApplication.getSubjectID()));
				setTestGodNotify(ExamApplication.getInstance());
			}
		}
		
		
	}
	
	private void livePlay(){
		
	}
	
    /**
     * Compares the package of the top task's activity with this app's package. With no task, as
     * when the broadcast alone started the process, the app is not in the foreground.
     */
    private boolean isRunningForeground(Context context) { 
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) return false;
        ComponentName cn = tasks.get(0).topActivity; 
        String currentPackageName = cn.getPackageName(); 
        // TextUtils.isEmpty screens out a null or empty package name before the comparison.
        if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) { 
                return true ; 
        } 

        return false ; 
    }
    
    /**
     * Posts the reminder under id 3, replacing any earlier notification with that id; a later
     * setNotify call removes it through cancelAll.
     */
    public void setTestGodNotify(Context context){
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence tickerText = "拜考神时间到了！";//通知栏滚动显示的内容
        CharSequence contentTitle = "拜考神时间到了！";//显示的通知标题
        CharSequence contentText = "考神庇佑，考试必过~";//下拉通知啦看到的内容
        Intent intent = null;
        PendingIntent contentIntent = null;
        intent = new Intent(context,TestGodActivity.class);//点击后打开指定的Activity
        // NEW_TASK lets the notification start the activity outside any task; CLEAR_TOP finishes
        // activities above an existing TestGodActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no flags returns a matching existing PendingIntent unchanged, which
        // is enough because this intent carries no extras.
        contentIntent = PendingIntent.getActivity(context, 0,intent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.getNotification();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(3, notification);
    }
	
	/**
	 * Clears every notification this app has posted, then posts the alarm reminder under id 1.
	 */
	public void setNotify(Context context,TimerAlarm tAlarm){
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        CharSequence tickerText = context.getResources().getString(R.string.app_name);//通知栏滚动显示的内容
        CharSequence contentTitle = context.getResources().getString(R.string.app_name);//显示的通知标题
        CharSequence contentText = "亲，再不学习就老了！";//下拉通知啦看到的内容
        Intent intent = null;
        PendingIntent contentIntent = null;
            intent = new Intent(context,AlarmWelecome.class);//点击后打开指定的Activity
            intent.putExtra("Hour", tAlarm.Hour);
            intent.putExtra("Minute", tAlarm.Minute);
            intent.putExtra("State", tAlarm.state);
            intent.putExtra("isFromNotify", false);
            // SINGLE_TOP delivers the intent to an AlarmWelecome already on top instead of
            // starting a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent matching ignores extras, so without FLAG_UPDATE_CURRENT a reused
            // PendingIntent with request code 0 would keep an earlier alarm's hour and minute.
            contentIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        //设置图标
        builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

	/**
	 * Builds everything from the context field, so onReceive must have run on this instance first;
	 * it clears all notifications and posts the live reminder under id 2, which opens
	 * PlayerLiveActivity with the LivePlayInfo under the key liveinfo.
	 */
	protected void setNotify(ExamApplication instance,
			LivePlayInfo livePlayInfo) {
		if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        CharSequence tickerText = context.getResources().getString(R.string.app_name);//通知栏滚动显示的内容
        CharSequence contentTitle = context.getResources().getString(R.string.app_name);//显示的通知标题
        CharSequence contentText = livePlayInfo.getShortSlogan()+"直播马上开始~";//下拉通知啦看到的内容
        Intent intent = new Intent();
        	intent.putExtra("liveinfo", livePlayInfo);
        	intent.setClass(context, PlayerLiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT lets the newest LivePlayInfo replace the extras of an earlier
            // PendingIntent for PlayerLiveActivity with the same request code.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(tickerText);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_ALL);
            //设置图标
            builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.getNotification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(2, notification);
        
	}

}
