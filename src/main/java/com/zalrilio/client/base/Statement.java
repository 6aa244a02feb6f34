package com.zalrilio.client.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Identity is the id alone. equals and hashCode ignore the account and every amount, so two
 * statements with the same id are equal.
 */
public class Statement implements Serializable {
    protected BigDecimal openingBalance;
    protected HashMap attributes = null;
    protected Long accountId;
    protected Integer id;
    protected String label;
    protected Integer count;
    protected String reference;
    protected BigDecimal debit;
    protected BigDecimal credit;
    protected BigDecimal balance;
    protected BigDecimal interest;
    protected BigDecimal fee;
    protected BigDecimal tax;
    protected BigDecimal commission;
    protected BigDecimal principal;
    protected BigDecimal penalty;
    protected BigDecimal adjustment;
    protected BigDecimal charge;
    protected BigDecimal discount;
    protected BigDecimal rebate;
    protected BigDecimal surcharge;
    protected BigDecimal premium;
    protected BigDecimal total;
    protected BigDecimal subtotal;
    protected BigDecimal deposit;
    protected BigDecimal withdrawal;
    protected BigDecimal transfer;
    protected BigDecimal closing;
    /**
     * SimpleDateFormat is not thread-safe. Threads sharing one Statement must not format or parse
     * with this public instance at the same time.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");



    /**
     * Unboxes accountId, so this throws NullPointerException when accountId is unset.
     */
    public long getAccountId() {
        return accountId;
    }


    @Override
    public boolean equals(Object obj) {
           if(this == obj)
               return true;
          if(obj instanceof Statement)
              return ((Statement)obj).id.equals(id);
          else
              return false;
    }


    @Override
    public int hashCode() {
        // The hash is the id value itself, so equal ids give equal hashes. Unboxing throws
        // NullPointerException while id is null.
        return id;
    }


    @Override
    public String toString() {
       return label;
    }
}
