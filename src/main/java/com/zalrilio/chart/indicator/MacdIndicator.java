package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * <p>Calculate and plot MACD (Moving Average Convergence/Divergence) values.
 * This is calculated by subtracting a 26 period exponential average from a
 * 12 period exponential average, then plotting a 9 period signal line.</p>
 *
 */
public class MacdIndicator extends Indicator {

  /**
   * The signal line values.
   */
  private Vector<Double> signalLine;

  /**
   * The histogram values.
   */
  private Vector<Double> histogram;

  /**
   * Create a MacdIndicator object with default period intervals. To change
   * the period intervals, use the constructor taking an array of
   * Param objects.
   */
  public MacdIndicator() {
    // Parameter order matters: indices 0 to 2 are the short, long and signal intervals, and 3 to 5
    // are the histogram, MACD and signal colors. The other methods read them by index.
    this(new Param[] {
    new Param("MACD Short-Interval", Param.ParamType.INTERVAL, Integer.valueOf(12)),
        new Param("MACD Long-Interval", Param.ParamType.INTERVAL, Integer.valueOf(26)),
        new Param("MACD Signal-Interval", Param.ParamType.INTERVAL, Integer.valueOf(9)),
        new Param("Histogram Color", Param.ParamType.COLOR, Integer.valueOf(Color.GRAY)),
        new Param("MACD Color", Param.ParamType.COLOR, Integer.valueOf(Color.RED)),
        new Param("Signal Color", Param.ParamType.COLOR, Integer.valueOf(Color.BLUE))
    });
  }

  /**
   * Create a MacdIndicator object and assign it user-defined parameter
   * values.
   *
   * @param parameters list of Param objects with appropriate
   * period intervals.
   *
   * @see Param
   */
  public MacdIndicator(Param[] parameters) {
    super(parameters);
  }

  /**
   * Calculate the MACD, signal line, and histogram values for a list of OHLC
   * values.
   *
   * @param ohlcValues the list of OHLC values to calculate.
   * @param shortPeriod the number of periods to use for the short exponential
   * moving average.
   * @param longPeriod the number of periods to use for the long exponential
   * average.
   * @param signalPeriod the number of periods to use for the MACD signal line.
   * @param startIndex the starting index; not used by the calculation.
   *
   * @return Result containing three series of values (MACD,
   * signal, and histogram). Null if no input values are supplied.
   */
  public static Result computeMacd(Vector<OhlcPoint> ohlcValues, int shortPeriod,
      int longPeriod, int signalPeriod, int startIndex) {
    // Null only for empty input; ohlcValues must not be null.
    int size = ohlcValues.size();
    if (size == 0)
      return null;

    Vector<Double> macdValues = new Vector<Double>();
    // Padded with nulls so set(i, ...) works at every index.
    macdValues.setSize(size);

    Vector<Double> histValues = new Vector<Double>();
    histValues.setSize(size);

    Result shortResult = ExponentialMovingAverage.calculate(ohlcValues, shortPeriod, 0, -1.0);
    Vector<Double> shortAverages = shortResult.series[0];

    Result longResult = ExponentialMovingAverage.calculate(ohlcValues, longPeriod, 0, -1.0);
    Vector<Double> longAverages = longResult.series[0];

    // Each MACD value is null wherever either average is null, and otherwise the rounded
    // difference between the short and long averages.
    for (int i = 0; i < shortAverages.size(); i++) {
      Double shortValue = shortAverages.get(i);
      Double longValue = longAverages.get(i);

      if (shortValue == null || longValue == null)
        macdValues.set(i, null);
      else {
        double diff = shortValue.doubleValue() - longValue.doubleValue();
        macdValues.set(i, roundPrecision(diff));
      }
    }

    // Missing MACD values count as zero for the signal line.
    Vector<Double> macdValues2 = new Vector<Double>();
    // Nulls become 0 so the smoothing input is as long as macdValues, keeping the signal aligned
    // index for index.
    for (Double d : macdValues)
      macdValues2.add(Double.valueOf(d == null ? 0 : d.doubleValue()));

    Vector<Double> signal = ExponentialMovingAverage.smoothSeries(macdValues2, signalPeriod);

    for (int i = 0; i < signal.size(); i++) {
      Double macdValue = macdValues.get(i);
      Double signalValue = signal.get(i);

      // Histogram is MACD minus signal, e.g. 0.5 - 0.3 = 0.2. It is null where either is null.
      if (macdValue == null || signalValue == null)
        histValues.set(i, null);
      else {
        double diff = macdValue.doubleValue() - signalValue.doubleValue();
        histValues.set(i, roundPrecision(diff));
      }
    }

    Result result = new Result();
    // The order MACD, signal, histogram is relied on by recalculate.
    result.series = new Vector[] {
        macdValues, signal, histValues
    };
    return result;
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
    // The MACD line color from parameters[4] must be set before the base class draws.
    if (parameters != null && parameters.length >= 6)
      this.setElementColor(ChartRenderer.ChartElement.CHARTLINE, parameters[4].getColor());
    super.drawAxes(canvas);
  }

  /**
   * Draw the MACD, signal line, and histogram depending on the parameter
   * values defined by the chart setup.
   * 
   * @param canvas the canvas on which the chart will be drawn.
   */
  @Override
  protected synchronized void drawPriceLine(Canvas canvas) {
    // The main series is drawn first, then the signal line, then the histogram on top.
    super.drawPriceLine(canvas);

    if (signalLine != null) {
      int signalColor = chartLineColor;
      // Colors fall back to the chart line color when fewer than six parameters are set.
      if (parameters != null && parameters.length >= 6)
        signalColor = parameters[5].getColor().intValue();
      drawLineSeries(canvas, signalLine, signalColor);
    }

    if (histogram != null) {
      int histogramColor = chartLineColor;
      if (parameters != null && parameters.length >= 6)
        histogramColor = parameters[3].getColor().intValue();
      drawHistogram(canvas, histogram, histogramColor);
    }
  }

  /**
   * Set the visible portion of the financial chart to the values associated
   * with the specified indices, for the MACD, signal line, and histogram.
   *
   * @param startIndex the starting index of the visible range, or -1 for full
   * chart range.
   * @param endIndex the ending index of the visible range, or -1 for full chart
   * range.
   *
   * @return true if the range has been changed.
   */
  @Override
  protected boolean loadRange(int startIndex, int endIndex) {
    boolean changed = super.loadRange(startIndex, endIndex);

    // Every series is loaded even after an earlier one changed; the last argument is true only
    // while no earlier series has reported a change.
    changed |= (signalLine != null) ? loadVectorRange(signalLine, startIndex, endIndex, !changed)
        : false;
    changed |= (histogram != null) ? loadVectorRange(histogram, startIndex, endIndex, !changed)
        : false;
    return changed;
  }

  /**
   * Initiate a recalculation of the MACD, signal line,
   * and histogram, according to the setup parameters.
   *
   * @param startIndex position in the chart history where the
   * recalculation should begin.
   */
  @Override
  public void recalculate(int startIndex) {
    applyDecimalPattern();
    setOffset(getTotalPeriod());

    // Defaults 12, 26 and 9 apply only without parameters. With parameters, at least three entries
    // are required.
    int shortPeriod = 12;
    if (parameters != null)
      shortPeriod = parameters[0].getInterval().intValue();

    int longPeriod = 26;
    if (parameters != null)
      longPeriod = parameters[1].getInterval().intValue();

    int signalPeriod = 9;
    if (parameters != null)
      signalPeriod = parameters[2].getInterval().intValue();

    // The whole series is recomputed from the full data copy every time; startIndex only decides
    // how much is replaced below.
    Result ur = computeMacd(getDataCopy(), shortPeriod, longPeriod, signalPeriod,
        startIndex);

    if (ur != null && ur.series.length > 0) {
      Vector<Double> macd = ur.series[0];
      Vector<Double> signal = ur.series[1];
      Vector<Double> hist = ur.series[2];

      // Results are replaced wholesale when there are none yet, startIndex is 0 or less, or the
      // old results are shorter than startIndex. Otherwise entries before startIndex are kept and
      // the rest are replaced, e.g. 100 old values with startIndex 95 drop 5 and append
      // macd[95..].
      if (resultValues == null || startIndex <= 0 || resultValues.size() < startIndex) {
        resultValues = macd;
        signalLine = signal;
        histogram = hist;
      } else {
        while (resultValues.size() > startIndex)
          resultValues.remove(startIndex);
        resultValues.addAll(macd.subList(startIndex, macd.size()));

        while (signalLine.size() > startIndex)
          signalLine.remove(startIndex);
        signalLine.addAll(signal.subList(startIndex, signal.size()));

        while (histogram.size() > startIndex)
          histogram.remove(startIndex);
        histogram.addAll(hist.subList(startIndex, hist.size()));
      }
    }

    if (resultValues != null) {
      for (int i = 0; i < resultValues.size(); i++) {
        Double value = (Double) resultValues.get(i);
        // The timestamp comes from the data entry at the same index, so the data must be at least
        // as long as resultValues.
        OhlcPoint ohlc = getDataCopy().get(i);
        setValue(i, value, ohlc.timestamp);
      }
    }

    // The signal line and histogram are added after the main series values.
    if (signalLine != null)
      addValues(signalLine);
    if (histogram != null)
      addValues(histogram);
  }

  /**
   * Return the minimum period for the indicator.
   *
   * @return the minimum period for the indicator.
   */
  @Override
  protected int getMinPeriod() {
    return 1;
  }

  /**
   * Return the full name of the indicator.
   *
   * @return the name of the indicator: "MACD".
   */
  @Override
  public String getFullName() {
    return "MACD";
  }

  /**
   * Return true, as MACD is drawn in its own sub-chart.
   *
   * @return true.
   */
  @Override
  public boolean isSubChart() {
    return true;
  }

  /**
   * Flag to denote whether the indicator has a fixed period.
   *
   * @return false.
   */
  @Override
  protected boolean hasFixedPeriod() {
    return false;
  }

  /**
   * Remove all MACD, signal line, and histogram values from the
   * indicator.
   */
  @Override
  public void clearValues() {
    super.clearValues();
    Indicator.clearVector(resultValues);
    Indicator.clearVector(signalLine);
    Indicator.clearVector(histogram);
  }

  /**
   * Return the abbreviated name for the indicator. The short name for
   * the MACD indicator is "MACD". (The values are calculated from exponential
   * moving averages.)
   *
   * @return the string "MACD".
   */
  @Override
  public String getShortName() {
    return "MACD";
  }

  /**
   * Return a string describing the indicator and its values at the
   * specified index. This is used to describe the indicator in a
   * chart legend. Since the MACD indicator has three series (macd,
   * signal, and histogram), each series is appended to the string.
   *
   * @param currentIndex the index where the values are to be calculated
   * for the string.
   *
   * @return the formatted string, e.g. "MACD: 12, 26, 9: ..."
   */
  @Override
  public String getLabel(int currentIndex) {
    StringBuilder sb = new StringBuilder(getShortName());

    int shortPeriod = 12;
    if (parameters != null)
      shortPeriod = parameters[0].getInterval().intValue();

    int longPeriod = 26;
    if (parameters != null)
      longPeriod = parameters[1].getInterval().intValue();

    int signalPeriod = 9;
    if (parameters != null)
      signalPeriod = parameters[2].getInterval().intValue();

    sb.append(": ");
    sb.append(shortPeriod);
    sb.append(", ");
    sb.append(longPeriod);
    sb.append(", ");
    sb.append(signalPeriod);
    sb.append(": ");

    // A series is appended only when the index is in range and its value is non-null, so missing
    // values are left out rather than shown as blanks.
    if (resultValues != null && resultValues.size() > currentIndex) {
      Double v = (Double) resultValues.get(currentIndex);
      if (v != null) {
        sb.append(formatter.format(v.doubleValue()));
        sb.append(' ');
      }
    }

    if (signalLine != null && signalLine.size() > currentIndex) {
      Double v = signalLine.get(currentIndex);
      if (v != null) {
        sb.append(formatter.format(v.doubleValue()));
        sb.append(' ');
      }
    }

    if (histogram != null && histogram.size() > currentIndex) {
      Double v = histogram.get(currentIndex);
      if (v != null) {
        sb.append(formatter.format(v.doubleValue()));
        sb.append(' ');
      }
    }

    return sb.toString();
  }
}
