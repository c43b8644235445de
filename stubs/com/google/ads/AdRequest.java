// Stand-in for the old AdMob SDK's AdRequest, which no registry serves: it asks for nothing.
package com.google.ads;

import android.location.Location;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { NO_FILL }

	public AdRequest setLocation(Location location) {
		return this;
	}

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
