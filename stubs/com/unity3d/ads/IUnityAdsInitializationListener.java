// Stand-in for the Unity Ads SDK, an ad service that can't be had here: the members UnityPlugin calls.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener{
	void onInitializationComplete();
	void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
