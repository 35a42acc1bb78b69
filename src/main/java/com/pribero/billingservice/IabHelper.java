/*
 * Wraps Google Play's IInAppBillingService calls. startSetup binds the service and stores its stub
 * in m_Service, which every later query, consume and purchase call dereferences, so these need a
 * connected setup first. A purchase takes two steps: PurchaseItem remembers the request code and
 * listener and opens the service's purchase screen, then handleActivityResult matches the answer
 * by that code, builds a Purchase and reports it. dispose unbinds and clears this state. Failures
 * come back three ways: an IabResult code, null from GetSkuDetails, or IllegalStateException from
 * queryInventory and consume.
 */
package com.pribero.billingservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3, "inapp" items): binds it, asks
 * about items, buys and consumes them. Purchase results arrive through handleActivityResult.
 */
public class IabHelper {
   public static final int BILLING_RESPONSE_RESULT_OK = 0;
   public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   /**
    * The negative codes are set only by this class, for local failures, so callers can tell them
    * from the service's own response codes.
    */
   public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
   public static final int IABHELPER_BAD_RESPONSE = -1002;
   public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
   public static final int IABHELPER_USER_CANCELLED = -1005;
   public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

   /**
    * Bundle and extra keys of the billing API; they must match the service's names exactly.
    */
   public static final String RESPONSE_CODE = "RESPONSE_CODE";
   public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
   public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
   public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
   public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
   public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
   public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
   public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
   public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
   public static final String ITEM_TYPE_INAPP = "inapp";
   private static final int API_VERSION = 3;

   public interface OnIabSetupFinishedListener {
      void onIabSetupFinished( IabResult result );
   }

   public interface OnIabPurchaseFinishedListener {
      void onIabPurchaseFinished( IabResult result, Purchase info );
   }

   private Context m_Context;
   private IInAppBillingService m_Service = null;
   private ServiceConnection m_ServiceConn = null;
   /**
    * Stays -1 until PurchaseItem stores a code; handleActivityResult ignores results whose code
    * differs.
    */
   private int m_nRequestCode = -1;
   private OnIabPurchaseFinishedListener m_PurchaseListener = null;

   public IabHelper( Context ctx ) {
      // The application context is kept, so the helper and its service binding don't hold on to an
      // activity.
      m_Context = ctx.getApplicationContext();
   }

   /**
    * Binds the billing service; the listener hears once the service answers whether in-app
    * billing is supported.
    */
   public void startSetup( final OnIabSetupFinishedListener listener ) {
      m_ServiceConn = new ServiceConnection() {
         @Override
         public void onServiceDisconnected( ComponentName name ) {
            // Drops the stub when the service goes away; the listener is not told.
            m_Service = null;
         }

         @Override
         public void onServiceConnected( ComponentName name, IBinder service ) {
            // When asInterface gives null, setup is reported as billing unavailable (3), and
            // isBillingSupported is never called.
            m_Service = IInAppBillingService.Stub.asInterface( service );
            if( m_Service == null ) {
               listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
               return;
            }
            try {
               // Any non-zero answer is passed to the listener unchanged as the result code. For
               // example, 3 yields "Error checking for billing v3 support. (response: 3)".
               int response = m_Service.isBillingSupported( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP );
               if( response != BILLING_RESPONSE_RESULT_OK )
                  listener.onIabSetupFinished( new IabResult( response, "Error checking for billing v3 support." ) );
               else
                  listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Setup successful." ) );
            } catch( Exception e ) {
               // Catches any exception, RemoteException included, and reports it as the helper's
               // code -1001.
               listener.onIabSetupFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing." ) );
            }
         }
      };

      // Sets the package so the intent is explicit; Android refuses implicit intents for
      // bindService on newer versions.
      Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
      serviceIntent.setPackage( "com.android.vending" );
      // When bindService returns false, no connection callback will follow, so the listener is
      // told here. m_ServiceConn is cleared so dispose won't unbind a connection that never
      // existed.
      if( !m_Context.bindService( serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE ) ) {
         m_ServiceConn = null;
         listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
      }
   }

   public void dispose() {
      // Unbinds only a connection that bindService accepted.
      if( m_ServiceConn != null )
         m_Context.unbindService( m_ServiceConn );
      m_ServiceConn = null;
      m_Service = null;
      m_PurchaseListener = null;
   }

   /**
    * The owned in-app purchases, page by page while the service hands a continuation token.
    * querySkuDetails is taken for the callers' sake; the inventory holds purchases only.
    */
   public Inventory queryInventory( boolean querySkuDetails ) throws Exception {
      Inventory inv = new Inventory();
      String continueToken = null;
      do {
         // The first page is asked for with a null token; each later page passes the token from
         // the page before. The loop ends when the token is null or empty.
         Bundle ownedItems = m_Service.getPurchases( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, continueToken );
         int response = ownedItems.getInt( RESPONSE_CODE );
         if( response != BILLING_RESPONSE_RESULT_OK )
            throw new IllegalStateException( new IabResult( response, "Error refreshing inventory (querying owned items)." ).toString() );

         ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );
         ArrayList<String> signatureList = ownedItems.getStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST );
         // Pairs purchase data i with signature i, so the two lists must be the same length.
         for( int i = 0; i < purchaseDataList.size(); ++i )
            inv.addPurchase( new Purchase( purchaseDataList.get( i ), signatureList.get( i ) ) );
         continueToken = ownedItems.getString( INAPP_CONTINUATION_TOKEN );
      } while( continueToken != null && continueToken.length() > 0 );
      return inv;
   }

   public void consume( Purchase itemInfo ) throws Exception {
      String token = itemInfo.getToken();
      // Purchase reads the token with optString, which gives an empty string when purchaseToken is
      // absent, so this check also covers a missing key.
      if( token == null || token.length() == 0 )
         throw new IllegalStateException( "PurchaseInfo is missing token for sku: " + itemInfo.getSku() );

      int response = m_Service.consumePurchase( API_VERSION, m_Context.getPackageName(), token );
      if( response != BILLING_RESPONSE_RESULT_OK )
         throw new IllegalStateException( new IabResult( response, "Error consuming sku " + itemInfo.getSku() ).toString() );
   }

   /**
    * The DETAILS_LIST JSON strings for the SKUs, or null when the service fails to give them.
    */
   public ArrayList<String> GetSkuDetails( ArrayList<String> skuList ) {
      try {
         Bundle querySkus = new Bundle();
         querySkus.putStringArrayList( GET_SKU_DETAILS_ITEM_LIST, skuList );
         Bundle skuDetails = m_Service.getSkuDetails( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, querySkus );
         // A non-zero code returns null. The catch also turns every exception into null, including
         // one raised before setup has set m_Service.
         if( skuDetails.getInt( RESPONSE_CODE ) != BILLING_RESPONSE_RESULT_OK )
            return null;
         return skuDetails.getStringArrayList( RESPONSE_GET_SKU_DETAILS_LIST );
      } catch( Exception e ) {
         return null;
      }
   }

   /**
    * Opens the billing service's purchase screen for the SKU; its answer comes to the activity's
    * onActivityResult with requestCode, which hands it to handleActivityResult.
    */
   public IabResult PurchaseItem( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ) {
      try {
         // extraData goes to the service as the developer payload.
         Bundle buyIntentBundle = m_Service.getBuyIntent( API_VERSION, m_Context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData );
         int response = buyIntentBundle.getInt( RESPONSE_CODE );
         if( response != BILLING_RESPONSE_RESULT_OK )
            return new IabResult( response, "Unable to buy item" );

         PendingIntent pendingIntent = buyIntentBundle.getParcelable( RESPONSE_BUY_INTENT );
         // Both are stored before the screen starts, so the answer can be matched whenever
         // onActivityResult delivers it.
         m_nRequestCode = requestCode;
         m_PurchaseListener = listener;
         act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
         return new IabResult( BILLING_RESPONSE_RESULT_OK, "Purchase started." );
      } catch( android.content.IntentSender.SendIntentException e ) {
         return new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." );
      } catch( Exception e ) {
         return new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow" );
      }
   }

   public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
      // Returns false for other request codes, so the activity can handle its own results. It also
      // returns false when no purchase listener is set.
      if( requestCode != m_nRequestCode || m_PurchaseListener == null )
         return false;

      OnIabPurchaseFinishedListener listener = m_PurchaseListener;
      if( data == null ) {
         listener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Null data in IAB result" ), null );
         return true;
      }

      // A missing RESPONSE_CODE counts as OK, so RESULT_OK without a code is taken as success.
      // RESULT_OK with code 7 gives IabResult 7 and no purchase; RESULT_CANCELED gives -1005
      // whatever the code.
      int responseCode = data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
      if( resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK ) {
         Purchase purchase;
         try {
            purchase = new Purchase( data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA ), data.getStringExtra( RESPONSE_INAPP_SIGNATURE ) );
         } catch( Exception e ) {
            // Unparsable purchase JSON reports -1002 with no purchase, instead of throwing into
            // the caller's onActivityResult.
            listener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data." ), null );
            return true;
         }
         listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Success" ), purchase );
      } else if( resultCode == Activity.RESULT_OK ) {
         listener.onIabPurchaseFinished( new IabResult( responseCode, "Problem purchasing item." ), null );
      } else if( resultCode == Activity.RESULT_CANCELED ) {
         listener.onIabPurchaseFinished( new IabResult( IABHELPER_USER_CANCELLED, "User canceled." ), null );
      } else {
         listener.onIabPurchaseFinished( new IabResult( IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response." ), null );
      }
      return true;
   }
}
