// Stands in for the JuHe aggregation host: only what JuHeSdkContainer_TorlaVia uses, plus setters a host fills it with.
package com.gartavia.juhesdk;

import android.app.Activity;

public class JuHeSdk {
	private static final JuHeSdk instance = new JuHeSdk();
	private Activity currentActivity;

	public static JuHeSdk getInstance() {
		return instance;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
