/*
 * Draws a line between two time-value points plus three arcs centred on the end point, with radii
 * of 0.382, 0.5 and 0.618 times the line's pixel length. draw maps the points to pixels through
 * the chart, clips to the plot area and, while an end point is grabbed, outlines both ends with
 * small squares; getRatio supplies the three fractions.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class FibonacciArcs extends TrendLine  {	
	private double[] ratios = new double[]{0.382, 0.500, 0.618};
	
	protected enum Ratio { ONE, TWO, THREE };

	public FibonacciArcs(SeriesBase chart) {
		super(chart);		
	}

	@Override
	protected void draw(Canvas canvas) {
		
		  if (startTime == null || endTime == null || startValue == null || endValue == null)
		  	return;
			startX = chart.getXForTime(startTime);
			startY = chart.valueToY(startValue);
			endX = chart.getXForTime(endTime);
			endY = chart.valueToY(endValue);
			
			// A time the chart cannot place yields a null x, and nothing is drawn.
			if (startX == null || endX == null)
				return;
				
			canvas.save();
			paint.setColor(color);
			
			canvas.clipRect(chart.originX, chart.originY, chart.originX + chart.areaWidth - chart.paddingRight, chart.originY + chart.areaHeight); 
	  	canvas.drawLine(startX, startY, endX, endY, paint);
	  	double x_ratio = Math.abs((float)endX - startX);
	  	double y_ratio = Math.abs((float)endY - startY);
	  	// Example: start (0,0) and end (30,40) give radius_major 50 and arcs of radius 19.1, 25
	  	// and 30.9.
	  	double radius_major = Math.sqrt(x_ratio * x_ratio + y_ratio * y_ratio);	  		  	
	  	double radius = radius_major * getRatio(Ratio.ONE); 
  	  	
	  	//second radius;
	  	double second_radius = radius_major * getRatio(Ratio.TWO);
	  	
	  	//third radius;
	  	double third_radius = radius_major * getRatio(Ratio.THREE);
	  	
	  	paint.setStyle(Paint.Style.STROKE);	  		  	
	  	// Each arc sweeps half a circle from the right-hand side; a positive sweep turns clockwise
	  	// through the bottom, so the arcs bulge toward the start point.
	  	int signFactor = (endY <= startY ) ?  180 :  -180;	  	
	  	canvas.drawArc(new RectF((int) (endX.floatValue() - radius), (int) (endY.floatValue() - radius), (int) (endX.floatValue() + radius), (int) (endY.floatValue() + radius)), 0, signFactor, false, paint);
	  	canvas.drawArc(new RectF((int) (endX.floatValue() - second_radius), (int) (endY.floatValue() - second_radius), (int) (endX.floatValue() + second_radius), (int) (endY.floatValue() + second_radius)), 0, signFactor, false, paint);
	  	canvas.drawArc(new RectF((int) (endX.floatValue() - third_radius), (int) (endY.floatValue() - third_radius), (int) (endX.floatValue() + third_radius), (int) (endY.floatValue() + third_radius)), 0, signFactor, false, paint);
	  	
	  	if (anchorState != Anchor.NONE){
	  		
	  		// Each handle is a 6-pixel square outline; the sides run to bottom + 1 so the lower
	  		// corners are filled.
	  		int handleSize = 3;
	  			  		
	  		float left = startX - handleSize;
	  		float right = startX + handleSize;
	  		float top = startY - handleSize;
	  		float bottom = startY + handleSize;
	  		canvas.drawLine(left, top, right, top, paint);
	  		canvas.drawLine(left, bottom, right, bottom, paint);
	  		canvas.drawLine(left, top, left, bottom + 1, paint);
	  		canvas.drawLine(right, top, right, bottom + 1, paint); 
	  		
	  		left = endX - handleSize;
	  		right = endX + handleSize;
	  		top = endY - handleSize;
	  		bottom = endY + handleSize;
	  		canvas.drawLine(left, top, right, top, paint);
	  		canvas.drawLine(left, bottom, right, bottom, paint);
	  		canvas.drawLine(left, top, left, bottom + 1, paint);
	  		canvas.drawLine(right, top, right, bottom + 1, paint); 
	  		
	  	}
	  	canvas.restore();
	}
	
	public double getRatio(Ratio ratio) {		
		switch(ratio) {
		  case ONE:
		    return ratios[0];  
		  case TWO:
		    return ratios[1];
		  case THREE:
		    return ratios[2];
		}
		// Reached for none of the three constants; Java needs it after the switch.
		return 0.0;
	}
}
