/*
 * Hosts one purchase request on a full-screen activity with no title bar. InAppPurchase.BuyItem
 * must fill the static fields before it starts this activity. On creation the fields go to the
 * helper's PurchaseItem. An immediate failure is sent to Unity and closes the activity; otherwise
 * it stays open until a result with the matching request code arrives.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;

public class BillingResultActivity extends Activity{
   /**
    * These are static so the values set by the caller are still there when the system creates the
    * activity; onCreate and onActivityResult both read them.
    */
   public static IabHelper m_Helper = null;
   public static String m_szItemName = "";
   public static String m_szBillingLog = "";
   public static int m_nRequestCode = -1;
   public static IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = null;
   
   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      Window win = getWindow();
      // requestFeature must run before any content is set on the window, so this happens first in
      // onCreate.
      win.requestFeature( Window.FEATURE_NO_TITLE );
      win.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
      
      IabResult result = m_Helper.PurchaseItem(
         this, m_szItemName, m_nRequestCode,
         m_PurchaseFinishedListener, m_szBillingLog );
      
      if( result.isFailure() )
      {
         String szResult = String.format(
            PluginInterface.PARAM_BILLING_RESULT,
            PluginInterface.ERROR_BILLING,
            result.getResponse() );
         PluginInterface.m_szLastError = result.toString();
         PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
         finish();
      }
   }
   
   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
      // Every result is given to the helper, including results for other request codes; only a
      // matching code closes the activity.
      if( m_Helper != null )
         m_Helper.handleActivityResult( requestCode, resultCode, data );
      else
         super.onActivityResult( requestCode, resultCode, data );
      if( m_nRequestCode == requestCode )
         finish();
   }
}
