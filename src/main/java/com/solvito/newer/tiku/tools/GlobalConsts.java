/*
 * Holds constants that the app's components share: action strings, plain key names for values
 * carried alongside them, and int codes for playback state and play mode. Nothing here has
 * behaviour. A sender and a receiver match only when both use the same constant, so changing a
 * value's text breaks every pairing built on the old text.
 */
package com.solvito.newer.tiku.tools;

public class GlobalConsts {
	
	/**播放控制*/
	public static final String ACTION_PLAY = "com.solvito.WNKhushi.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.WNKhushi.tiku.action.PAUSE";
	
	public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.WNKhushi.tiku.chapter.folder.notifyKJlist";
	
	public static final String ACTION_LIVE = "com.solvito.WNKhushi.tiku.live.live";
	
	/**播放状态*/
	public static final String ACTION_PLAY_STATE = "com.solvito.WNKhushi.tiku.action.PLAY_STATE";
	
	
	/**实时状态*/
	public static final String ACTION_ACTIVITY_STARTED = "com.solvito.WNKhushi.tiku.action.ACTIVITY_STARTED";
	public static final String ACTION_ACTIVITY_STOP = "com.solvito.WNKhushi.tiku.action.ACTIVITY_STOP";
	
	/**进度更新*/
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.WNKhushi.tiku.action.PLAY_UPDATE_PROGRESS";
	/**拖动进度*/
	public static final String ACTION_SEEKTO = "com.solvito.WNKhushi.tiku.action.SEEKTO";
	
	/**
	 * Short key names with no package prefix; they name values inside one intent or bundle, so
	 * they need only differ from each other.
	 */
	public static final String EXTRA_PLAY_STATE = "playState";
	public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
	public static final String EXTRA_PLAY_MODE = "playMode";
	
	public static final String EXTRA_NEW_MEDIA = "newmedia";
	public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
	public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
	public static final String EXTRA_PLAY_DURATION = "playduration";
	public static final String EXTRA_FROM_ANALY = "fromanaly";
	
	/**停止播放，停止服务*/
	public static final String ACTION_STOP_SERVICE = "com.solvito.WNKhushi.tiku.action.PLAY_STOP_SERVICE";
	
	public static final String ACTION_CURRENT_MUSIC_CHANGED  = "com.solvito.WNKhushi.tiku.action.CURRENT_MUSIC_CHANGED";
	
	/**
	 * AlarmReceiver broadcasts this action with a serialized MoKaoInfo under the key "MoKaoInfo"
	 * once a mock exam's begin second is reached.
	 */
	public static final String ACTION_MoKao_Match = "com.solvito.WNKhushi.tiku.MoKao_Match";
	
	/**播放状态:播放，暂停，停止播放，其他*/
	public static final int STATE_PLAYING = 1;
	/**
	 * The codes are not in declaration order: OTHERS is 3 and OVER is 4, so compare against the
	 * named constants rather than relying on position or on OVER being last.
	 */
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OVER = 4;
	public static final int STATE_OTHERS = 3;
	
	/**点播列表有改变*/
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.WNKhushi.tiku.live.vod.notifyWTKlist";
	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.WNKhushi.tiku.live.vod.notifylist.service";
	/**点播列表删除文件*/
	public static final String ACTION_LIVE_DELETE = "com.solvito.WNKhushi.tiku.live.vod.delete";
	public static final String ACTION_LIVE_ADD = "com.solvito.WNKhushi.tiku.live.vod.add";
	public static final String ACTION_LIVE_BEGIN = "com.solvito.WNKhushi.tiku.live.vod.begin";
	public static final String ACTION_LIVE_STOP = "com.solvito.WNKhushi.tiku.live.vod.stop";
	
	
	/**列表循环播放*/
	public static final int PLAY_MODE_LOOP = 0;
	/**随机播放*/
	public static final int PLAY_MODE_RAND = 1;
	/**单曲播放*/
	public static final int PLAY_MODE_single = 2;

}
