package com.solvito.tiku.json;

/** A recorded lecture's row: its download status and the local file once downloaded. */
public class LiveVod {
	/**
	 * Empty rather than null, so a lecture without a row reads status "".
	 */
	public String status = "";
	public String localPath = "";
}
