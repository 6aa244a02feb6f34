package com.zalrilio.chart.indicator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Base abstract class to present custom Indicator 
 * to be rendered on a plotting panel (normally in {@link ChartPanel} class). 
 * It <u>MUST</u> override the following methods
 * 
 * <ul>
 * <li>recalculate(): recalculate the series that being created</li>
 * <li>getMinPeriod(): return the minimum period of this series</li>
 * <li>getFullName(): return the full name of this indicator</li>
 * <li>getShortName(): return the short name or mnemonic of this indicator</li>
 * <li>getLabel(int index): the calculated value as text</li>
 * <li>hasFixedPeriod(): whether the period of this indicator is fixed</li>
 * <li>isSubChart(): the indicator is drawn in its own sub-chart below the main series</li>
 * </ul>
 * 
 */
public abstract class Indicator extends ChartRenderer implements Cloneable, Serializable {

	/** Indicator rendering parameters */
	protected Param[] parameters;
	
	/**
	 * Generic result Series from calculation, shared among indicator's variations
	 */
	protected Vector<Double> resultValues;
	
	/**
	 * Repository where these indicators pull data from
	 */
	private DataProvider dataSource;
	
	protected final DecimalFormat formatter = new DecimalFormat();
	
	/**
	 * Common lock for this type of component
	 */
	protected final Object lock = new Object();
	
	public Indicator() {
		this(null);
	}

	public Indicator(Param[] parameters) {
		this.parameters = parameters;
	}

	protected static void clearVector(Vector<?> vector) {
		if (vector != null) {
			vector.clear();
		}
	}
	
	/**
	 * Rounds half away from zero to 10 decimals, for example 0.12345678905 to 0.1234567891. Values
	 * above about 9.2e8 in magnitude exceed the long range once multiplied.
	 */
	protected static double roundPrecision(double value) {
		long factor = (long) Math.pow(10, 10);
		value = value * factor;
		long tmp = (long) (value >= 0 ? value + 0.5 : value -0.5);
		return (double) tmp / factor;
	}
	
	/**
	 * <code>Clone</code> method to clone the object </code>{@link #parameters}</code>
	 * @return a clone copy of this object
	 */
	@Override
	public Indicator clone() throws CloneNotSupportedException {
		// Only the parameters array is copied deeply. resultValues, dataSource, formatter and lock
		// are shared with the clone.
		Indicator indicator = (Indicator)super.clone();
		if(parameters != null && parameters.length > 0){
			indicator.parameters = new Param[parameters.length];
			for(int i = 0; i < parameters.length; i++){
				indicator.parameters[i] = parameters[i].clone();
			}
		}
		return indicator;
	};

	public abstract void recalculate(int index);
	
	public void recalculateFromStart(){
		/*
		 * Force to recalculate data from index zero  
		 */
		recalculate(0);
	}
	
	public Vector<OhlcPoint> getDataCopy() {
		/*
		 * cast the DataSet back to Vector<OhlcPoint> (from {@link Object}).
		 */
		return (Vector<OhlcPoint>)dataSource.getDataSet().clone();
	}

	/**
	 * Return the default period for this type of series.
	 * @return an int presenting defined main series minimum 
	 * period for this type of series
	 */
	protected abstract int getMinPeriod();
	
	/**
	 * Return full name or explanation of this indicator
	 * @return	indicator full name
	 */
	public abstract String getFullName();
	
	/**
	 * Return current parameter (if any)
	 * @return	parameters
	 */
	public Param[] getParameters(){
		return parameters;
	}
	
	/**
	 * Return {@link #getMinPeriod()}, plus the number of decimal places of the 
	 * first positive close price when the period is not fixed.
     * @return 			total period required
     */
    protected int getTotalPeriod() {
    	// Example: when the period is not fixed and the first positive close is 1.2345, the string
    	// form has 4 digits after the dot, so the result is getMinPeriod()+4. A whole close adds
    	// 0.
    	if (hasFixedPeriod()) {
    		return getMinPeriod();
    	}
		int dataDecimal = 0;
		DataProvider provider = dataSource;
		int decimal = 0;
		for (OhlcPoint point : provider.getDataSet()) {
			if (point == null || !(point.close > 0)) continue;
			if (point.close != Math.floor(point.close)) {
				String value = String.valueOf(point.close);
				int dotPos = value.lastIndexOf('.');
				if (dotPos != -1) {
					decimal = value.substring(dotPos + 1).length();
				} else {
					decimal = 0;
				}
			}
			// only the first positive close price is looked at
			break;
		}
		dataDecimal += decimal;
    	return getMinPeriod() + dataDecimal;
    }
	
	/**
	 * Return short name or mnemonic of this indicator
	 * @return 	an {@link java.lang.String} presenting short name or short mnemonic 
	 * 			name of the indicator
	 */
	public abstract String getShortName();
	
	/**
	 * Calculated result of {@link Indicator} as a String can 
	 * be shown on Legend Panel
	 * @param index 	current hover index
	 * @return text to be shown on Legend Panel
	 */
	public abstract String getLabel(int index);
	
	/**
	 * Determine if the period of this {@link Indicator} is fixed.
	 * @return true if the period of the indicator is fixed, false otherwise
	 */
	protected abstract boolean hasFixedPeriod();
	
	public abstract boolean isSubChart();
	
	public void setDataSource(DataProvider provider) {
		dataSource = provider;
	}
	
	protected void applyDecimalPattern() {
		// A period of 3 gives the pattern "0.000".
		int period = getTotalPeriod();

		StringBuilder builder = new StringBuilder(2 + period);
		builder.append("0.");
		for (int i = 0; i < period; i++) {
			builder.append('0');
		}
		formatter.applyPattern(builder.toString());
	}
	
	public enum MovingAverageType {
		SMA, EMA
	}
}
