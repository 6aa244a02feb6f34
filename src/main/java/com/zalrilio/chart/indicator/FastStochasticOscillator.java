/*
 * Computes and draws a fast stochastic oscillator in a sub-chart. %K places each bar's close
 * between the lowest low and the highest high of the last K bars, on a 0–100 scale. %D is the
 * simple moving average of %K over D bars. The static calculate does this arithmetic on OHLC bars
 * and returns both series aligned with the bars. recalculate reads the intervals from the
 * parameters, merges the new series into resultValues and smoothed from beginIndex on, then copies
 * %K into the drawing values and hands %D to addValues. drawAxes, drawPriceLine, loadRange,
 * getLabel and clearValues all work on those two shared series.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Variant 14 of Study - Fast Stochastic Oscillator (FSTO).
 * The %K line is calculated first, and then %D line depends on %K.
 * 
 * The indicator parameters are as follows:
 * 
 * <ul>
 *   <li>K Interval - Number of periods to use in time series calculation.</li>
 *   <li>D Interval - Number of simple moving average periods to use in signal calculation.</li>
 *   <li>K Color - Color of the indicator label and plot for the calculated indicator diagram.</li>
 *   <li>D Color - Color of the indicator label and plot for the signal line.</li>
 * </ul>
 */
public class FastStochasticOscillator extends Indicator {
    
    /** %D signal series, the simple moving average of the resultValues. */
    private Vector<Double> smoothed;

    /**
     * Defaults are %K interval 14 and %D interval 9. The intervals are read from indexes 0 and 1
     * and the colors from indexes 2 and 3.
     */
    public FastStochasticOscillator() {
        // The defaults satisfy calculate's rule that the D interval is not above the K interval: 9
        // against 14.
        this(new Param[] {
                new Param("K Interval", Param.ParamType.INTERVAL, 14),
                new Param("D Interval", Param.ParamType.INTERVAL, 9),
                new Param("K Color", Param.ParamType.COLOR, Color.RED),
                new Param("D Color", Param.ParamType.COLOR, Color.BLUE)});
    }

    /**
     * The array is kept as given. Whenever it is non-null, recalculate and getLabel read indexes 0
     * and 1 without checking its length, while the two colors are used only when there are at
     * least four entries.
     */
    public FastStochasticOscillator(Param[] paramList) {
        super(paramList);
    }
    
    /**
     * Calculates the FSTO indicator series based on the specified parameters.
     * 
     * @param dataSeries The time series for calculating the new data series (by reading the high/low/close point of each series).
     * @param interval Number of periods to use for the %K series.
     * @param secondInterval Number of simple moving average periods to use for the %D series.
     * @param beginIndex First array element to calculate from input series.
     * @return {@link Result} object containing the %K and %D series, or null if the computation cannot be performed.
     */
    public static Result calculate(Vector<OhlcPoint> dataSeries, int interval, int secondInterval, int beginIndex) {
        int dataSeriesSize = dataSeries.size();

        if (dataSeriesSize == 0)
            return null;

        Vector<Double> resultK = new Vector<Double>();
        
        // Error -- To make sure interval2 is not larger than interval1
        if (secondInterval > interval)
            return null;
        
        // To ensure there's valid index to refer to the series
        if (dataSeriesSize - interval + 1 <= 0)
            return null;
        
        // Pad the start with null values first
        int firstJ = Math.max(interval - 1, beginIndex - secondInterval + 1);
        
        // %K starts at interval-1, the first bar with a full window, or earlier when needed so the
        // %D average ending at beginIndex has all its inputs. Interval 14, D interval 9 and
        // beginIndex 30 give max(13, 22) = 22, so %D at 30 averages %K from 22 to 30. Earlier
        // entries are padded with null.
        for (int i = 0; i < firstJ; i++)
            resultK.addElement(null);
        
        // Starting at firstJ after firstJ nulls means resultK holds exactly j entries at the top
        // of each pass, so every %K lands at its own bar's index.
        int j = firstJ;

        // Calculates %K for each remaining point
        while (j < dataSeriesSize) {
            OhlcPoint dataPoint = dataSeries.elementAt(j);
            
            // Ignore null values
            if (dataPoint == null) {
                // A null bar gives a null %K.
                resultK.addElement(null);
                j++;
                continue;
            }
            
            // The window starts from the current bar's own low and high, so the inner loop only
            // visits the interval-1 earlier bars; an interval of 1 compares nothing and uses this
            // bar alone.
            double minimum = dataPoint.low;
            double maximum = dataPoint.high;
            
            boolean flag = true;
            
            // Iterates the whole interval to find the minimum and maximum values for the given period of time
            for (int k = 1; k < interval; k++) {
                // The window is the current bar plus interval-1 earlier ones. Because j is at
                // least interval-1, j-k never goes below 0.
                OhlcPoint prevDataPoint = dataSeries.elementAt(j - k);
                
                if (prevDataPoint == null) {
                    // Any missing bar in the window makes this %K null rather than using a partial
                    // range.
                    flag = false;
                    break;
                }
                
                if (minimum > prevDataPoint.low)
                    minimum = prevDataPoint.low;
                
                if (maximum < prevDataPoint.high)
                    maximum = prevDataPoint.high;
            }
            
            // flag is still true only if all interval-1 earlier bars were present.
            if (flag) {
                // %K = (close - lowest low) / (highest high - lowest low) * 100, or 50 if the range is flat
                Double outputValue = (maximum == minimum) ? 50.0 : (dataSeries.elementAt(j).close - minimum) / (maximum - minimum) * 100;
                
                // Low 10, high 20 and close 18 give 80. The flat-range value of 50 avoids dividing
                // by zero.
                resultK.addElement(outputValue);
            } else {
                resultK.addElement(null);
            }
            
            j++;
        }
        
        // %D is the simple moving average of %K
        Vector<OhlcPoint> srcVector = new Vector<OhlcPoint>(resultK.size());
        
        // Null %K values stay null, so the SMA sees the gaps.
        for (Double k : resultK) {
            // Wrapping each %K in an OhlcPoint lets the shared SMA routine average it, and keeps
            // srcVector one-for-one with resultK.
            if (k == null)
                srcVector.add(null);
            else
                srcVector.add(new OhlcPoint(0, 0, 0, 0, k, 0));
        }
        
        // %D is computed from beginIndex. Both %K and %D hold one entry per input bar.
        Vector<Double> resultD = SimpleMovingAverage.computeSma(srcVector, secondInterval, beginIndex).series[0];
        
        // Calculation completed. Return the result.
        Result indicatorResult = new Result();
        // Position matters: recalculate takes %K from series[0] and %D from series[1].
        indicatorResult.series = new Vector[] {resultK, resultD};
        
        return indicatorResult;
    }

    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        // Index 3 must exist before index 2 is trusted here; with fewer parameters the chart line
        // keeps whatever color it already had.
        if (parameters != null && parameters.length >= 4) {
            // Set color of indicator diagram
            setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[2].getColor());
        }
        
        // The color is set before super draws, so that drawing already uses the %K color.
        super.drawAxes(canvas);
    }
    
    @Override
    protected synchronized void drawPriceLine(Canvas canvas) {
        // super draws first and the %D line after it, so %D lies on top where the lines cross.
        super.drawPriceLine(canvas);
        
        if (smoothed != null) {
            // Without four parameters the signal line falls back to the chart line color.
            int color = chartLineColor;
            
            if (parameters != null && parameters.length >= 4)
                color = parameters[3].getColor().intValue();
            
            drawLineSeries(canvas, smoothed, color);
        }
    }
    
    @Override
    protected boolean loadRange(int beginIndex, int endIndex) {
        // The smoothed series is loaded over the same range, and its result is OR-ed in so a
        // change in either series is reported.
        boolean flag = super.loadRange(beginIndex, endIndex);
        
        // smoothed is null before the first successful recalculate and after clearValues, so only
        // the base series is loaded then.
        if (smoothed != null)
            flag |= loadVectorRange(smoothed, beginIndex, endIndex, flag == false);
        
        return flag;
    }

    @Override
    public void recalculate(int beginIndex) {
        applyDecimalPattern();
        setOffset(getTotalPeriod());
        // The fallbacks 14 and 9 match the defaults of the no-argument constructor.
        int interval = (parameters != null) ? parameters[0].getInterval().intValue() : 14;
        int secondInterval = (parameters != null) ? parameters[1].getInterval().intValue() : 9;

        // calculate returns null for empty data, a D interval above the K interval, or fewer bars
        // than the K interval. The existing values are then kept unchanged.
        Result indicatorResult = calculate(getDataCopy(), interval, secondInterval, beginIndex);
        
        if (indicatorResult != null) {
            Vector<Double>[] result = indicatorResult.series;
            
            if (result.length > 0) {
                Vector<Double> series1 = result[0];
                
                // Combine the new calculated result with the existing result values (if applicable)
                if (resultValues != null && beginIndex > 0 && resultValues.size() >= beginIndex) {
                    while (resultValues.size() > beginIndex)
                        resultValues.remove(beginIndex);

                    // This relies on series1 holding one entry per bar, so its index beginIndex is
                    // the same bar as the stored index beginIndex.
                    resultValues.addAll(series1.subList(beginIndex, series1.size()));
                    
                } else {
                    resultValues = series1;
                }
                
                // %D is merged by the same rule as %K, independently of it.
                Vector<Double> series2 = result[1];
                
                // Combine the second new calculated result with the existing result values (if applicable)
                if (smoothed != null && beginIndex > 0 && smoothed.size() >= beginIndex) {
                    while (smoothed.size() > beginIndex)
                        smoothed.remove(beginIndex);

                    smoothed.addAll(series2.subList(beginIndex, series2.size()));
                    
                } else {
                    smoothed = series2;
                }
            }
        }
        
        // Entry j is paired with the timestamp of bar j of a fresh data copy, so resultValues is
        // expected to be no longer than the data.
        if (resultValues != null) {
            // Copy the calculated data into the drawing series
            for (int j = 0; j < resultValues.size(); j++)
                setValue(j, (Double) resultValues.get(j), getDataCopy().get(j).timestamp);
        }
        
        if (smoothed != null) {
            // The merged %D becomes the signal series that drawPriceLine and loadRange work with.
            addValues(smoothed);
        }
    }

    @Override
    protected int getMinPeriod() {
        return 3;
    }

    @Override
    public String getFullName() {
        return "Fast Stochastic Oscillator - FSTO";
    }
    
    @Override
    public void clearValues() {
        super.clearValues();
        
        // Both series are nulled, not just emptied, so the next recalculate takes the replace
        // branch instead of merging.
        if (resultValues != null) {
            resultValues.clear();
            resultValues = null;
        }
        
        if (smoothed != null) {
            smoothed.clear();
            smoothed = null;
        }
    }

    @Override
    public String getShortName() {
        return "FSTO";
    }

    @Override
    public String getLabel(int pointIndex) {
        StringBuilder sb = new StringBuilder(getShortName());
        
        // Same fallbacks as recalculate, so the label names the intervals that were actually used.
        int interval1 = (parameters != null) ? parameters[0].getInterval().intValue() : 14;
        int interval2 = (parameters != null) ? parameters[1].getInterval().intValue() : 9;
        
        // Indicator label title
        sb.append(": ");
        sb.append(interval1);
        sb.append(", ");
        sb.append(interval2);
        
        sb.append(": ");
        
        // Output values at a specific point index
        if (resultValues != null && resultValues.size() > pointIndex) {
            // The label reads like "FSTO: 14, 9: " followed by %K and %D, each followed by a
            // space. Any value that is null or out of range is skipped.
            Double value = (Double) resultValues.get(pointIndex);
            
            if (value != null) {
                sb.append(formatter.format(value.doubleValue()));
                sb.append(' ');
            }
        }
        
        // %D is looked up by the same pointIndex, since both series are aligned with the bars.
        if (smoothed != null && smoothed.size() > pointIndex) {
            Double value = smoothed.get(pointIndex);
            
            if (value != null) {
                sb.append(formatter.format(value.doubleValue()));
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
