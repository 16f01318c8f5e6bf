/*
 * Holds the external files directory where Util.writeLogToSD appends log.txt; Init sets it.
 */
package com.dallavex;

import android.content.Context;

import java.io.File;

public class Common {
	//日志文件所在目录，在外部存储上
	static File logDir;

	public static void Init(Context con)
	{
		logDir = con.getExternalFilesDir(null);
	}
}
