/*
 * Forwards registration IDs to OnPushRegistrationID on the Unity game object named at start-up.
 * Nothing is sent before Initialize sets a non-empty name, or for an empty ID.
 */
package com.pribero.push;

import com.unity3d.player.UnityPlayer;

public class PluginInterface
{
    public static final String ON_PUSH_REGISTER_ID     = "OnPushRegistrationID";
    private static String m_szGameObject = "";

    public static void Initialize(String szGameObject)
    {
        m_szGameObject = szGameObject;
    }

    public static void SendToUnity(String szRegisterID)
    {
        if (m_szGameObject.length() > 0 && szRegisterID.length() > 0)
            UnityPlayer.UnitySendMessage(m_szGameObject, ON_PUSH_REGISTER_ID, szRegisterID);
    }
}
