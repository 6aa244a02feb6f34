/*
 * Draws a trend line plus a second line parallel to it, placed with a third click. The anchor
 * prices and times come from TrendLine. addPoint turns the third point into pixel offsets and
 * stores them back as prices in extraPrice and extraTime, and draw converts those prices to pixels
 * again on every pass. markCompleted must move the line from STATE2 to STATE3 before that third
 * point arrives; otherwise addPoint hands the point to TrendLine instead.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;

/**
 * Trend line with an optional parallel line. extraPrice and extraTime both hold prices, the
 * parallel line's values at the start and end x; each is passed to valueToY.
 */
public class ChannelLine extends TrendLine  {

	/**
	 * Pixel y of the parallel line at startX and endX. Both stay null until the third point is
	 * placed, then draw and addPoint recompute them.
	 */
	protected Float startY2 = null;
	protected Float endY2 = null;
	public ChannelLine(SeriesBase chart) {
		this(chart, false);		
	}
	
	public ChannelLine(SeriesBase chart, boolean extended) {
		super(chart, extended);		
	}

	@Override
	protected void draw(Canvas canvas) {
		
		  if (startTime == null || endTime == null || startValue == null || endValue == null)
		  	return;
			startX = chart.getXForTime(startTime);
			startY = chart.valueToY(startValue);
			endX = chart.getXForTime(endTime);
			endY = chart.valueToY(endValue);
			
			// If either anchor time has no x position, the method returns before canvas.save, so
			// no save is left without its restore.
			if (startX == null || endX == null)
				return;
				
			canvas.save();
			paint.setColor(color);
			
			// The clip stops paddingRight short of the right edge, so an extended line cannot
			// spill into the padding or outside the plot area.
			canvas.clipRect(chart.originX, chart.originY, chart.originX + chart.areaWidth - chart.paddingRight, chart.originY + chart.areaHeight); 
	  	
			// Works on copies so extending the line never moves the anchors used for the handles.
			float div_startX = startX, div_startY = startY, div_endX = endX, div_endY = endY;
			
	  	if (isExtended()) {
	    	float[][] arr = extendLine(startX, startY, endX, endY);	    	
	  	  div_startX = arr[0][0];
	  	  div_startY = arr[0][1];
	  	  div_endX = arr[1][0];
	  	  div_endY = arr[1][1];	    	  	
	  	}
	  	canvas.drawLine(div_startX, div_startY, div_endX, div_endY, paint);
	  	
	  	// Pixels are rebuilt from the stored prices on every draw, so the parallel line follows
	  	// scale changes.
	  	if (extraPrice != null && extraTime != null) {
	  		startY2 = chart.valueToY(extraPrice);
	  	  endY2 = chart.valueToY(extraTime);
	  	  if (startY2 != null && endY2 != null) {
	  	  	
	  	  	// The parallel line reuses the main line's x positions and changes only the y values,
	  	  	// which keeps the two lines parallel in pixel space.
	  	  	div_startX = startX;
		  		div_startY = startY2;
		  		div_endX = endX;
		  		div_endY = endY2;	
		  		
		  		if (isExtended()) {
		    	float[][] arr = extendLine(startX, startY2, endX, endY2);	    	
		  	  div_startX = arr[0][0];
		  	  div_startY = arr[0][1];
		  	  div_endX = arr[1][0];
		  	  div_endY = arr[1][1];	    	  	
		  	}
	  	  	canvas.drawLine(div_startX, div_startY, div_endX, div_endY, paint);
	  	  }  		  		
	  	}
	  	// Handles mark only the main line's two anchors, as squares reaching handleSize (3 px) to
	  	// each side; the parallel line gets no handles.
	  	if (anchorState != Anchor.NONE) {		  		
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

  // After the second point, a third point places the parallel line.
	@Override
	protected void markCompleted(){
		// From STATE2 the line waits for a third point to place the parallel line. Any other state
		// completes.
		drawState = (drawState == DrawPhase.STATE2) ? DrawPhase.STATE3 : DrawPhase.COMPLETED;		
	}
	
	/**
	 * In state 3 the point places the parallel line; once completed, moving an
	 * anchor keeps the parallel line at the same vertical offset.
	 */
	@Override
	protected void addPoint(long timestamp, double value){
		if (drawState == DrawPhase.STATE3) {
			float offsetX = chart.getXForTime(timestamp);
			float offsetY = chart.valueToY(value);
					
			//calculate the parallel line;
			double slope = (double) (endY - startY) / (endX - startX);
			this.startY2 = (float) (offsetY - (offsetX - startX) * slope);
			this.endY2 = (float) (offsetY - (offsetX - endX) * slope);
			// Stored as prices so the parallel line survives rescaling.
			extraPrice = chart.yToValue(startY2);
	  	extraTime = chart.yToValue(endY2);
		}
		else if (drawState != DrawPhase.COMPLETED) {
			super.addPoint(timestamp, value);
		}
		else {
			// The offset is taken before super.addPoint moves the anchor. anchorState decides
			// which end of the parallel line follows the move.
			float diff = startY2 - startY;
			super.addPoint(timestamp, value);
			// Example: with diff 30 and the start anchor moved to y 150, startY2 becomes 180. Any
			// anchorState other than START moves the end side of the parallel line.
			if (anchorState == Anchor.START) {
				startY2 = chart.valueToY(startValue) + diff;
				extraPrice = chart.yToValue(startY2);
			}
			else {
        endY2 = chart.valueToY(endValue) + diff;
        extraTime = chart.yToValue(endY2);
			}
		}
	}
}
