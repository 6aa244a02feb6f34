package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Identity is the branchCode alone. equals and hashCode ignore the account and every amount, so two
 * statements with the same branchCode are equal.
 */
public class Statement implements Serializable {
    protected BigDecimal usdRate;
    protected HashMap settings = null;
    protected Long overallChange;
    protected Integer branchCode;
    protected String branchName;
    protected Integer branchCurrencyType;
    protected String currentTradeDate;
    protected BigDecimal jpyRate;
    protected BigDecimal chfJpyRate;
    protected BigDecimal cadJpyRate;
    protected BigDecimal eurGbpRate;
    protected BigDecimal usdIdrRate;
    protected BigDecimal audUsdRate;
    protected BigDecimal eurAudRate;
    protected BigDecimal audJpyRate;
    protected BigDecimal eurRate;
    protected BigDecimal gbpRate;
    protected BigDecimal eurJpyRate;
    protected BigDecimal gbpJpyRate;
    protected BigDecimal usdCnyRate;
    protected BigDecimal usdTwdRate;
    protected BigDecimal gbpTwdRate;
    protected BigDecimal eurTwdRate;
    protected BigDecimal twdJpyRate;
    protected BigDecimal usdHkdRate;
    protected BigDecimal gbpHkdRate;
    protected BigDecimal eurHkdRate;
    protected BigDecimal hkdJpyRate;
    /**
     * SimpleDateFormat is not thread-safe. Threads sharing one Statement must not format or parse
     * with this public instance at the same time.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");



    /**
     * Unboxes overallChange, so this throws NullPointerException when overallChange is unset.
     */
    public long getAccountId() {
        return overallChange;
    }


    @Override
    public boolean equals(Object obj) {
           if(this == obj)
               return true;
          if(obj instanceof Statement)
              return ((Statement)obj).branchCode.equals(branchCode);
          else
              return false;
    }


    @Override
    public int hashCode() {
        // The hash is the branchCode value itself, so equal ids give equal hashes. Unboxing throws
        // NullPointerException while branchCode is null.
        return branchCode;
    }


    @Override
    public String toString() {
       return branchName;
    }
}
