/*
 * Forwards every checked-state change of a lower-table radio button to order.onCallStrikeChecked.
 * That includes unchecking, since the new state is ignored.
 */
package com.zalrilio.quote;

import android.widget.CompoundButton;

import com.zalrilio.ui.util.GESRadioButton;

class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {
  final RadioGroupTask task;

  RadioCheckListener(RadioGroupTask paramRadioGroupTask) {
    task = paramRadioGroupTask;
  }

  public void onCheckedChanged(CompoundButton radioBtn, boolean paramBoolean) {
    task.order.onCallStrikeChecked((GESRadioButton) radioBtn);
  }
}
