/*
 * Provides the exponential moving average in two forms: an indicator that is not reported as a
 * sub-chart, and static helpers. calculate also serves DeMarkerIndicator, and smoothSeries works
 * on plain Double series. recalculate resumes from the stored value just before beginIndex when
 * one exists, passes it to calculate as lastEma, merges the new tail into resultValues and copies
 * every value into the drawing series. A lastEma of -1 marks a fresh start in all of these paths.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Exponential Moving Average (EMA) indicator, also providing the EMA calculation of indicator series values.
 * 
 * The indicator parameters are as follows:
 * 
 * <ul>
 *   <li>EMA Interval - Number of periods to use in time series calculation.</li>
 *   <li>EMA Color - Color of the indicator label and plot for the calculated indicator diagram.</li>
 * </ul>
 */
public class ExponentialMovingAverage extends Indicator {

    /**
     * Defaults are interval 10 and a red line. Index 0 is read as the interval and index 1 as the
     * color.
     */
    public ExponentialMovingAverage() {
        this(new Param[] {
                new Param("EMA Interval", Param.ParamType.INTERVAL, 10),
                new Param("EMA Color", Param.ParamType.COLOR, Color.RED) });
    }

    /**
     * The array is kept as given. Index 0 must supply the interval and index 1 the color.
     */
    public ExponentialMovingAverage(Param[] paramList) {
        super(paramList);
    }

    /**
     * Calculates the exponentially weighted EMA indicator series based on the specified parameters.
     * 
     * @param dataSeries The time series for calculating the new data series (by reading the close point of each series).
     * @param interval Number of periods of the moving average.
     * @param beginIndex First array element to calculate from input series.
     * @param lastEma Last EMA value to begin the calculation, or -1 to indicate the start of series.
     * @return {@link Result} object containing the calculated series, or null if the input series is empty.
     */
    public static Result calculate(Vector<OhlcPoint> dataSeries, int interval, int beginIndex, double lastEma) {
        int dataSeriesSize = dataSeries.size();
        
        // Empty input returns null. Any other input gets a full-length series, even when no value
        // can be computed.
        if (dataSeriesSize == 0)
            return null; 

        Vector<Double> result = new Vector<Double>();
        result.setSize(dataSeriesSize);
        
        // This is the weight of the newest value. Interval 10 gives 2/11 ≈ 0.182; interval 9 gives
        // 0.2.
        double factor = 2.0 / (interval + 1.0);
        // Created here so the all-null early return below can use it.
        Result indicatorResult = new Result();
        
        // Output EMA series contains no values
        if (interval >= dataSeriesSize) {
            // When there are no more points than the interval, an all-null series of full length
            // is returned.
            indicatorResult.series = new Vector[] { result };
            
            // Example: 10 bars with interval 10 give ten nulls, while 11 bars allow values. This
            // check ignores both beginIndex and lastEma.
            return indicatorResult;
        }
        
        // Calculate the EMA samples
        for (int i = beginIndex; i < dataSeriesSize; i++) {
            // Entries before beginIndex stay null from setSize. To continue an earlier run,
            // lastEma must be the value at beginIndex-1.
            OhlcPoint dataPoint = dataSeries.elementAt(i);
            
            // Ignore null values
            if (dataPoint == null) {
                // A null bar yields null and leaves lastEma unchanged, so the next bar continues
                // from the last real value.
                result.setElementAt(null, i);
                // continue skips the rounding step, so lastEma still holds the previous rounded
                // value.
                continue;
            }
            
            // With lastEma at -1, the first non-null close seeds the EMA unchanged. With interval
            // 10, closes 10 then 21 give 10, then 21*2/11 + 10*9/11 = 12.
            double currentValue = dataPoint.close;
            
            // Calculate EMA for subsequent values
            if (lastEma != -1)
                currentValue = (currentValue * factor) + ((1 - factor) * lastEma);
            
            // The rounded value is both stored and carried forward, so the rounding feeds into
            // every later value.
            lastEma = Indicator.roundPrecision(currentValue);
            result.setElementAt(lastEma, i);
        }
        
        // Calculation completed. Return the result.
        indicatorResult.series = new Vector[] { result };
        
        return indicatorResult;
    }
    
    /**
     * Smooths the specified time series using an exponential moving average with a smoothing interval.
     * 
     * @param src Time series to smooth.
     * @param interval Smoothing interval.
     * @return Smoothed series, or null if the source series is empty.
     */
    public static Vector<Double> smoothSeries(Vector<Double> src, int interval) {
        // Unlike calculate, this neither rounds nor checks the interval against the length. Null
        // inputs are skipped and stay null in the result.
        int seriesSize = src.size();
        
        // Empty input returns null, as in calculate.
        if (seriesSize == 0)
            return null; 

        Vector<Double> result = new Vector<Double>();
        result.setSize(seriesSize);
        
        // -1 means no value yet, so the first non-null value is taken as is.
        Double lastEma = -1.0d;
        // Same weighting as calculate. Interval 3 gives 0.5, so the values 4 then 8 give 4, then
        // 6.
        double factor = 2.0 / (interval + 1.0);
        
        // Calculate the EMA samples
        for (int i = 0; i < seriesSize; i++) {
            // A null value is skipped, its slot stays null and lastEma is kept, so the average
            // bridges the gap.
            Double value = src.elementAt(i);
            
            // Ignore null values
            if (value == null)
                continue;
            
            // Comparing the boxed lastEma with -1 below unboxes it, so the test compares numbers,
            // not references.
            Double currentValue = value.doubleValue();
            
            // Calculate EMA for subsequent values
            if (lastEma != -1)
                currentValue = (currentValue * factor) + ((1 - factor) * lastEma);
            
            // No rounding is applied, so smoothed values keep full double precision.
            lastEma = currentValue;
            result.setElementAt(lastEma, i);
        }
        
        return result;
    }
    
    /**
     * Uses parameters[1] as the line color only when at least two parameters exist.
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
        // -1 starts a fresh EMA at beginIndex. When existing values are extended, the stored value
        // just before beginIndex seeds the continuation instead.
        double lastEma = -1;
        
        // Obtain last EMA from existing values for recalculation (if applicable)
        if (resultValues != null && beginIndex != 0 && resultValues.size() >= beginIndex) {
            // Example: with 50 stored values and beginIndex 50, entry 49 seeds the continuation
            // and calculate starts at bar 50.
            Double prevEma = (Double) resultValues.get(beginIndex - 1);
            // None stored yet (fewer bars than the interval): recompute from the first bar.
            if (prevEma == null)
                beginIndex = 0;
            else
                lastEma = prevEma.doubleValue();
        }
        
        // Without parameters the interval defaults to 10, the same as the no-argument constructor
        // and getLabel.
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 10;

        // If calculate hits its interval check, series1 is all null, and that tail is merged like
        // any other.
        Result indicatorResult = calculate(getDataCopy(), interval, beginIndex, lastEma);
        
        if (indicatorResult != null) {
            Vector<Double>[] result = indicatorResult.series;
            
            if (result.length > 0) {
                Vector<Double> series1 = result[0];
                
                // Combine the new calculated result with the existing result values (if applicable)
                if (resultValues != null && beginIndex > 0 && resultValues.size() >= beginIndex) {
                    // Keep the values before beginIndex and append the recomputed tail.
                    while (resultValues.size() > beginIndex)
                        resultValues.removeElementAt(beginIndex);

                    // series1 is null before beginIndex, so only its computed tail is appended.
                    resultValues.addAll(series1.subList(beginIndex, series1.size()));
                    
                } else {
                    // Reached when beginIndex is 0, including after a null prevEma has reset it to
                    // 0, or when nothing is stored yet.
                    resultValues = series1;
                }
            }
        }
        
        // Value j is paired with the timestamp of bar j from a new data read.
        if (resultValues != null) {
            // Copy the calculated data into the drawing series
            for (int j = 0; j < resultValues.size(); j++)
                super.setValue(j, (Double) resultValues.get(j), getDataCopy().get(j).timestamp);
        }
    }

    @Override
    protected int getMinPeriod() {
        return 1;
    }

    @Override
    public String getFullName() {
        return "Exponential Moving Average - EMA";
    }

    @Override
    public void clearValues() {
        super.clearValues();
        
        if (resultValues != null)
            resultValues.clear();
        
        // With the reference dropped, the next recalculate takes the replace branch and starts
        // from a -1 seed.
        resultValues = null;
    }

    @Override
    public String getShortName() {
        return "EMA";
    }

    @Override
    public String getLabel(int pointIndex) {
        // Produces text like "EMA: 10: " followed by the formatted value. An out-of-range index or
        // a null value leaves only the prefix.
        StringBuilder sb = new StringBuilder(getShortName());
        
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 10;
        
        // Indicator label title
        sb.append(": ");
        sb.append(interval);
        
        sb.append(": ");
        
        // Output values at a specific point index
        if (resultValues != null && resultValues.size() > pointIndex) {
            Double value = (Double) resultValues.get(pointIndex);
            
            if (value != null)
                sb.append(formatter.format(value.doubleValue()));
        }
        
        return sb.toString();
    }

    @Override
    protected boolean hasFixedPeriod() {
        // Returns false, like DPO; DeM returns true.
        return false;
    }
    
    @Override
    public boolean isSubChart() {
        // False: unlike DPO and DeM, the EMA is not reported as a sub-chart.
        return false;
    }

}
