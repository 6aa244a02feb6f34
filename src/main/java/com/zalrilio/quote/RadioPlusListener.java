/*
 * Forwards every checked-state change of an upper-table radio button to order.onUpperNtlChecked.
 * That includes unchecking, since the new state is ignored.
 */
package com.zalrilio.quote;

import android.widget.CompoundButton;

import com.zalrilio.ui.util.GESRadioButton;

class RadioPlusListener implements CompoundButton.OnCheckedChangeListener {
  final RadioGroupTask task;

  RadioPlusListener(RadioGroupTask paramRadioGroupTask) {
    task = paramRadioGroupTask;
  }

  public void onCheckedChanged(CompoundButton radioBtn, boolean paramBoolean) {
    task.order.onUpperNtlChecked((GESRadioButton) radioBtn);
  }
}
