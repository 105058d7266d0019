package com.eq4096.up.core;

/**
 * What the host calls on a plug-in: its info, its requests and the activity's lifecycle.
 */
public interface IPlugin{
	public String getInfo();
	public void exec(String src,Object callback);
	public void onResume(String src,Object callback);
	public void onPause(String src,Object callback);
	public void onDestroy(String src,Object callback);
	public void onNewIntent(String src,Object callback);
	public void onActivityResult(String src,Object callback);
}
