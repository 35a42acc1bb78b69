/*
 * Holds purchases keyed by SKU in insertion order. Adding a second purchase for a SKU replaces the
 * first but keeps its position; getAllPurchases returns a new list.
 */
package com.pribero.billingservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned in-app purchases, by SKU, as IabHelper.queryInventory found them.
 */
public class Inventory {
   private Map<String, Purchase> m_PurchaseMap = new LinkedHashMap<String, Purchase>();

   void addPurchase( Purchase _Purchase ) {
      m_PurchaseMap.put( _Purchase.getSku(), _Purchase );
   }

   public List<Purchase> getAllPurchases() {
      return new ArrayList<Purchase>( m_PurchaseMap.values() );
   }
}
