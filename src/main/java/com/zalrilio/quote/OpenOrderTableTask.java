/*
 * Finishes OpenOrder's duration load. A null result changes nothing, and a list payload fills
 * auxSpinnerB through setupDurationSpinner.
 */
package com.zalrilio.quote;

import android.content.Context;

import com.zalrilio.trade2.StatusResult;

import java.util.ArrayList;

class OpenOrderTableTask extends OpenOrder.PriOrderInitTask {
  final OpenOrder order;

  OpenOrderTableTask(OpenOrder order, Context context, int markCode) {
    order.super(context, markCode);
    this.order = order;
  }

  protected void onPostExecute(StatusResult result) {
    super.onPostExecute(result);

    if (result == null) {
      return;
    }
    ArrayList durations = (ArrayList) result.getPayload();
    order.setupDurationSpinner(order.parentActivity, order.auxSpinnerB, durations);
  }
}
