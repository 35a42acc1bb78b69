package com.pribero.billingservice;

/**
 * Outcome of an in-app billing operation: the billing response code (0 is success, negative codes
 * are the helper's own errors) and a message that names it.
 */
public class IabResult {
   private int m_nResponse;
   private String m_szMessage;

   public IabResult( int nResponse, String szMessage ) {
      m_nResponse = nResponse;
      // The code is folded into the message, e.g. (3, "x") gives "x (response: 3)"; callers search
      // for "response: 3".
      m_szMessage = szMessage + " (response: " + nResponse + ")";
   }

   public int getResponse() { return m_nResponse; }
   public boolean isSuccess() { return m_nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
   public boolean isFailure() { return !isSuccess(); }
   public String toString() { return "IabResult: " + m_szMessage; }
}
