/*
 * Checks each chart study's static compute method against series worked out by hand from one fixed
 * table of bars. Each test builds a Vector of OhlcPoint with bars(n), calls one study, and
 * compares the returned Result's series with assertSeries, where a null entry means the study
 * gives no value at that bar. Expected numbers are written as fractions so each can be traced back
 * to the bar table in the class comment. Ichimoku also has one of its signals checked.
 */
package com.zalrilio.chart.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * The 23 studies against values worked out by hand from eight bars (the first six unless said):
 * <pre>
 * bar    0  1  2  3  4  5  6  7
 * high  12 14 13 16 17 15 13 12
 * low    9 10 10 11 13 12 10  9
 * close 11 13 12 15 14 13 11 10
 * </pre>
 * Ranges high-low: 3 4 3 5 4 3. Close changes: +2 -1 +3 -1 -1.
 */
public class IndicatorTest {

	/**
	 * Each row is open, high, low, close for one bar, passed to OhlcPoint in that order after the
	 * time; the hand-worked values in the comments use only high, low and close.
	 */
	private static final double[][] OHLC = {
		{10, 12, 9, 11}, {11, 14, 10, 13}, {13, 13, 10, 12}, {12, 16, 11, 15},
		{15, 17, 13, 14}, {14, 15, 12, 13}, {12, 13, 10, 11}, {11, 12, 9, 10}};

	/**
	 * Reads the first n rows, so n must be at most 8 or the array index throws; bar times are one
	 * minute apart starting at 0, and the last argument is 0 for every bar.
	 */
	private static Vector<OhlcPoint> bars(int n) {
		Vector<OhlcPoint> v = new Vector<OhlcPoint>();
		for (int i = 0; i < n; i++) {
			v.add(new OhlcPoint(60000L * i, OHLC[i][0], OHLC[i][1], OHLC[i][2], OHLC[i][3], 0));
		}
		return v;
	}

	/**
	 * The size check runs first, so a study returning more or fewer points than bars fails before
	 * any value is compared; a null expectation requires the element itself to be null, and any
	 * other element is cast to Double and matched within 1e-6.
	 */
	private static void assertSeries(Vector<?> actual, Double... expected) {
		assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++) {
			if (expected[i] == null) {
				assertNull("index " + i, actual.get(i));
			} else {
				assertEquals("index " + i, expected[i], (Double) actual.get(i), 1e-6);
			}
		}
	}

	/** SMA, EMA, WMA and Weighted Close (main-pane lines). */
	@Test
	public void movingAverages() {
		// With six bars every series must have six entries; SMA and WMA leave only the first
		// interval-1 bars null (SMA3 at bar 2 is (11+13+12)/3 = 12), while EMA with interval 6 on
		// six bars is null everywhere.
		Vector<OhlcPoint> b = bars(6);
		// SMA 3: mean of the last three closes
		assertSeries(SimpleMovingAverage.computeSma(b, 3, 0).series[0],
				null, null, 36 / 3.0, 40 / 3.0, 41 / 3.0, 42 / 3.0);
		// EMA 3: k = 2/4, seeded by the first close: 11, 13/2+11/2, ...
		assertSeries(ExponentialMovingAverage.calculate(b, 3, 0, -1).series[0], 11.0, 12.0, 12.0, 13.5, 13.75, 13.375);
		// no more bars than the interval: all empty
		assertSeries(ExponentialMovingAverage.calculate(b, 6, 0, -1).series[0], null, null, null, null, null, null);
		// WMA 3: weights 1,2,3 (newest 3) over 6
		assertSeries(WeightedMovingAverage.computeWma(b, 3, 0).series[0],
				null, null, (11 + 26 + 36) / 6.0, (13 + 24 + 45) / 6.0, (12 + 30 + 42) / 6.0, (15 + 28 + 39) / 6.0);
		// WC weight 2: (H + L + 2C) / 4
		assertSeries(WeightedClose.computeWeightedClose(b, 2, 0).series[0],
				43 / 4.0, 50 / 4.0, 47 / 4.0, 57 / 4.0, 58 / 4.0, 53 / 4.0);
	}

	/** Bollinger, Standard Deviation, ATR, Chaikin Volatility and Mass Index. */
	@Test
	public void volatility() {
		Vector<OhlcPoint> b = bars(6);
		// closes 11,13,12 and 15,14,13: deviations -1,+1,0 -> sigma sqrt(2/3); 13,12,15 and
		// 12,15,14: squares 42/9 -> sigma sqrt(14)/3
		double s1 = Math.sqrt(2 / 3.0);
		// Closes 13, 12, 15 have mean 40/3 and deviations -1/3, -4/3, 5/3, whose squares sum to
		// 42/9; dividing by 3, not 2, gives 14/9 and sigma sqrt(14)/3, so the study uses the
		// population form.
		double s2 = Math.sqrt(14) / 3;
		// Bars 4 and 5 repeat s2 and s1 because 12, 15, 14 and 15, 14, 13 have the same spread as
		// the windows ending at bars 3 and 2.
		assertSeries(StandardDeviation.computeStdDev(b, 3, 0).series[0], null, null, s1, s2, s2, s1);
		// Bollinger 3, 2 sigma: {middle, upper, lower}
		Result bol = Bollinger.calculate(b, 3, 2f, 0);
		// The middle band equals SMA3: 36/3 = 12 at bar 2 up to 42/3 = 14 at bar 5.
		assertSeries(bol.series[0], null, null, 12.0, 40 / 3.0, 41 / 3.0, 14.0);
		// Index 1 is the upper band and index 2 the lower, each the middle plus or minus twice the
		// same population sigma that StandardDeviation returns.
		assertSeries(bol.series[1], null, null, 12 + 2 * s1, 40 / 3.0 + 2 * s2, 41 / 3.0 + 2 * s2, 14 + 2 * s1);
		assertSeries(bol.series[2], null, null, 12 - 2 * s1, 40 / 3.0 - 2 * s2, 41 / 3.0 - 2 * s2, 14 - 2 * s1);
		// true range from bar 1: max(H-L, H-prevC, prevC-L) = 4, 3, 5, 4, 3; ATR 2 is its SMA
		assertSeries(Atr.calculate(b, 2, 0, Indicator.MovingAverageType.SMA).series[0],
				null, null, 3.5, 4.0, 4.5, 3.5);
		// CV 2: EMA(k=2/3) of ranges = 3, 11/3, 29/9, 119/27, 335/81, 821/243; % change vs 2 bars back
		assertSeries(ChaikinVolatility.calculate(b, 2, 0).series[0],
				null, null, 200 / 27.0, 2000 / 99.0, 7400 / 261.0, -25000 / 1071.0);
		// MI 2: EMA9 (k=0.2) of ranges 3, 3.2, 3.16; EMA9 of that 3, 3.04, 3.064; sum of 2 ratios
		Vector<?> mi = MassIndexIndicator.computeMassIndex(b, 2, 0).series[0];
		// Only the first three entries are checked; bar 0 has no value, and bar 1 adds the bar-0
		// ratio 3/3 = 1 to 3.2/3.04.
		assertNull(mi.get(0));
		assertEquals(1 + 3.2 / 3.04, (Double) mi.get(1), 1e-9);
		assertEquals(3.2 / 3.04 + 3.16 / 3.064, (Double) mi.get(2), 1e-9);
	}

	/** Momentum, ROC, Price Oscillator, DPO, MACD and RSI. */
	@Test
	public void momentum() {
		// ROC divides by the newer close, e.g. bar 2 gives (12-11)/12*100, while the Price
		// Oscillator divides by the long average, e.g. bar 3 gives (13.5 - 40/3)/(40/3)*100 =
		// 1.25.
		Vector<OhlcPoint> b = bars(6);
		// MOM 2: C[i] - C[i-2]
		assertSeries(MomentumIndicator.computeMomentum(b, 2, 0).series[0], null, null, 1.0, 2.0, 2.0, -2.0);
		// ROC 2: the change as a percentage of the newer close
		assertSeries(RateOfChange.computeRateOfChange(b, 2, 0).series[0],
				null, null, 100 / 12.0, 200 / 15.0, 200 / 14.0, -200 / 13.0);
		// PO long 3, short 2: SMA2 12.5, 13.5, 14.5, 13.5 against SMA3 12, 40/3, 41/3, 14
		assertSeries(PriceOscillator.computePriceOscillator(b, 3, 2, 0).series[0],
				null, null, 0.5 / 12 * 100, 1.25, 250 / 41.0, -50 / 14.0);
		// DPO 2: C[i] - SMA2[i - 2], SMA2 = -, 12, 12.5, 13.5
		assertSeries(DetrendedPriceOscillator.calculate(b, 2, 0).series[0], null, null, null, 3.0, 1.5, -0.5);
		// MACD 2/3/2: EMA2 = 11, 37/3, 109/9, 379/27; EMA3 = 11, 12, 12, 13.5
		Result macd = MacdIndicator.computeMacd(bars(4), 2, 3, 2, 0);
		// Both averages start at the first close, so the line is 0 at bar 0; bar 3 gives 379/27 -
		// 13.5 = 29/54.
		assertSeries(macd.series[0], 0.0, 1 / 3.0, 1 / 9.0, 29 / 54.0);
		// The signal is EMA2 (k = 2/3) of the line: 0, then 2/3 * 1/3 = 2/9, then 2/9 + 2/3 * (1/9
		// - 2/9) = 4/27.
		assertSeries(macd.series[1], 0.0, 2 / 9.0, 4 / 27.0, 11 / 27.0);
		// Series 2 is line minus signal, e.g. 1/3 - 2/9 = 1/9 at bar 1.
		assertSeries(macd.series[2], 0.0, 1 / 9.0, -1 / 27.0, 7 / 54.0);
		// RSI 2: gains 2,0,3,0,0 and losses 0,1,0,1,1; seed at bar 2 with 1 and 0.5, then
		// (avg + x) / 2: gains 2, 1, 0.5 and losses 0.25, 0.625, 0.8125
		assertSeries(RelativeStrengthIndex.computeRsi(b, 2, 0, -1, -1).series[0],
				null, null, 100 - 100 / 3.0, 100 - 100 / 9.0, 100 - 100 / 2.6, 800 / 21.0);
	}

	/** Slow and Fast Stochastic, Williams %R and DeMarker. */
	@Test
	public void rangeOscillators() {
		Vector<OhlcPoint> b = bars(6);
		// %K 3: (C - LL) / (HH - LL): 3/5, 5/6, 4/7, 2/6
		Double k2 = 60.0, k3 = 250 / 3.0, k4 = 400 / 7.0, k5 = 100 / 3.0;
		// At bar 2 the lowest low of 9, 10, 10 is 9 and the highest high is 14, so %K =
		// (12-9)/(14-9) = 60.
		Result fsto = FastStochasticOscillator.calculate(b, 3, 2, 0);
		assertSeries(fsto.series[0], null, null, k2, k3, k4, k5);
		// Series 1 is the two-bar mean of %K, so its first value comes one bar after the first %K.
		assertSeries(fsto.series[1], null, null, null, (k2 + k3) / 2, (k3 + k4) / 2, (k4 + k5) / 2);
		// SSTO 3/2/2: slow %K = SMA2 of %K, %D = SMA2 of slow %K
		Result ssto = SlowStochasticOscillator.computeStochastic(b, 3, 2, 2, 0);
		// Slow %K at bar 3 is (60 + 250/3)/2 = 215/3, so it starts one bar after fast %K.
		assertSeries(ssto.series[0], null, null, null, 215 / 3.0, 1475 / 21.0, 950 / 21.0);
		// The slow %D averages two slow %K values and so starts at bar 4.
		assertSeries(ssto.series[1], null, null, null, null, 1490 / 21.0, 2425 / 42.0);
		// W%R 3: (HH - C) / (HH - LL) * -100
		assertSeries(WilliamsR.calculateWilliamsR(b, 3, 0).series[0], null, null, -40.0, -100 / 6.0, -300 / 7.0, -400 / 6.0);
		// DeM 2: high rises 2,0,3,1,0 and low drops 0,0,0,0,1 (bar 0 counts 0); SMA2 of each
		assertSeries(DeMarkerIndicator.calculate(b, 2, 0, Indicator.MovingAverageType.SMA).series[0],
				null, 100.0, 100.0, 100.0, 100.0, 50.0);
	}

	/** ADX, Parabolic SAR, Ichimoku and Williams A/D. */
	@Test
	public void trend() {
		// ADX 2 on six bars: +DM 2,0,3,1,0 and -DM 0,0,0,0,1 smoothed (k=2/3) to 20/9, 38/27,
		// 38/81 and 0, 0, 2/3 at bars 3-5; ATR = EMA2 of true range: 40/9, 112/27, 274/81
		Result adx = Adx.calculate(bars(6), 2, 0);
		// Series 1 is 100 times smoothed +DM over ATR, e.g. (20/9)/(40/9)*100 = 50 at bar 3.
		assertSeries(adx.series[1], null, null, null, 50.0, 3800 / 112.0, 3800 / 274.0);
		// Series 2 uses -DM the same way; only bar 5 has a drop, giving (2/3)/(274/81)*100 =
		// 5400/274.
		assertSeries(adx.series[2], null, null, null, 0.0, 0.0, 5400 / 274.0);
		// DX 100, 100, 400/23, then EMA2
		assertSeries(adx.series[0], null, null, null, 100.0, 100.0, 3100 / 69.0);

		// SAR step 0.05, max 0.1: up-trend from bar 0 (SAR 9, EP 12), kept at or below the last
		// two lows; bar 6's low 10 breaks 11.33, so the SAR turns to 17 + (10 - 17) * 0.05
		assertSeries(ParabolicSar.computeSar(bars(8), 0.05, 0.1, 0).series[0],
				null, 9.0, 9.0, 9.5, 10.0, 10.7, 11.33, 16.65);

		// Ichimoku 2/3/2 on eight bars
		Result ikh = IchimokuStudy.computeIchimoku(bars(8), 2, 3, 2, 0);
		// Series 0 is the high-low midpoint over two bars and starts at bar 2: highs 14, 13 and
		// lows 10, 10 give 12.
		assertSeries(ikh.series[0], null, null, 12.0, 13.0, 14.0, 14.5, 12.5, 11.0);
		// Series 1 is the midpoint over three bars and starts at bar 3: high 16 and low 10 give
		// 13.
		assertSeries(ikh.series[1], null, null, null, 13.0, 13.5, 14.0, 13.5, 12.0);
		// Series 2 holds the close from three bars later (bar 0 shows bar 3's 15), so the last
		// three bars are null.
		assertSeries(ikh.series[2], 15.0, 14.0, 13.0, 11.0, 10.0, null, null, null);
		// Series 3 averages series 0 and 1 and moves it three bars forward: bar 4's (14 + 13.5)/2
		// = 13.75 appears at bar 7.
		assertSeries(ikh.series[3], null, null, null, null, null, null, 13.0, 13.75);
		// Series 4 is the two-bar midpoint of bars 2 to 4 (12, 13, 14) moved three bars forward to
		// bars 5 to 7.
		assertSeries(ikh.series[4], null, null, null, null, null, 12.0, 13.0, 14.0);
		// Signal 0 at bar 7 is an Extent running from series 3's value there (13.75) to series 4's
		// (14.0).
		Extent cloud = (Extent) ikh.signals[0].get(7);
		assertEquals(13.75, cloud.start, 1e-9);
		assertEquals(14.0, cloud.end, 1e-9);

		// WAD: up closes add C - min(prevC, L), down closes add C - max(prevC, H): +3 -1 +4 -3 -2
		assertSeries(WilliamsAccumulationDistribution.computeWilliamsAd(bars(6), 0, 0).series[0],
				null, 3.0, 2.0, 6.0, 3.0, 1.0);
	}

	/** ADX needs Atr, which has nothing to give until there are more bars than the interval. */
	@Test
	public void adxWithIntervalAtLeastBarCountGivesNoResult() {
		// An interval equal to the bar count gives a null Result, not a Result of empty series.
		assertNull(Adx.calculate(bars(6), 6, 0));
		// An interval far past the bar count also returns null rather than throwing.
		assertNull(Adx.calculate(bars(6), 100, 0));
	}
}
