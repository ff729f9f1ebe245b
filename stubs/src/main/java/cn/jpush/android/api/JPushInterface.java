/*
 * Stand-in for the JPush client's JPushInterface, which no registry serves. Without JPush's push
 * server no push notification is ever shown here, so there is nothing to clear.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/**
	 * Empty here, unlike JPush, which removes every notification it showed.
	 */
	public static void clearAllNotifications(Context context) {
	}
}
