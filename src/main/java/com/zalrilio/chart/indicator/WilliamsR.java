/*
 * Computes Williams %R over the chart's OHLC data and hands the values to the renderer.
 * recalculate copies the data source, runs calculateWilliamsR, splices the result into
 * resultValues, then stores each value with its point's timestamp. getLabel reads resultValues for
 * the legend. drawAxes first refreshes the line color from the second parameter.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Williams %R indicator.
 * <code>R%W = ((highest_high_interval-close)/(highest_high_interval-lowest_low_interval))*-100</code>
 */
public class WilliamsR extends Indicator {

	public WilliamsR() {
		this(new Param[] {
				new Param("W%R Interval", Param.ParamType.INTERVAL, 10),
				new Param("W%R Color", Param.ParamType.COLOR, Color.RED)
		});
	}
	
	public WilliamsR(Param[] params) {
		super(params);
	}

	/**
	 * Returns null on empty data or when there are fewer points than the period; otherwise a
	 * vector as long as dataSet, with null wherever no value is computed.
	 */
	public static Result calculateWilliamsR(Vector<OhlcPoint> dataSet, int period, int index) {
		int dataSize = dataSet.size();
		if (dataSize == 0) return null;
		
		Vector<Double> wr = new Vector<Double>();
		wr.setSize(dataSize);	// initialize size
		
		if (dataSize - period + 1 <= 0) return null;
		
		// Starting at period-1 keeps i-j non-negative; with period 10 the first value lands at
		// index 9, using points 0..9.
		index = Math.max(period - 1, index);
		for (int i = index; i < dataSize; i++) {
			OhlcPoint point = dataSet.elementAt(i);
			if (point == null) continue;
			double lowest = point.low;
			double highest = point.high;
			boolean ok = true;
			for (int j = 1; j < period; j++) {
				OhlcPoint pointJ = dataSet.elementAt(i - j);
				if (pointJ == null) {
					ok = false;
					break;
				}
				
				lowest = lowest > pointJ.low ? pointJ.low : lowest;
				highest = highest < pointJ.high ? pointJ.high : highest;
			}
			
			// A flat window would divide by zero, so its entry stays null. Example: high 20, low
			// 10, close 12 gives (20-12)/10*-100 = -80.
			if (ok && lowest != highest)
				wr.setElementAt((highest - dataSet.elementAt(i).close) / (highest - lowest) * -100.0, i);
		}
		
		Result result = new Result();
		result.series = new Vector[] { wr };
		
		return result;
	}

	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		// retrieve the latest color of the Parameter
		if (parameters != null && parameters.length >= 2) {
			setElementColor(ChartElement.CHARTLINE, parameters[1].getColor());
		}
		super.drawAxes(canvas);
	};
	
	@Override
	public void recalculate(int startIndex) {
		applyDecimalPattern();
		// hasFixedPeriod is true, so the offset is always getMinPeriod, 3.
		setOffset(getTotalPeriod());
		int period = parameters != null ? parameters[0].getInterval() : 10;
		Result result = calculateWilliamsR(getDataCopy(), period, startIndex);
		if (result != null && result.series.length > 0) {
			Vector<Double> wr = result.series[0];
			/*
			 * if it's an incremental update to the series 
			 */
			if (resultValues != null && startIndex > 0 && resultValues.size() >= startIndex) {
				while (resultValues.size() > startIndex) {
					resultValues.removeElementAt(startIndex);
				}
				resultValues.addAll(wr.subList(startIndex, wr.size()));
			} else {
				resultValues = wr;
			}
		}
		
		if (resultValues != null) {
			for (int i = 0; i < resultValues.size(); i++) {
				super.setValue(i, (Double) resultValues.get(i), getDataCopy().get(i).timestamp);
			}
		}
	}
	
	@Override
	protected int getMinPeriod() {
		return 3;
	}

	@Override
	public String getFullName() {
		return "Williams % R - W%R";
	}
	
	@Override
	public void clearValues() {
		super.clearValues();
		if (resultValues != null) {
			resultValues.clear();
		}
		// Setting this to null makes the next recalculate replace resultValues wholesale instead
		// of splicing.
		resultValues = null;
	}

	@Override
	public String getShortName() {
		return "W%R";
	}
	
	@Override
	public String getLabel(int index) {
		StringBuilder labelBuffer = new StringBuilder(getShortName());
		int period = parameters != null ? parameters[0].getInterval() : 10;
		labelBuffer.append( ": " ).append( period ).append( ": " );
		if (resultValues != null && resultValues.size() > index) {
			Double value = (Double) resultValues.get(index);
			if (value != null)
				labelBuffer.append(formatter.format(value));
		}
		return labelBuffer.toString();
	}
	
	@Override
	protected boolean hasFixedPeriod() {
		return true;
	}
	
	@Override
	public boolean isSubChart() {
		return true;
	}
}
