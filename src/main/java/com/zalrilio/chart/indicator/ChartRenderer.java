/*
 * Turns stored series into Canvas drawing: each draw method takes the overall minimum and maximum
 * from the base class, maps a value v to y = originOffsetY + plotHeight - (v - min) * plotHeight /
 * (max - min), and spaces points evenly by plotWidth divided by the visible index count, starting
 * at paddingLeft. setMargins, setAxisWidth and setPlotArea fix that geometry, and setMargins also
 * measures textHeight, which drawAxes and drawHighlight use to place labels. appendValue,
 * setValue, loadRange and loadVectorRange pass values to addValue, so the range used for scaling
 * is built from what was loaded before drawing. Every method shares one Paint.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Renders the time series and draws coordinate axes.
 */
public class ChartRenderer extends SeriesBase{
	/**
	 * Picks which of the four colour fields setElementColor changes.
	 */
	public static enum ChartElement{
		AXIS,
		GRID,
		LABEL,
		CHARTLINE
	}
	

	protected int axisColor = Color.WHITE;
	protected int gridColor = Color.rgb(80, 80, 80);
	protected int labelColor = Color.WHITE;
	protected int chartLineColor = Color.GREEN;
	/**
	 * A null value turns the highlight bubble off in drawAxes.
	 */
	protected Double highlightValue;
	protected int highlightColor;
	protected int highlightTextColor;
	
	/**
	 * Shows whole numbers only until setOffset rebuilds the pattern with decimal places.
	 */
	protected DecimalFormat valueFormat = new DecimalFormat("####0");
	/**
	 * Stays 0 until updateTextHeight runs; drawAxes divides by textHeight * 3 in its stepped
	 * branch, so setMargins must be called before drawing stepped axes.
	 */
	protected int textHeight = 0;
	
	protected ChartRenderer() {
	}
	
	/**
	 * Draws the frame around the plot area, the Y-axis labels and grid lines.
	 * @param canvas
	 */
	protected synchronized void drawAxes(Canvas canvas) {
		double maxVal;
		double minVal;
		

		maxVal = getMaxOverall();
		minVal = getMinOverall();	

		double diff = maxVal - minVal;
		// Pixels per value unit, e.g. plotHeight 200 with min 10 and max 30 gives 10 pixels per
		// unit.
		double pixelRatio = (double) plotHeight / diff;	
		
		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		// An index of -1 means unbounded and is widened to the first or last stored entry.
		if(startIndex == -1) startIndex = 0;
		if(endIndex == -1) endIndex = values.size() - 1;

		// Out-of-range indexes return before anything is drawn, including the frame.
		if(startIndex >= values.size()) return;
		if(endIndex >= values.size()) return;
		
		int labelX;			
		// The right frame edge sits paddingRight pixels inside the area, leaving room for labels
		// beyond it.
		int axisX = originX + areaWidth - paddingRight;
		int axisY = originY + areaHeight;
		
		paint.setColor(axisColor);
				
		/* render axes */
		
		/* leftmost axis */
		canvas.drawLine(originX, originY, originX, axisY + 1, paint);
		
		/* right axis */
		canvas.drawLine(axisX, originY, axisX, axisY + 1, paint);
		
		/* top axis */
		canvas.drawLine(originX, originY, axisX + 1, originY, paint);
		
		/* bottom axis */
		canvas.drawLine(originX, axisY, axisX + 1, axisY, paint);

		// Each tick runs from the right frame edge to 5 pixels past it, where the label starts.
		labelX = axisX + 5;
		double deltaVal = 0.0d; // distance between grid lines (in value terms)
		int gridLines = 0;
		
		if(values.size() > 0 && isStepped()){
			paint.setColor(labelColor);
			
			// One grid line per three text heights, e.g. plotHeight 300 with textHeight 10 gives
			// 10 lines.
			gridLines = (plotHeight / (textHeight * 3));
			
			/* limit the grid lines to the number of steps at the display precision */
			int dec = (int) Math.round((diff / Math.pow(10, -getOffset())) - 0.5);
			
			// dec counts value steps at the display precision, e.g. diff 0.6 with offset 1 gives
			// round(6 - 0.5) = 6, so 10 candidate lines shrink to 6 and each step is 0.1.
			if(dec <= gridLines) 
				gridLines = dec;

			deltaVal = diff / gridLines;
			
			double val = minVal;
			
			/* draw tick marks, labels and optional grid lines */
			for(int x = 0; x <= gridLines; x ++) {
				// Truncating to an int pixel means the label below is computed back from this
				// pixel, so the text matches where the tick is drawn.
				int y = (int) ((float) originOffsetY + plotHeight - ((val - minVal) * pixelRatio));
				
				canvas.drawLine(axisX, y, labelX, y, paint);
				paint.setAntiAlias(true);
				// The baseline is lowered by half the text height so the digits sit centred on the
				// tick.
				canvas.drawText(valueFormat.format(yToValue(y)), labelX + 2, y + textHeight / 2, paint);
				paint.setAntiAlias(false);
				
				// Grid lines across the plot are drawn only when isHidden() returns true, and the
				// label colour is restored afterwards for the next tick.
				if(isHidden()){
					/* draw lines behind time series */
					paint.setColor(gridColor);
					canvas.drawLine(originX + 1, y, axisX, y, paint);
					paint.setColor(labelColor);
				}
				
				val += deltaVal;
			}
		}
		// Values outside the current scale are skipped, since their y would fall outside the
		// frame.
		Double val = highlightValue;
		if(val != null && val >= minVal && val <= maxVal)			// draw the highlight value if it is in range
			drawHighlight(canvas, axisX, highlightValue);
		
		return;
	}
	protected synchronized void drawBackground(Canvas canvas) {
	}
	
	/**
	 * Draws connected points representing the closing values of the series.
	 * @param canvas
	 */
	protected synchronized void drawPriceLine(Canvas canvas) {

		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		if(startIndex == -1) startIndex = 0;
		if(endIndex == -1) endIndex = values.size() - 1;

		if(startIndex >= values.size()) return;
		if(endIndex >= values.size()) return;
		
		// The empty check comes after the index checks; with no entries an endIndex of -1 becomes
		// -1 and startIndex 0 fails the first check anyway.
		if(values.size() <= 0) return;
		
		double maxVal;
		double minVal;
		
		maxVal = getMaxOverall();
		minVal = getMinOverall();	
	
		double pixelRatio = (double) plotHeight / (maxVal - minVal);	
		
		Double[] values;
		
		// Horizontal spacing, e.g. plotWidth 400 over indexes 0 to 99 gives 4 pixels per point.
		float pricePointWidth = (float) plotWidth / (endIndex - startIndex + 1);
		float x, y;
		double val = 0;
		
		float xPrev = -1, yPrev = -1;
		int pos = 0;
		
		paint.setColor(chartLineColor);
		
		paint.setAntiAlias(true);
		
		/* draw lines between individual points */
		for(int i = startIndex; i <= endIndex; i ++, pos ++) {
			x = pos * pricePointWidth + paddingLeft;
			
			if(x <= xPrev) continue;	// pixels would overlap
			
			// Entries are four-element arrays whose last slot holds the plotted value, as written
			// by appendValue and setValue.
			values = (Double[]) this.values.get(i);
			
			// A null entry leaves yPrev unchanged but still advances xPrev, so the next segment
			// starts at the gap's x with the last known y.
			if(values != null){
				val = values[3];
				
				y = (float) (originOffsetY + plotHeight - ((val - minVal) * pixelRatio));
					
				// The first non-null point only records its position; segments start from the
				// second.
				if(xPrev != -1 && yPrev != -1) 
					canvas.drawLine(xPrev, yPrev, x, y + (float) 1, paint);
				
				yPrev = y;
			}
			
			xPrev = x;
		}
		
		paint.setAntiAlias(false);
	}
	
	/**
	 * Draws the values of a series as short dashes.
	 * @param canvas
	 * @param series
	 * @param color
	 */
	protected synchronized void drawDots(Canvas canvas, Vector<Double> series, int color) {

		double maxVal;
		double minVal;

		maxVal = getMaxOverall();
		minVal = getMinOverall();

		double diff = maxVal - minVal;
		double pixelRatio = (double) plotHeight / diff;	
		
		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		if(startIndex == -1) startIndex = 0;
		// Unlike drawPriceLine, the default end and the bounds come from the given series, not the
		// stored values.
		if(endIndex == -1) endIndex = series.size() - 1;
		
		if(startIndex >= series.size()) return;
		if(endIndex >= series.size()) return;
		
		float pricePointWidth = (float) plotWidth / (endIndex - startIndex + 1);

		float x = 0, y = 0;
		
		if(series.size() <= 0) return;
		
		paint.setColor(color);
		
		paint.setAntiAlias(true);
		
		Double val;
		int pos = 0;
		
		for(int i = startIndex; i <= endIndex; i ++, pos ++) {
			x = pos * pricePointWidth + paddingLeft;
			val = series.get(i);
			// Null entries leave a gap with no dash.
			if(val == null) continue;
			y = (float) (originOffsetY + plotHeight - ((val - minVal) * pixelRatio));
			// Each dash is a 2 by 2 pixel rectangle centred vertically on the value.
			canvas.drawRect(x, y - (float) 1, x+2, y + (float) 1, paint);
		}
		
		paint.setAntiAlias(false);
	}
	

	/**
	 * Draws a time series.
	 * @param canvas
	 * @param series
	 * @param color
	 */
	protected synchronized void drawLineSeries(Canvas canvas, Vector<Double> series, int color) {

		double maxVal;
		double minVal;

		maxVal = getMaxOverall();
		minVal = getMinOverall();

		double diff = maxVal - minVal;
		double pixelRatio = (double) plotHeight / diff;	
	
		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		if(startIndex == -1) startIndex = 0;
		if(endIndex == -1) endIndex = series.size() - 1;
		
		if(startIndex >= series.size()) return;
		if(endIndex >= series.size()) return;
		
		float pricePointWidth = (float) plotWidth / (endIndex - startIndex + 1);

		float x, y;

		float xPrev = -1, yPrev = -1;
		int pos = 0;
		
		if(series.size() <= 0) return;
		
		paint.setColor(color);
		
		paint.setAntiAlias(true);
		
		Double val;
		
		for(int i = startIndex; i <= endIndex; i ++, pos ++) {
			
			x = pos * pricePointWidth + paddingLeft;
			
			if(x <= xPrev) continue;	// pixels would overlap
			
			val = series.get(i);
			
			// Same gap and first-point handling as drawPriceLine, but on a plain series of
			// Doubles.
			if(val != null) {
				y = (float) (originOffsetY + plotHeight - ((val - minVal) * pixelRatio));
				
				if(xPrev != -1 && yPrev != -1) 
					canvas.drawLine(xPrev, yPrev, x, y + (float) 1, paint);
				
				yPrev = y;
			}
			
			xPrev = x;
		}
		
		paint.setAntiAlias(false);
	}
	
	/**
	 * Draws a filled area between the start and end values of the extents.
	 * @param canvas
	 * @param extents
	 * @param color
	 */
	public void drawArea(Canvas canvas, Vector<Extent> extents, int color) {

		if(extents == null) return;
		if(extents.isEmpty()) return;
		
		double maxVal;
		double minVal;

		maxVal = getMaxOverall();
		minVal = getMinOverall();

		double diff = maxVal - minVal;
		double pixelRatio = (double) plotHeight / diff;	
	
		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		if(startIndex == -1) startIndex = 0;
		if(endIndex == -1) endIndex = extents.size() - 1;
		
		if(startIndex >= extents.size()) return;
		if(endIndex >= extents.size()) return;
		
		float pricePointWidth = (float) plotWidth / (endIndex - startIndex + 1);

		float x, y;

		float xPrev = -1, yPrev = -1;
		// Remembers the x of the first point drawn so the return pass knows where to stop.
		float bstartX = -1;
		int cnt = 0;
		
		if(extents.size() <= 0) return;
		
		paint.setColor(color);
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		
		path.reset();
		
		Extent extent;
		
		/* upper boundary, left to right */
		for(int i = startIndex; i <= endIndex; i ++, cnt ++) {
			
			x = cnt * pricePointWidth + paddingLeft;
			
			if(x <= xPrev) continue;
			
			extent = extents.get(i);
			
			if(extent != null){
				// The upper edge follows each extent's start value.
				y = (float) (originOffsetY + plotHeight - ((extent.start - minVal) * pixelRatio));
				
				// The first non-null extent opens the path; later ones extend it.
				if(xPrev == -1 || yPrev == -1){
					path.moveTo(x, y);
					bstartX = x;
				}
				else
					path.lineTo(x, y);
				
				yPrev = y;
			}
			
			xPrev = x;
		}
		
		/* lower boundary, right to left, back to the starting point */
		for(int i = endIndex; i >= startIndex; i --){
			
			// After the forward pass cnt equals the number of indexes, so decrementing first gives
			// each index its own position, e.g. indexes 0 to 2 leave cnt at 3, then 2, 1, 0.
			cnt--;
			x = cnt * pricePointWidth + paddingLeft;
			
			// xPrev holds the rightmost x from the forward pass, so the walk back accepts each
			// smaller x in turn.
			if(x <= xPrev){
				extent = extents.get(i);
				
				if(extent != null){
					// The lower edge follows each extent's end value, closing the band.
					y = (float) (originOffsetY + plotHeight - ((extent.end - minVal) * pixelRatio));
					
					path.lineTo(x, y);
				}
				
				xPrev = x;
			}
			
			// Stopping at the first drawn point keeps leading null extents out of the outline.
			if(x == bstartX) break;
		}

		// A FILL-style path is filled as if closed, so the last point joins back to the first.
		canvas.drawPath(path, paint);
		
		paint.setAntiAlias(false);
	}
	
	/**
	 * Draws a histogram.
	 * @param canvas
	 * @param series
	 * @param color
	 */
	protected synchronized void drawHistogram(Canvas canvas, Vector<Double> series, int color) {

		if(series == null) return;
		if(series.isEmpty()) return;
		
		double maxVal;
		double minVal;

		maxVal = getMaxOverall();
		minVal = getMinOverall();

		double diff = maxVal - minVal;
		double pixelRatio = (double) plotHeight / diff;	
	
		int startIndex = getStartIndex();
		int endIndex = getEndIndex();
		
		if(startIndex == -1) startIndex = 0;
		if(endIndex == -1) endIndex = series.size() - 1;
		
		if(startIndex >= series.size()) return;
		if(endIndex >= series.size()) return;
		
		float pricePointWidth = (float) plotWidth / (endIndex - startIndex + 1);

		float x, y;
		
		paint.setColor(color);
		
		paint.setAntiAlias(true);
		
		Double val;

		// Bars leave a one-pixel gap between neighbours but are never thinner than one pixel.
		float barWidth = Math.max((float) 1, pricePointWidth-1);

		// The y where the value 0 lies, e.g. min -5 with 10 pixels per unit puts it 50 pixels
		// above the plot bottom.
		float zeroHeight = (float) (originOffsetY + plotHeight + (minVal * pixelRatio));
		
		int pos = 0;

		for(int i = startIndex; i <= endIndex; i ++, pos ++) {
				
			x = pos * pricePointWidth + paddingLeft;
			
			if(series.get(i) == null) continue;
			
			val = series.get(i);
			
			if(val == null) continue;
			
			y = (float) (originOffsetY + plotHeight - ((val - minVal) * pixelRatio));
			
			// Larger y is lower on the canvas, so negative values grow downward from the zero line
			// and positive ones upward; a value of exactly zero still shows as a line.
			if(y > zeroHeight)
				canvas.drawRect(x, zeroHeight, x + barWidth, y, paint);
			else if (y < zeroHeight)
				canvas.drawRect(x, y, x + barWidth, zeroHeight, paint);
			else
				canvas.drawLine(x, y, x + barWidth, y, paint);
		}
		
		paint.setAntiAlias(false);
	}
	
	
	/**
	 * Draws a highlighted value.
	 * @param canvas
	 * @param x
	 * @param value
	 */
	public void drawHighlight(Canvas canvas, int x, double value){
		Float y = valueToY(value);
		
		int width;
		String valString = valueFormat.format(value);
		Rect bounds = new Rect();
		paint.getTextBounds(valString, 0, valString.length(), bounds);
		// The text width sizes the bubble around the value.
		width = Math.abs(bounds.right - bounds.left);
		
		paint.setAntiAlias(false);

		/* draw cursor */
		
		paint.setColor(highlightColor);
		// A 5-pixel cursor leads from the axis to the bubble.
		canvas.drawLine(x, y, x + 5, y, paint);
		
		paint.setAntiAlias(true);
		RectF rect = new RectF();
		
		// The bubble spans from x + 5 to x + 12 + text width and reaches 3 pixels beyond half the
		// text height above and below the value's y.
		rect.set(x + 5, y - (textHeight / 2) - 3, x + 5 + 7 + width, y + (textHeight / 2) + 3);
		
		canvas.drawRoundRect(rect, 3, 3, paint);
		paint.setColor(highlightTextColor);
		canvas.drawText(valString, x + 7, y + textHeight / 2, paint);
		paint.setAntiAlias(false);
	}
	
	protected void updateTextHeight(){
		Rect bounds = new Rect();
		// Text size is ChartSettings.getDefaultPeriod() times the display's scaled density.
		paint.setTextSize(ChartSettings.getDefaultPeriod() * resources.getDisplayMetrics().scaledDensity);
		// Measuring all ten digits gives the full digit height labels will use.
		String txt = "1234567890";
		paint.getTextBounds(txt, 0, txt.length(), bounds);
		textHeight = Math.abs(bounds.bottom - bounds.top);
	}
	
	protected void setPlotArea(int left, int bottom, int width, int height){
		// The +1 keeps the plot inside the frame lines drawn at originX and originY.
		paddingLeft = originX + 1 + left;
		// Both plot offsets are measured from the frame origin set by setMargins.
		originOffsetY = originY + 1 + bottom;
		plotWidth = width;
		plotHeight = height;
	}
	
	protected void setElementColor(ChartElement element, int color) {
		switch(element){
		case AXIS: axisColor = color; break;
		case GRID: gridColor = color; break;
		case LABEL: labelColor = color; break;
		case CHARTLINE: chartLineColor = color; break;
		default: break;
		}
	}
	
	/**
	 * Passing null hides the highlight on the next drawAxes.
	 */
	protected void setHighlight(Double value, int bubbleColor, int textColor){
		highlightValue = value;
		highlightColor = bubbleColor;
		highlightTextColor = textColor;
	}
	
	/**
	 * The third and fourth arguments become areaWidth and areaHeight, which drawAxes uses as the
	 * frame's width and height; the text height is measured again here.
	 */
	protected void setMargins(int left, int top, int right, int bottom){
		originX = left;
		originY = top;
		areaWidth = right;
		areaHeight = bottom;
		updateTextHeight();
	}
	
	protected void setAxisWidth(int width){
		paddingRight = width;
	}
	
	/**
	 * Rebuilds the value range from the last slot of each stored entry in [start, end]; invalid
	 * indexes return false before the range is reset.
	 */
	protected boolean loadRange(int start, int end){
		Double[] values;
		
		if(start == -1) start = 0;
		if(end == -1) end = this.values.size() - 1;
		
		if(start > end) return false;
		if(start >= this.values.size()) return false;
		if(end >= this.values.size()) return false;
		
		resetRange();
		
		while(start < this.values.size() && start <= end){
			values = (Double[]) this.values.get(start++);
			
			if(values != null)
				addValue(values[3]); 
		}
		return true;
	}
	
	/**
	 * With reset false, several series can add into one shared range so they draw on a common
	 * scale.
	 */
	protected boolean loadVectorRange(Vector<Double> values, int start, int end, boolean reset){

		Double value;

		if(start == -1) start = 0;
		if(end == -1) end = values.size() - 1;
		
		if(start > end) return false;
		if(start >= values.size()) return false;
		if(end >= values.size()) return false;
		
		if(reset) resetRange();
		
		while(start < values.size() && start <= end){
			value = values.get(start++);
			if(value != null) addValue(value); 
		}
		return true;
	}
	
	/**
	 * Appends a value with its timestamp.
	 * @param value
	 * @param timestamp
	 */
	protected synchronized void appendValue(Double value, long timestamp){
		// A null value is still stored as a null entry so entries stay aligned with timestamps.
		if(value != null) values.add(new Double[]{-1.0, -1.0, -1.0, value});
		else values.add(null);
		timestamps.add(timestamp);
		
		if(value != null) addValue(value);
	}
	
	/**
	 * Replaces the value at index, or appends it if required.
	 * @param index
	 * @param value
	 * @param timestamp
	 */
	protected synchronized void setValue(int index, Double value, long timestamp){
		// An index equal to the size appends; smaller indexes replace in place, and Vector.set
		// throws for larger ones.
		if(index == values.size()){
			if(value != null){
				values.add(new Double[]{-1.0, -1.0, -1.0, value});
				addValue(value);
			}
			else values.add(null);
			timestamps.add(timestamp);
		}else{
			if(value != null){
				values.set(index, new Double[]{-1.0, -1.0, -1.0, value});
				addValue(value);
			}
			else values.set(index, null);
			timestamps.set(index, timestamp);
		}
	}

	/**
	 * Builds the label pattern with offset decimal places, e.g. 0 gives "####0" and 3 gives
	 * "####0.000".
	 */
	@Override
	protected void setOffset(int offset){
		super.setOffset(offset);
		String pattern = "####0";
		
		for(int i = 0; i < offset; i ++){
			if(i == 0)
				pattern += ".0";
			else
				pattern += "0";
		}
		valueFormat = new DecimalFormat(pattern);
	}
	
	/**
	 * The base class takes the new range first; the value range is then rebuilt from the stored
	 * entries.
	 */
	@Override
	protected boolean setRange(int start, int end){
		super.setRange(start, end);
		
		return loadRange(start, end);
	}

}
