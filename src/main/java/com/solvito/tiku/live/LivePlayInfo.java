/*
 * Serializable so it travels in the "liveinfo" extra to the live player screen, which shows its
 * slogan.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/** A live lecture. */
public class LivePlayInfo implements Serializable {
	public String shortSlogan;

	public String getShortSlogan() {
		return shortSlogan;
	}
}
