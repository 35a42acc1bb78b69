// Replacement for Google's GCM client library (com.google.android.gcm), which no registry here serves:
// checks the device and manifest, keeps the registration id and asks Google's services framework for one.
// Google's GCM servers are not rebuilt: their answer is the REGISTRATION broadcast that the framework sends.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private static BroadcastReceiver sRetryReceiver;
	private static String sSenderIds;

	private GCMRegistrar() {
	}

	/** Throws when the device lacks Google's services framework. */
	public static void checkDevice(Context context) {
		try {
			// Only the package is checked; Google's library also throws on Android versions before
			// 2.2.
			context.getPackageManager().getPackageInfo(GCMConstants.GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Device does not have package " + GCMConstants.GSF_PACKAGE);
		}
	}

	/** Throws when the app declares no receiver for the GCM registration answers and messages. */
	public static void checkManifest(Context context) {
		String[] actions = { GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK, GCMConstants.INTENT_FROM_GCM_MESSAGE };
		for (String action : actions) {
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
				throw new IllegalStateException("No receiver allowed to receive " + action);
		}
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// The id is returned as stored; Google's library also gives "" once the app's version has
		// changed.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/**
	 * Asks Google's services framework to register the app with the senders. The answer comes as a
	 * REGISTRATION broadcast; while registering, a receiver asks again when it says the service was
	 * not available.
	 */
	public static synchronized void register(Context context, String... senderIds) {
		final Context appContext = context.getApplicationContext();
		sSenderIds = String.join(",", senderIds);
		if (sRetryReceiver == null) {
			sRetryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(intent.getStringExtra(GCMConstants.EXTRA_ERROR)))
						sendRegistration(appContext);
				}
			};
			IntentFilter filter = new IntentFilter(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
			filter.addCategory(appContext.getPackageName());
			appContext.registerReceiver(sRetryReceiver, filter);
		}
		sendRegistration(appContext);
	}

	private static synchronized void sendRegistration(Context context) {
		Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GCMConstants.GSF_PACKAGE);
		intent.putExtra(GCMConstants.EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra(GCMConstants.EXTRA_SENDER, sSenderIds);
		context.startService(intent);
	}

	/** Unregisters the receiver that register set up. */
	public static synchronized void onDestroy(Context context) {
		if (sRetryReceiver != null) {
			context.getApplicationContext().unregisterReceiver(sRetryReceiver);
			sRetryReceiver = null;
		}
	}
}
