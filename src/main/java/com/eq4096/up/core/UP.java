package com.eq4096.up.core;

import android.app.Activity;

/**
 * Set by the host: the activity the plug-ins run on, and the callback that load and show events go
 * to.
 */
public class UP{
	public static Activity act = null;
	public static Object client = null;
}
