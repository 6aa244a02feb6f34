/*
 * Computes Chaikin volatility, the percent change of an EMA-smoothed high - low range against its
 * value interval bars earlier, shown in a sub-chart. calculate builds the range series, smooths it
 * with ExponentialMovingAverage.smoothSeries, then compares each bar with the bar interval
 * positions back. recalculate merges the result into resultValues from lastCompleteBar onward and
 * publishes each value with setValue.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrilio.chart.indicator.Param.ParamType;
import java.util.Vector;

/**
 * <p>
 *  This indicator uses the difference between the high and low prices for each period.
 * Over n time periods an exponential moving average of the price range is calculated.
 * Then the rate of change of this moving average is calculated to arrive at Chaikin Volatility.
 *  </p>
 *  
 */
public class ChaikinVolatility extends Indicator {
	
	public ChaikinVolatility() {
		this(new Param[] {
				new Param("CV Interval", ParamType.INTERVAL, Integer.valueOf(10)),
				new Param("CV Color", ParamType.COLOR, Integer.valueOf(Color.RED))
		});
	}
	
	public ChaikinVolatility(Param[] params) {
		super(params);
	}



	@Override
	protected int getMinPeriod() {
		return 3;
	}

	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		Param[] params = parameters;
		if (params != null && params.length >= 2) {
			setElementColor(ChartElement.CHARTLINE, params[1].getColor());
		}
		super.drawAxes(canvas);
	}
	
	/**
	 * Returns one series: the percent change of the averaged high - low range against its value
	 * interval bars earlier. Returns null when prices is empty.
	 */
	public static Result calculate(Vector<OhlcPoint> prices, int interval, int lastCompleteBar) {		
		final int size = prices.size();
		if (size == 0) {
			return null;
		}
		
		final Vector<Double> ret = new Vector<Double>();
		ret.setSize(size);
		// Starting at the larger of lastCompleteBar and interval keeps i - interval at 0 or above
		// and leaves earlier entries of ret null.
		int startIndex = Math.max(lastCompleteBar, interval);
		
		final Vector<Double> range = new Vector<Double>(size);
		range.setSize(size);
		int i;
		for (i = 0; i < size; ++i) {
			OhlcPoint bar;
			// Missing bars leave a null range, which the smoothing receives as is.
			if ((bar = (OhlcPoint)prices.elementAt(i)) != null) {
				range.setElementAt(bar.high - bar.low, i);
			}
		}
		
		final Vector<Double> amount = ExponentialMovingAverage.smoothSeries(range, interval);

		for(i = startIndex; i < size; i++) {
			// A bar is skipped, staying null, when either average it compares is missing.
			if (amount.elementAt(i) == null || 
					amount.elementAt(i - interval) == null) {
				continue;
			}	
			final double result = amount.elementAt(i).doubleValue() - amount.elementAt(i - interval).doubleValue();
			// E.g. average 2.0 now and 1.6 interval bars earlier gives 0.4 / 1.6 * 100 = 25; a
			// zero earlier average gives 0.
			ret.setElementAt(amount.elementAt(i - interval).doubleValue() == 0.0?Double.valueOf(0.0):Double.valueOf(result/ amount.elementAt(i - interval).doubleValue() * 100.0), i);
		}
		final Result result = new Result();
		result.series = new Vector[] {ret};
		return result;
	}

	@Override
	public void recalculate(int lastCompleteBar) {
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		Param[] params = parameters;
		int interval = params != null ? params[0].getInterval() : 10;
		
		Result result = calculate(getDataCopy(), interval, lastCompleteBar);
		if (result != null && result.series.length > 0) {
			final Vector<Double> results = result.series[0];
			// Replace when absent, when lastCompleteBar <= 0 or when shorter than lastCompleteBar;
			// otherwise keep entries below lastCompleteBar and append the rest of the new series.
			if (this.resultValues == null || lastCompleteBar <= 0 
					|| this.resultValues.size() < lastCompleteBar)
				this.resultValues = results;
			else {
				while (resultValues.size() > lastCompleteBar) {
					resultValues.removeElementAt(lastCompleteBar);
				}
				resultValues.addAll(results.subList(lastCompleteBar, results.size()));
			}
		}
		if (resultValues != null) {
			for (int i = 0; i < resultValues.size(); i++) {
				// Each value is paired with the timestamp of the bar at the same index.
				super.setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
			}
		}
	}

	@Override
	public String getFullName() {
		return "Chaikin Volatility - CV";
	}

	@Override
	public void clearValues() {
		super.clearValues();
		// After clearing, resultValues is null, so getLabel shows only the name and interval until
		// the next recalculate.
		if (resultValues != null) {
			resultValues.clear();
		}
		resultValues = null;
	}

	@Override
	public String getShortName() {
		return "CV";
	}

	@Override
	public String getLabel(int offset) {
		// Builds e.g. "CV: 10: 25", with the value only when one exists at offset.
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
		return true;
	}

	@Override
	public boolean isSubChart() {
		return true;
	}

}
