/*
 * Computes the ADX line together with +DI and -DI lines from OHLC bars and draws all three in a
 * sub-chart. calculate builds per-bar up and down moves, smooths them with
 * ExponentialMovingAverage.smoothSeries, divides them by an EMA-based Atr, derives DX from the two
 * lines and smooths DX into ADX. recalculate reads a data copy and the interval under lock, runs
 * calculate outside it, then merges the three series into resultValues, plusDi and minusDi from
 * lastCompleteBar onward and publishes them through setValue and addValues. drawPriceLine,
 * loadRange, getLabel and clearValues handle the two extra lines alongside the base series.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrilio.chart.indicator.Param.ParamType;
import java.util.Vector;

/**
 * <p>
 *    Average Directional Movement Index (ADX) and Directional Movement lines ( +DM and -DM ) are derived from smoothed Exponential Moving Averages of
 * the amount of true
 * range on up days and down days. ADX is a combination of the positive and negative directional movement indicators.
 *  </p>
 *  
 */
public class Adx extends Indicator {
	
	/**
	 * +DI and -DI lines from the last successful recalculate; null until then, and drawn, loaded
	 * and labelled only when non-null.
	 */
	private Vector<Double> plusDi = null;
	private Vector<Double> minusDi = null;

	
	public Adx() {
		// Parameter order is interval, ADX colour, +DI colour, -DI colour; the drawing and label
		// code reads them by these positions.
		this(new Param[] {
				new Param("ADX Interval", ParamType.INTERVAL, Integer.valueOf(14)),
				new Param("Average Directional Color", ParamType.COLOR, Integer.valueOf(Color.RED)),
				new Param("Positive Directional Color", ParamType.COLOR, Integer.valueOf(Color.BLUE)),
				new Param("Negative Directional Color", ParamType.COLOR, Integer.valueOf(Color.GREEN))
		});
	}
	
	public Adx(Param[] params) {
		super(params);

	}
	
	/**
	 * Returns the series {ADX, +DI, -DI}, one entry per bar, or null unless there are more bars
	 * than interval (as Atr, which it needs).
	 */
	public static Result calculate(Vector<OhlcPoint> prices, int interval, int lastCompleteBar) {
	
		int index;
		final int size = prices.size();
		if (size <= interval) {
			return null;
		}
		
		Vector<Double> htemp = new Vector<Double>();
		htemp.setSize(size);
		Vector<Double> ltemp = new Vector<Double>();
		ltemp.setSize(size);
		Vector<Double> tr = new Vector<Double>();
		tr.setSize(size);
		
		
		Double denom = null;
		// Walks from the last bar down to bar 1, comparing each bar with the one before it, so
		// index 0 keeps the null that setSize gave it.
		for (int i = prices.size() - 1; i > 0; --i) {
			final OhlcPoint p1 = prices.get(i - 1);
			final OhlcPoint p2 = prices.get(i);
			
			// A missing bar or a zero close on either side gives null moves and a null range for
			// this bar.
			if (p1 == null || p1.close == 0.0 || p2 == null || p2.close == 0.0) {
				htemp.set(i, null);
				ltemp.set(i, null);
				denom = null;
			} else {
				final double htemp1 = p2.high - p1.high;
				final double ltemp1 = p1.low - p2.low;
				// Largest of high - low, high - previous close and previous close - low; e.g.
				// previous close 10, high 12, low 11 gives max(1, 2, -1) = 2.
				denom = Math.max(p2.high - p2.low, Math.max(p2.high - p1.close, p1.close - p2.low));
				// Only the larger positive move is kept and the other becomes 0; both are 0 when
				// neither is positive or they are equal. E.g. high up 3 and low down 1 gives up 3,
				// down 0.
				if(!((htemp1 <= 0 && ltemp1 <= 0) || htemp1 == ltemp1)) {
					if (htemp1 > ltemp1) {
						htemp.set(i, htemp1);
						ltemp.set(i, 0.0);
					} else if (htemp1 < ltemp1) {
						htemp.set(i, 0.0);
						ltemp.set(i, ltemp1);
					}
				} else {
					htemp.set(i, 0.0);
					ltemp.set(i, 0.0);
				}
			}
			tr.set(i, denom);
		}

		final Vector<Double> plusDm = ExponentialMovingAverage.smoothSeries(htemp, interval);
		final Vector<Double> minusDm = ExponentialMovingAverage.smoothSeries(ltemp, interval);
		// lastCompleteBar 0 makes Atr build its full series; the size check above already ensures
		// Atr returns a result here.
		final Vector<Double> atrSma = Atr.calculate(prices, interval, 0, Indicator.MovingAverageType.EMA).series[0];
		
		for (index = 0; index < prices.size(); ++index) {
			// Percent of ATR, null for indices up to interval, for missing values and for
			// non-positive ATR; e.g. smoothed up move 0.5 over ATR 2 gives 25.
			plusDm.set(index, index > interval && plusDm.get(index) != null && atrSma.get(index) != null && atrSma.get(index) > 0.0 ?plusDm.get(index) / atrSma.get(index) * 100.0 : null);
			minusDm.set(index, index > interval && minusDm.get(index) != null && atrSma.get(index) != null && atrSma.get(index) > 0.0 ? minusDm.get(index) / atrSma.get(index) * 100.0 : null);
		}
		
		final Vector<Double> dx = new Vector<Double>();
		for (index = 0; index < prices.size(); ++index) {
			// A null +DI makes both DI entries and DX null for that bar.
			if (plusDm.get(index) == null || atrSma.get(index) == null) {
				plusDm.set(index, null);
				minusDm.set(index, null);
				dx.add(null);
			} else {
				final double denom1 = plusDm.get(index) + minusDm.get(index);
				// DX is |+DI - -DI| / (+DI + -DI) * 100, or 0 when the sum is 0; e.g. 30 and 10
				// give 20 / 40 * 100 = 50.
				dx.add(denom1 == 0.0 ? 0.0 : Math.abs(plusDm.get(index) - minusDm.get(index)) / denom1 * 100.0);
			}
		}
		
		final Vector<Double> avg = ExponentialMovingAverage.smoothSeries(dx, interval);
		Result result = new Result();
		// series[0] is ADX, [1] +DI, [2] -DI; recalculate reads them by these positions.
		result.series = new Vector[] {avg, plusDm, minusDm};
		return result;
	}
	
	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		Param[] params = parameters;
		if (params != null && params.length >= 4) {
			// The base line takes the ADX colour only when all four parameters exist.
			setElementColor(ChartElement.CHARTLINE, params[1].getColor());
		}
		super.drawAxes(canvas);
	}
	
	@Override
	protected synchronized void drawPriceLine(Canvas canvas) {
		super.drawPriceLine(canvas);
		if (plusDi != null) {
			Param[] params = parameters;
			drawLineSeries(canvas, plusDi, params != null && params.length >= 4 ? params[2].getColor(): chartLineColor);
		}
		if (minusDi != null) {
			Param[] params = parameters;
			drawLineSeries(canvas, minusDi, params != null && params.length >= 4 ? params[3].getColor(): chartLineColor);			
		}
	}

	@Override
	protected boolean loadRange(int first, int last) {
		boolean changed = super.loadRange(first, last); 
		if (plusDi != null) {
			changed |= loadVectorRange(plusDi, first, last, !changed);
		}
		if (minusDi != null) {
			changed |= loadVectorRange(minusDi, first, last, !changed);
		}
		return changed;
	}
	
	@Override
	public void recalculate(int lastCompleteBar) {
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		
		Vector<OhlcPoint> prices;
		Result result;
		
		int interval;
		
		// The data copy and interval are read under lock so the calculation itself runs without
		// holding it.
		synchronized (lock) {
			prices = getDataCopy();
			Param[] params = parameters;
			interval = params != null ? params[0].getInterval() : 14;
		}
		
		result = calculate(prices, interval, lastCompleteBar);
		synchronized (lock) {
			if (result != null && result.series.length > 2) {
				final Vector<Double> results = result.series[0];
				// The stored series is replaced when absent, when lastCompleteBar <= 0 or when it
				// is shorter than lastCompleteBar; otherwise entries from lastCompleteBar on are
				// dropped and replaced by new ones. E.g. 100 stored, lastCompleteBar 98 and 101
				// new values keep 0..97 and append 98..100.
				if (resultValues == null || lastCompleteBar <= 0 || resultValues.size() < lastCompleteBar)
					resultValues = results;
				else {
					while (resultValues.size() > lastCompleteBar) {
						resultValues.remove(lastCompleteBar);
					}
					resultValues.addAll(results.subList(lastCompleteBar, results.size()));
				}
				
				final Vector<Double> plusDm0 = result.series[1];
				if (plusDi == null || lastCompleteBar <= 0 || plusDi.size() < lastCompleteBar)
					plusDi = plusDm0;
				else {
					while (plusDi.size() > lastCompleteBar) {
						plusDi.remove(lastCompleteBar);
					}
					plusDi.addAll(plusDm0.subList(lastCompleteBar, plusDm0.size()));
				}
				
				final Vector<Double> minusDm0 = result.series[2];
				if (minusDi == null || lastCompleteBar <= 0 || minusDi.size() < lastCompleteBar)
					minusDi = minusDm0;
				else {
					while (minusDi.size() > lastCompleteBar) {
						minusDi.remove(lastCompleteBar);
					}
					minusDi.addAll(minusDm0.subList(lastCompleteBar, minusDm0.size()));
				}
			} 
			if (resultValues != null) {
				for (int i = 0; i < resultValues.size(); i++) {
					// Each ADX value is paired with the timestamp of the bar at the same index.
					setValue(i, resultValues.get(i), prices.get(i).timestamp);
				}
			}
			
			if (plusDi != null) {
				addValues(plusDi);
			}
			if (minusDi != null) {
				addValues(minusDi);
			}
		}
	}
	
	@Override
	protected int getMinPeriod() {
		return 3;
	}

	@Override
	public String getFullName() {
		return "Average Directional Movement Index - ADX";
	}

	@Override
	public void clearValues() {
		super.clearValues();
		clearVector(resultValues);
		clearVector(plusDi);
		clearVector(minusDi);
	}

	@Override
	public String getShortName() {
		return "ADX";
	}

	@Override
	public String getLabel(int offset) {
		// Builds e.g. "ADX: 14: AD:x +DM:y -DM:z ", each value part only when that series has a
		// non-null entry at offset.
		StringBuilder sb = new StringBuilder(getShortName());
		Param[] params = parameters;
		int interval = params != null ? params[0].getInterval() : 14;
		sb.append(": ");
		sb.append(interval);
		sb.append(": ");
		if (resultValues != null && resultValues.size() > offset) {
			Double label = resultValues.get(offset);
			if (label != null) {
				sb.append("AD:");
				sb.append(formatter.format(label));
				sb.append(' ');
			}
		}
		if (plusDi != null && plusDi.size() > offset) {
			Double plusDmd = plusDi.get(offset);
			if (plusDmd != null) {
				sb.append("+DM:");
				sb.append(formatter.format(plusDmd));
				sb.append(' ');
			}
			
		}
		if (minusDi != null && minusDi.size() > offset) {
			Double minusDmd = minusDi.get(offset);
			if (minusDmd != null) {
				sb.append("-DM:");
				sb.append(formatter.format(minusDmd));
				sb.append(' ');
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
