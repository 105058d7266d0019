package com.eq4096.up.core;

/**
 * Hands a plug-in's answers and events to the host's callbacks.
 */
public class service_callback{
	/**
	 * Implemented by the callbacks the host hands to plug-ins.
	 */
	public interface listener{
		public void on_result(String result,int ret);
	}

	public static void callback(Object callback,String result,int ret){
		if(null != callback){
			((listener)callback).on_result(result, ret);
		}
	}
}
