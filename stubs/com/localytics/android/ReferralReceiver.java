// Replacement for Localytics' install-referrer receiver (com.localytics.android.ReferralReceiver), which
// no registry here serves: it keeps the referrer of an INSTALL_REFERRER broadcast for the analytics session.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
	static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	static final String PREFERENCES = "com.localytics.android";
	public static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(KEY_REFERRER);
		if (!ACTION_INSTALL_REFERRER.equals(intent.getAction()) || referrer == null || referrer.length() == 0)
			return;
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
	}
}
