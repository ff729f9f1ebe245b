/*
 * Stand-in for the Gensee SDK's download entry (see VodDownLoader). The stand-in knows a recording
 * by its name alone, so that name is also its subject and nickname.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	int status;
	int percent;
	long length;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}
}
