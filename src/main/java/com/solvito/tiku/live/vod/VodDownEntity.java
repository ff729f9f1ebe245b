package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** A download as the lecture list screens get it from LiveDownloadService. */
public class VodDownEntity implements Serializable {
	/**
	 * The tests expect getnPercent 100 when finished, and getnLength equal to the file's size in
	 * bytes.
	 */
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
