package com.zalrilio.trade;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class ExecutionRecord implements Serializable
{
  private int orderId;
  private int sessionId;
  private BigDecimal amount;
  private int side;
  private BigDecimal fee;
  private int status;
  private Timestamp time;
  
  /**
   * Built from one entry of the close exchange list: the "!@#"-separated values in field order
   * (orderId, sessionId, amount, side, fee, status, time), as MessageCodec.toStringMap splits them.
   * A missing or null amount, fee or time stays null.
   */
  public ExecutionRecord(String[] values)
  {
    this.orderId = Integer.parseInt(values[0]);
    this.sessionId = Integer.parseInt(values[1]);
    this.amount = (values[2] != null) ? new BigDecimal(values[2]) : null;
    this.side = Integer.parseInt(values[3]);
    this.fee = (values[4] != null) ? new BigDecimal(values[4]) : null;
    this.status = Integer.parseInt(values[5]);
    this.time = (values.length > 6 && values[6] != null) ? Timestamp.valueOf(values[6]) : null;
  }
  
  public BigDecimal getAmount()
  {
    return this.amount;
  }
  
  public BigDecimal getFee()
  {
    return this.fee;
  }
  
  public Timestamp getTime()
  {
    return this.time;
  }
  
  public int getOrderId()
  {
    return this.orderId;
  }
  
  public int getSessionId()
  {
    return this.sessionId;
  }
  
  public boolean equals(Object obj)
  {
    if ((obj == null) || (!(obj instanceof ExecutionRecord))) {
      return false;
    }
    ExecutionRecord rs = (ExecutionRecord)obj;
    // Equal when order id, session id, side and time match. Amount, fee and status are ignored.
    // Two null times are equal.
    return (rs.getOrderId() == this.orderId) && (rs.getSessionId() == this.sessionId) && (rs.getSide() == this.side) && ((this.time == null) ? (rs.getTime() == null) : this.time.equals(rs.getTime()));
  }
  
  public int getSide()
  {
    return this.side;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Comma-separated in field order. Time is not included.
    sb.append(this.orderId).append(",").append(this.sessionId).append(",").append(this.amount).append(",").append(this.side).append(",").append(this.fee).append(",").append(this.status);
    return sb.toString();
  }
}
