/*
 * Gathers repeated client errors into one entry per platform and stack trace, counting them and
 * keeping the latest time and client. An entry is built either from a stored Record or from a new
 * occurrence with count 1. recordOccurrence updates it. toMessage writes it back under the field
 * names the Record constructor reads, with sObjName "ELInfo" added.
 */
package com.zalrilio.trade;

import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.Record;

import java.util.Date;

public class ErrorLog
{
  private String platform;
  private String stackTrace;
  private String lastClient;
  private long lastOccur;
  private int count;
  
  public ErrorLog(Record rec)
    throws FieldNotFoundException
  {
    this.platform = rec.getString("sPlatform");
    this.stackTrace = rec.getString("sStackTrace");
    this.lastClient = rec.getString("sLastClient");
    this.lastOccur = rec.getLong("tsLastOccur");
    this.count = rec.getInteger("nCount");
  }
  
  public ErrorLog(String clientPlatform, String trace, long time, String clientId)
  {
    this.platform = clientPlatform;
    // The trace is capped at 500 characters, so traces that differ only after that share one
    // getKey. A null trace throws NullPointerException.
    this.stackTrace = (trace.length() > 500 ? trace.substring(0, 500) : trace);
    this.lastOccur = time;
    this.lastClient = clientId;
    
    this.count = 1;
  }
  
  public String getKey()
  {
    return this.platform + "+" + this.stackTrace;
  }
  
  public String getLastClient()
  {
    return this.lastClient;
  }
  
  public long getLastOccur()
  {
    return this.lastOccur;
  }
  
  public Record toMessage()
  {
    Record rec = new Record();
    rec.putString("sObjName", "ELInfo");
    rec.putString("sPlatform", this.platform);
    rec.putString("sStackTrace", this.stackTrace);
    rec.putLong("tsLastOccur", this.lastOccur);
    rec.putString("sLastClient", this.lastClient);
    rec.putInt("nCount", this.count);
    return rec;
  }
  
  public void recordOccurrence(long time, String clientId)
  {
    // Each repeat replaces the time and client with the newest ones and adds one to the count.
    this.lastOccur = time;
    this.lastClient = clientId;
    this.count += 1;
  }
  
  public String toString()
  {
    // Date.toString renders the time in the JVM default time zone.
    Date dt = new Date(this.lastOccur);
    String occur = dt.toString();
    return this.platform + "+" + this.stackTrace + " x " + this.count + " | Last occur at:" + occur + " by client:" + this.lastClient;
  }
}
