package com.zalrilio.chart.indicator;

import java.util.Vector;

/**
 * Class to hold Vector results of calculation
 * There can be more than one result from calculation 
 * 
 */
public class Result {
	/**
	 * Raw arrays of Vectors. In WilliamsR each entry is a Vector<Double> indexed like the data
	 * set, and signals is left unset.
	 */
	public Vector[] series;
	public Vector[] signals;
}
