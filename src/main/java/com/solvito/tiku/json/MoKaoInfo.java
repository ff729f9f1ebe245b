package com.solvito.tiku.json;

import java.io.Serializable;

/** A mock exam (模考) of a subject. */
public class MoKaoInfo implements Serializable {
	/** begin time, in Unix seconds */
	public long BeginDate;
}
