/*
 * Contract for a chart price series: its type, display decimals, full arrays or a slice, symbol,
 * size and description.
 */
package com.zalrilio.chart2;

public interface ChartSeries {
  int getType();
  
  int getDecimals();
  
  double[][] getSeries();
  
  String getSymbol();
  
  double[][] getSlice(int paramInt1, int paramInt2);
  
  int getCount();
  
  String getDescription();
  
  void setDecimals(int paramInt);
}
