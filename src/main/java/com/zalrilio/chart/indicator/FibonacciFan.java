/*
 * Draws a Fibonacci fan over a trend line. The fan is the trend line itself plus one line per
 * entry in fibRatios, each running from the start point to the end point's x, with its y pulled
 * back from the end toward the start by that fraction of the vertical span. The endpoints come
 * from the inherited start/end time and value, which are mapped to pixels through the chart. All
 * drawing is clipped to the plot area.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;

public class FibonacciFan extends TrendLine {
    /**
     * Each ratio is the fraction of the start-to-end pixel height by which a fan line's end is
     * moved back from endY toward startY.
     */
    private double[] fibRatios = { 0.382, 0.5, 0.618 };
    
    public FibonacciFan(SeriesBase chart) {
        super(chart);
    }

    protected void draw(Canvas canvas) {
        // Nothing is drawn until both endpoints have a time and a value.
        if (startTime == null || endTime == null || startValue == null ||
            endValue == null)
            return;

        startX = chart.getXForTime(startTime);
        startY = chart.valueToY(startValue);
        endX = chart.getXForTime(endTime);
        endY = chart.valueToY(endValue);

        // A time that the chart cannot place on the x axis yields a null x, and the whole fan is
        // skipped.
        if (startX == null || endX == null) return;

        // The save/restore pair keeps the clip rectangle below from leaking into later drawing on
        // this canvas.
        canvas.save();
        paint.setColor(color);
        int x1 = chart.originX,
            y1 = chart.originY,
            x2 = chart.originX + chart.areaWidth - chart.paddingRight,
                 y2 = chart.originY + chart.areaHeight;
        canvas.clipRect(x1, y1, x2, y2);
        canvas.drawLine(startX, startY, endX, endY, paint);

        float height = Math.abs(endY - startY);
        float d;

        for (int i = 0; i < fibRatios.length; i++) {
            // The offset always moves from endY toward startY and is truncated to whole pixels.
            // Example: startY 100, endY 300 gives height 200, so ratio 0.382 gives 300 - 76 = 224;
            // swapping the points gives 100 + 76 = 176.
            d = (((startY) > (endY)) ? endY + ((int)(height * fibRatios[i])) : endY - ((int)(height * fibRatios[i])));
            canvas.drawLine(startX, startY, endX, d, paint);
        }

        // mark both end points while the line is being dragged
        if (anchorState != Anchor.NONE) {
            float startX3 = (float)startX - 3,
                startX4 = (float)startX + 3,
                startY3 = (float)startY - 3,
                startY4 = (float)startY + 3;
            canvas.drawLine(startX3, startY3, startX4, startY3, paint);
            canvas.drawLine(startX3, startY4, startX4, startY4, paint);
            // This widens the vertical sides by one pixel so the square's bottom corners close.
            startY4++;
            canvas.drawLine(startX3, startY3, startX3, startY4, paint);
            canvas.drawLine(startX4, startY3, startX4, startY4, paint);
            float endX3 = (float)endX - 3,
                endX4 = (float)endX + 3,
                endY3 = (float)endY - 3,
                endY4 = (float)endY + 3;
            canvas.drawLine(endX3, endY3, endX4, endY3, paint);
            canvas.drawLine(endX3, endY4, endX4, endY4, paint);
            endY4++;
            canvas.drawLine(endX3, endY3, endX3, endY4, paint);
            canvas.drawLine(endX4, endY3, endX4, endY4, paint);
        }
        canvas.restore();
    }
}
