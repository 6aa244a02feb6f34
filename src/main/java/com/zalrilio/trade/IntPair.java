/*
 * An int pair whose equality needs both values to match. Since hashCode is first*10+second,
 * distinct pairs such as (1,5) and (0,15) both hash to 15 yet stay unequal.
 */
package com.zalrilio.trade;

public class IntPair
{
  private int first;
  private int second;
  
  public IntPair(int first, int second)
  {
    this.first = first;
    this.second = second;
  }
  
  public boolean equals(Object obj)
  {
    if ((obj instanceof IntPair)) {
      IntPair pair = (IntPair)obj;
      return (this.first == pair.first) && (this.second == pair.second);
    }
    return false;
  }
  
  public int hashCode()
  {
    return this.first * 10 + this.second;
  }
}
