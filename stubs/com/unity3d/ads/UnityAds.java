// Stand-in for the Unity Ads SDK, an ad service that can't be had here: the members UnityPlugin calls.
// It serves no ads: it keeps whether it is initialized and which placements are loaded, and answers on
// the calling thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class UnityAds{
	public enum UnityAdsInitializationError{ INVALID_ARGUMENT }
	public enum UnityAdsLoadError{ INITIALIZE_FAILED }
	public enum UnityAdsShowError{ NOT_READY }
	public enum UnityAdsShowCompletionState{ COMPLETED, SKIPPED }

	/** Stands for the viewer: set, each ad shown is skipped. */
	public static boolean viewerSkips = false;

	private static boolean initialized = false;
	private static final Set<String> loaded = new HashSet<String>();

	public static boolean isSupported(){
		return Build.VERSION.SDK_INT >= 19;
	}

	public static void initialize(Context context, String gameId, boolean testMode, boolean enablePerPlacementLoad, IUnityAdsInitializationListener listener){
		initialized = !gameId.isEmpty();
		if(initialized){
			listener.onInitializationComplete();
		}else{
			listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
		}
	}

	public static void load(String placementId, IUnityAdsLoadListener listener){
		if(!initialized){
			listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
			return;
		}
		loaded.add(placementId);
		listener.onUnityAdsAdLoaded(placementId);
	}

	public static void show(Activity activity, String placementId, IUnityAdsShowListener listener){
		if(!loaded.remove(placementId)){
			listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
			return;
		}
		listener.onUnityAdsShowStart(placementId);
		listener.onUnityAdsShowComplete(placementId, viewerSkips ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED);
	}
}
