// Replacement for Google's GCM client library (com.google.android.gcm), which no registry here serves:
// the app's GCM service handles registration answers and messages that GCMBroadcastReceiver hands it.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action))
			handleRegistration(context, intent);
		else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action))
			onMessage(context, intent);
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED) != null) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else {
			// Every error, SERVICE_NOT_AVAILABLE included, goes straight to onError here, unlike
			// Google's library, which first retries that one with backoff.
			onError(context, intent.getStringExtra(GCMConstants.EXTRA_ERROR));
		}
	}
}
