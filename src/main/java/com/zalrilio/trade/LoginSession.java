/*
 * Fills the inherited Client session fields from a login reply Record and exposes them through
 * getters. Whether sDealerUsername is present decides which fields supply loginId and userCode.
 * Optional fields become null, or FALSE for bAgent, when absent. An embedded clientList byte field
 * is decoded through MessageCodec into ClientAccount objects.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.client.base.Client;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

public class LoginSession extends Client
{
  public LoginSession() {}
  
  public LoginSession(Record rec)
    throws PacketException, IOException
  {
    // dealer is fixed once here and steers the later lookups. For a dealer the same username fills
    // both loginId and userCode.
    this.dealer = Boolean.valueOf(rec.hasField("sDealerUsername"));
    this.loginId = (this.dealer.booleanValue() ? rec.getString("sDealerUsername") : rec.getString("sLoginID"));
    this.loginStatus = rec.getInteger("nLoginStatus");
    this.sessionId = rec.getString("sSessionID");
    this.agent = (rec.hasField("bAgent") ? rec.getBoolean("bAgent") : Boolean.FALSE);
    
    this.userCode = rec.getString(this.dealer.booleanValue() ? "sDealerUsername" : "sUserCode");
    this.branchCode = rec.getInteger("nBranchCode");
    this.firstName = rec.getString("sFirstName");
    this.lastName = rec.getString("sLastName");
    this.branchCompany = (rec.hasField("sBranchCompanyName") ? rec.getString("sBranchCompanyName") : null);
    this.currency = (rec.hasField("sBranchCurrency") ? rec.getString("sBranchCurrency") : null);
    this.securityStatus = rec.getInteger("nSecurityStatus");
    if (rec.hasField("nAgentGroupType")) {
      rec.getInteger("nAgentGroupType");
    }
    this.tradeDate = rec.getDate("dtCurrentTrade");
    
    // These reads are guarded by hasField, so a missing optional field leaves null instead of
    // failing the read.
    this.errorLoginType = (rec.hasField("nErrorLoginType") ? rec.getInteger("nErrorLoginType") : null);
    
    byte[] obj = null;
    if (rec.hasField("clientList")) {
      obj = rec.getBytes("clientList");
    }
    // clients stays null, not empty, when the reply has no clientList. Otherwise each decoded
    // record becomes one ClientAccount, kept in table order.
    Table table = MessageCodec.parseMessageList(obj);
    if (obj != null)
    {
      ArrayList list = new ArrayList();
      
      for (int i = 0; i < table.getRecordCount(); i++)
      {
        Record subRec = table.getRecord(i);
        ClientAccount ca = new ClientAccount(subRec);
        list.add(ca);
      }
      this.clients = list;
    }
    else
    {
      this.clients = null;
    }
    // Unlike the optional fields, these are read without a hasField check.
    this.serverGMT = rec.getLong("serverGMT");
    this.serverTimeZone = rec.getString("serverTimeZone");
    
    // The two-factor mode and OTP secret are optional and become null when the reply omits them.
    this.twoFAMode = (rec.hasField("n2FAMode") ? rec.getInteger("n2FAMode") : null);
    this.otpSecret = (rec.hasField("sOTPSecret") ? rec.getString("sOTPSecret") : null);
  }
  
  public Integer getTwoFAMode()
  {
    return this.twoFAMode;
  }
  
  public Integer getBranchCode()
  {
    return this.branchCode;
  }
  
  public String getBranchCompany()
  {
    return this.branchCompany;
  }
  
  public String getCurrency()
  {
    return this.currency;
  }
  
  /**
   * Returns the stored list, which is null when no clientList was sent, so callers must check
   * before iterating.
   */
  public ArrayList getClients()
  {
    return this.clients;
  }
  
  public Date getTradeDate()
  {
    return this.tradeDate;
  }
  
  public Integer getErrorLoginType()
  {
    return this.errorLoginType;
  }
  
  public String getFirstName()
  {
    return this.firstName;
  }
  
  public String getLastName()
  {
    return this.lastName;
  }
  
  public String getLoginId()
  {
    return this.loginId;
  }
  
  public Integer getLoginStatus()
  {
    return this.loginStatus;
  }
  
  public String getOtpSecret()
  {
    return this.otpSecret;
  }
  
  public Integer getSecurityStatus()
  {
    return this.securityStatus;
  }
  
  public Long getServerGMT()
  {
    return this.serverGMT;
  }
  
  public String getServerTimeZone()
  {
    return this.serverTimeZone;
  }
  
  public String getSessionId()
  {
    return this.sessionId;
  }
  
  public String getUserCode()
  {
    return this.userCode;
  }
  
  public Boolean getAgent()
  {
    return this.agent;
  }
  
  public Boolean getDealer()
  {
    return this.dealer;
  }
}
