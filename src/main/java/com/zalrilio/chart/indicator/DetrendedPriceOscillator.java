/*
 * Computes the Detrended Price Oscillator: each close minus the simple moving average from
 * shiftFactor bars earlier, shown as a sub-chart. calculate fills only the bars from beginIndex on
 * and leaves the rest null. recalculate therefore keeps the stored values before beginIndex,
 * appends the new tail, and then copies every value into the drawing series. clearValues drops
 * resultValues, so the next recalculate rebuilds everything.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Variant 16 of Study - Detrended Price Oscillator (DPO). This variant removes trends from the data series for 
 * determining short-term price change patterns easier.
 * 
 * The indicator parameters are as follows:
 * 
 * <ul>
 *   <li>DPO Interval - Number of periods to use in time series calculation.</li>
 *   <li>DPO Color - Color of the indicator label and plot for the calculated indicator diagram.</li>
 * </ul>
 */
public class DetrendedPriceOscillator extends Indicator {

    /**
     * Defaults are interval 10 and a red line. Parameter order matters: index 0 is read as the
     * interval and index 1 as the color.
     */
    public DetrendedPriceOscillator() {
        this(new Param[] {
                new Param("DPO Interval", Param.ParamType.INTERVAL, 10),
                new Param("DPO Color", Param.ParamType.COLOR, Color.RED) });
    }

    /**
     * The array is kept as given. Index 0 must be an INTERVAL parameter and index 1 a COLOR
     * parameter, because recalculate calls getInterval and drawAxes calls getColor on them.
     */
    public DetrendedPriceOscillator(Param[] paramList) {
        super(paramList);
    }
    
    /**
     * Calculates the DPO indicator series based on the specified parameters.
     * 
     * @param dataSeries The time series for calculating the new data series (by reading the close point of each series).
     * @param interval Number of periods of the simple moving average that is subtracted from the close values.
     * @param beginIndex First array element to calculate from input series.
     * @return {@link Result} object containing the calculated series, or null if the input series is empty.
     */
    public static Result calculate(Vector<OhlcPoint> dataSeries, int interval, int beginIndex) {
        // This size also sets the output length, so each index of the result maps to the same bar.
        int dataSeriesSize = dataSeries.size();
        
        // An empty input returns null, and recalculate then leaves the previous values in place.
        if (dataSeriesSize == 0)
            return null; 

        Vector<Double> result = new Vector<Double>();
        // setSize fills every slot with null, so bars before the start, and bars without a usable
        // SMA, stay null.
        result.setSize(dataSeriesSize);
        
        // This is the lag applied to the SMA. Interval 10 gives 10/2+1 = 6; integer division means
        // interval 11 also gives 6.
        int shiftFactor = (interval/2) + 1;
        // The first DPO value at beginIndex reads the SMA from shiftFactor bars earlier, so the
        // SMA must start that far back. It is clamped at 0.
        int smaBeginIndex = Math.max(beginIndex - shiftFactor, 0);
        
        // computeSma starts at smaBeginIndex rather than beginIndex, so the shifted lookups below
        // can reach earlier SMA values.
        Result smaResult = SimpleMovingAverage.computeSma(dataSeries, interval, smaBeginIndex);
        Vector<Double> smaSeries = smaResult.series[0];
        
        // DPO = src [current candle] - sma [current candle - factor]
        for (int i = Math.max(beginIndex, shiftFactor); i < dataSeriesSize; i++) {
            if (dataSeries.elementAt(i) != null) {
                // The loop starts at shiftFactor or later, which keeps this index non-negative.
                // With interval 10, bar 20 subtracts the SMA at bar 14.
                int prevDataIndex = i - shiftFactor;
                
                // Example with interval 10 (shift 6): a close of 105 at bar 20 and an SMA of 100
                // at bar 14 give 5. A null SMA leaves the slot null.
                if (smaSeries.elementAt(prevDataIndex) != null)
                    result.setElementAt(dataSeries.elementAt(i).close - smaSeries.elementAt(prevDataIndex), i);
            }
        }
        
        // Calculation completed. Return the result.
        Result indicatorResult = new Result();
        // There is only one output line, so the series array has one element.
        indicatorResult.series = new Vector[] {result};
        
        return indicatorResult;
    }
    
    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        // Uses parameters[1] as the line color only when at least two parameters exist, then lets
        // the base class draw the axes.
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
        // Without parameters the interval falls back to 10, the same as the no-argument
        // constructor.
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 10;
        
        // This read feeds calculate. The copy loop below calls getDataCopy again for timestamps,
        // so both reads must agree in length.
        Vector<OhlcPoint> dataSeries = getDataCopy();

        // beginIndex is passed through so only the tail is recomputed, and the earlier slots of
        // series1 come back null.
        Result indicatorResult = calculate(dataSeries, interval, beginIndex);
        
        // A null result from empty input skips the merge and leaves resultValues untouched.
        if (indicatorResult != null) {
            Vector<Double>[] result = indicatorResult.series;
            
            if (result.length > 0) {
                Vector<Double> series1 = result[0];
                
                // Combine the new calculated result with the existing result values (if applicable)
                if (resultValues != null && beginIndex > 0 && resultValues.size() >= beginIndex) {
                    // Keep the old values before beginIndex, then append the newly computed tail.
                    // Entries of series1 before beginIndex were not computed and must not be
                    // copied.
                    while (resultValues.size() > beginIndex)
                        resultValues.removeElementAt(beginIndex);

                    // Example: with 50 stored values and beginIndex 48, entries 0 to 47 are kept
                    // and series1 is appended from index 48 to the end.
                    resultValues.addAll(series1.subList(beginIndex, series1.size()));
                    
                } else {
                    // This branch runs when there is no earlier result, beginIndex is 0, or the
                    // earlier result is shorter than beginIndex.
                    resultValues = series1;
                }
            }
        }
        
        // Value j takes the timestamp of data point j, so resultValues must not be longer than the
        // data copy.
        if (resultValues != null) {
            // Copy the calculated data into the drawing series
            for (int j = 0; j < resultValues.size(); j++)
                super.setValue(j, (Double) resultValues.get(j), getDataCopy().get(j).timestamp);
        }
    }

    @Override
    protected int getMinPeriod() {
        // Returns 1, as EMA does; DeM returns 0.
        return 1;
    }

    @Override
    public String getFullName() {
        return "Detrended Price Oscillator - DPO";
    }

    @Override
    public void clearValues() {
        // The base class clears its state before resultValues is emptied.
        super.clearValues();
        
        if (resultValues != null)
            resultValues.clear();
        
        // With resultValues null, the next recalculate takes the replace branch even for a nonzero
        // beginIndex.
        resultValues = null;
    }

    @Override
    public String getShortName() {
        return "DPO";
    }

    @Override
    public String getLabel(int pointIndex) {
        StringBuilder sb = new StringBuilder(getShortName());
        
        // The label uses the same fallback of 10 as recalculate, so label and plot agree when
        // parameters are null.
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 10;
        
        // Indicator label title
        sb.append(": ");
        sb.append(interval);
        
        sb.append(": ");
        
        // Output values at a specific point index
        if (resultValues != null && resultValues.size() > pointIndex) {
            // The label reads like "DPO: 10: " followed by the value. Nothing follows the last
            // separator when the value is null or out of range.
            Double value = (Double) resultValues.get(pointIndex);
            
            if (value != null)
                sb.append(formatter.format(value.doubleValue()));
        }
        
        return sb.toString();
    }

    @Override
    protected boolean hasFixedPeriod() {
        // Returns false, while DeM returns true.
        return false;
    }

    @Override
    public boolean isSubChart() {
        // True, so DPO is reported as a sub-chart.
        return true;
    }
}
