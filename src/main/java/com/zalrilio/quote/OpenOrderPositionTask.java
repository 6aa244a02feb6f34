/*
 * Finishes OpenOrder's option-detail request. The constructor forwards every pricing input
 * unchanged to OptionDetailTask. On a non-null result, the payload is read as a PriceSnapshot and
 * passed to showOptionDetail.
 */
package com.zalrilio.quote;

import android.content.Context;

import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.PriceSnapshot;

import java.math.BigDecimal;
import java.util.Date;

class OpenOrderPositionTask extends OpenOrder.OptionDetailTask {
  final OpenOrder order;

  OpenOrderPositionTask(OpenOrder order, Context context, int markCode, int currencyCode, int expiryType, int isExpiryDate,
    int period, Date dtCut, BigDecimal numNotional, BigDecimal numMNotional, BigDecimal numPremiumPct,
    BigDecimal numTarget, BigDecimal numPayout, BigDecimal numStrikeLevel, BigDecimal numSpotPrice,
    int status, String expiryDescription, int nDecimal, boolean putOption) {
    // The arguments are passed in the same order the constructor receives them, so the two
    // parameter lists must stay aligned.
    order.super(context, markCode, currencyCode, expiryType, isExpiryDate, period, dtCut, numNotional,
      numMNotional, numPremiumPct, numTarget, numPayout, numStrikeLevel, numSpotPrice, status,
      expiryDescription, nDecimal, putOption);
    this.order = order;
  }

  protected void onPostExecute(StatusResult result) {
    super.onPostExecute(result);

    // A null result leaves the displayed option detail as it was.
    if (result == null) {
      return;
    }
    PriceSnapshot d = (PriceSnapshot) result.getPayload();
    order.showOptionDetail(d);
  }
}
