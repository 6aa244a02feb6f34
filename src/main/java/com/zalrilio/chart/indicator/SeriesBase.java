package com.zalrilio.chart.indicator;

import android.content.res.Resources;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base abstract class for drawable chart components.
 * 
 */
public abstract class SeriesBase {
	
	private boolean stepped = false;
	private boolean filled = false;
	private boolean hidden = false;
	
	private int startIndex = -1;
	private int endIndex = -1;
	private double maxValue = Double.MIN_VALUE;
	private double minValue = Double.MAX_VALUE;
	
	/**
	 * The overall max value from all the series
	 * @see SeriesBase#setParent(SeriesBase)
	 */
	private double maxOverall = -Double.MAX_VALUE;
	private double minOverall = Double.MAX_VALUE;
	
	private int offset = 0;

	/**
	 * Read when the object is built, so ChartSettings must hold a context before any series is
	 * created.
	 */
	protected Resources resources = ChartSettings.getContext().getResources();
	
	protected int paddingRight = 0;
	
	protected int originX = 0;
	protected int originY = 0;
	
	protected int areaWidth = 0;
	protected int areaHeight = 0;
	
	protected int paddingLeft = 0;
	/**
	 * Origin Offset Y coordinates 
	 */
	protected int originOffsetY = 0;
	protected int plotWidth = 0;
	protected int plotHeight = 0;
	
	protected SeriesBase parent = null; // reference the main series where this 'sub'-series depends on
	protected Paint paint = new Paint();
	protected ArrayList<Double[]> values = new ArrayList<Double[]>();
	protected ArrayList<Long> timestamps = new ArrayList<Long>();
	
	protected SeriesBase() {
	}
	
	protected void clearValues() {
		values.clear();
		timestamps.clear();
		resetRange();
	}
	
	protected void resetRange() {
		maxValue = Double.MIN_VALUE;
		minValue = Double.MAX_VALUE;
		maxOverall = -Double.MAX_VALUE;
		minOverall = Double.MAX_VALUE;
	}
	
	/**
	 * Return the offset of this series
	 * @return	total offset for this indicator
	 */
	protected int getOffset() {
		return offset;
	}
	
	/**
	 * Tests if the given coordinate falls in the drawable area of this component
	 * @param x		horizontal value
	 * @param y		vertical value
	 * @return	true if the coordinates are in, false otherwise
	 */
	protected boolean isInside(float x, float y) {
		// Bounds are strict, so points on an edge, or in the right padding, count as outside.
		if (x > originX && x < originX + areaWidth - paddingRight &&
				y > originY && y < originY + areaHeight) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Return index of the end drawing point used on the series
	 * @return	last visible index
	 */
	protected int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * Sub-series take the parent's overall range, so they share its vertical scale.
	 */
	protected double getMaxOverall() {
		if (parent != null) {
			return parent.getMaxOverall();
		} 
		return maxOverall;
	}
	
	protected double getMinOverall() {
		if (parent != null) {
			return parent.getMinOverall();
		} 
		return minOverall;
	}
	
	protected double getMaxValue() {
		return maxValue;
	}
	
	protected double getMinValue() {
		return minValue;
	}
	
	protected int getStartIndex() {
		return startIndex;
	}
	
	/**
	 * -1 indices mean the full value list. Returns null when the range is past the values or the
	 * timestamp is absent. Example: plotWidth 300 with range 0 to 29 gives 10 px per point, so
	 * index 5 maps to originX+51.
	 */
	protected Float getXForTime(long timestamp) {
		int startIndex = getStartIndex() == -1 ? 0 : getStartIndex();
		int endIndex = getEndIndex() == -1 ? values.size() -1 : getEndIndex();
		if (startIndex >= values.size() || endIndex >= values.size()) {
			return null;
		}
		
		int timeIndex = -1;
		for (int i = 0; i < timestamps.size(); i++) {
			if (timestamps.get(i) == timestamp) {
				timeIndex = i;
				break;
			}
		}
		
		if (timeIndex == -1) return null;
		
		// horizontal space taken by each point
		float interval = plotWidth / (endIndex - startIndex + 1.0F);
		return originX + 1 + interval * (timeIndex - startIndex);
	}
	
	/**
	 * Convert given double value to Y Coordinates on Chart
	 * @param value		point number to be converted to screen Y
	 * @return	correspond Y coordinate
	 */
	protected Float valueToY(double value) {
		// Higher values give smaller Y. Example: min 0, max 100, plotHeight 200, originOffsetY 10:
		// the value 25 maps to 10+200-50 = 160. Equal min and max give a non-finite result.
		double overallMax = getMaxOverall();
		double overallMin = getMinOverall();
		return (float) 
				(originOffsetY + plotHeight - (value - overallMin) * (plotHeight / (overallMax - overallMin)));
	}
	
	/**
	 * Convert screen Y pixel back to double value
	 * @param y		screen coordinate to be converted (from)
	 * @return	double value
	 */
	protected Double yToValue(float y) {
		// Inverse of valueToY: with the same numbers, 160 maps back to 25.
		y = y - originOffsetY;
		double overallMax = getMaxOverall();
		double overallMin = getMinOverall();
		return (double) 
				(overallMin + (plotHeight - y) / (plotHeight / (overallMax - overallMin)));
	}
	
	protected boolean isStepped(){
		return stepped;
	}

	protected boolean isHidden() {
		return hidden;
	}

	protected boolean isFilled(){
		return filled;
	}
	
	protected void setOffset(int newValue) {
		this.offset = newValue;
	}

	protected void setHidden(boolean newValue) {
		this.hidden = newValue;
	}
	
	protected void setFilled(boolean newValue){
		this.filled = newValue;
	}

	protected void setStepped(boolean newValue) {
		this.stepped = newValue;
	}

	protected void setParent(SeriesBase value) {
		parent = value;
	}
	
	/**
	 * Set the visible data range
	 * @param start			start index where the data range starts 
	 * @param end			end index where the data range ends 
	 * @return True if the series can be rendered correctly, False otherwise
	 */
	protected boolean setRange(int start, int end){
		// Indices are stored unchecked and the result is always true.
		startIndex = start;
		this.endIndex = end;
		return true;
	}
	
	protected void updateOverall(double value) {
		if (value > maxOverall) {
			maxOverall = value;
		}
		if (value < minOverall) {
			minOverall = value;
		}
	}

	/**
	 * Updates this series' own min and max. The overall range goes to the parent when there is
	 * one.
	 */
	protected void addValue(double value) {
		if(value > maxValue){
			maxValue = value;
		}
		if(value < minValue){
			minValue = value;
		}
		if (parent != null) {
			parent.updateOverall(value);
		} else {
			updateOverall(value);
		}
	}
	
	/**
	 * Null entries, meaning undefined points, are skipped.
	 */
	protected void addValues(Vector<Double> values) {
		if(values != null){
			for(Double value: values){
				if(value != null)
					addValue(value);
			}
		}
	}
}
