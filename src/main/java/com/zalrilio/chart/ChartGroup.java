/*
 * Serves as the activity group for the chart tab and, when created, launches the Chart activity
 * inside it, keyed by that class's name.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabActivityGroup;

public class ChartGroup extends TabActivityGroup  {
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    launchActivity(Chart.class.getName(), new Intent(this, Chart.class));
  }
}
