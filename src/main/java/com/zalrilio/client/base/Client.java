package com.zalrilio.client.base;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Identity is the loginId alone. userCode and serverGMT play no part.
 */
public class Client  implements Serializable  {
    protected String loginId;
    protected Integer loginStatus;
    protected  String userCode;
    protected Boolean dealer;
    protected  Boolean agent;
    protected String sessionId;
    protected Integer branchCode;
    protected String firstName;
    protected String lastName;
    protected String branchCompany;
    protected String currency;
    protected Integer securityStatus;
    protected ArrayList clients;
    protected Long serverGMT;
    protected String otpSecret;
    protected  Date tradeDate;
    protected  Integer errorLoginType;
    protected   String serverTimeZone;
    protected  Integer twoFAMode;

 


    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        // Throws NullPointerException when the other client's loginId is null.
        if(obj instanceof Client)
            return ((Client)obj).loginId.equals(loginId);
        else
            return false;
    }


    @Override
    public int hashCode() {
        // Throws NullPointerException while loginId is null.
        return loginId.hashCode();
    }


    @Override
    public String toString() {
    return loginId;
    }
}
