/*
 * Computes a weighted close per bar, (high + low + close × weight) / (2 + weight), and draws it on
 * the main chart in parameter 1's color. recalculate runs the static computation from startIndex
 * on a copy of the data and splices the new tail into resultValues. It then passes every value
 * with its bar's timestamp to the base class.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class WeightedClose extends Indicator {

    public WeightedClose() {
        this(new Param[]{
                new Param("WC Weight", Param.ParamType.INTERVAL, 2),
                new Param("WC Color", Param.ParamType.COLOR, Color.RED),
        });
    }

    public WeightedClose(Param[] parameters) {
        super(parameters);
    }

    /**
     * Returns null for empty data; otherwise one series as long as data, with the slots before
     * startIndex left null.
     */
    public static Result computeWeightedClose(Vector<OhlcPoint> data, int weight, int startIndex) {
        int size = data.size();
        if (size == 0) {
            return null;
        }
        Vector<Double> wc = new Vector<>();
        wc.setSize(size);
        for (int i = startIndex; i < size; i++) {
            OhlcPoint bar = data.elementAt(i);
            if (bar == null) {
                wc.setElementAt(null, i);
                continue;
            }
            // Example: high 12, low 8, close 11 and weight 2 give (12 + 8 + 22) / 4 = 10.5. A
            // weight of 0 reduces it to the high-low midpoint.
            Double z = (bar.high + bar.low + bar.close * weight) / (2 + weight);
            wc.setElementAt(z, i);
        }
        Result r = new Result();
        r.series = new Vector[]{
                wc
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
        int period = parameters != null ? parameters[0].getInterval() : 2;
        Result result = computeWeightedClose(getDataCopy(), period, startIndex);
        if (result != null && result.series.length > 0) {
            Vector<Double> series = result.series[0];
            // Values before startIndex are kept and the new ones from startIndex are appended.
            // With no earlier series, or one shorter than startIndex, the new series replaces it,
            // and that series is null before startIndex whenever startIndex > 0.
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
        return "Weighted Close - WC";
    }

    @Override
    public void clearValues() {
        // Dropping the series makes the next recalculate adopt a full new series rather than
        // splice.
        super.clearValues();
        if (resultValues != null) {
            resultValues.clear();
        }
        this.resultValues = null;
    }

    @Override
    public String getShortName() {
        return "WC";
    }

    @Override
    public String getLabel(int index) {
        StringBuilder sb = new StringBuilder(getShortName());
        int period = parameters != null ? parameters[0].getInterval() : 2;
        // The label shows the weight, then the value at index if there is one.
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
