// Stand-in for the Flurry analytics agent: the service is closed and the registry serves no
// version with these calls. It records nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
