/*
 * Reports three facts about the running app to Unity callers: a Base64 SHA-1 hash of its signing
 * certificate, whether it is debuggable or has a debugger attached, and whether the device seems
 * to give root access. Each method reads the current Unity activity, so that activity must exist
 * when it is called, and no state is kept between calls.
 */
package com.pribero.protector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;

public class AndroidProtector
{
    public AndroidProtector(){}

    /**
     * The loop overwrites the result, so with several signatures only the last one's hash is
     * returned. It returns an empty string when there are no signatures and "ERROR" on any
     * exception. Base64.DEFAULT ends the text with a line break, which a caller comparing it must
     * allow for.
     */
    public final String Initialize()
    {
        String  szResult = "";

        try
        {
            PackageInfo     pPackageInfo;
            Context         pContext;

            pContext = UnityPlayer.currentActivity.getApplicationContext();
            pPackageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : pPackageInfo.signatures)
            {
                MessageDigest   pDigest;

                pDigest = MessageDigest.getInstance("SHA");
                pDigest.update(signature.toByteArray());
                szResult = Base64.encodeToString(pDigest.digest(), Base64.DEFAULT);
            }
        }
        catch (Exception e)
        {
            szResult = "ERROR";
        }

        return szResult;
    }

    public boolean IsDebuggerPresent()
    {
        boolean bResult = false;

        // This is true whenever a debugger is attached, or whenever the build carries the
        // debuggable flag, even with no debugger.
        if(Debug.isDebuggerConnected() || (UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            bResult = true;

        return bResult;
    }

    public int  GetInfoType()
    {
        Context pContext;

        pContext = UnityPlayer.currentActivity.getApplicationContext();

        return GetInfoType(pContext);
    }

    /**
     * It returns 0x40 only when running su fails and none of the four paths exist. Any hit clears
     * the flag and gives 0x1000.
     */
    private int GetInfoType(Context pContext)
    {
        final String CHKSTR = "su";

        boolean bTypeSig = true;

        // check SU command
        try
        {
            // If the process starts at all, a su binary could be run. It is destroyed at once
            // because only the launch matters.
            Runtime.getRuntime().exec("su").destroy();
            bTypeSig = false;
        }
        catch (Exception e){}

        if(bTypeSig)
        {
            if(Check("/system/bin/" + CHKSTR))
                bTypeSig = false;
            if(Check("/system/xbin/" + CHKSTR))
                bTypeSig = false;
            if(Check("/system/app/SuperUser.apk"))
                bTypeSig = false;
            if(Check("/data/data/com.noshufou.android.su"))
                bTypeSig = false;
        }

        return bTypeSig ? 0x40 : 0x1000;
    }

    private boolean Check(String szName)
    {
        boolean bResult = false;

        try
        {
            File pFile = new File(szName);
            // A directory counts too, such as the Superuser package's data folder.
            if (pFile != null && pFile.exists())
                bResult = true;
        }
        catch(Exception e)
        {
            bResult = false;
        }

        return bResult;
    }
}
