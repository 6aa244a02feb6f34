/*
 * Computes the DeMarker oscillator and shows it as a sub-chart. The static calculate turns each
 * pair of neighbouring bars into an up move of the high and a down move of the low, averages both
 * with a moving average, and gives the up average as a percentage of the two averages' sum.
 * recalculate reads the bars and interval under lock, runs calculate with SMA, merges the output
 * into resultValues and copies it into the drawing series with setValue. getLabel and drawAxes
 * read the same parameters, index 0 as the interval and index 1 as the color.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Variant 22 of Study - DeMarker Indicator (DeM) compares the highs and lows of the most recent periods with those
 * of the previous periods.
 * 
 * The indicator parameters are as follows:
 * 
 * <ul>
 *   <li>Interval - Number of periods to use in time series calculation.</li>
 *   <li>Color - Color of the indicator label and plot for the calculated indicator diagram.</li>
 * </ul>
 */
public class DeMarkerIndicator extends Indicator {
    
    /**
     * Defaults are interval 14 and a red line. Index 0 is read as the interval and index 1 as the
     * color.
     */
    public DeMarkerIndicator() {
        // The order of the Param entries must match what recalculate, getLabel and drawAxes read.
        this(new Param[] {
                new Param("Interval", Param.ParamType.INTERVAL, 14),
                new Param("Color", Param.ParamType.COLOR, Color.RED) });
    }

    /**
     * The array is used as given. recalculate and getLabel read index 0, and drawAxes reads index
     * 1 only when at least two parameters exist.
     */
    public DeMarkerIndicator(Param[] paramList) {
        super(paramList);
    }

    /**
     * Calculates the DeM indicator series based on the specified parameters.
     * 
     * @param dataSeries The time series for calculating the new data series (by reading the high and low points of each series).
     * @param interval Number of periods of the moving averages.
     * @param beginIndex First array element to calculate from input series.
     * @param maMode Mode of moving average for calculation {@link MovingAverageType}.
     * @return {@link Result} object containing the calculated series, or null if the input series is empty.
     */
    public static Result calculate(Vector<OhlcPoint> dataSeries, int interval, int beginIndex, MovingAverageType maMode) {
        int dataSeriesSize = dataSeries.size();
        
        // An empty series returns null before any list is built, and recalculate then keeps
        // whatever resultValues already held.
        if (dataSeriesSize == 0)
            return null; 

        // The switch below fills both, each with the first series of the chosen average's Result.
        Vector<Double> seriesMA1 = null;
        Vector<Double> seriesMA2 = null;
        // Both source series hold one entry per input bar, so the averages line up by index with
        // dataSeries.
        Vector<OhlcPoint> srcMA1 = new Vector<OhlcPoint>();
        Vector<OhlcPoint> srcMA2 = new Vector<OhlcPoint>();
        
        // vU=iff(dh > dh[1], sum(dh - dh[1], len), 0)
        // vD=iff(dl < dl[1], sum(dl[1] - dl, len), 0)
        
        // Initialize source series
        if (dataSeriesSize > 0) {
            // Bar 0 has no predecessor, so its up and down moves are zero placeholders.
            srcMA1.add(new OhlcPoint(0, 0, 0, 0, 0.0, 0));
            srcMA2.add(new OhlcPoint(0, 0, 0, 0, 0.0, 0));
        }
        
        // Starting at 1 pairs bar i with bar i-1, so after the loop both source lists hold exactly
        // dataSeriesSize entries.
        for (int i = 1; i < dataSeriesSize; i++) {
            OhlcPoint source = dataSeries.get(i - 1);
            OhlcPoint destination = dataSeries.get(i);

            if (source != null && destination != null) {
                // Calculate vU
                double highDiff = destination.high - source.high;
                // vU is the positive part of the rise in the high. Highs 10 then 12 give 2; a fall
                // or no change gives 0.
                double vU = (highDiff <= 0) ? 0 : highDiff;
                
                // Each move is wrapped as an OhlcPoint so the OhlcPoint-based moving averages can
                // read it.
                srcMA1.add(new OhlcPoint(0, 0, 0, 0, vU, 0));
                
                // Calculate vD
                double lowDiff = source.low - destination.low;
                // vD is the positive part of the drop in the low. Lows 8 then 7 give 1; lows 8
                // then 9 give 0.
                double vD = (lowDiff <= 0) ? 0 : lowDiff;
                
                srcMA2.add(new OhlcPoint(0, 0, 0, 0, vD, 0));
                
            } else {
                // A missing bar on either side counts as no movement rather than a gap, so the
                // averages run straight through it.
                srcMA1.add(new OhlcPoint(0, 0, 0, 0, 0.0, 0));
                srcMA2.add(new OhlcPoint(0, 0, 0, 0, 0.0, 0));
            }
        }
        
        // beginIndex is not used here. Both averages always cover the whole series from index 0.
        switch (maMode) {
            // With EMA, an interval not smaller than the bar count makes
            // ExponentialMovingAverage.calculate return all nulls, so every DeM value is then
            // null.
            case EMA:
                // A lastEma of -1 starts the EMA from the first value of the series.
                seriesMA1 = ExponentialMovingAverage.calculate(srcMA1, interval, 0, -1).series[0];
                seriesMA2 = ExponentialMovingAverage.calculate(srcMA2, interval, 0, -1).series[0];
                break;
                
            case SMA:
                seriesMA1 = SimpleMovingAverage.computeSma(srcMA1, interval, 0).series[0];
                seriesMA2 = SimpleMovingAverage.computeSma(srcMA2, interval, 0).series[0];
                break;
                
            // Any other mode falls back to SMA.
            default:
                seriesMA1 = SimpleMovingAverage.computeSma(srcMA1, interval, 0).series[0];
                seriesMA2 = SimpleMovingAverage.computeSma(srcMA2, interval, 0).series[0];
                break;
        }

        Vector<Double> result = new Vector<Double>();
        
        // Index i reads both averages directly, so each average series must hold one entry per
        // bar.
        for (int i = 0; i < dataSeries.size(); i++) {
            Double point1 = seriesMA1.get(i);
            Double point2 = seriesMA2.get(i);
            
            // Where either average is still null, the bar gets null rather than a ratio.
            if (point1 != null && point2 != null) {
                // Both averages are built from non-negative moves, so the ratio stays between 0
                // and 100. For example, averages 3 and 1 give 75. A zero sum means no movement in
                // the window and yields null instead of NaN.
                double denominator = point1 + point2;
                
                // Ensures that no zero value denominators ends up in the result
                if (denominator == 0)
                    result.add(null);
                else
                    result.add((point1 / denominator) * 100);

            } else {
                result.add(null);
            }
        }
        
        // Calculation completed. Return the result.
        Result indicatorResult = new Result();
        // There is only one output line, so the Result carries a one-element series array.
        indicatorResult.series = new Vector[] { result };
        
        return indicatorResult;
    }

    /**
     * With fewer than two parameters the line keeps its current color, and drawing still continues
     * in the base class.
     */
    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        if (parameters != null && parameters.length >= 2) {
            // Set color of indicator diagram
            setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[1].getColor());
        }

        super.drawAxes(canvas);
    }

    @Override
    public void recalculate(int beginIndex) {
        applyDecimalPattern();
        setOffset(getTotalPeriod());
        Vector<OhlcPoint> dataSeries;
        int interval;
        
        // The data snapshot and interval are read under the lock, the calculation runs outside it,
        // and the merge takes the lock again. The lock is therefore not held during the
        // calculation.
        synchronized (lock) {
            dataSeries = getDataCopy();
            // Without parameters the interval falls back to 14, matching the no-argument
            // constructor.
            interval = (parameters != null) ? parameters[0].getInterval().intValue() : 14;
        }
        
        // recalculate always asks for SMA. calculate ignores beginIndex, so series1 covers every
        // bar even when only a tail is merged below.
        Result indicatorResult = calculate(dataSeries, interval, beginIndex, MovingAverageType.SMA);
        
        synchronized (lock) {
            if (indicatorResult != null) {
                Vector<Double>[] result = indicatorResult.series;

                if (result.length > 0) {
                    Vector<Double> series1 = result[0];

                    // Combine the new calculated result with the existing result values (if applicable)
                    if (resultValues != null && beginIndex > 0 && resultValues.size() >= beginIndex) {
                        // Truncate at beginIndex and append the recomputed tail; otherwise replace
                        // the series whole.
                        while (resultValues.size() > beginIndex)
                            resultValues.remove(beginIndex);

                        // Example: with 100 stored values and beginIndex 95, entries 95 to 99 are
                        // removed and series1 entries from 95 onward take their place.
                        resultValues.addAll(series1.subList(beginIndex, series1.size()));
                        
                    } else {
                        // When no merge applies, the newly computed series replaces the stored one
                        // by reference.
                        resultValues = series1;
                    }
                }
            }

            // Value j is paired with bar j of the same data read, so resultValues must not be
            // longer than dataSeries.
            if (resultValues != null) {
                // Copy the calculated data into the drawing series
                for (int j = 0; j < resultValues.size(); j++) {
                    // Timestamps come from the same snapshot used for the calculation, so values
                    // and timestamps stay paired by index.
                    setValue(j, (Double) resultValues.get(j), dataSeries.get(j).timestamp);
                }
            }
        }
    }

    @Override
    protected int getMinPeriod() {
        // Returns 0 for this indicator, whereas DPO and EMA return 1.
        return 0;
    }

    @Override
    public String getFullName() {
        return "DeMarker Indicator - DeM";
    }

    @Override
    public void clearValues() {
        // The base class clears its own values first, then clearVector is applied to resultValues.
        super.clearValues();
        clearVector(resultValues);
    }

    @Override
    public String getShortName() {
        return "DeM";
    }

    @Override
    public String getLabel(int pointIndex) {
        // The label starts from the short name and reads like "DeM: 14: " followed by the
        // formatted value at pointIndex.
        StringBuilder sb = new StringBuilder(getShortName());
        
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 14;
        
        // Indicator label title
        sb.append(": ");
        sb.append(interval);
        
        sb.append(": ");
        
        // Output values at a specific point index
        if (resultValues != null && resultValues.size() > pointIndex) {
            // An index past the stored values, or a null value, leaves the label ending after the
            // second separator.
            Double value = (Double) resultValues.get(pointIndex);
            
            if (value != null)
                sb.append(formatter.format(value.doubleValue()));
        }
        
        return sb.toString();
    }

    @Override
    protected boolean hasFixedPeriod() {
        // Returns true here, unlike DPO and EMA.
        return true;
    }
    
    @Override
    public boolean isSubChart() {
        // True, so DeM is reported as a sub-chart, as DPO is.
        return true;
    }
}
