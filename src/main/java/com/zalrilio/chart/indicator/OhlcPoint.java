package com.zalrilio.chart.indicator;

import java.util.Calendar;

/**
 * A data point consisting of Open, High, Low and Close price
 * and a timestamp.
 */
public class OhlcPoint {
	
	/** (Unix) timestamp of the data point, in milliseconds */
	public long timestamp;
	
	/** open, high, low and close price */
	public double open = 0.0, 
		high = 0.0, 
		low = 0.0, 
		close = 0.0;
	
	/**
	 * Creates an OhlcPoint with the given values.
	 * @param timestamp (Unix) timestamp, in milliseconds
	 * @param open open price
	 * @param high high price
	 * @param low low price
	 * @param close close price
	 * @param volume not used
	 */
	public OhlcPoint(long timestamp, 
			double open, 
			double high, 
			double low, 
			double close,
			double volume){
		// Volume is accepted but not stored. The calendar only reads date fields in the default
		// time zone, and the stored fields do not depend on them.
		Calendar cal = Calendar.getInstance();
		
		this.timestamp = timestamp;
		
		cal.setTimeInMillis(timestamp);
		
		/* the date fields are read but not used */
		@SuppressWarnings("unused")
		int year = cal.get(Calendar.YEAR),
			month = cal.get(Calendar.MONTH),
			day = cal.get(Calendar.DATE),
			hour = cal.get(Calendar.HOUR_OF_DAY),
			minute = cal.get(Calendar.MINUTE),
			second = cal.get(Calendar.SECOND),
			millis = cal.get(Calendar.MILLISECOND);
		
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
	}
}
