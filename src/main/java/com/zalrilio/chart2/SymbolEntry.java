/*
 * Holds an id and a display label. Ordering, equality and hashing all use the id alone, so entries
 * with the same id but different labels are treated as equal, and a sort orders them by id in
 * ascending string order.
 */
package com.zalrilio.chart2;

public class SymbolEntry implements Comparable {
  private String id;
  
  private String label;
  
  public SymbolEntry(String id, String label, String name) {
    this.id = id;
    this.label = label;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public int compareTo(Object obj) {
    SymbolEntry rs = (SymbolEntry)obj;
    return this.id.compareTo(rs.id);
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof SymbolEntry)
      return ((SymbolEntry)obj).id.equals(this.id); 
    return false;
  }
  
  public int hashCode() {
    return this.id.hashCode();
  }
}
