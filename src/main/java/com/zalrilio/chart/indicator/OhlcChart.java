package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * <p>The OHLCChart class defines the logic for the high-open-low-close (OHLC)
 * price chart. It extends the PriceChart class.</p>
 *
 * @see PriceChart
 */
public class OhlcChart extends PriceChart {
  /**
   * The color which will be used to represent the candle if the closing price
   * has increased.
   */
  protected int upColor2 = Color.GREEN;

  /**
   * The color which will be used to represent the candle if the closing price
   * has decreased.
   */
  protected int downColor2 = Color.RED;
  
  /**
   * Create a new OHLCChart object.
   */
  protected OhlcChart() {
    // No state of its own to set up; all chart geometry and colors come from PriceChart.
    super();
  }

  /**
   * <p>Draw the horizontal axes in a subclass-specific fashion.
   * This method will be quite different for each subclass: draw the numeric
   * values on the Y axis, the time values on the X axis, the grid lines, etc.
   * </p>
   * <p>This method is defined as <code>synchronized</code>, to ensure that
   * other threads can not modify the values of the variables used in this
   * method while the axes are being drawn.</p>
   *
   * @param canvas a Canvas object on which the axes will be drawn.
   */
  @Override
  protected synchronized void drawAxes(Canvas canvas) {
    double maxOverall = getMaxOverall();
    double minOverall = getMinOverall();

    double diff = maxOverall - minOverall;
    // Pixels per price unit, e.g. a plot 300 px high over a range of 1.5 gives 200 px per unit.
    double unit = plotHeight / diff;

    int startIndex = getStartIndex();
    int endIndex = getEndIndex();    
    // An index of -1 means the whole data range on that side.
    if (startIndex == -1)
      startIndex = 0;
    if (endIndex == -1)
      endIndex = values.size() - 1;
    
    // if there is insufficient data, exit
    if (!(startIndex < values.size() && endIndex < values.size())) {
      return;
    }

    // Draw the vertical axis line in the desired color.
    int yAxisX = originX;
    int xAxisX = originX + areaWidth - paddingRight;

    int yAxisY = originY;
    int xAxisY = originY + areaHeight;

    paint.setColor(axisColor);

    // The four lines outline the plot area; the +1 on each end reaches the corner pixel, so the
    // outline is closed.
    canvas.drawLine(yAxisX, yAxisY, yAxisX, xAxisY + 1, paint);
    canvas.drawLine(xAxisX, yAxisY, xAxisX, xAxisY + 1, paint);
    canvas.drawLine(yAxisX, yAxisY, xAxisX + 1, yAxisY, paint);
    canvas.drawLine(yAxisX, xAxisY, xAxisX + 1, xAxisY, paint);

    // If there are currently any chart values, draw appropriate labels on
    // the Y-axis as values.
    if (values.size() > 0 && isStepped()) {
      paint.setColor(labelColor);

      // Determine how many labels can be legibly placed in the space
      // allocated to the graph, based on the text height.
      int labels = plotHeight / (textHeight * 3);

      // Number of smallest-decimal steps in the range, rounded down, e.g. a range of 0.0123 with
      // offset 4 gives 123. Labels are capped at this so no step is finer than the last shown
      // digit.
      int requested = (int) Math.round(diff / Math.pow(10, -getOffset()) - 0.5);
      if (requested < labels)
        labels = requested;

      double yValue = minOverall;

      // Determine each Y value on the vertical axis.
      double step = diff / labels;
      // Draws labels + 1 ticks, from minOverall upward in equal steps.
      for (int k = 0; k <= labels; k++) {
        // Screen y grows downward, so larger values sit nearer the top of the plot.
        float y = (float) (originOffsetY + plotHeight - (yValue - minOverall) * unit);
        canvas.drawLine(xAxisX, y, xAxisX + 5, y, paint);
        // Anti-aliasing is turned on only for text, so ticks and grid lines stay one pixel sharp.
        paint.setAntiAlias(true);
        // The label text is mapped back from the screen position, and it is centered vertically on
        // the tick.
        canvas.drawText(valueFormat.format(yToValue(y)), xAxisX + 7, y + textHeight / 2, paint);
        paint.setAntiAlias(false);

        if (isHidden()) {
          paint.setColor(gridColor);
          canvas.drawLine(yAxisX + 1, y, xAxisX, y, paint);
          // Grid and labels share one Paint, so the label color must be restored before the next
          // tick.
          paint.setColor(labelColor);
        }

        yValue += step;
      }
    }
    if (highlightValue != null) {
      // The highlight is drawn only when its value lies within the plotted range.
      if (highlightValue >= minOverall && highlightValue <= maxOverall) {
        drawHighlight(canvas, xAxisX, highlightValue);
      }
    }
  }

  /**
   * <p>Draw the price line. When the bars are wide enough, each entry is
   * drawn as a candle: a line from the high to the low price and a body
   * between the opening and closing price. Otherwise only the line from the
   * high to the low price is drawn.</p>
   * <p>This method is defined as <code>synchronized</code>, to ensure that
   * other threads can not modify the values of the variables used in this
   * method while the axes are being drawn.</p>
   *
   * @param canvas a Canvas object on which the chart is to be drawn.
   */
  @Override
  protected synchronized void drawPriceLine(Canvas canvas) {
    int startIndex = getStartIndex();
    int endIndex = getEndIndex();
    if (startIndex == -1)
      startIndex = 0;
    if (endIndex == -1)
      endIndex = values.size() - 1;
    if (!(startIndex < values.size() && endIndex < values.size())) {
      return;
    }

    if (values.size() <= 0) {
      return;
    }

    double maxOverall = getMaxOverall();
    double minOverall = getMinOverall();

    double ydiff = maxOverall - minOverall;
    double yunit = (double) plotHeight / ydiff;

    float xstart = paddingLeft;
    // Width per entry, e.g. 400 px for 100 entries gives 4 px.
    float xunit = (float) plotWidth / ((endIndex - startIndex + 1) * 1.0f);

    float lastX = -1.0f;
    boolean drawDetails = false;
    // Candle bodies are drawn only when each entry gets more than 4 px; narrower entries get just
    // a high-low line.
    if (xunit > 4.0f)
      drawDetails = true;

    int currentIndex = 0;

    for (int i = startIndex; i <= endIndex; i++, currentIndex++) {
      float xcurr = xstart + currentIndex * xunit;

      // An entry that would start at or left of the last drawn one is skipped, so bars never
      // overlap.
      if (xcurr <= lastX)
        continue;

      if (drawDetails) {
        // A null entry leaves a gap and does not move lastX.
        Double[] drumValues = values.get(i);
        if (drumValues == null) {
          continue;
        }

        // Each entry holds open, high, low, close in that order.
        double openValue = drumValues[0].doubleValue();
        double highValue = drumValues[1].doubleValue();
        double lowValue = drumValues[2].doubleValue();
        double closeValue = drumValues[3].doubleValue();

        // Calculate the vertical screen position for each value.
        float yopen = (float) (originOffsetY + plotHeight - (openValue - minOverall) * yunit);
        float yhigh = (float) (originOffsetY + plotHeight - (highValue - minOverall) * yunit);
        float ylow = (float) (originOffsetY + plotHeight - (lowValue - minOverall) * yunit);
        float yclose = (float) (originOffsetY + plotHeight - (closeValue - minOverall) * yunit);

        // Right edge of the body, leaving one pixel between neighbors, e.g. 10 px per entry gives
        // a body 9 px wide.
        float xcur2 = xcurr + (xunit - 1);

        float xhalf = xcurr + (xunit - 1) / 2;

        // Draw the high-low line in the middle and the open-close body,
        // colored by whether the price has increased or decreased. A body
        // thinner than one pixel is drawn as a line.
        if (closeValue >= openValue) {
          paint.setColor(upColor2);

          // The +1 makes the line include the low pixel itself.
          canvas.drawLine(xhalf, yhigh, xhalf, ylow + 1, paint);

          // For a rising entry the close is drawn above the open, so yopen - yclose is the body
          // height in pixels.
          if (yopen - yclose < 1.0f)
            canvas.drawLine(xcurr, yclose, xcur2, yclose, paint);
          else
            canvas.drawRect(xcurr, yclose, xcur2, yopen + 1, paint);
        } else {
          paint.setColor(downColor2);

          canvas.drawLine(xhalf, ylow, xhalf, yhigh, paint);

          if (yclose - yopen < 1.0f)
            canvas.drawLine(xcurr, yclose, xcur2, yclose, paint);
          else
            canvas.drawRect(xcurr, yopen, xcur2, yclose + 1, paint);
        }

      } else {

        Double[] drumValues = values.get(i);
        if (drumValues == null) {
          continue;
        }

        double openValue = drumValues[0].doubleValue();
        double highValue = drumValues[1].doubleValue();
        double lowValue = drumValues[2].doubleValue();
        double closeValue = drumValues[3].doubleValue();

        // Calculate the vertical screen position for the high and low values.
        float yhigh = (float) (originOffsetY + plotHeight - (highValue - minOverall) * yunit);
        float ylow = (float) (originOffsetY + plotHeight - (lowValue - minOverall) * yunit);

        if (closeValue >= openValue)
          paint.setColor(upColor2);
        else
          paint.setColor(downColor2);

        // In narrow mode the line is drawn at the entry's left edge.
        canvas.drawLine(xcurr, yhigh, xcurr, ylow + 1, paint);
      }

      lastX = xcurr;
    }
  }
}
