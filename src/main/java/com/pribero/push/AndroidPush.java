/*
 * Unity-facing entry point for push notifications. Initialize must run first, because it caches
 * the activity and context that every other method hands to PushUtil. It checks for GCM support,
 * then either sends a stored registration ID to Unity or registers in the background, and the ID
 * later reaches Unity through the GCM service callback. Local pushes become alarms and are
 * recorded, so they can be cancelled or re-armed after a reboot.
 */
package com.pribero.push;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AndroidPush
{
    /**
     * The Package Sender ID.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private Activity m_Activity = null;
    private Context m_Context = null;

    private boolean m_bEnableService = false;

    //////////////////////////////////////////////////////////////////////////
    // C# Methods
    //////////////////////////////////////////////////////////////////////////

    public void Initialize(String szGameObject)
    {
        m_Activity = UnityPlayer.currentActivity;
        m_Context = m_Activity.getApplicationContext();

        PluginInterface.Initialize(szGameObject);

        // This is remembered so that SetActive can force the stored switch to false on devices
        // without GCM, which makes PushUtil.RegisterPush post nothing.
        m_bEnableService = CheckPlayServices();
        if(m_bEnableService)
            RegisterInBackground();
    }

    public void SetActive(boolean bActive)
    {
        if(m_bEnableService)
            PushUtil.SetActive(m_Context, bActive);
        else
            PushUtil.SetActive(m_Context, false);
    }

    /**
     * Example: with nSecondsLater 60 and a clock of 1,000,000 ms, lWhen is 1,060,000. A null or
     * empty szOverrideKey makes PushUtil key the push by lWhen. Reusing a key replaces its stored
     * record.
     */
    public void ScheduleLocalPush(String szTitle, String szMessage, int nSecondsLater, String szOverrideKey)
    {
        long lWhen = 0;

        try
        {
            Calendar pCalendar = Calendar.getInstance();
            pCalendar.setTimeInMillis(System.currentTimeMillis());
            pCalendar.add(Calendar.SECOND, nSecondsLater);
            lWhen = pCalendar.getTimeInMillis();
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error AndroidPush.ScheduleLocalPush : " + e.toString());
        }

        PushUtil.ScheduleLocalPush(m_Context, szTitle, szMessage, lWhen, szOverrideKey, true);
    }

    public void CancelAllPush()
    {
        PushUtil.CancelAllPush(m_Context);
    }

    public void OnApplicationPause(boolean bPause)
    {
        // This is a shared static flag. PushUtil.IsRunning and RegisterPush read it to treat the
        // app as not in front while it is paused.
        PushUtil.m_bIsPaused = bPause;
    }

    public void Close()
    {
        GCMRegistrar.onDestroy(m_Context);
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////

    private boolean CheckPlayServices()
    {
        boolean bResult = false;

        try
        {
            // Either call throws when the device or the manifest cannot use GCM, which leaves the
            // result false.
            GCMRegistrar.checkDevice(m_Activity);
            GCMRegistrar.checkManifest(m_Activity);
            bResult = true;
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error AndroidPush.CheckPlayServices : " + e.toString());
        }

        return bResult;
    }

    private void RegisterInBackground()
    {
        String szRegistrationID = GCMRegistrar.getRegistrationId(m_Activity);

        // A stored ID means the device is already registered, so the ID is forwarded at once.
        // Otherwise registration runs off the UI thread, and the ID arrives through
        // GCMIntentService.onRegistered.
        if(!szRegistrationID.isEmpty())
        {
            PushUtil.OnRegister(m_Context, szRegistrationID);
        }
        else
        {
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    String szResult = "";

                    try
                    {
                        GCMRegistrar.register(m_Activity, SENDER_ID);
                    }
                    catch(Exception e)
                    {
                        szResult = "Error :" + e.getMessage();
                    }

                    return szResult;
                }

                @Override
                protected void onPostExecute(String szResult)
                {
                }

            }.execute(null, null, null);
        }
    }
}
