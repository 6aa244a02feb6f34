/*
 * Finishes OpenOrder's expiry-date load. On success it replaces order.expiryDates with the
 * payload. On a null result it clears an existing list, or returns at once if there is none. It
 * then gives each plan a display description and rebuilds the expiry spinner.
 */
package com.zalrilio.quote;

import android.content.Context;

import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.StructPlan;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DescriptionUtil;

import java.util.ArrayList;

class OpenOrderDetailTask extends OpenOrder.OptionInitTask {
  final OpenOrder order;

  OpenOrderDetailTask(OpenOrder order, Context context, int markCode, int currencyCode, String tenorText) {
    // The superclass is an inner class of OpenOrder, so order.super binds the task to that
    // OpenOrder instance.
    order.super(context, markCode, currencyCode, tenorText);
    this.order = order;
  }

  protected void onPostExecute(StatusResult result) {
    super.onPostExecute(result);
    if (result == null) {
      if (order.expiryDates == null) {
        return;
      }
      order.expiryDates.clear();
    }
    else {
      order.expiryDates = ((ArrayList) result.getPayload());
    }

    // fixed-date plans show the expiry date, the others a period description
    for (StructPlan date : order.expiryDates) {
      // For example, a plan with duration type "F" shows its expiry date via DateFormats. Any
      // other type shows formatPeriod of its option type, period, period duration and duration
      // type.
      date.description = (date.getDurationType().equals("F") ?
        DateFormats.dateFormat.format(date.getExpiryDate()) :
        DescriptionUtil.formatPeriod(date.getOptionType(), date.getPeriod(), date.getPeriodDuration(),
        date.getDurationType(), true));
    }

    order.setupExpirySpinner(order.parentActivity, order.expiryDates);
  }
}
