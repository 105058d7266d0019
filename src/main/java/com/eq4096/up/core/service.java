package com.eq4096.up.core;

import org.json.JSONObject;

/**
 * The host's settings, such as unity_params.
 */
public class service{
	public static JSONObject config = new JSONObject();
}
