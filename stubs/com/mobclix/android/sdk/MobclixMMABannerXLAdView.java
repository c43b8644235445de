// Stand-in for the Mobclix SDK's banner view, an ad service that is not served.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
