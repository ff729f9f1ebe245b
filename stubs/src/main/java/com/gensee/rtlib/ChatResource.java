/*
 * Stand-in for the Gensee SDK's ChatResource, which loads a chat emoji set; nothing here shows chat,
 * so it loads nothing.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
