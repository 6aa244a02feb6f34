/*
 * Computes Bollinger bands over the price chart: a middle simple moving average plus upper and
 * lower lines a chosen number of population standard deviations away. calculate takes the middle
 * series from SimpleMovingAverage.computeSma and a second average from
 * MovingAverages.simpleMovingAverage to centre each deviation window. recalculate merges the three
 * series into resultValues, upperBand and lowerBand from lastCompleteBar onward, and drawPriceLine
 * draws the two bands in their own colours after the base line.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrilio.chart.indicator.Param.ParamType;
import java.util.Vector;

/**
 * <p>
 *  A Bollinger band is computed by first calculating a simple moving average (SMA) of the prices
 * over n periods. The calculated SMA is plotted as the middle Bollinger band. The upper and
 * lower Bollinger bands lines are plotted at certain standard deviation levels above and below
 * the simple average.
 *  </p>
 *  
 */
public class Bollinger extends Indicator {
	
	/**
	 * Upper and lower bands from the last successful recalculate; null until then.
	 */
	private Vector<Double> upperBand = null;
	private Vector<Double> lowerBand = null;
		
	public Bollinger() {
		// Parameter order is interval, upper, middle and lower colours, then the deviation factor;
		// the colour code needs all five.
		this(new Param[] {
				new Param("BOL Interval", ParamType.INTERVAL, Integer.valueOf(10)),
				new Param("UB Color", ParamType.COLOR, Integer.valueOf(Color.RED)),
				new Param("MB Color", ParamType.COLOR, Integer.valueOf(Color.BLUE)),
				new Param("LB Color", ParamType.COLOR, Integer.valueOf(Color.GREEN)),
				new Param("Number of Standard Deviations", ParamType.FACTOR, Float.valueOf(2.0f))
		});
	}
	
	public Bollinger(Param[] params) {
		super(params);
	}
	
	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		Param[] params = parameters;
		if (params != null && params.length >= 5) {
			setElementColor(ChartElement.CHARTLINE, params[2].getColor());
		}
		super.drawAxes(canvas);
	}
	
	@Override
	protected synchronized void drawPriceLine(Canvas canvas) {
		super.drawPriceLine(canvas);
		if (upperBand != null) {
			Param[] params = parameters;
			drawLineSeries(canvas, upperBand, params != null && params.length >= 5 ? params[1].getColor(): chartLineColor);
		}
		if (lowerBand != null) {
			Param[] params = parameters;
			drawLineSeries(canvas, lowerBand, params != null && params.length >= 5 ? params[3].getColor(): chartLineColor);			
		}
	}

	@Override
	protected boolean loadRange(int first, int last) {
		boolean changed = super.loadRange(first, last); 
		if (upperBand != null) {
			changed |= loadVectorRange(upperBand, first, last, !changed);
		}
		if (lowerBand != null) {
			changed |= loadVectorRange(lowerBand, first, last, !changed);
		}
		return changed;
	}


	public static Result calculate(Vector<OhlcPoint> prices, int interval, float nSD, int lastCompleteBar) {
		int size = prices.size();
		// No result for empty prices or fewer bars than interval.
		if (size == 0 || size - interval + 1 <= 0) {
			return null;
		}
		Vector<Double> stdLb = new Vector<Double>();
		Vector<Double> stdUb = new Vector<Double>();
		stdLb.setSize(size);
		stdUb.setSize(size);
		int i, j;	
		
		final Vector<Double> sma = SimpleMovingAverage.computeSma(prices, interval, lastCompleteBar).series[0];
		final Vector<Double> sma0 = MovingAverages.simpleMovingAverage(prices, interval);
		
		for (i = 0; i < interval -1; i++) {
			stdLb.set(i, null);
			stdUb.set(i, null);
		}

		// sma0 entry i is taken as the mean of the window starting at bar i, and the band lands at
		// the window's last bar; e.g. interval 3 and i 0 read bars 0, 1 and 2 and write index 2.
		// sma0 must have no more than size - interval + 1 entries for these reads to stay in
		// range.
		for (i = 0; i < sma0.size(); i++) {
			if (sma0.get(i) != null) {
				double sum = 0;
				// false when a bar inside the window is missing
				boolean complete = true;
				final double mean = sma0.get(i);
				for (j = 0; j < interval; j++) {
					if (prices.get(i + j) == null) {
						complete = false;
						break;
					}
					final double x = prices.get(i + j).close - mean;
					sum += x * x;
				}
				// A missing bar in the window leaves both bands null at that bar.
				if (!complete) {
					stdUb.set(i + interval - 1, null);
					stdLb.set(i + interval - 1, null);
				} else {
					// Population deviation, dividing by interval. E.g. closes 1, 2 and 3: mean
					// 2, sum 2, sqrt(2/3) ≈ 0.816, times nSD 2 ≈ 1.633.
					final double stdDev = nSD * Math.sqrt(sum / interval);
					
					// Upper band is mean plus the scaled deviation, lower band mean minus it.
					stdUb.set(i + interval - 1, mean + stdDev);
					stdLb.set(i + interval - 1, mean - stdDev);
				}
			} else {
				stdUb.set(i + interval - 1, null);
				stdLb.set(i + interval - 1, null);
			}
		}

		final Result result = new Result();
		// series[0] is the middle line, [1] upper, [2] lower; recalculate reads them by these
		// positions.
		result.series = new Vector[] {sma, stdUb, stdLb};
		return result;
		
	}
	
	@Override
	public void recalculate(int lastCompleteBar) {
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		Param[] params = parameters;
		int interval = params != null ? params[0].getInterval(): 10;
		Param[] params1 = parameters;
		// Deviation factor defaults to 2.0 when there are no parameters.
		final float factor = params1 != null ? params1[4].getFactor() : 2.0f;
		Result result = calculate(getDataCopy(), interval, factor, lastCompleteBar);
		if (result != null && result.series.length > 0) {
			// The draw methods are synchronized on this same object, so they do not run while the
			// three vectors are being merged.
			synchronized (this) {
				final Vector<Double> results = result.series[0];
				// Replace when absent, when lastCompleteBar <= 0 or when shorter than
				// lastCompleteBar; otherwise drop entries from lastCompleteBar on and append the
				// new tail, e.g. 50 stored, lastCompleteBar 49 and 51 new values keep 0..48 and
				// append 49..50.
				if (resultValues == null || lastCompleteBar <= 0 
						|| resultValues.size() < lastCompleteBar)
					this.resultValues = results;
				else {
					while (resultValues.size() > lastCompleteBar) {
						resultValues.remove(lastCompleteBar);
					}
					resultValues.addAll(results.subList(lastCompleteBar, results.size()));
				}
				
				final Vector<Double> resultUb = result.series[1];
				if (upperBand == null || lastCompleteBar <= 0
						|| upperBand.size() < lastCompleteBar)
					upperBand = resultUb;
				else {
					while (upperBand.size() > lastCompleteBar) {
						upperBand.remove(lastCompleteBar);
					}
					upperBand.addAll(resultUb.subList(lastCompleteBar, resultUb.size()));
				}
				
				final Vector<Double> resultLb = result.series[2];
				if (lowerBand == null || lastCompleteBar <= 0
						|| lowerBand.size() < lastCompleteBar)
					lowerBand = resultLb;
				else {
					while (lowerBand.size() > lastCompleteBar) {
						lowerBand.remove(lastCompleteBar);
					}
					lowerBand.addAll(resultLb.subList(lastCompleteBar, resultLb.size()));
				}
			}
		}
		if (resultValues != null) {
			for (int i = 0; i < resultValues.size(); i++) {
				// Each middle value is paired with the timestamp of the bar at the same index.
				setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
			}
		}
		// The bands are passed to addValues after the middle line has been set bar by bar.
		if (upperBand != null) {
			addValues(upperBand);
		}
		if (lowerBand != null) {
			addValues(lowerBand);
		}
	}

	@Override
	protected int getMinPeriod() {
		return 1;
	}

	@Override
	public String getFullName() {
		return "Bollinger Bands - BOL";
	}

	@Override
	public void clearValues() {
		super.clearValues();
		clearVector(resultValues);
		clearVector(upperBand);
		clearVector(lowerBand);
	}

	@Override
	public String getShortName() {
		return "BOL";
	}

	@Override
	public String getLabel(int offset) {
		StringBuilder sb = new StringBuilder(getShortName());
		Param[] params = parameters;
		int interval = params  != null ? params[0].getInterval() : 10;
		sb.append(": ");
		sb.append(interval);
		sb.append(": ");
		// Values appear lower, middle, upper, e.g. "BOL: 10: 9.5 10 10.5 ", each only when
		// non-null at offset.
		if (lowerBand != null && lowerBand.size() > offset) {
			Double value = lowerBand.get(offset);
			if (value != null) {
				sb.append(formatter.format(value));
				sb.append(' ');
			}
		}
		if (resultValues != null && resultValues.size() > offset) {
			Double value = resultValues.get(offset);
			if (value != null) {
				sb.append(formatter.format(value));
				sb.append(' ');
			}
		}
		
		if (upperBand != null && upperBand.size() > offset) {
			Double value = upperBand.get(offset);
			if (value != null) {
				sb.append(formatter.format(value));
				sb.append(' ');
			}
		}
		
		return sb.toString();
	}
	
	@Override
	protected boolean hasFixedPeriod() {
		return false;
	}
	
	@Override
	public boolean isSubChart() {
		// The only one of these indicators that returns false here.
		return false;
	}

}
