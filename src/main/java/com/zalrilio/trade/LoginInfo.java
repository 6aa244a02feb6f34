/*
 * Takes a snapshot of a LoginSession's values in the constructor and exposes some of them under
 * other names. The getters return what was read then, not the session's current values. The
 * constructor also reads values it does not keep, and those reads throw if the dealer flag or
 * login status is null.
 */
package com.zalrilio.trade;

import java.sql.Date;

/**
 *  <p>Contains the condition when a client code is logged in.</p>
 */
public class LoginInfo {
    private String code;
    private Boolean active;
    private String name;
    /**
     * Holds getServerGMT, not a clock reading taken here.
     */
    private long timestamp;
    /**
     * Holds the session's trade date.
     */
    private Date expiryDate;
    /**
     * Holds the server time zone.
     */
    private String label;
    /**
     * Holds the security status.
     */
    private int decimals;

    /**
     * Copies only some login fields. The getFirstName, getLastName, getBranchCompany and
     * getCurrency results are dropped.
     */
    public LoginInfo(LoginSession loginSession) {
        this.code = loginSession.getLoginId();
        // active is the session's agent flag.
        this.active = loginSession.getAgent();
        // The dealer flag is discarded, but booleanValue still throws NullPointerException if
        // getDealer returns null.
        loginSession.getDealer().booleanValue();
        // name is the user code, not the first or last name.
        this.name = loginSession.getUserCode();
        loginSession.getFirstName();
        loginSession.getLastName();
        loginSession.getBranchCompany();
        loginSession.getCurrency();
        timestamp = loginSession.getServerGMT();
        expiryDate = loginSession.getTradeDate();
        label = loginSession.getServerTimeZone();
        decimals = loginSession.getSecurityStatus();
        // Login status must not be null. For status 12 or 17 the error login type must not be null
        // either.
        if (loginSession.getLoginStatus().intValue() == 12 || loginSession.getLoginStatus().intValue() == 17) {
            loginSession.getErrorLoginType().intValue();
        }
    }
    public Boolean getActive() {
        return active;
    }
    public String getCode() {
        return code;
    }
    public int getDecimals() {
        return decimals;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public String getLabel() {
        return label;
    }
    public Date getExpiryDate() {
        return expiryDate;
    }
    public String getName() {
        return name;
    }
}
