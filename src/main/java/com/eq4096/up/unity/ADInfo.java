/*
 * Holds the state of one configured ad placement: its code and placement configs, load readiness,
 * weight range for random selection, and reload thread.
 */
package com.eq4096.up.unity;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ADInfo
{
	public JSONObject config;
	public JSONObject adconfig;
	public ViewGroup container;
	public JSONObject req;
	public boolean ready = false;
	public Object callback;
	public Object ad;
	public int count_a;
	public int count_b;
	public LoadThread loader_thread;
	public Object listen;
	public int max;
	public void destroy(){
		container.setVisibility(View.GONE);
	}
}
