/*
 * Routes the GCM library's broadcasts, local-push alarms included, to this package's
 * GCMIntentService.
 */
package com.pribero.push;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context pContext)
    {
        return "com.pribero.push.GCMIntentService";
    }
}
