/*
 * Computes a linearly weighted moving average of closes and draws it on the main chart in
 * parameter 1's color. Within each window the newest close has a weight equal to the interval,
 * each older bar one less, and the sum is divided by the total of the weights. recalculate splices
 * the fresh tail from startIndex into resultValues. It then passes every value with its bar's
 * timestamp to the base class.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class WeightedMovingAverage extends Indicator {

    public WeightedMovingAverage() {
        this(new Param[]{
                new Param("WMA Interval", Param.ParamType.INTERVAL, 10),
                new Param("WMA Color", Param.ParamType.COLOR, Color.RED),
        });
    }

    public WeightedMovingAverage(Param[] parameters) {
        super(parameters);
    }

    /**
     * Returns null for empty data. Otherwise it returns one series as long as data, null before
     * startIndex, in the first userPeriod-1 slots, and wherever the window holds a null bar.
     */
    public static Result computeWma(Vector<OhlcPoint> data, int userPeriod, int startIndex) {
        int size = data.size();
        if (size == 0) {
            return null;
        }
        Vector<Double> wma = new Vector<>();
        wma.setSize(size);
        double d = 0;
        // The divisor is 1+2+...+userPeriod; for 10 it is 55.
        for (int i = 1; i <= userPeriod; i++) d += i;
        for (int i = startIndex; i < size; i++) {
            // Without a full window, i - j below would go negative.
            if (i < userPeriod - 1) continue;
            double sm = 0;
            boolean ok = true;
            for (int j = 0; j < userPeriod; j++) {
                OhlcPoint bar = data.elementAt(i - j);
                if (bar == null) {
                    ok = false;
                    break;
                }
                // Example with period 3 and closes 10, 11, 12 from oldest to newest: (12×3 + 11×2
                // + 10×1) / 6 = 68/6 ≈ 11.33.
                sm += (bar.close * (userPeriod - j));
            }
            if (!ok) {
                wma.setElementAt(null, i);
                continue;
            }
            wma.setElementAt(sm / d, i);
        }
        Result r = new Result();
        r.series = new Vector[]{
                wma
        };
        return r;
    }

    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        if (parameters != null && parameters.length >= 2) {
            setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[1].getColor());
        }
        super.drawAxes(canvas);
    }

    @Override
    public void recalculate(int startIndex) {
        applyDecimalPattern();
        setOffset(getTotalPeriod());
        int period = parameters != null ? parameters[0].getInterval() : 10;
        Result result = computeWma(getDataCopy(), period, startIndex);
        if (result != null && result.series.length > 0) {
            Vector<Double> series = result.series[0];
            // Values before startIndex are kept and the tail is replaced. With no earlier series,
            // or one shorter than startIndex, the new series is adopted whole, nulls before
            // startIndex included.
            if (this.resultValues != null && startIndex > 0 && this.resultValues.size() >= startIndex) {
                while (resultValues.size() > startIndex) {
                    this.resultValues.removeElementAt(startIndex);
                }
                resultValues.addAll(series.subList(startIndex, series.size()));
            } else {
                this.resultValues = series;
            }
        }
        if (this.resultValues == null) {
            return;
        }
        // Every value, null included, is set with the timestamp of the bar at the same index.
        for (int i = 0; i < this.resultValues.size(); i++) {
            super.setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
        }
    }

    @Override
    protected int getMinPeriod() {
        return 1;
    }

    @Override
    public String getFullName() {
        return "Weighted Moving Average - WMA";
    }

    @Override
    public void clearValues() {
        // Dropping the series forces the next recalculate to take a full new series instead of
        // splicing.
        super.clearValues();
        if (resultValues != null) {
            resultValues.clear();
        }
        this.resultValues = null;
    }

    @Override
    public String getShortName() {
        return "WMA";
    }

    @Override
    public String getLabel(int index) {
        StringBuilder sb = new StringBuilder(getShortName());
        int period = parameters != null ? parameters[0].getInterval() : 10;
        // The label shows the interval, then the value at index if there is one.
        sb.append(": ").append(period).append(": ");
        if (resultValues != null && resultValues.size() > index) {
            Double v = resultValues.get(index);
            if (v != null) {
                sb.append(formatter.format(v));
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
        return false;
    }

}
