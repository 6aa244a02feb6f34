/*
 * Merges error log entries that share a key and returns them ordered by their latest occurrence,
 * oldest first. initialize must run before add, clear or getSortedEntries, because the map is
 * created only there.
 */
package com.zalrilio.logging;

import com.zalrilio.trade.ErrorLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExceptionBuffer {
  private HashMap entries;

  /**
   * A repeated key keeps the stored entry, which records the new entry's time and client through
   * recordOccurrence.
   */
  public void add(ErrorLog e) {
    if (this.entries.containsKey(e.getKey()))
      ((ErrorLog)this.entries.get(e.getKey())).recordOccurrence(
        e.getLastOccur(), e.getLastClient());
    else
      this.entries.put(e.getKey(), e);
  }

  public void clear() {
    this.entries.clear();
  }

  public ArrayList getSortedEntries() {
    // A fresh list is returned, so sorting it leaves the map untouched; entries with equal times
    // have no defined order.
    ArrayList temp = new ArrayList(this.entries.size());

    for (ErrorLog entry : (Collection<ErrorLog>) this.entries.values()) {
      temp.add(entry);
    }

    Collections.sort(temp, new TimestampComparator());

    return temp;
  }

  public void initialize() {
    this.entries = new HashMap();
  }

  public class TimestampComparator implements Comparator
  {
    public TimestampComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
      ErrorLog r1 = (ErrorLog)o1;
      ErrorLog r2 = (ErrorLog)o2;

      if (r1.getLastOccur() < r2.getLastOccur())
        return -1;
      if (r1.getLastOccur() > r2.getLastOccur()) {
        return 1;
      }
      return 0;
    }
  }
}
