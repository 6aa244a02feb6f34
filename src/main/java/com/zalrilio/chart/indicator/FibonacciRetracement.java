/*
 * Draws a Fibonacci retracement over a chart as a kind of TrendLine. The start and end points,
 * held as time and value, are mapped to pixels through the chart. A diagonal line, a horizontal
 * line per level and a percentage label per level are then painted inside the plot clip. Small
 * squares mark both endpoints whenever an anchor state is set. The reversed flag stretches each
 * level line to the right edge of the plot area and aligns the labels there.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Rect;

public class FibonacciRetracement extends TrendLine {

    /**
     * Fractions of the vertical span between the two points; 0 and 1 fall on the endpoints
     * themselves.
     */
    private double[] levels = {0.00, 0.236, 0.382, 0.500, 0.618, 1.00};
    private boolean reversed;

    public FibonacciRetracement(SeriesBase chart) {
        this(chart, false);
    }

    public FibonacciRetracement(SeriesBase chart, boolean reversed) {
        super(chart);
        this.reversed = reversed;
    }

    @Override
    protected void draw(Canvas canvas) {
        if (startTime == null || endTime == null || startValue == null || endValue == null) {
            return;
        }
        startX = chart.getXForTime(startTime);
        startY = chart.valueToY(startValue);
        endX = chart.getXForTime(endTime);
        endY = chart.valueToY(endValue);
        // When either time maps to no x position, nothing is drawn.
        if (startX == null || endX == null) {
            return;
        }
        canvas.save();
        paint.setColor(color);
        // Clips to the plot rectangle less the right padding; restore() at the end undoes both the
        // clip and the state saved here.
        canvas.clipRect(chart.originX, chart.originY, chart.originX + chart.areaWidth - chart.paddingRight, chart.originY + chart.areaHeight);
        canvas.drawLine(startX, startY, endX, endY, paint);
        float x1 = Math.min(startX, endX);
        float y1 = Math.min(startY, endY);
        float x2 = Math.max(startX, endX);
        float y2 = Math.max(startY, endY);
        float dy = y2 - y1;
        Rect r = new Rect();
        // When the end is lower on screen (larger y), levels are measured up from the bottom y2;
        // otherwise the list is walked backward and measured down from y1. Example: y1=100, y2=300
        // and level 0.382 with ok give top = 300 - 200*0.382 = 223.6.
        boolean ok = endY >= startY;
        for (int i = 0; i < levels.length; i++) {
            double level = ok ? levels[i] : levels[levels.length - i - 1];
            float top = (float) (ok ? y2 - dy * level : y1 + dy * level);
            canvas.drawLine(x1, top, x2, top, paint);
            // label is the level as a percentage, with one decimal only when needed
            double f = level * 1e3;
            String key;
            if (f % 10 == 0) {
                key =  String.valueOf((int) Math.round(f) / 10);
            } else {
                key =  String.valueOf((double) Math.round(f) / 10);
            }
            paint.getTextBounds(key, 0, key.length(), r);
            int width = r.right - r.left;
            float textLeft = x2;
            // In reversed mode each level line runs on to paddingLeft + plotWidth + 1, and the
            // label is right-aligned there instead of at x2.
            if (reversed) {
                canvas.drawLine(x1, top, chart.paddingLeft + chart.plotWidth + 1, top, paint);
                if (x2 >= x1) {
                    textLeft = chart.paddingLeft + chart.plotWidth + 1 - width;
                }
            } else {
                canvas.drawLine(x1, top, x2, top, paint);
                if (x2 >= x1) {
                    textLeft = x2 - width;
                }
            }
            // The text baseline sits one pixel above its level line.
            canvas.drawText(key, textLeft, top - 1, paint);
        }
        // A 6-pixel square is outlined around each endpoint whenever anchorState is not NONE.
        if (anchorState != TrendLine.Anchor.NONE) {
            canvas.drawLine(startX - 3, startY - 3, startX + 3, startY - 3, paint);
            canvas.drawLine(startX - 3, startY + 3, startX + 3, startY + 3, paint);
            canvas.drawLine(startX - 3, startY - 3, startX - 3, startY + 4, paint);
            canvas.drawLine(startX + 3, startY - 3, startX + 3, startY + 4, paint);
            canvas.drawLine(endX - 3, endY - 3, endX + 3, endY - 3, paint);
            canvas.drawLine(endX - 3, endY + 3, endX + 3, endY + 3, paint);
            canvas.drawLine(endX - 3, endY - 3, endX - 3, endY + 4, paint);
            canvas.drawLine(endX + 3, endY - 3, endX + 3, endY + 4, paint);
        }
        canvas.restore();
    }
}
