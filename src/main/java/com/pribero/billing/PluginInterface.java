/*
 * Defines the messages the billing plugin sends to Unity: callback method names, integer result
 * codes, and newline-separated KEY=value templates filled with String.format. SendToUnity delivers
 * each message to the game object named in Initialize. m_szLastError holds the latest failure text
 * for GetLastErrorMessage.
 */
package com.pribero.billing;

import com.unity3d.player.UnityPlayer;

public class PluginInterface {
   /**
    * Shared by every caller; it is reset only at the start of InAppPurchase.Initialize, BuyItem
    * and ConsumeItem.
    */
   public static String m_szLastError = "";
   
   public static final String INITIALIZE            = "OnInitResult";
   public static final String BUY                   = "OnBuyResult";
   public static final String CONSUME               = "OnConsumeResult";
   public static final String ITEM_INFO             = "OnItemInfo";
   public static final int SUCCESS                  = 0;
   public static final int ERROR                    = -3;
   public static final int EXCEPTION                = -1;
   public static final int NO_INITIALIZED           = -2;
   public static final int ERROR_BILLING            = -5;
   public static final int ERROR_USER_CANCELLED     = -4;
   public static final String PARAM_RESULT          = "RESULT=%d";
   /**
    * Example: ERROR_BILLING with response 7 gives "RESULT=-5\nBILLING_RESULT=7".
    */
   public static final String PARAM_BILLING_RESULT  = "RESULT=%d\nBILLING_RESULT=%d";
   public static final String PARAM_BUY_RESULT      = "RESULT=%d\nJSON=%s\nSIGNATURE=%s\nVERIFY=%s";
   public static final String PARAM_ITEM_INFO       = "RESULT=%d\nSKU=%s\nPRICE=%s\nTITLE=%s\nDESC=%s";
   
   private static String m_szGameObject = "";
   
   public static void Initialize( String szGameObject ) {
      m_szGameObject = szGameObject;
   }
   
   public static void SendToUnity( String szFunction, String szParam ) {
      // Until Initialize sets a non-empty name, messages are dropped silently.
      if( m_szGameObject.length() > 0 )
         UnityPlayer.UnitySendMessage( m_szGameObject, szFunction, szParam );
   }
}
