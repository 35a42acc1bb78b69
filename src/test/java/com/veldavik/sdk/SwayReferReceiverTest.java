/*
 * Sends an INSTALL_REFERRER broadcast through the Robolectric application and checks that both the
 * Adjust default instance and the Localytics preferences end up holding its referrer.
 */
package com.veldavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwayReferReceiverTest {
	@Test
	public void installReferrerReachesAdjustAndLocalytics() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dstore"));
		// Runs the queued main-looper work so the broadcast is delivered to the receivers before
		// the checks read their state.
		shadowOf(Looper.getMainLooper()).idle();
		// The private referrer field is read by reflection and holds the URL-decoded text, with
		// %3D turned into =, while Localytics keeps the extra as it came.
		assertEquals("utm_source=store", ReflectionHelpers.getField(Adjust.getDefaultInstance(), "referrer"));
		assertEquals("utm_source%3Dstore", app.getSharedPreferences("com.localytics.android", Context.MODE_PRIVATE).getString("referrer", null));
	}
}
