/*
 * Holds one bar record (id, open and close times, code, client, label and count) that is never
 * changed after construction and is read through getters. Equality and hash use only the id.
 * Sorting uses compareTo, which orders by open time and then by id, both in reverse.
 */
package com.zalrilio.chart2;

import java.sql.Timestamp;

public class Bar implements Comparable {
  private String id;
  
  private String name;
  
  private Timestamp openTime;
  
  private Timestamp closeTime;
  
  private String code;
  
  private String client;
  
  private String label;
  
  private int count;
  
  public Bar(String id, Timestamp openTime, Timestamp closeTime, String code, String client, String label, int count, boolean calendar) {
    this.id = id;
    this.openTime = openTime;
    this.closeTime = closeTime;
    this.code = code;
    this.client = client;
    this.label = label;
    this.count = count;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public Timestamp getCloseTime() {
    return this.closeTime;
  }
  
  public String getClient() {
    return this.client;
  }
  
  /**
   * Returns the opposite of the natural comparison, so a bar that opens earlier gives 1 and a sort
   * puts the latest open time first. Equal open times fall back to the id, also reversed. A
   * non-Bar argument throws ClassCastException.
   */
  public int compareTo(Object obj) {
    Bar rs = (Bar)obj;
    int ret = this.openTime.compareTo(rs.openTime);
    if (ret == 0)
      ret = this.id.compareTo(rs.id); 
    if (ret == 0)
      return ret; 
    return (ret < 0) ? 1 : -1;
  }
  
  public String getCode() {
    return this.code;
  }
  
  public Timestamp getOpenTime() {
    return this.openTime;
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof Bar)
      return ((Bar)obj).id.equals(this.id); 
    return false;
  }
  
  public String getId() {
    return this.id;
  }
  
  public String getName() {
    return this.name;
  }
  
  public int getCount() {
    return this.count;
  }
  
  public int hashCode() {
    return this.id.hashCode();
  }
}
