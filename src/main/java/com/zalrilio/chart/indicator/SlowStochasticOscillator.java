/*
 * Computes and draws the slow stochastic oscillator in a sub-chart. Raw %K places each close
 * within the high/low range of the fast window, a simple moving average smooths it into slow %K,
 * and a second average gives %D. recalculate runs computeStochastic on a copy of the data and
 * merges both series from startIndex on into resultValues and dSeries. It then hands them to the
 * base class. Drawing colors %K through the chart-line element with parameter 3 and draws %D as an
 * extra line in parameter 4's color.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class SlowStochasticOscillator extends Indicator {

    /**
     * Slow %D line kept alongside resultValues, which holds slow %K; null until the first
     * calculation and again after clearValues.
     */
    private Vector<Double> dSeries;

    public SlowStochasticOscillator() {
        this(new Param[]{
                new Param("K Fast Interval", Param.ParamType.INTERVAL, 14),
                new Param("K Slow Interval", Param.ParamType.INTERVAL, 3),
                new Param("D Slow Interval", Param.ParamType.INTERVAL, 9),
                new Param("SSTO K Color", Param.ParamType.COLOR, Color.RED),
                new Param("SSTO D Color", Param.ParamType.COLOR, Color.BLUE)
        });
    }

    public SlowStochasticOscillator(Param[] parameters) {
        super(parameters);
    }

    /**
     * Returns null for empty data, when the slow K interval exceeds the fast one, or when there
     * are fewer bars than the fast interval. Otherwise series[0] is slow %K and series[1] is %D,
     * both indexed like data.
     */
    public static Result computeStochastic(Vector<OhlcPoint> data, int kFastPeriod, int kSlowPeriod, int dSlowPeriod, int startIndex) {
        int size = data.size();
        if (size == 0) {
            return null;
        }
        Vector<Double> k = new Vector<>();
        if (kSlowPeriod > kFastPeriod) {
            return null;
        }
        int end = size - kFastPeriod + 1;
        if (end <= 0) {
            return null;
        }
        // The first kFastPeriod-1 slots have no full window and stay null so indexes keep matching
        // the bars.
        for (int i = 0; i < kFastPeriod - 1; i++) {
            k.addElement(null);
        }
        for (int i = kFastPeriod - 1; i < size; i++) {
            OhlcPoint bar = data.elementAt(i);
            if (bar == null) {
                k.addElement(null);
                continue;
            }
            double minLow = bar.low;
            double maxHigh = bar.high;
            boolean eok = true;
            // Scans the kFastPeriod-1 earlier bars; any null bar in the window makes this %K null.
            for (int j = 1; j < kFastPeriod; j++) {
                OhlcPoint tbar = data.elementAt(i - j);
                if (tbar == null) {
                    eok = false;
                    break;
                }
                if (minLow > tbar.low) {
                    minLow = tbar.low;
                }
                if (maxHigh < tbar.high) {
                    maxHigh = tbar.high;
                }
            }
            Double value;
            if (!eok) {
                value = null;
            } else if (minLow == maxHigh) {
                value = 50d;
            } else {
                // Example: lowest low 10, highest high 20 and close 17 give (17-10)/(20-10)*100 =
                // 70.
                value = Indicator.roundPrecision((data.elementAt(i).close - minLow) / (maxHigh - minLow) * 100);
            }
            k.addElement(value);
        }
        // Each value is wrapped as a bar close so SimpleMovingAverage can average it. Nulls stay null to
        // keep the gaps.
        Vector<OhlcPoint> barsK = new Vector<>(k.size());
        for (Double value : k) {
            OhlcPoint bar = value == null ? null : new OhlcPoint(0, 0, 0, 0, value, 0);
            barsK.add(bar);
        }
        // The slow %K pass is asked to start dSlowPeriod-1 bars before startIndex, and never below
        // 0, because the %D pass at startIndex averages dSlowPeriod of those values. Example:
        // startIndex 50 with dSlow 9 starts at 42.
        Result result = SimpleMovingAverage.computeSma(barsK, kSlowPeriod, Math.max(0, startIndex - dSlowPeriod + 1));
        Vector<Double> kSlow = result.series[0];
        Vector<OhlcPoint> barsKSlow = new Vector<>(kSlow.size());
        for (Double value : kSlow) {
            OhlcPoint bar = value == null ? null : new OhlcPoint(0, 0, 0, 0, value, 0);
            barsKSlow.add(bar);
        }
        result = SimpleMovingAverage.computeSma(barsKSlow, dSlowPeriod, startIndex);
        Vector<Double> dSlow = result.series[0];
        Result r = new Result();
        r.series = new Vector[]{
                kSlow,
                dSlow
        };
        return r;
    }

    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        // Parameters are indexed directly, so the color is applied only when all five are present.
        if (parameters != null && parameters.length >= 5) {
            setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[3].getColor());
        }
        super.drawAxes(canvas);
    }

    @Override
    protected synchronized void drawPriceLine(Canvas canvas) {
        super.drawPriceLine(canvas);
        if (dSeries != null) {
            // %D is drawn after the base line in parameter 4's color, or in chartLineColor without
            // parameters.
            drawLineSeries(canvas, dSeries, parameters != null && parameters.length >= 5 ? parameters[4].getColor().intValue() : chartLineColor);
        }
    }


    @Override
    protected boolean loadRange(int uptodate, int expectedChange) {
        boolean valuesChanged = super.loadRange(uptodate, expectedChange);
        if (dSeries != null) {
            // %D is loaded as well, with the last argument true only when %K reported no change;
            // the result is true if either series changed.
            valuesChanged |= loadVectorRange(dSeries, uptodate, expectedChange, !valuesChanged);
        }
        return valuesChanged;
    }

    @Override
    public void recalculate(int startIndex) {
        applyDecimalPattern();
        setOffset(getTotalPeriod());
        // Defaults of 14, 3 and 9 apply when there are no parameters, matching the no-argument
        // constructor.
        int kFastInterval = parameters != null ? parameters[0].getInterval() : 14;
        int kSlowInterval = parameters != null ? parameters[1].getInterval() : 3;
        int dSlowInterval = parameters != null ? parameters[2].getInterval() : 9;
        Result result = computeStochastic(getDataCopy(), kFastInterval, kSlowInterval, dSlowInterval, startIndex);
        Vector<Double> series;
        if (result != null && result.series.length > 0) {
            series = result.series[0];
            // Incremental path: values before startIndex are kept and the tail is replaced with
            // fresh ones. With no earlier series, or one shorter than startIndex, the whole new
            // series is taken instead.
            if (resultValues != null && startIndex > 0 && resultValues.size() >= startIndex) {
                while (resultValues.size() > startIndex) {
                    resultValues.remove(startIndex);
                }
                resultValues.addAll(series.subList(startIndex, series.size()));
            } else {
                resultValues = series;
            }
            series = result.series[1];
            if (dSeries != null && startIndex > 0 && dSeries.size() >= startIndex) {
                while (dSeries.size() > startIndex) {
                    dSeries.remove(startIndex);
                }
                dSeries.addAll(series.subList(startIndex, series.size()));
            } else {
                dSeries = series;
            }
        }
        // Each slow %K value, null included, is set with the timestamp of the bar at the same
        // index.
        if (resultValues != null) {
            for (int i = 0; i < resultValues.size(); i++) {
                setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
            }
        }
        if (dSeries != null) {
            // %D goes to the base class through addValues, apart from the per-index %K values.
            addValues(dSeries);
        }
    }

    @Override
    protected int getMinPeriod() {
        return 3;
    }

    @Override
    public String getFullName() {
        return "Slow Stochastic Oscillator - SSTO";
    }

    @Override
    public void clearValues() {
        // Both series are emptied and dropped, so the next recalculate adopts whole new series
        // instead of splicing.
        super.clearValues();
        if (resultValues != null) {
            resultValues.clear();
            resultValues = null;
        }
        if (dSeries != null) {
            dSeries.clear();
            dSeries = null;
        }
    }

    @Override
    public String getShortName() {
        return "SSTO";
    }

    @Override
    public String getLabel(int index) {
        StringBuilder sb = new StringBuilder(getShortName());
        int period = parameters != null ? parameters[0].getInterval() : 14;
        int period2 = parameters != null ? parameters[1].getInterval() : 3;
        int period3 = parameters != null ? parameters[2].getInterval() : 9;
        // The label lists the three intervals, then slow %K and %D at index when present, each
        // followed by a space.
        sb.append(": ").append(period).append(", ").append(period2).append(", ").append(period3).append(": ");
        if (resultValues != null && resultValues.size() > index) {
            Double v = resultValues.get(index);
            if (v != null) {
                sb.append(formatter.format(v)).append(' ');
            }
        }
        if (dSeries != null && dSeries.size() > index) {
            Double v = dSeries.get(index);
            if (v != null) {
                sb.append(formatter.format(v)).append(' ');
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
