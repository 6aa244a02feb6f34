package com.zalrilio.chart.indicator;

import java.util.Vector;

/**
 * A class implementing the DataProvider interface makes a set of OHLC data points
 * available.
 */
public interface DataProvider {
	/**
	 * Returns the data points stored in the data provider.
	 * @return data points
	 */
	Vector<OhlcPoint> getDataSet();
}
