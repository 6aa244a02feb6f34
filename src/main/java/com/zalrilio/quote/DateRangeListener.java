package com.zalrilio.quote;

import java.util.Date;

/**
 * Receives both new bounds of a date range in one call.
 */
public interface DateRangeListener {

   /**
    * Callback interface. 
    * 
    * @param newBeginDate
    *           new start of the range
    * @param newFinishDate
    *           new end of the range
    */
   public void onDateRangeChanged(Date newBeginDate, Date newFinishDate);
}
