/*
 * Adapts Unity Ads to the plugin host, configured by the JSON string in service.config under
 * "unity_params". If UP.act is set and the device is supported, the constructor calls init_ad,
 * which initializes the SDK on the UI thread. It then turns each ad_config entry into a list of
 * ADInfo placements under its code, in a map shared by all instances. Each placement's load
 * listener sets its ready flag and reports to UP.client. exec answers has_ad or get_ad by a
 * weighted random pick among ready placements; get_ad shows the ad and restarts its loader after
 * finish or show failure.
 */
package com.eq4096.up.unity;

import android.app.Dialog;
import android.widget.FrameLayout;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityPlugin implements IPlugin{
	/**
	 * Stays 0 until the device proves unsupported, SDK init completes, or a code list is stored.
	 * While it is 0 and the map is empty, onResume and onPause call init_ad again.
	 */
	public int init_flag = 0;
	String info;
	Dialog dialog = null;
	JSONObject config;
	
	/**
	 * Static, so every instance reads and fills the same code-to-placements map. It is filled only
	 * inside the runnable that init_ad posts to the UI thread.
	 */
	static HashMap<String,List<ADInfo>> ad = new HashMap<String,List<ADInfo>>();

	/**
	 * A missing or empty "unity_params" leaves config null and starts nothing. A null UP.act also
	 * skips init. Any exception, such as bad JSON, is printed and swallowed.
	 */
	public UnityPlugin() {
		try{
		String c = service.config.optString("unity_params", "");
		if(!"".equals(c)){
		config = new JSONObject(c);
		if(null != UP.act){
		if(!UnityAds.isSupported()){
			debug.out("unity not support cur devices");
			init_flag = 1;
		}else{
			debug.out("unity support cur devices");
			init_ad();
		}}}
		}catch(Exception e){e.printStackTrace();}		
	}
	/**
	 * Only acts while the map is empty. The map stays empty until the posted runnable has run on
	 * the UI thread, so callers see it filled later, not on return.
	 */
	public void init_ad() throws Exception{
		debug.out("unity init_ad====");
		if(ad.size() == 0){
			debug.out("unity init_ad22====");
			UP.act.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					try{
						debug.out("unityPlugin init_ad");
						// "gameid" is required; "debug" defaults to false and "PerPlacementLoad"
						// to true. The placement lists below are built right after this call,
						// without waiting for onInitializationComplete.
						UnityAds.initialize(UP.act, config.getString("gameid"), config.optBoolean("debug", false), config.optBoolean("PerPlacementLoad", true), new IUnityAdsInitializationListener(){

								@Override
								public void onInitializationComplete() {
									init_flag = 1;
									debug.out("unityPlugin init complete");
								}

								@Override
								public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
									debug.out("unity onInitializationFailed:" + unityAdsInitializationError.toString() + ":" + s);
								}
							});
						JSONArray ad_config = config.getJSONArray("ad_config");
						debug.out("aaaaaaaad_config=" + ad_config.toString());
					    if(ad_config != null){
							int len = ad_config.length();
							for(int i=0;i<len;i++){
								JSONObject jo = ad_config.getJSONObject(i);
								// Each ad_config entry needs a "code" string and an "ad" array.
								// Every element of "ad" becomes one ADInfo, and all of them share
								// the entry object jo as their config.
								String code = jo.getString("code");
								JSONArray adpos = jo.getJSONArray("ad");
								debug.out("code_config=" + jo.toString());
								int adpos_size = adpos.length();
								List<ADInfo> list = new ArrayList<ADInfo>();
								for(int n=0;n<adpos_size;n++){
									ADInfo addata = new ADInfo();
									addata.config = jo;
									addata.adconfig = adpos.getJSONObject(n);
									try{
										debug.out("ad_config=" + addata.adconfig.toString());
										init_ad(addata);
									}catch(Exception e){e.printStackTrace();}
									debug.out("init_ad ADInfo====" + addata);
									// The entry is added even when init_ad above threw, in which
									// case its listener and loader may be unset.
									list.add(addata);
								}
								// A repeated code replaces the list stored earlier under that
								// code.
								ad.put(code, list);
								init_flag = 1;
							}						    
						}
					}catch(Exception e){e.printStackTrace();}
		        }});
		}
	}

	/**
	 * Builds one load listener for the placement and stores it in ad.listen. Then wraps a loader
	 * runnable in a LoadThread, passing 180000 as the second argument, and starts it. Both
	 * listener outcomes report a "ready" event to UP.client.
	 */
	public void init_ad(final ADInfo ad) throws Exception{
		// throws if the code config has no ad type
		ad.config.getString("adtype");
	    IUnityAdsLoadListener listen = new IUnityAdsLoadListener(){
			@Override
			public void onUnityAdsAdLoaded(String placementId) {
				try{
					debug.out("onUnityAdsAdLoaded:" + placementId + ":adconfig=" + ad.adconfig.toString());
					// exec reads this flag to decide which placements get a weight range.
					ad.ready = true;
					String type = ad.config.getString("adtype");
					String code = ad.config.getString("code");
					JSONObject result = new JSONObject();
					result.put("method", "get_ad");
					result.put("type", type);
					result.put("code", code);
					result.put("event", "ready");
					result.put("ret", 0);
					result.put("action", "");
					result.put("data", placementId);
					service_callback.callback(UP.client,result.toString(), 0);
				}catch(Exception e){e.printStackTrace();}
			}

			@Override
			public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String s) {
				try{
					debug.out("onUnityAdsFailedToLoad:" + placementId + ";" + unityAdsLoadError.toString() + ";" + s + ":adconfig=" + ad.adconfig.toString());
					ad.ready = false;
					String type = ad.config.getString("adtype");
					String code = ad.config.getString("code");
					JSONObject result = new JSONObject();
					result.put("method", "get_ad");
					result.put("type", type);
					result.put("code", code);
					result.put("event", "ready");
					// A failed load still uses event "ready", but with ret -2 and an "error" field
					// in place of "data".
					result.put("ret", -2);
					result.put("action", "");
					result.put("error", placementId + ";" + unityAdsLoadError.toString() + ";" + s);
					service_callback.callback(UP.client,result.toString(), -2);
				}catch(Exception e){e.printStackTrace();}
			}
		};
		ad.listen = listen;
		Runnable loader = new Runnable(){public void run(){
			try{
				// An already loaded placement is not requested again; the flag is cleared after
				// show completes or fails.
				if(ad.ready){
					return;
				}
			    // The Unity placement id comes from the placement's "pos" field.
			    String pos = ad.adconfig.getString("pos");
			    UnityAds.load(pos,(IUnityAdsLoadListener)ad.listen);
		    }catch(Exception e){e.printStackTrace();}
		}};
		ad.loader_thread = new LoadThread(loader, 1000*60*3);
		ad.loader_thread.start_loader();
	}
    /**
     * Rebuilds the descriptor on every call and caches it in info. If building throws, the
     * previous string is returned, which is null on the first call.
     */
    public String getInfo(){
		try{
			JSONObject jo = new JSONObject();
			jo.put("name", "UNITY");
			JSONArray supporttype = new JSONArray();
			supporttype.put("interstitial");
			supporttype.put("video");
			supporttype.put("native");
			supporttype.put("nativeward");
			supporttype.put("nativetemplate");
			
			JSONArray support = new JSONArray();
			support.put("start_app");
			support.put("exit_game");
			support.put("get_ad");
			support.put("has_ad");
			
			jo.put("support", support);
			jo.put("supporttype", supporttype);
			info = jo.toString();
			debug.out("UnityPlugin getinfo");
		}catch(Exception e){e.printStackTrace();}
		return info;
	}
	
	/**
	 * Only creates an empty FrameLayout on the UI activity and stores it in ad.container.
	 */
	public void createviewgroup(final ADInfo ad,final JSONObject config){
		FrameLayout container = new FrameLayout(UP.act);
		ad.container = container;
	}
	
	/**
	 * Expects JSON with "type" and, for handled types, "code". A missing "type" throws and is
	 * answered by the catch block with ret -2. Types other than the four listed get no reply at
	 * all.
	 */
	public void exec(final String src,final Object callback) {
		try{
			JSONObject jo = new JSONObject(src);
			String method = jo.optString("method", "unknow");
			debug.out("unity src===" + src);
            String adtype = jo.getString("type");
            if("banner".equals(adtype) || "interstitial".equals(adtype) || "video".equals(adtype) || "native".equals(adtype)){
            	final String code = jo.getString("code");
				debug.out("code====" + code);
				if(ad == null){
					debug.out("ad====null");
					return;
				}
            	final List<ADInfo> list = ad.get(code);
				if(list == null){
					debug.out("ad= list===null");
					return;
				}
				// ready ads get consecutive weight ranges [count_a, count_b)
				int max = 0;
				for(ADInfo ad_t : list){
					if(ad_t.ready){
						debug.out(ad_t.adconfig.toString() + " ready");
						ad_t.count_a = max;
						max += ad_t.adconfig.optInt("count",1);
						ad_t.count_b = max;
					}else{
						debug.out(ad_t.adconfig.toString() + " not ready" + ad_t.ad);
						debug.out(ad_t.adconfig.toString()+ " not ready" + ad_t);
					}
				}
				// No ready placement: every loader is started or resumed, and the method returns
				// without calling back for either has_ad or get_ad.
				if(max == 0){
					debug.out("max==" + max);
					for(ADInfo ad_t : list){
						if(!ad_t.loader_thread.running){
					        ad_t.loader_thread.start_loader();
						}else{
							ad_t.loader_thread.resume_loader();
						}
					}
					return;
				}
				final Random random = new Random();
				// pick lies in [0, max); with the example above, pick 3 falls in [2,5) and chooses
				// the third placement.
				int pick = random.nextInt(max);
				debug.out("select==" + pick);
				ADInfo found = null;
				// The first ready ad whose range contains pick is taken, together with the request
				// and callback. An ad that is not ready still holds the range of an earlier request.
				for(ADInfo ad_t : list){
					debug.out(ad_t.adconfig.toString() + " a=" + ad_t.count_a + " b=" + ad_t.count_b);
					if(ad_t.ready && ad_t.count_a <= pick && pick < ad_t.count_b){
						ad_t.req = jo;
						ad_t.callback = callback;
                        found = ad_t;
                        break;
					}
				}
                final ADInfo select = found;
				// has_ad echoes the request with ret 0 if a placement was found, else -2. The
				// reply goes through the request's own callback. req and callback are still stored
				// on the selected placement.
				if("has_ad".equals(method)){
                    int ret = -2;
					if(select != null){
						ret = 0;
					}
					debug.out("unity return==" + jo.toString());
					jo.put("ret", ret);
					service_callback.callback(callback, jo.toString(), ret);
				}else if("get_ad".equals(method)){
                    // The show events below go to UP.client, not to the request's callback. They
                    // carry the request's code and the placement's adtype.
                    final JSONObject adconfig = select.adconfig;
					final String pos = adconfig.getString("pos");
					// UnityAds.show is called from the UI thread, with the placement's "pos" as
					// its id.
					UP.act.runOnUiThread(new Runnable(){
							@Override
							public void run(){
									try{
										UnityAds.show(UP.act, pos,	new IUnityAdsShowListener(){

												@Override
												public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
													try{
														debug.out("onUnityAdsShowFailure:" + placementId + ":" + unityAdsShowError.toString() +":" + message + ":adconfig=" + select.adconfig.toString());
														// Clearing ready drops the placement from the
														// weighting until its loader reports a load. The
														// loader is then started or resumed.
														select.ready = false;
														String type = select.config.getString("adtype");
														JSONObject result = new JSONObject();
														result.put("method", "get_ad");
														result.put("type", type);
														result.put("code", code);
														result.put("event", "show");
														result.put("ret", -2);
														result.put("action", "");
														result.put("error", placementId + ":" + unityAdsShowError.toString() + ":" + message);
														service_callback.callback(UP.client,result.toString(), -2);
														if(!select.loader_thread.running){
															select.loader_thread.start_loader();
														}else{
															select.loader_thread.resume_loader();
														}
													}catch(Exception e){e.printStackTrace();}
												}

												@Override
												public void onUnityAdsShowStart(String placementId) {
													try{
														// Show start reports event "show" with ret 0 and the
														// placement id as data.
														debug.out("onUnityAdsShowStart:" + placementId + ":adconfig=" + select.adconfig.toString());
														String type = select.config.getString("adtype");
														JSONObject result = new JSONObject();
														result.put("method", "get_ad");
														result.put("type", type);
														result.put("code", code);
														result.put("event", "show");
														result.put("ret", 0);
														result.put("action", "");
														result.put("data", "" + placementId);
														service_callback.callback(UP.client,result.toString(), 0);
													}catch(Exception e){e.printStackTrace();}
												}

												@Override
												public void onUnityAdsShowClick(String placementId) {
													try{
														debug.out("onUnityAdsShowClick:" + placementId + ":adconfig=" + select.adconfig.toString());
														String type = select.config.getString("adtype");
														JSONObject result = new JSONObject();
														result.put("method", "get_ad");
														result.put("type", type);
														result.put("code", code);
														result.put("event", "click");
														result.put("ret", 0);
														result.put("action", "");
														result.put("data", "" + placementId);
														service_callback.callback(UP.client,result.toString(), 0);
													}catch(Exception e){e.printStackTrace();}
												}

												@Override
												public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
													try{
														debug.out("onUnityAdsShowComplete:" + placementId + ":adconfig=" + select.adconfig.toString());
														// Finish reports "finish" with the completion state
														// in data. For video it may add a reward event, and
														// it then restarts the loader as on failure.
														select.ready = false;
														String type = select.config.getString("adtype");
														JSONObject result = new JSONObject();
														result.put("method", "get_ad");
														result.put("type", type);
														result.put("code", code);
														result.put("event", "finish");
														result.put("ret", 0);
														result.put("action", "");
														result.put("data", placementId + ":" + unityAdsShowCompletionState.toString());
														service_callback.callback(UP.client,result.toString(), 0);
														// Video also gets a reward event with the same
														// payload after finish, unless the ad was skipped.
														if("video".equals(type) && unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED){
															result.put("event", "reward");
															service_callback.callback(UP.client,result.toString(), 0);
														}
														if(!select.loader_thread.running){
															select.loader_thread.start_loader();
														}else{
															select.loader_thread.resume_loader();
														}
													}catch(Exception e){e.printStackTrace();}
												}
											});
									}catch(Exception e){e.printStackTrace();} 
							}});
				}
            }
		}catch(Exception e){
			e.printStackTrace();
			// Replies with the original request and ret -2 through the request's callback. A "pay"
			// request is renamed "pay_result" and its order fields are set to "exception". If src
			// itself cannot be parsed, the raw src is sent back with -2.
			try{
			JSONObject jo = new JSONObject(src);
			String method = jo.optString("method", "unknow");
			if("pay".equals(method)){
				jo.put("method","pay_result");
				jo.put("order","exception");
				jo.put("orderId","exception");
			}
			jo.put("ret", -2);
			service_callback.callback(callback, jo.toString(), -2);
				}catch(Exception ee){service_callback.callback(callback, src, -2);}
		}
	}

	@Override
	public void onResume(String src,Object callback) {
		try{
			debug.out("UnityPlugin onResume" + init_flag + "ad.size=" + ad.size());
		// Retries initialization when the constructor could not run it, for example because UP.act
		// was not yet set.
		if(init_flag == 0 && ad.size() == 0){
			init_ad();
		}
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void onPause(String src,Object callback) {
		try{
		// Same retry condition as onResume.
		if(init_flag == 0 && ad.size() == 0){
			init_ad();
		}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Destroy, new-intent and activity-result notifications do nothing here.
	 */
	@Override
	public void onDestroy(String src,Object callback) {
	}

	@Override
	public void onNewIntent(String src,Object callback) {
	}

	@Override
	public void onActivityResult(String src,Object callback) {
	}
}
