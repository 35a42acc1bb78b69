/*
 * Keeps one record per scheduled local push in a private SharedPreferences file, keyed by the push
 * key, so alarms can be cancelled or re-armed later. Each value joins title, message, trigger time
 * and PendingIntent request code with tabs. Readers split it and skip any value that does not give
 * exactly four fields.
 */
package com.pribero.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class LocalPushMgr
{
    /**
     * Example: title "Hi", message "Play", lWhen 5000 and nIntentID 5000 are stored as
     * "Hi\tPlay\t5000\t5000". A tab inside the title or message would break the four-field split.
     * A second call with the same key replaces the record. The method returns true even when
     * saving failed.
     */
    public static boolean AddLocalPush(Context pContext, String szKey, String szTitle, String szMessage, long lWhen, int nIntentID)
    {
        try
        {
            SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor EditPushPrefs = pPushPrefs.edit();
            String szVal = String.format("%s\t%s\t%d\t%d", szTitle, szMessage, lWhen, nIntentID);

            EditPushPrefs.putString(szKey, szVal);
            EditPushPrefs.commit();
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error LocalPushMgr.AddLocalPush : " + e.toString());
        }

        return true;
    }

    public static void DeleteLocalPush(Context pContext, String szKey)
    {
        try
        {
            SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor EditPushPrefs = pPushPrefs.edit();
            Map<String,?> LocalPushList =  pPushPrefs.getAll();

            // At most one entry is removed, and a commit happens only when the key is found. An
            // unknown key changes nothing.
            for(Map.Entry<String,?> entry : LocalPushList.entrySet())
            {
                if(szKey.equals(entry.getKey()))
                {
                    EditPushPrefs.remove(entry.getKey());
                    EditPushPrefs.commit();
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error LocalPushMgr.DeleteLocalPush : " + e.toString());
        }
    }

    public static void DeleteAll(Context pContext)
    {
        try
        {
            SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor EditPushPrefs = pPushPrefs.edit();
            Map<String,?> LocalPushList =  pPushPrefs.getAll();

            for(Map.Entry<String,?> entry : LocalPushList.entrySet())
                EditPushPrefs.remove(entry.getKey());

            EditPushPrefs.commit();
        }
        catch(Exception e)
        {
            Log.e("Unity", "Error LocalPushMgr.DeleteAll : " + e.toString());
        }
    }

    public static Map<String,?> GetLocalPushList(Context pContext)
    {
        SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);

        return (pPushPrefs != null) ? pPushPrefs.getAll() : null;
    }

    /**
     * Past times are skipped but stay in storage. Future ones are re-armed with bAddMgr false,
     * because their records already exist and produce the same request code. A stored time that is
     * not a number throws out of this method.
     */
    public static void RestartAllPush(Context pContext)
    {
        SharedPreferences pPushPrefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);

        if(pPushPrefs != null)
        {
            long lCurrentTime = System.currentTimeMillis();
            Map<String,?> pLocalPushList =  pPushPrefs.getAll();

            for(Map.Entry<String,?> entry : pLocalPushList.entrySet())
            {
                String[] szSplit = entry.getValue().toString().split("\t");
                if(4 == szSplit.length)
                {
                    long lWhen = Long.parseLong(szSplit[2]);
                    if(lCurrentTime < lWhen)
                        PushUtil.ScheduleLocalPush(pContext, szSplit[0], szSplit[1], lWhen, entry.getKey(), false);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static String PUSH_PREFS_NAME = "Pribero_LocalPush";
}
