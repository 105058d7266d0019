package com.eq4096.up.debug;

import android.util.Log;

/**
 * The plug-ins' trace, written to the Android log.
 */
public class debug{
	public static void out(String msg){
		Log.d("up", msg);
	}
}
