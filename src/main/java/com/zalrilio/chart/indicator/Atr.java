/*
 * Computes the average true range and draws it as a single sub-chart line. calculate turns each
 * bar and its predecessor into a true range, wraps it as the close of an OhlcPoint and averages
 * that series with ExponentialMovingAverage or SimpleMovingAverage depending on mode; Adx calls it
 * in EMA mode. recalculate uses SMA mode, merges the new values into resultValues from
 * lastCompleteBar onward and publishes each one with setValue.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrilio.chart.indicator.Param.ParamType;
import java.util.Vector;

public class Atr extends Indicator {
	
	
	public Atr() {
		this(new Param[] {
				new Param("ATR Interval", ParamType.INTERVAL, Integer.valueOf(10)),
				new Param("ATR Color", ParamType.COLOR, Integer.valueOf(Color.RED))
		});
	}
	
	public Atr(Param[] params) {
		super(params);
	}
	
	public static Result calculate(Vector<OhlcPoint> prices, int interval, 
			int lastCompleteBar, MovingAverageType mode) {		
		final int size = prices.size();
		// No result unless there are more bars than interval.
		if (size - interval <= 0) {
			return null;
		}
		final Vector<OhlcPoint> tempPrices = new Vector<OhlcPoint>();
		// The first bar has no previous close, so a null placeholder keeps indices aligned with
		// prices.
		if (size > 0) tempPrices.add(null);

		for(int i = 1; i < size; i++) {
			OhlcPoint prevbar = (OhlcPoint)prices.get(i-1);
			OhlcPoint currbar = (OhlcPoint)prices.get(i);
			if (prevbar == null || currbar == null) {
				tempPrices.add(null);
			} else {
				double prevClose = prevbar.close;
				double currHigh = currbar.high;
				double currLow = currbar.low;
				double hml = Math.abs(currHigh - currLow);
				double hmpc =  Math.abs(prevClose - currHigh);
				double lmpc =  Math.abs(prevClose - currLow);
				// E.g. previous close 10, high 12, low 9.5: 2.5, 2 and 0.5, so the true range is
				// 2.5.
				double result = Math.max(Math.max(hml, hmpc), lmpc);
				result = roundPrecision(result);
				
				// Wrapped in an OhlcPoint so the bar-based average routines can take it.
				tempPrices.add(new OhlcPoint(0,0,0,0,result,0));
			}
		}
		
		switch (mode) {
		case EMA:
			return ExponentialMovingAverage.calculate(tempPrices, interval, 
					lastCompleteBar, -1);
		
		case SMA:
			return SimpleMovingAverage.computeSma(tempPrices, interval, lastCompleteBar);
		// Any mode other than EMA averages with SMA.
		default:
			return SimpleMovingAverage.computeSma(tempPrices, interval, lastCompleteBar);
		}	
	}
	
	@Override
	protected int getMinPeriod() {
		return 1;
	}

	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		Param[] params = parameters;
		if (params != null && params.length >= 2) {
			setElementColor(ChartElement.CHARTLINE, params[1].getColor());
		}
		super.drawAxes(canvas);
	}
	
	@Override
	public void recalculate(int lastCompleteBar) {
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		Param[] params = parameters;
		// Interval defaults to 10 when there are no parameters.
		int interval = params != null ? params[0].getInterval() : 10;
		
		Vector<OhlcPoint> prices = getDataCopy();
		Result result = calculate(prices, interval,
				lastCompleteBar, MovingAverageType.SMA);
		if (result != null && result.series.length > 0) {
			final Vector<Double> results = result.series[0];
			// Same merge rule as the other indicators: replace when absent, when lastCompleteBar
			// <= 0 or when shorter than lastCompleteBar, otherwise keep entries below
			// lastCompleteBar and append the new tail.
			if (resultValues == null || lastCompleteBar <= 0
					|| resultValues.size() < lastCompleteBar)
				resultValues = results;
			else {
				while (resultValues.size() > lastCompleteBar) {
					resultValues.remove(lastCompleteBar);
				}
				resultValues.addAll(results.subList(lastCompleteBar, results.size()));
			}
		}
		if (resultValues != null) {
			for (int i = 0; i < resultValues.size(); i++) {
				// Each value is paired with the timestamp of the bar at the same index.
				setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
			}
		}
	}

	@Override
	public String getFullName() {
		return "Average True Range - ATR";
	}

	@Override
	public void clearValues() {
		super.clearValues();
		clearVector(resultValues);		
	}

	@Override
	public String getShortName() {
		return "ATR";
	}

	@Override
	public String getLabel(int offset) {
		// Builds e.g. "ATR: 10: 1.25", with the value only when one exists at offset.
		StringBuilder sb = new StringBuilder(getShortName());
		Param[] params = parameters;
		int interval = params != null ? params[0].getInterval() : 10;
		sb.append(": ");
		sb.append(interval);
		sb.append(": ");
		if (resultValues != null && resultValues.size() > offset) {
			Double label = resultValues.get(offset);
			if (label != null) {
				sb.append(formatter.format(label));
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
		return true;
	}
}
