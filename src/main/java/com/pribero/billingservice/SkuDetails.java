/*
 * Parses one DETAILS_LIST JSON string into four fields read with optString, so a missing key gives
 * an empty string. Only malformed JSON makes the constructor throw JSONException.
 */
package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing from the billing service's DETAILS_LIST JSON.
 */
public class SkuDetails {
   private String m_szSku;
   private String m_szPrice;
   private String m_szTitle;
   private String m_szDescription;

   public SkuDetails( String szJsonSkuDetails ) throws JSONException {
      JSONObject o = new JSONObject( szJsonSkuDetails );
      m_szSku = o.optString( "productId" );
      m_szPrice = o.optString( "price" );
      m_szTitle = o.optString( "title" );
      m_szDescription = o.optString( "description" );
   }

   public String getSku() { return m_szSku; }
   public String getPrice() { return m_szPrice; }
   public String getTitle() { return m_szTitle; }
   public String getDescription() { return m_szDescription; }
}
