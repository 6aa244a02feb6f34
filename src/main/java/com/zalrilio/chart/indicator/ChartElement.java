/*
 * Holds the shared state of a drawn chart annotation: its colour and paint, the series it is drawn
 * on, and start and end points stored as time-value pairs that stay null until setStart or setEnd
 * fills them.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Color;
import android.graphics.Paint;

public abstract class ChartElement{
	 protected int color = Color.WHITE;
	 protected Long startTime = null;
	 protected Long endTime = null;
	 protected Double startValue = null;
	 protected Double endValue = null;
	 protected Paint paint = new Paint();
	 protected Double extraPrice = null; 
	 protected Double extraTime = null; 	
	 protected SeriesBase chart;	
	
	 protected ChartElement(SeriesBase chart){
		 this.chart = chart;
	 }
	 
   protected void setStart(long timestamp, double value) {
    this.startTime = timestamp;
    this.startValue = value;
  } 
   
   protected void setEnd(long timestamp, double value) {    
    this.endTime = timestamp;
    this.endValue = value;
  }
   
  
	 
	 
 }
