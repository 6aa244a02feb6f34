/*
 * Turns the return-plan list into two tables of radio buttons on an OpenOrder. Plans missing
 * either delta are dropped. Each remaining plan is stored under its (ubSeq, lbSeq) pair, and the
 * distinct lbSeq and ubSeq values are collected and sorted. The lbSeq buttons fill
 * priLowerNtlTable and the ubSeq buttons fill priUpperNtlTable, three per row. The first button of
 * each table is checked, then the order's rates and returns are refreshed.
 */
package com.zalrilio.quote;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TableRow;

import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.IntPair;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.ReturnPlan;
import com.zalrilio.ui.util.GESRadioButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

class RadioGroupTask extends OpenOrder.PriReturnRateInitTask {
  final OpenOrder order;
  final ProductInfo product;

  RadioGroupTask(OpenOrder order, Context context, int paramInt, ProductInfo product) {
    order.super(context, paramInt);
    this.order = order;
    this.product = product;
  }

  protected void onPostExecute(StatusResult result) {
    super.onPostExecute(result);

    if (result == null) {
      return;
    }
    ArrayList plans = (ArrayList) result.getPayload();
    order.optionIndexList = new ArrayList();
    order.upperNtlQuotes = new HashMap();

    order.lowerNtlIndexes = new ArrayList();
    order.lowerNtlQuotes = new HashMap();
    order.strikeQuotes = new HashMap();

    Iterator localIterator1 = plans.iterator();
    while (localIterator1.hasNext()) {
      ReturnPlan plan = (ReturnPlan) localIterator1.next();

      BigDecimal ubDelta = plan.getUbDelta();
      BigDecimal lbDelta = plan.getLbDelta();

      // A plan without both deltas cannot label a button, so it is left out of every map.
      if ((ubDelta == null) || (lbDelta == null)) {
        continue;
      }

      IntPair key = new IntPair(plan.getUbSeq(), plan.getLbSeq());
      order.strikeQuotes.put(key, plan);
      // Only the first plan seen for each sequence number is kept for labelling. For example,
      // plans (ub1, lb2), (ub1, lb3) and (ub4, lb2) give lbSeq values [2, 3] and ubSeq values [1,
      // 4].
      if (!order.optionIndexList.contains(Integer.valueOf(plan.getLbSeq())))
      {
        order.optionIndexList.add(Integer.valueOf(plan.getLbSeq()));
        order.upperNtlQuotes.put(Integer.valueOf(plan.getLbSeq()), plan);
      }
      if (order.lowerNtlIndexes.contains(Integer.valueOf(plan.getUbSeq())))
        continue;
      order.lowerNtlIndexes.add(Integer.valueOf(plan.getUbSeq()));
      order.lowerNtlQuotes.put(Integer.valueOf(plan.getUbSeq()), plan);
    }

    // Sorting makes the buttons appear in sequence order regardless of the order the plans arrive
    // in.
    Collections.sort(order.optionIndexList);
    Collections.sort(order.lowerNtlIndexes);

    int j = 0;
    TableRow row = null;

    Iterator upperNtl = order.optionIndexList.iterator();

    // three radio buttons per table row
    while (upperNtl.hasNext()) {
      Integer index = (Integer) upperNtl.next();
      ReturnPlan plan = (ReturnPlan) order.upperNtlQuotes.get(index);
      RadioButton radioBtn = new GESRadioButton(order.parentActivity);
      radioBtn.setTag(index);
      radioBtn.setOnCheckedChangeListener(new RadioCheckListener(this));
      // The label is lbDelta truncated to the product's decimal places.
      radioBtn.setText(DecimalUtil.truncate(plan.getLbDelta(), product.getDecimal().intValue()).toString());

      int k = j++;
      // k takes the values 0, 1, 2 and so on, and a new row starts at 0, 3, 6. So seven buttons
      // form rows of 3, 3 and 1.
      if (k % 3 == 0) {
        row = new TableRow(order.parentActivity);
        order.priLowerNtlTable.addView(row);
      }
      row.addView(radioBtn);
    }

    // Resetting j makes the first upper button open a fresh row in its own table.
    j = 0;
    for (Integer li : order.lowerNtlIndexes) {
      ReturnPlan plan = (ReturnPlan) order.lowerNtlQuotes.get(li);
      RadioButton radioBtn = new GESRadioButton(order.parentActivity);
      radioBtn.setTag(li);
      radioBtn.setOnCheckedChangeListener(new RadioPlusListener(this));
      // Upper buttons show their truncated ubDelta with a leading "+".
      radioBtn.setText("+" + DecimalUtil.truncate(plan.getUbDelta(), product.getDecimal().intValue()).toString());

      int i = j++;
      if (i % 3 == 0) {
        row = new TableRow(order.parentActivity);
        order.priUpperNtlTable.addView(row);
      }
      row.addView(radioBtn);
    }

    // Checking a button fires its listener, so the order's handlers run for the default selection
    // before the rates are recomputed.
    if (order.priUpperNtlTable.getChildCount() > 0) {
      row = (TableRow)order.priUpperNtlTable.getChildAt(0);
      if (row.getChildCount() > 0) {
        ((GESRadioButton) row.getChildAt(0)).setChecked(true);
      }
    }

    if (order.priLowerNtlTable.getChildCount() > 0) {
      row = (TableRow)order.priLowerNtlTable.getChildAt(0);
      if (row.getChildCount() > 0) {
        ((GESRadioButton) row.getChildAt(0)).setChecked(true);
      }

    }

    // Both rate sets are refreshed before the return rate. The target return is recomputed only if
    // an investment amount is already entered.
    order.updatePriRates(true);
    order.updatePriRates(false);
    order.refreshReturnRate();
    if (order.priInvestmentInput.getText().length() > 0) {
      order.updateTargetReturn();
    }
    // hasPriNtl is set only after both tables and rates are in place.
    order.hasPriNtl = true;
  }
}
