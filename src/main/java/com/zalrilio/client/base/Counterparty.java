package com.zalrilio.client.base;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;

/**
 * Identity is the clientCode, not the objName.
 */
public class Counterparty  implements Serializable  {
    protected String objName;
    protected String clientCode;
    protected Integer branchCode;
    protected String agentCode;
    protected String loginId;
    protected String firstName;
    protected String lastName;
    protected Integer clientStatusType;
    protected Boolean lite;
    protected  HashMap changes;
    protected Long chgDiscount;
    protected Long chgAccount;
    protected Long chgProductParam;
    protected Long chgOrder;
    protected Long chgOrderSettle;
    protected Long chgLimitOpen;
    protected Long chgLimitSettle;
    protected Date chgTimestamp;
    protected  Boolean autoMargin;
    protected Boolean freeMargin;
    protected char[] agentPassword;

    public Counterparty()
    {
        // agentPassword starts as a one-element array holding a single space character.
        agentPassword = new char[]{0x20};

    }


    @Override
    public boolean equals(Object obj) {
       // There is no identity check first, so with a null clientCode even comparing an object to itself
       // throws NullPointerException.
       if(obj instanceof Counterparty)
           return ((Counterparty)obj).clientCode.equals(clientCode);
       else
           return false;
    }


    @Override
    public int hashCode() {
        // Throws NullPointerException while clientCode is null.
        return clientCode.hashCode();
    }


    @Override
    public String toString() {
        return clientCode ;
    }

}
