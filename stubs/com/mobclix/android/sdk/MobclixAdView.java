// Stand-in for the Mobclix SDK's MobclixAdView, an ad service that is not served: a plain strip
// that serves no ad.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixAdView extends View {
	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
	}

	public void getAd() {
	}

	public void setRefreshTime(long millis) {
	}
}
