/*
 * Connects Unity calls to in-app billing through a single IabHelper. Most outcomes reach a Unity
 * game object through PluginInterface.SendToUnity rather than through return values. Initialize
 * must succeed first: it builds the helper, runs its setup on the UI thread and blocks the caller
 * on a semaphore until the setup callback has reported. The query, purchase and consume methods
 * check IsInitialize first. BuyItem passes the helper and m_PurchaseFinishedListener to
 * BillingResultActivity, and the listener sends the final purchase result. Dispose drops the
 * helper, so the next Initialize builds a new one.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;
import com.pribero.billingservice.Inventory;
import com.pribero.billingservice.Purchase;
import com.pribero.billingservice.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class InAppPurchase {
   
   private Activity m_UnityActivity = null;
   private Context m_Context = null;
   /**
    * Written by the setup callback on the UI thread and read by the calling thread once the
    * semaphore wait ends.
    */
   boolean m_bInitialized = false;
   private IabHelper m_Helper;

   public void Initialize( final String szHandlerName )
   {
      PluginInterface.m_szLastError = "";
      // A repeat call after a successful setup reports SUCCESS again without rebuilding the
      // helper.
      if( m_bInitialized && m_Helper != null )
      {
         String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS );
         PluginInterface.SendToUnity( PluginInterface.INITIALIZE, szResult );
         return;
      }
      
      m_bInitialized = false;
      m_UnityActivity = UnityPlayer.currentActivity;
      m_Context = m_UnityActivity.getApplicationContext();
      // Sets the target game object before setup runs, so the INITIALIZE result below has
      // somewhere to go; an empty name drops every message.
      PluginInterface.Initialize( szHandlerName );
      
      // It starts with zero permits, so acquire blocks until the setup callback releases one, on
      // either the success or the failure branch.
      final Semaphore pMutex = new Semaphore( 0 );
      
      m_Helper = new IabHelper( m_Context );
      
      Runnable pThread = new Runnable()
      {
         @Override
         public void run()
         {
            m_Helper.startSetup( new IabHelper.OnIabSetupFinishedListener(){
               public void onIabSetupFinished( IabResult result ) {
                  if( result.isSuccess() ) {
                     m_bInitialized = true;
                     String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS );
                     PluginInterface.SendToUnity( PluginInterface.INITIALIZE, szResult );
                  }
                  else {
                     PluginInterface.m_szLastError = result.toString();
                     String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.ERROR );
                     PluginInterface.SendToUnity( PluginInterface.INITIALIZE, szResult );
                  }
                  // The release comes after the INITIALIZE message, so Initialize returns only
                  // once Unity has been sent the outcome.
                  pMutex.release();
               }
            } );
         }
      };
      UnityPlayer.currentActivity.runOnUiThread( pThread );
      
      try {
         pMutex.acquire();
      } catch( InterruptedException e ) {
         // If interrupted, the method returns without waiting. The setup callback can still run
         // later and set m_bInitialized to true.
         m_bInitialized = false;
      }
   }
   
   private boolean IsInitialize() {
      return m_bInitialized && m_Helper != null;
   }
   
   /**
    * Returns 0 when not initialized and -1 when the query throws or returns null, so callers can
    * tell the two apart; otherwise it returns the number of purchases in the inventory.
    */
   public int GetConsumableCount() {
      if( !IsInitialize() )
         return 0;

      Inventory inventory = null;
      try
      {
         inventory = m_Helper.queryInventory( true );
      }
      catch( Exception e ) { }
      
      if( inventory == null )
         return -1;
      
      return inventory.getAllPurchases().size();
   }
   
   /**
    * Sends only the first purchase in the inventory to Unity as a BUY result, in the same form the
    * purchase listener uses. It returns true once that message is sent; nothing is consumed here.
    */
   public boolean ConsumeInventory() {
      if( !IsInitialize() )
         return false;
   
      Inventory inventory = null;
      try
      {
         inventory = m_Helper.queryInventory( true );
      }
      catch( Exception e ) { }
      
      if( inventory == null )
         return false;
      
      List<Purchase> InvenItemList = inventory.getAllPurchases();
      if( InvenItemList.size() <= 0 )
         return false;
   
      Purchase _Purchase = InvenItemList.get(0);
      String szPurchaseJson = _Purchase.getOriginalJson();

      String szSignature = _Purchase.getSignature();
      // Joins the JSON and signature with "-_-" and turns double quotes into single ones, e.g.
      // {"a":1} with signature S becomes {'a':1}-_-S.
      String szVerify = _Purchase.getOriginalJson() + "-_-" + szSignature;
      String szVerifyData = szVerify.replace( "\"", "\'" );
      String szResult = String.format( PluginInterface.PARAM_BUY_RESULT, PluginInterface.SUCCESS, 
         szPurchaseJson, szSignature, szVerifyData );
      PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
      return true;
   }
   
   /**
    * Consumes each non-null purchase in turn. Any exception, including one from a single consume,
    * ends the loop silently and nothing is reported to Unity.
    */
   public void ClearInventory() {
      if( !IsInitialize() )
         return;
      
      try
      {
         Inventory inventory = m_Helper.queryInventory( true );
         
         if( inventory == null )
            return;
         
         List<Purchase> InvenItemList = inventory.getAllPurchases();
         if( InvenItemList != null ) {
            for( int i = 0; i < InvenItemList.size(); i++ ) {
               Purchase _Purchase = InvenItemList.get(i);
               if( _Purchase != null )
                  m_Helper.consume( _Purchase );
            }
         }
      }
      catch( Exception e ) { }
   }
   
   public void GetItemInfo( String szItemNames ) {
      if( !IsInitialize() ) {
         String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED );
         PluginInterface.SendToUnity( PluginInterface.ITEM_INFO, szResult );
         return;
      }
      
      try
      {
         // Names arrive joined by '#', e.g. "gem_10#gem_50" queries two SKUs; each detail found is
         // sent as its own ITEM_INFO message.
         String[] szList = szItemNames.split( "#" );
         ArrayList<String> pNameList = new ArrayList<String>();
         int i = 0;
         for( i = 0; i < szList.length; ++i )
            pNameList.add(szList[i]);
         
         ArrayList<String> pInfoList = m_Helper.GetSkuDetails( pNameList );
         if( pInfoList != null ) {
            for( String thisResponse : pInfoList ) {
               // If parsing fails here, the catch sends EXCEPTION after any ITEM_INFO messages
               // already sent for earlier entries.
               SkuDetails pInfo = new SkuDetails(thisResponse);
               String szResult = String.format( PluginInterface.PARAM_ITEM_INFO,
                  PluginInterface.SUCCESS, pInfo.getSku(), pInfo.getPrice(),
                  pInfo.getTitle(), pInfo.getDescription() );
               PluginInterface.SendToUnity( PluginInterface.ITEM_INFO, szResult );
            }
            return;
         }
         
         // This is reached only when the helper returns a null list, which produces a single ERROR
         // message.
         String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.ERROR );
         PluginInterface.SendToUnity( PluginInterface.ITEM_INFO, szResult );
      }
      catch( Exception e )
      {
         PluginInterface.m_szLastError = e.getMessage();
         String szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION );
         PluginInterface.SendToUnity( PluginInterface.ITEM_INFO, szResult );
      }
   }
   
   /**
    * Does not buy directly: it stores the request in BillingResultActivity's statics and starts
    * that activity. The result reaches Unity later, through m_PurchaseFinishedListener or the
    * activity's own failure path.
    */
   public void BuyItem( String szItemName, int nRequestCode, String szBillingLog ) {
      PluginInterface.m_szLastError = "";
      if( !IsInitialize() ) {
         String szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
            PluginInterface.ERROR_BILLING, PluginInterface.NO_INITIALIZED );
         PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
         return;
      }
   
      try
      {
         BillingResultActivity.m_Helper = m_Helper;
         BillingResultActivity.m_szItemName = szItemName;
         BillingResultActivity.m_szBillingLog = szBillingLog;
         BillingResultActivity.m_nRequestCode = nRequestCode;
         BillingResultActivity.m_PurchaseFinishedListener = m_PurchaseFinishedListener;
         
         UnityPlayer.currentActivity.startActivity( new Intent( UnityPlayer.currentActivity.getApplicationContext(), BillingResultActivity.class ) );
      }
      catch( Exception e )
      {
         PluginInterface.m_szLastError = e.getMessage();
         String szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
            PluginInterface.ERROR_BILLING, PluginInterface.EXCEPTION );
         PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
      }
   }
   
   /**
    * Assigned when the object is constructed, so it is already set when BuyItem copies it.
    */
   IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
      public void onIabPurchaseFinished( IabResult result, Purchase _Purchase ) {
         if( result.isFailure() ) {
            String szResult = "";
            // Responses 1 and -1005 are reported as ERROR_USER_CANCELLED and any other failure as
            // ERROR_BILLING; both carry the raw response code.
            if( 1 == result.getResponse() || -1005 == result.getResponse() )
               szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
                  PluginInterface.ERROR_USER_CANCELLED, result.getResponse() );
            else
               szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
                  PluginInterface.ERROR_BILLING, result.getResponse() );
            
            PluginInterface.m_szLastError = result.toString();
            PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
         }
         else if( _Purchase != null ) {
            String szPurchaseJson = _Purchase.getOriginalJson();
            String szSignature = _Purchase.getSignature();
            String szVerify = _Purchase.getOriginalJson() + "-_-" + szSignature;
            String szVerifyData = szVerify.replace( '"', '\'' );
            String szResult = String.format( PluginInterface.PARAM_BUY_RESULT, 
               PluginInterface.SUCCESS, szPurchaseJson, szSignature, szVerifyData );
            PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
         }
         else {
            // A success result without a Purchase is reported as ERROR_BILLING with ERROR in the
            // billing field.
            PluginInterface.m_szLastError = "Purchase is null";
            String szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
               PluginInterface.ERROR_BILLING, PluginInterface.ERROR );
            PluginInterface.SendToUnity( PluginInterface.BUY, szResult );
         }
      }
   };
   
   /**
    * Takes JSON and signature strings in the form of a BUY result's JSON and SIGNATURE fields and
    * rebuilds a Purchase from them before consuming it.
    */
   public void ConsumeItem( String szJsonPurchaseInfo, String szSignature ) {
      String szResult = "";
      PluginInterface.m_szLastError = "";
      if( !IsInitialize() ) {
         szResult = String.format( PluginInterface.PARAM_BILLING_RESULT, 
            PluginInterface.ERROR_BILLING, PluginInterface.NO_INITIALIZED );
         PluginInterface.SendToUnity( PluginInterface.CONSUME, szResult );
         return;
      }
   
      Purchase _Purchase = null;
      try
      {
         _Purchase = new Purchase( szJsonPurchaseInfo, szSignature );
      }
      catch( Exception e )
      {
         PluginInterface.m_szLastError = e.getMessage();
         szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
            PluginInterface.ERROR_BILLING, PluginInterface.EXCEPTION );
         PluginInterface.SendToUnity( PluginInterface.CONSUME, szResult );
      }
      
      // A parse failure was already reported in the catch above, so returning here avoids a second
      // CONSUME message.
      if( _Purchase == null )
         return;
      
      try
      {
         m_Helper.consume( _Purchase );
         // SUCCESS is sent only when consume returns without throwing.
         szResult = String.format( PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS );
         PluginInterface.SendToUnity( PluginInterface.CONSUME, szResult );
      }
      catch( Exception e )
      {
         PluginInterface.m_szLastError = e.getMessage();
         szResult = String.format( PluginInterface.PARAM_BILLING_RESULT,
            PluginInterface.ERROR_BILLING, PluginInterface.EXCEPTION );
         PluginInterface.SendToUnity( PluginInterface.CONSUME, szResult );
      }
   }
   
   public final String GetLastErrorMessage() { return PluginInterface.m_szLastError; }

   /**
    * Afterwards IsInitialize is false, so every guarded method refuses to run until Initialize
    * succeeds again.
    */
   public void Dispose() {
      if( m_Helper != null ) {
         m_Helper.dispose();
         m_Helper = null;
      }
      m_bInitialized = false;
   }
}
