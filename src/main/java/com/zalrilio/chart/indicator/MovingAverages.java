/*
 * Averages close prices over every complete window of a given length and returns them as a plain
 * list of doubles.
 */
package com.zalrilio.chart.indicator;

import java.util.Vector;

/**
 * Simple moving average of the close prices
 */
public class MovingAverages {
	/**
	 * Example: closes 1, 2, 3, 4 with interval 2 give [1.5, 2.5, 3.5]; with a null second point
	 * they give [null, null, 3.5].
	 */
	public static Vector<Double> simpleMovingAverage(Vector<OhlcPoint> dataSet, int interval) {
		Vector<Double> avgValues = new Vector<Double>();
		// Gives size-interval+1 averages, each placed at the start of its window: entry i averages
		// closes i to i+interval-1. A window with a missing point gives null. Fewer points than
		// interval gives an empty list.
		for (int i = 0; i < (dataSet.size() - interval + 1); i++) {
			double avg = 0;
			boolean valid = true;
			for (int j = 0; j < interval; j++) {
				if (dataSet.get(i + j) == null) {
					valid = false;
					break;
				}
				avg += dataSet.get(i + j).close;
			}
			avgValues.add(valid ? Double.valueOf(avg / interval) : null);
		}
		return avgValues;
	}
}
