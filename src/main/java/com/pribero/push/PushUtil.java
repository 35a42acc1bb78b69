/*
 * Shared helpers for remote and local pushes: they decide whether the app is in front, store an
 * on/off switch, post notifications, and arm or cancel local alarms. Local alarms are broadcasts
 * to GCMBroadcastReceiver carrying the GCM message action, so they return through
 * GCMIntentService.onMessage like server messages. LocalPushMgr keeps their records for cancelling
 * and re-arming. The static m_bIsPaused flag, set from Unity, decides both whether the app counts
 * as in front and where a push's extras are placed.
 */
package com.pribero.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

public class PushUtil
{
    /**
     * This is true while Unity reports the app paused. It makes IsRunning return false even when
     * the app's task exists.
     */
    public static boolean m_bIsPaused = false;

    /**
     * Looks for a running task whose base activity belongs to this package. The result is true
     * only when such a task is found and the app is not paused, and it is false on any error.
     */
    public static boolean IsRunning(Context pContext)
    {
        boolean bResult = false;

        try
        {
            ActivityManager pActivityManager = (ActivityManager)pContext.getSystemService(Context.ACTIVITY_SERVICE);

            if (pActivityManager != null)
            {
                List<ActivityManager.RunningTaskInfo> TaskList = pActivityManager.getRunningTasks(Integer.MAX_VALUE);
                String szPackageName = pContext.getPackageName();

                for(ActivityManager.RunningTaskInfo pTask : TaskList)
                {
                    if(szPackageName.equalsIgnoreCase(pTask.baseActivity.getPackageName()))
                    {
                        if(!m_bIsPaused)
                            bResult = true;

                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.IsRunning : " + e.toString());
        }

        return bResult;
    }

    public static final void OnRegister(Context pContext, String szRegistrationID)
    {
        PluginInterface.SendToUnity(szRegistrationID);
    }

    /**
     * The switch is stored in its own preferences file, apart from the local-push records, so
     * LocalPushMgr.DeleteAll never clears it.
     */
    public static void SetActive(Context pContext, boolean bActive)
    {
        try
        {
            SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_ACTIVE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor EditPushPrefs = pPushPrefs.edit();

            EditPushPrefs.putBoolean(PUSH_ACTIVE_KEY, bActive);
            EditPushPrefs.commit();
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.SetActive : " + e.toString());
        }
    }

    /**
     * This defaults to true when the switch was never stored or when reading it fails.
     */
    public static boolean IsActivated(Context pContext)
    {
        boolean bResult = true;

        try
        {
            SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_ACTIVE_NAME, Context.MODE_PRIVATE);
            bResult = pPushPrefs.getBoolean(PUSH_ACTIVE_KEY, true);
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.IsActivated : " + e.toString());
        }

        return bResult;
    }

    /**
     * Posts a notification only when the context and message are present, the app is not in front,
     * and pushes are switched on. Otherwise it returns quietly.
     */
    public static void RegisterPush(Context pContext, String szKey, String szTitle, String szMessage, int nSecondsLater, boolean bLocal)
    {
        if (pContext == null || szMessage == null || szMessage.isEmpty())
            return;

        if(IsRunning(pContext))
            return;         // if push is running, not register push.

        if(!IsActivated(pContext))
            return;         // not Activated in application.

        try
        {
            boolean bSkip = false;
            int nSmall, nLarge;

            // set icon
            nSmall = pContext.getResources().getIdentifier("icon_noti", "drawable", pContext.getPackageName());
            // One resource serves as both the small and the large icon. nSmall is the drawable
            // named icon_noti in the app's own package, and it is 0 when no such drawable exists.
            nLarge = nSmall;

            // Icon
            Bitmap LargeIcon = BitmapFactory.decodeResource(pContext.getResources(), nLarge);

            // While the app is paused, the push data is attached to the Unity activity's current
            // intent instead, so the activity can read it when it resumes. The notification then
            // carries no push extras.
            if (m_bIsPaused && UnityPlayer.currentActivity != null)
            {
                Intent pCallingIntent = UnityPlayer.currentActivity.getIntent();
                if (pCallingIntent != null)
                {
                    pCallingIntent.putExtra("Push_Key", szKey);
                    pCallingIntent.putExtra("Push_Title", szTitle);
                    pCallingIntent.putExtra("Push_Message", szMessage);
                    pCallingIntent.putExtra("Push_IsLocal", bLocal ? "True" : "False");
                    bSkip = true;
                }
            }

            // build the notification
            long lWhen = System.currentTimeMillis() + (nSecondsLater * 1000);
            Intent notificationIntent = new Intent(pContext, UnityPlayerActivity.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(!bSkip)
            {
                notificationIntent.putExtra("Push_Key", szKey);
                notificationIntent.putExtra("Push_Title", szTitle);
                notificationIntent.putExtra("Push_Message", szMessage);
                notificationIntent.putExtra("Push_IsLocal", bLocal ? "True" : "False");
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, whose extras are replaced by those of the newest push.
            PendingIntent contentIntent = PendingIntent.getActivity(pContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(pContext);

            // set the notification's properties
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSmallIcon(nSmall);
            mBuilder.setLargeIcon(LargeIcon);

            // set content title and text
            mBuilder.setContentTitle(szTitle);
            mBuilder.setContentText(szMessage);
            // GCMIntentService passes 0 seconds, so lWhen, and the time shown, is the moment of
            // posting.
            mBuilder.setWhen(lWhen);
            mBuilder.setAutoCancel(true);

            //set big text
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(szMessage));

            // build and launch the notification
            Notification notification = mBuilder.build();

            notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            NotificationManager manager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 0 makes each new notification replace the previous one on screen.
            if (manager != null)
                manager.notify(0, notification);

            // The record is dropped once the push is shown, so a later reboot does not re-arm a
            // push that was already delivered.
            if(bLocal && szKey != null)
                LocalPushMgr.DeleteLocalPush(pContext, szKey);
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.RegisterPush : " + e.toString());
        }
    }

    /**
     * Example: lWhen 5000 with no override key gives the key "5000" and request code 5000. The
     * request code is (int)lWhen and is saved as the record's fourth field, because CancelAllPush
     * must rebuild a PendingIntent with the same receiver, action and request code to match the
     * armed alarm. bAddMgr is false when re-arming after a reboot, because the record already
     * exists.
     */
    public static void ScheduleLocalPush(Context pContext, String szTitle, String szMessage, long lWhen, String szOverrideKey, boolean bAddMgr)
    {
        try
        {
            AlarmManager pAlarmManager = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
            if(pAlarmManager != null)
            {
                String szKey = String.format("%d", lWhen);

                if(szOverrideKey != null && szOverrideKey.length() > 0)
                    szKey = szOverrideKey;

                Intent pIntent = new Intent(pContext, GCMBroadcastReceiver.class);
                pIntent.putExtra("from", "Pribero_Local_Push");
                pIntent.putExtra("title", szTitle);
                pIntent.putExtra("alert", szMessage);
                pIntent.putExtra("key", szKey);
                // The GCM message action makes GCMBaseIntentService dispatch the alarm to
                // onMessage, just like a server message.
                pIntent.setAction(com.google.android.gcm.GCMConstants.INTENT_FROM_GCM_MESSAGE);
                PendingIntent pPendingIntent = PendingIntent.getBroadcast(pContext, (int)lWhen, pIntent, 0);
                pAlarmManager.set(AlarmManager.RTC_WAKEUP, lWhen, pPendingIntent);       // <- multiple alarm, single receiver

                if(bAddMgr)
                    LocalPushMgr.AddLocalPush(pContext, szKey, szTitle, szMessage, lWhen, (int)lWhen);
            }
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.ScheduleLocalPush : " + e.toString());
        }
    }

    public static void CancelAllPush(Context pContext)
    {
        try
        {
            AlarmManager pAlarmManager = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
            if(pAlarmManager != null)
            {
                Map<String,?> LocalPushList = LocalPushMgr.GetLocalPushList(pContext);

                if(LocalPushList != null)
                {
                    for(Map.Entry<String,?> entry : LocalPushList.entrySet())
                    {
                        String[] szSplit = entry.getValue().toString().split("\t");

                        if(4 == szSplit.length)
                        {
                            Intent pIntent = new Intent(pContext, GCMBroadcastReceiver.class);
                            pIntent.putExtra("from", "Pribero_Local_Push");
                            pIntent.putExtra("title", szSplit[0]);
                            pIntent.putExtra("alert", szSplit[1]);
                            pIntent.putExtra("key", entry.getKey());
                            pIntent.setAction(com.google.android.gcm.GCMConstants.INTENT_FROM_GCM_MESSAGE);
                            // Extras take no part in PendingIntent matching. The stored request
                            // code, together with the fixed action and receiver, is what lets this
                            // intent match the armed alarm.
                            int nIntentID = Integer.parseInt(szSplit[3]);
                            PendingIntent pPendingIntent = PendingIntent.getBroadcast(pContext, nIntentID, pIntent, 0);

                            if(pPendingIntent != null)
                            {
                                // Cancelling both the alarm and the PendingIntent stops the
                                // pending delivery and frees the intent.
                                pAlarmManager.cancel(pPendingIntent);
                                pPendingIntent.cancel();
                            }
                        }
                    }

                    // All records are cleared, including those that failed to parse, so after this
                    // call no local push can be re-armed at boot.
                    LocalPushMgr.DeleteAll(pContext);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error PushUtil.CancelAllPush : " + e.toString());
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static final String PUSH_PREFS_ACTIVE_NAME  = "Pribero_PushActive";
    /**
     * The on/off switch read by IsActivated lives under this key, and an absent key counts as on.
     */
    private static final String PUSH_ACTIVE_KEY         = "Active";
}
