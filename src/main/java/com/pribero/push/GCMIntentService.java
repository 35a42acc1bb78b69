/*
 * Handles GCM callbacks. A new registration ID goes on to Unity. Each message, whether from the
 * server or from a local-push alarm, is either shown as a notification or only cleared from
 * storage.
 */
package com.pribero.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
    public GCMIntentService()
    {
        super(AndroidPush.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context pContext, String szRegistrationID)
    {
        PushUtil.OnRegister(pContext, szRegistrationID);
    }

    /**
     * Method called on device unregistred
     * */
    @Override
    protected void onUnregistered(Context pContext, String szRegistrationID)
    {
    	Log.e("Unity", "GCMIntentService.onUnregistered : " + szRegistrationID);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context pContext, Intent pIntent)
    {
        // PushUtil.ScheduleLocalPush stamps its alarms with this fixed from value, which is how
        // they are told apart from server messages.
        boolean bLocal = false;
        String szFrom = pIntent.getStringExtra("from");
        if(szFrom != null && "Pribero_Local_Push".equals(szFrom))
            bLocal = true;

        String szKey = pIntent.getStringExtra("key");
        String szTitle = pIntent.getStringExtra("title");
        String szMessage = pIntent.getStringExtra("alert");

        // When the app is in front, no notification is shown, but a local record is still removed
        // so that a reboot will not re-arm it. Otherwise RegisterPush posts the message right away
        // and deletes a local record itself.
        if(PushUtil.IsRunning(pContext))
        {
            if(bLocal && szKey != null && szKey.length() > 0)
                LocalPushMgr.DeleteLocalPush(pContext, szKey);
        }
        else
        {
            PushUtil.RegisterPush(pContext, szKey, szTitle, szMessage, 0, bLocal);
        }
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context pContext, String szErrorID)
    {
        Log.e("Unity", "GCMIntentService.onError : " + szErrorID);
    }
}
