package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its JSON (productId, purchaseToken, ...)
 * and the signature that came with it.
 */
public class Purchase {
   private String m_szOriginalJson;
   private String m_szSignature;
   private String m_szSku;
   private String m_szToken;

   public Purchase( String szJsonPurchaseInfo, String szSignature ) throws JSONException {
      m_szOriginalJson = szJsonPurchaseInfo;
      // Throws JSONException for text that is not a JSON object.
      JSONObject o = new JSONObject( m_szOriginalJson );
      // optString gives "" for a missing key, so the SKU and token are never null.
      m_szSku = o.optString( "productId" );
      m_szToken = o.optString( "purchaseToken" );
      m_szSignature = szSignature;
   }

   public String getOriginalJson() { return m_szOriginalJson; }
   public String getSignature() { return m_szSignature; }
   public String getSku() { return m_szSku; }
   public String getToken() { return m_szToken; }
}
