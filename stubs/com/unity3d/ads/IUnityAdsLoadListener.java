// Stand-in for the Unity Ads SDK, an ad service that can't be had here: the members UnityPlugin calls.
package com.unity3d.ads;

public interface IUnityAdsLoadListener{
	void onUnityAdsAdLoaded(String placementId);
	void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
