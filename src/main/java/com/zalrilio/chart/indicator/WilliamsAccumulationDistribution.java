/*
 * Computes Williams accumulation/distribution as a running total and draws it in a sub-chart in
 * parameter 0's color. Each bar adds close minus true low on an up close and close minus true high
 * on a down close, and nothing when the close is unchanged. The true low and true high also take
 * in the previous close. recalculate resumes the total from the stored value just before
 * startIndex when it can, and otherwise restarts from zero at bar 0.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class WilliamsAccumulationDistribution extends Indicator {

    public WilliamsAccumulationDistribution() {
        this(new Param[]{
                new Param("WAD Color", Param.ParamType.COLOR, Color.RED),
        });
    }

    public WilliamsAccumulationDistribution(Param[] parameters) {
        super(parameters);
    }

    /**
     * prevValue is the total before startIndex. Bar 0 has no previous close, so it and every slot
     * before startIndex stay null.
     */
    public static Result computeWilliamsAd(Vector<OhlcPoint> data, int startIndex, double prevValue) {
        int size = data.size();
        if (size == 0) {
            return null;
        }
        Vector<Double> ad = new Vector<>();
        ad.setSize(size);
        int i0 = Math.max(1, startIndex);
        for (int i = i0; i < size; i++) {
            OhlcPoint bar0 = data.elementAt(i - 1);
            OhlcPoint bar = data.elementAt(i);
            // A null bar gives a null slot, but the running total carries over unchanged to the
            // next bar.
            if (bar0 == null || bar == null) {
                ad.setElementAt(null, i);
                continue;
            }
            double tl = Math.min(bar0.close, bar.low);
            double th = Math.max(bar0.close, bar.high);
            // Example: previous close 10, low 10.5, high 12 and close 11.5 give a true low of 10,
            // an up close, so 1.5 is added.
            double pm = bar.close > bar0.close ? bar.close - tl : bar.close < bar0.close ? bar.close - th : 0;
            prevValue += pm;
            ad.setElementAt(prevValue, i);
        }

        Result r = new Result();
        r.series = new Vector[]{
                ad
        };
        return r;
    }

    @Override
    protected synchronized void drawAxes(Canvas canvas) {
        if (parameters != null && parameters.length >= 1) {
            setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[0].getColor());
        }
        super.drawAxes(canvas);
    }

    @Override
    public void recalculate(int startIndex) {
        applyDecimalPattern();
        setOffset(getTotalPeriod());
        double prevValue = 0;
        // Resuming needs a stored non-null value at startIndex-1. A null there, a missing or
        // too-short series, or startIndex 0 all force a full recompute from zero.
        if (startIndex > 0 && this.resultValues != null && this.resultValues.size() >= startIndex) {
            Double d = this.resultValues.get(startIndex - 1);
            if (d == null) {
                startIndex = 0;
            } else {
                prevValue = d;
            }
        } else {
            startIndex = 0;
        }
        Result result = computeWilliamsAd(getDataCopy(), startIndex, prevValue);
        if (result != null && result.series.length > 0) {
            Vector<Double> series = result.series[0];
            // startIndex was reset to 0 unless a valid stored total exists, so the splice runs
            // only when resuming.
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
        for (int i = 0; i < this.resultValues.size(); i++) {
            // Every value, null included, is set with the timestamp of the bar at the same index.
            super.setValue(i, resultValues.get(i), getDataCopy().get(i).timestamp);
        }
    }

    @Override
    protected int getMinPeriod() {
        return 0;
    }

    @Override
    public String getFullName() {
        return "Williams Accumulation Distribution - WAD";
    }

    @Override
    public void clearValues() {
        // Dropping the series makes the next recalculate start the total again from zero.
        super.clearValues();
        if (resultValues != null) {
            resultValues.clear();
        }
        this.resultValues = null;
    }

    @Override
    public String getShortName() {
        return "WAD";
    }

    @Override
    public String getLabel(int index) {
        StringBuilder sb = new StringBuilder(getShortName());
        // The label has no interval, only the value at index if there is one.
        sb.append(": ");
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
        return true;
    }
}
