/*
 * Computes the five Ichimoku lines and the cloud between the two leading spans from OHLC data, and
 * draws them on the main price pane. recalculate reads the data and the three intervals under
 * lock, runs computeIchimoku outside the lock, then merges the results back under lock.
 * drawBackground paints the cloud, the base class draws the tenkan line, and drawPriceLine adds
 * the other four lines, each in its own parameter color. loadRange passes the four extra lines to
 * loadVectorRange after the base range.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrilio.chart.indicator.ChartRenderer.ChartElement;
import com.zalrilio.chart.indicator.Param.ParamType;

import java.util.Vector;

/**
 * Tenkan is kept in resultValues and drawn as the main chart line. Kijun, chikou, both senkou
 * spans and the cloud are drawn over it. Not a sub-chart study, so StudyManager files its colors
 * under mainColors.
 */
public class IchimokuStudy extends Indicator {
	/**
	 * These lines are index-aligned with the price data and stay null until a recalculate produces
	 * a result.
	 */
	private Vector<Double> kijun;
	private Vector<Double> chikou;
	private Vector<Double> senkouA;
        private Vector<Double> senkouB;
        /**
         * One cloud extent per bar: start is senkou span A and end is span B, null wherever either
         * span is missing.
         */
        private Vector<Extent> cloudPoints;

	/**
	 * Parameter order is fixed: three intervals, then six colors for tenkan, kijun, chikou, senkou
	 * A, senkou B and the cloud. The draw methods read the colors by positions 3 to 8.
	 */
	public IchimokuStudy() {
		this(new Param[] {
				new Param("Tenkan Average Interval", ParamType.INTERVAL, Integer.valueOf(9)),
				new Param("Kijun-Senkou Interval", ParamType.INTERVAL, Integer.valueOf(26)),
                                new Param("Senkou Span B Average Interval", ParamType.INTERVAL, Integer.valueOf(52)),
				new Param("Tenkan Sen Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 255, 0, 0))),
				new Param("Kijun Sen Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 0, 0, 255))),
                                new Param("Chikou Sen Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 0, 0, 255))),
				new Param("Senkou Span A Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 0, 0, 255))),
                                new Param("Senkou Span B Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 0, 255, 0))),
                                new Param("Kumo Color", ParamType.COLOR, Integer.valueOf(Color.argb(255, 0, 255, 0)))
		});
	}
	
	public IchimokuStudy(Param[] parameters) {
		super(parameters);
	}

	/**
	 * Averages the highest high and the lowest low over interval bars ending at startIdx. It
	 * returns null until startIdx reaches interval, not interval - 1, so with interval 9 the first
	 * value is at index 9 and covers bars 1 to 9.
	 */
	private static Double midpoint(int startIdx, int interval, Vector<OhlcPoint> data) {
		Double point = null;
		if (startIdx >= interval) {
			double midHigh = Double.MIN_VALUE;
			double midLow = Double.MAX_VALUE;
			for (int i = 0; i < interval; i++) {
				midHigh = Math.max(midHigh, data.get(startIdx - i).high);
				midLow = Math.min(midLow, data.get(startIdx - i).low);
			}
			point = (midHigh + midLow) / 2;
		}
		return point;
	}
	
	/**
	 * Returns one slot per bar in each line, null where history is short, and returns null for
	 * empty data. With intervals 9, 26 and 52, tenkan starts at index 9, kijun at 26, senkou A at
	 * 52, and senkou B and the cloud at 78.
	 */
	public static Result computeIchimoku(Vector<OhlcPoint> data, int intervalTenkan, int intervalKijun,
		int intervalSenkouB, int firstIndexAffected) {
            
            int len = data.size();

            if (len == 0)
                    return null;

            Vector<Double> tenkan = new Vector<>();
            tenkan.setSize(len);
            Vector<Double> kijun = new Vector<>();
            kijun.setSize(len);
            Vector<Double> chikou = new Vector<>();
            chikou.setSize(len);
            Vector<Double> senkouA = new Vector<>();
            senkouA.setSize(len);
            Vector<Double> senkouB = new Vector<>();
            senkouB.setSize(len);

            Vector<Extent> cloudValues = new Vector<>();

            for (int i = 0; i < len; i++) cloudValues.add(null);

            for (int i = 0; i < len; i++) {

                tenkan.set(i, midpoint(i, intervalTenkan, data));
                kijun.set(i, midpoint(i, intervalKijun, data));

                // Chikou at i is the close kijunInterval bars later, so the last kijunInterval
                // slots have no value.
                if (i + intervalKijun >= len) {
                    chikou.set(i, null);
                } else chikou.set(i, data.get(i + intervalKijun).close);
                // Senkou A averages tenkan and kijun from kijunInterval bars back; with the
                // defaults that first works at i = 52, because kijun itself starts at 26.
                if (i - intervalKijun < 0 || tenkan.get(i - intervalKijun) == null || kijun.get(i - intervalKijun) == null) {
                    senkouA.set(i, null);
                } else {
                    double sa = tenkan.get(i - intervalKijun) + kijun.get(i - intervalKijun);
                    senkouA.set(i, sa / 2);
                }
                // This test matches midpoint's own start rule, so with the defaults senkou B
                // begins at i = 78.
                if (i - intervalKijun - intervalSenkouB < 0) senkouB.set(i, null);
                else senkouB.set(i, midpoint(i - intervalKijun, intervalSenkouB, data));

                if (senkouA.get(i) != null && senkouB.get(i) != null) {

                    Extent it = new Extent();
                    it.start = senkouA.get(i);
                    it.end = senkouB.get(i);
                    cloudValues.set(i, it);

                }

            }

            Result result = new Result();
            // recalculate reads these by index: 0 tenkan, 1 kijun, 2 chikou, 3 senkou A, 4 senkou
            // B, with the cloud in signals[0].
            result.series = new Vector[] {tenkan, kijun, chikou, senkouA, senkouB};
            result.signals = new Vector[] {cloudValues};

            return result;
	}
	
	/**
	 * When all nine parameters are present, the chart line takes the tenkan color at position 3
	 * before the base class draws.
	 */
	@Override
	protected synchronized void drawAxes(Canvas c) { //The main chart line shows the Tenkan values
		if (parameters != null && parameters.length >= 9)
			setElementColor(ChartElement.CHARTLINE, parameters[3].getColor());
		super.drawAxes(c);
	}
        
        /**
         * Uses the cloud color at position 8, or chartLineColor when there are fewer than nine
         * parameters; nothing is drawn before the first result.
         */
        @Override
        protected synchronized void drawBackground(Canvas c) {

            if (cloudPoints != null) {

                    int cloudColor = parameters != null && parameters.length >= 9 ?
                            parameters[8].getColor().intValue() : chartLineColor;

                    drawArea(c, cloudPoints, cloudColor);
            }
        }
	
	@Override
	protected synchronized void drawPriceLine(Canvas c) {
		super.drawPriceLine(c);
            
		if (kijun != null) {
			int kijunColor = parameters != null && parameters.length >= 9 ? parameters[4].getColor().intValue() : chartLineColor;
                        
			drawLineSeries(c, kijun, kijunColor);
		}
                
		if (chikou != null) {
			int chikouColor = parameters != null && parameters.length >= 9 ? parameters[5].getColor().intValue() : chartLineColor;
                        
			drawLineSeries(c, chikou, chikouColor);
		}
                
		if (senkouA != null) {
			int senkouAColor = parameters != null && parameters.length >= 9 ? parameters[6].getColor().intValue() : chartLineColor;
                        
			drawLineSeries(c, senkouA, senkouAColor);
		}
                
		if (senkouB != null) {
			int senkouBColor = parameters != null && parameters.length >= 9 ? parameters[7].getColor().intValue() : chartLineColor;
                        
			drawLineSeries(c, senkouB, senkouBColor);
		}
	}

	/**
	 * done records whether any load has succeeded so far, and each later call gets true as its
	 * last argument only while none has.
	 */
	@Override
	protected boolean loadRange(int startIdx, int endIdx) {
		boolean done = super.loadRange(startIdx, endIdx);
                
		if (kijun != null)
			done |= loadVectorRange(kijun, startIdx, endIdx, !done);

		if (chikou != null)
			done |= loadVectorRange(chikou, startIdx, endIdx, !done);
                
		if (senkouA != null)
			done |= loadVectorRange(senkouA, startIdx, endIdx, !done);
            
		if (senkouB != null)
			done |= loadVectorRange(senkouB, startIdx, endIdx, !done);
                
                return done;
	}

	@Override
	protected int getMinPeriod() {
		return 1;
	}
	
	@Override
	public String getFullName() {
		return "Ichimoku Kinko Hyo - IKH";
	}
	
	@Override
	public void clearValues() {
		super.clearValues();
		clearVector(resultValues);
		clearVector(kijun);
		clearVector(chikou);
		clearVector(senkouA);
         	clearVector(senkouB);
                clearVector(cloudPoints);
	}
	
	@Override
	public String getShortName() {
		return "IKH";
	}
	
	/**
	 * Builds text such as "IKH: 9, 26, 52: " followed by "Tenkan:<value> " and so on, listing only
	 * the lines that have a non-null value at index.
	 */
	@Override
	public String getLabel(int index) {
		StringBuilder label = new StringBuilder(getShortName());
                
		Param[] params = parameters;
                
		int tenkanInterval = params != null ? params[0].getInterval().intValue() : 9;
		int kijunInterval = params != null ? params[1].getInterval().intValue() : 26;
                int senkouInterval = params != null ? params[2].getInterval().intValue() : 52;
                
		label.append(": ").append(tenkanInterval).append(", ").append(kijunInterval).append(", ").
			append(senkouInterval).append(": ");
                
		if (resultValues != null && resultValues.size() > index) {
			Double value = (Double) resultValues.get(index);
			if (value != null)
				label.append("Tenkan").append(':').append(formatter.format(value.doubleValue())).append(' ');
		}
                
		if (kijun != null && kijun.size() > index) {
			Double value = kijun.get(index);
			if (value != null)
				label.append("Kijun").append(':').append(formatter.format(value.doubleValue())).append(' ');
		}
                
		if (chikou != null && chikou.size() > index) {
			Double value = chikou.get(index);
			if (value != null)
				label.append("Chikou").append(':').append(formatter.format(value.doubleValue())).append(' ');
		}
                
                
		if (senkouA != null && senkouA.size() > index) {
			Double value = senkouA.get(index);
			if (value != null)
				label.append("Senkou Span A").append(':').append(formatter.format(value.doubleValue())).append(' ');
		}
                
		if (senkouB != null && senkouB.size() > index) {
			Double value = senkouB.get(index);
			if (value != null)
				label.append("Senkou Span B").append(':').append(formatter.format(value.doubleValue())).append(' ');
		}
		
		return label.toString();
	}

	@Override
	protected boolean hasFixedPeriod() {
		return false;
	}

	@Override
	public boolean isSubChart() {
		return false;
	}
	
	/**
	 * The data copy and the intervals are read together under lock, the computation runs unlocked
	 * on the copy, and only the merge takes the lock again.
	 */
	@Override
	public void recalculate(int index) {
		applyDecimalPattern();
		setOffset(getTotalPeriod());

		Vector<OhlcPoint> data;
		int tenkanInterval;
		int kijunInterval;
                int senkouBInterval;
		
		synchronized(lock) {
			data = getDataCopy();
			tenkanInterval = parameters != null ? parameters[0].getInterval().intValue() : 9;
                        kijunInterval = parameters != null ? parameters[1].getInterval().intValue() : 26;
			senkouBInterval = parameters != null ? parameters[2].getInterval().intValue() : 52;
		}
		
		Result ir = computeIchimoku(data, tenkanInterval, kijunInterval, senkouBInterval, index);
		
		synchronized(lock) {
			if (ir != null && ir.series.length >= 5) {
				Vector<Double> tenkanValues = ir.series[0];
				// When the old vector has at least index slots and index > 0, entries from index
				// onward are replaced by the fresh values from index, and earlier entries are
				// kept. Otherwise the new vector replaces the old one. Kijun, senkou B and the
				// cloud follow the same rule.
				if (resultValues != null && index > 0 && resultValues.size() >= index) {
					while (resultValues.size() > index)
						resultValues.remove(index);
					resultValues.addAll(tenkanValues.subList(index, tenkanValues.size()));
				} else {
					resultValues = tenkanValues;
				}
                                
				Vector<Double> kijunValues = ir.series[1];
				if (kijun != null && index > 0 && kijun.size() >= index) {
					while (kijun.size() > index)
						kijun.remove(index);
					kijun.addAll(kijunValues.subList(index, kijunValues.size()));
				} else {
					kijun = kijunValues;
				}
                                
				// These two are always replaced whole. Chikou at earlier bars depends on later
				// closes, so it changes as new bars arrive.
				chikou = ir.series[2];
				senkouA = ir.series[3];
                                
                                Vector<Double> senkouBValues = ir.series[4];
				if (senkouB != null && index > 0 && senkouB.size() >= index) {
					while (senkouB.size() > index)
						senkouB.remove(index);
					senkouB.addAll(senkouBValues.subList(index, senkouBValues.size()));
				} else {
					senkouB = senkouBValues;
				}
                                
				Vector<Extent> panelValues = ir.signals[0];
				if (cloudPoints != null && index > 0 && cloudPoints.size() >= index) {
					while (cloudPoints.size() > index)
						cloudPoints.remove(index);
					cloudPoints.addAll(panelValues.subList(index, panelValues.size()));
				} else {
					cloudPoints = panelValues;
				}
			}
			// Tenkan values go to the base class through setValue with the timestamp of the bar at
			// the same index; the other lines go through addValues.
			if (resultValues != null) {
                            for (int i = 0; i < resultValues.size(); i++)
                                    setValue(i, (Double) resultValues.get(i), data.get(i).timestamp);
			}
			if (kijun != null) addValues(kijun);
			if (chikou != null) addValues(chikou);
			if (senkouA != null) addValues(senkouA);
			if (senkouB != null) addValues(senkouB);
		}
	}
}
