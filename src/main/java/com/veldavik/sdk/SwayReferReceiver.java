/*
 * Passes each incoming broadcast, unchanged, to two library referrer receivers in turn, first the
 * Adjust one and then the Localytics one.
 */
package com.veldavik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.localytics.android.ReferralReceiver;

public class SwayReferReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance of each receiver is made on every broadcast; if the first one throws, the
        // second is never called.
        AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
        adjustReferrerReceiver.onReceive(context, intent);

        ReferralReceiver localyticsReceiver = new ReferralReceiver();
        localyticsReceiver.onReceive(context, intent);
    }
}
