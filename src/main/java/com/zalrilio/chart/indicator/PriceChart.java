/*
 * Draws bars from four-value entries (open, high, low, close), each with a timestamp, over the
 * window from getStartIndex to getEndIndex, where -1 at either end means the edge of the data. The
 * vertical scale comes from getMaxOverall and getMinOverall. loadRange rebuilds the tracked range
 * from the window's highs and lows, and setValue and appendValue add each new bar's high and low
 * to it.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

/**
 * The OHLC bar chart implementation.
 */
public class PriceChart extends ChartRenderer {
	/**
	 * Used when close is at or above open; the inverted constructor swaps it with downColor.
	 */
	protected int upColor = Color.GREEN;
	protected int downColor = Color.RED;
	
	protected PriceChart() {
		super();
	}
	
	protected PriceChart(boolean inverted) {
		super();
		if (inverted) {
			upColor = Color.RED;
			downColor = Color.GREEN;
		}
	}
		
	/**
	 * A value v maps to y = originOffsetY + plotHeight - (v - min) * pxPerPoint. With min 100, max
	 * 110 and plotHeight 200, pxPerPoint is 20, so 105 lands 100 px above the plot bottom.
	 */
	@Override
	protected synchronized void drawAxes(Canvas c) {		
		final double maxValue = getMaxOverall();
		final double minValue = getMinOverall();
		final double valueRange = maxValue - minValue;
		final double pxPerPoint = plotHeight / valueRange;
		
		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = values.size() - 1;
		
		String logText = "startIdx:" + startIdx + ", endIdx:" + endIdx + ", m_values.size():" + values.size();
		
		Log.v("TAG", logText);

		if (startIdx >= values.size() || endIdx >= values.size())
			return; //Can't do Anything

		final int x1 = originX;
		final int x2 = areaWidth + originX - paddingRight;
		final int y1 = originY;
		final int y2 = originY + areaHeight;

		paint.setColor(axisColor);
		c.drawLine(x1, y1, x1, y2 + 1, paint); //Left
		c.drawLine(x2, y1, x2, y2 + 1, paint); //Right
		c.drawLine(x1, y1, x2 + 1, y1, paint); //Top
		c.drawLine(x1, y2, x2 + 1, y2, paint); //Bottom
		
		if (values.size() > 0 && isStepped()) {
			paint.setColor(labelColor);
			// round(x - 0.5) equals floor(x), so the tick count is the number of smallest decimal
			// units in the range, capped to leave three text heights per tick. For example, range
			// 0.5 with offset 2 gives about 50 units, and plotHeight 300 with textHeight 10 caps
			// that at 10.
			final int steps = plotHeight / (textHeight * 3); //Give some padding
			int dynamicStepCount = (int) Math.round(valueRange / Math.pow(10, -getOffset()) - 0.5);
			if (dynamicStepCount > steps)
				dynamicStepCount = steps;
			final double stepSize = valueRange / dynamicStepCount;
			
			double value = minValue;
			for (int i = 0; i <= dynamicStepCount; i++) {
				final float step = (float) (originOffsetY + plotHeight - (value - minValue) * pxPerPoint);
				c.drawLine(x2, step, x2 + 5, step, paint);
				paint.setAntiAlias(true);
				c.drawText(valueFormat.format(yToValue(step)), x2 + 7, step + textHeight / 2, paint);
				paint.setAntiAlias(false); //Ensure that the default line drawing doesn't get aliased
				if (isHidden()) {
					paint.setColor(gridColor);
					c.drawLine(x1 + 1, step, x2, step, paint);
					paint.setColor(labelColor);
				}

				value += stepSize;
			}
		}

		if (highlightValue != null) {
			if (highlightValue >= minValue && highlightValue <= maxValue)
				drawHighlight(c, x2, highlightValue);
		}
	}
	
	/**
	 * Each bar gets plotWidth divided by the window's bar count. Above 3 px a bar gets a center
	 * high-low line with open and close ticks; otherwise it is a bare high-low line, so 300 px
	 * over 100 bars gives plain lines. Null entries are skipped but still use their slot.
	 */
	@Override
	protected synchronized void drawPriceLine(Canvas c) {
		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = values.size() - 1;
		
		if (startIdx >= values.size() || endIdx >= values.size())
			return;
		
		if (values.size() > 0) {
			final double maxPx = getMaxOverall();
			final double minPx = getMinOverall();
			final double pxPerPoint = plotHeight / (maxPx - minPx);
			final float pxPerValuePoint = plotWidth / (float) (endIdx - startIdx + 1); //+1 because indices are zero-indexed
			int i = 0;
			float lastXPos = -1;
			final boolean drawAsOHLC = pxPerValuePoint > 3;
			while (startIdx <= endIdx) {
				final float xPos = i++ * pxPerValuePoint + paddingLeft;
				if (xPos > lastXPos) {
					if (drawAsOHLC) {
						Double[] values = this.values.get(startIdx);
						if (values != null) {
							final double o = values[0];
							final double h = values[1];
							final double l = values[2];
							final double c1 = values[3];
							final float yOpen = (float) (originOffsetY + plotHeight - (o - minPx) * pxPerPoint);
							final float yHigh = (float) (originOffsetY + plotHeight - (h - minPx) * pxPerPoint);
							final float yLow = (float) (originOffsetY + plotHeight - (l - minPx) * pxPerPoint);
							final float yClose = (float) (originOffsetY + plotHeight - (c1 - minPx) * pxPerPoint);
							final float pxShift = pxPerValuePoint / 2;
                        	paint.setColor(c1 >= o ? upColor : downColor);

							c.drawLine(xPos + pxShift, yHigh, xPos + pxShift, yLow + 1, paint);
							c.drawLine(xPos, yOpen, xPos + pxShift, yOpen, paint);
							c.drawLine(xPos + pxShift, yClose, xPos + pxPerValuePoint, yClose, paint);
							lastXPos = xPos;
						}
					} else {
						Double[] values = this.values.get(startIdx);
						if (values != null) {
							final double o = values[0];
							final double h = values[1];
							final double l = values[2];
							final double c1 = values[3];
							final float yHigh = (float) (originOffsetY + plotHeight - (h - minPx) * pxPerPoint);
							final float yLow = (float) (originOffsetY + plotHeight - (l - minPx) * pxPerPoint);
							paint.setColor(c1 >= o ? upColor : downColor);
							c.drawLine(xPos, yHigh, xPos, yLow + 1, paint);
							lastXPos = xPos;
						}
					}
				}
				startIdx++;
			}
		}
	}
	
	/**
	 * Only highs and lows set the scale. An empty or out-of-range window returns false without
	 * resetting the tracked range.
	 */
	@Override
	protected boolean loadRange(int startIdx, int endIdx) {
		if (startIdx == -1)
			startIdx = 0;
		if (endIdx == -1)
			endIdx = values.size() - 1;
		
		if (startIdx > endIdx || startIdx >= values.size() || endIdx >= values.size())
			return false;
		
		resetRange();
		while (startIdx < values.size() && startIdx <= endIdx) {
			Double[] values = this.values.get(startIdx++);
			if (values != null) {
				addValue(values[1]); //High
				addValue(values[2]); //Low
			}
		}
		return true;
	}

	protected synchronized void appendValue(double o, double h, double l, double c, long timestamp) {
		values.add(new Double[]{o, h, l, c});
		timestamps.add(timestamp);
		addValue(h); //High
		addValue(l); //Low
	}
	
	/**
	 * When the replaced bar held the tracked max or min, the range is rebuilt from the window with
	 * loadRange instead of just being extended by the new high and low.
	 */
	protected synchronized void setValue(int index, double o, double h, double l, double c, long timestamp) {
		if (index == values.size()) {
			values.add(new Double[]{o, h, l, c});
			timestamps.add(timestamp);
			addValue(h); //High
			addValue(l); //Low
		} else {
			Double[] oldValues = values.set(index, new Double[]{o, h, l, c});
			timestamps.set(index, timestamp);
			if (oldValues != null && (oldValues[1] >= getMaxValue() || oldValues[2] <= getMinValue())) {
				loadRange(getStartIndex(), getEndIndex());
				return;
			}
			addValue(h); //High
			addValue(l); //Low
		}
	}

	/**
	 * Returns loadRange's result, computed after the base class has stored the new window.
	 */
	@Override
	protected boolean setRange(int startIdx, int endIdx) { //Override to load appropriate high and low values
		super.setRange(startIdx, endIdx);
		return loadRange(startIdx, endIdx);
	}
}
