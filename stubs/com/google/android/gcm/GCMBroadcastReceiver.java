// Replacement for Google's GCM client library (com.google.android.gcm), which no registry here serves:
// the manifest's receiver for GCM broadcasts, which hands each one to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		// No wake lock is held here, unlike Google's receiver.
		context.startService(service);
	}

	/** The service that handles the broadcasts: by default GCMIntentService in the app's package. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
