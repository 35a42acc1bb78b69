/*
 * Re-arms the stored local pushes when the device restarts, because alarms set with AlarmManager
 * do not survive a reboot. Any error, including a null action, is caught and logged.
 */
package com.pribero.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBrocastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context pContext, Intent pIntent)
    {
        try
        {
            if (pIntent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
                LocalPushMgr.RestartAllPush(pContext);
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error BootBrocastReceiver.onReceive : " + e.toString());
        }
    }
}
