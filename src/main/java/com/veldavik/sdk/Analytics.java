package com.veldavik.sdk;

import android.content.Context;

/**
 * Keeps the application's context from the moment the app starts, for the SDK parts that need it.
 */
public class Analytics {
	private static Context s_appContext = null;

	public static void onAppCreate(Context context) {
		// Keeps the application context rather than the caller's, so no activity is held. It is
		// null until this runs.
		s_appContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return s_appContext;
	}
}
