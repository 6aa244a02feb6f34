/*
 * Finishes OpenOrder's tenor load. A null result changes nothing, and a list payload fills
 * auxSpinnerA through setupTenorSpinner.
 */
package com.zalrilio.quote;

import android.content.Context;

import com.zalrilio.trade2.StatusResult;

import java.util.ArrayList;

class OpenOrderListTask extends OpenOrder.ShortTermInitTask {
  final OpenOrder order;

  OpenOrderListTask(OpenOrder order, Context context, int markCode, int assetClass) {
    // order.super binds this inner-class subclass to the given OpenOrder.
    order.super(context, markCode, assetClass);
    this.order = order;
  }

  protected void onPostExecute(StatusResult result) {
    super.onPostExecute(result);

    if (result == null) {
      return;
    }
    ArrayList tenors = (ArrayList) result.getPayload();
    order.setupTenorSpinner(order.parentActivity, order.auxSpinnerA, tenors);
  }
}
