// Stand-in for the Mobclix SDK's listener, an ad service that is not served.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void onSuccessfulLoad(MobclixAdView view);
	void onFailedLoad(MobclixAdView view, int errorCode);
	void onCustomAdTouchThrough(MobclixAdView adView, String string);
	String keywords();
	String query();
	void onAdClick(MobclixAdView adView);
	boolean onOpenAllocationLoad(MobclixAdView adView, int allocation);
}
