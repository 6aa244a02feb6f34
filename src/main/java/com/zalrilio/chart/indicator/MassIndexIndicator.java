package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Mass Index indicator: for each point, the sum over the interval of the
 * 9-period EMA of the high-low range divided by the 9-period EMA of that EMA.
 */
public class MassIndexIndicator extends Indicator {

	/**
	 * Creates a Mass Index indicator with default parameters.
	 */
	public MassIndexIndicator() {
		this(new Param[]{new Param("MI Interval", Param.ParamType.INTERVAL, 25), new Param("MI Color", Param.ParamType.COLOR, Color.RED)});
	}

	/**
	 * Creates a Mass Index indicator with custom parameters.
	 * @param params indicator parameters
	 */
	public MassIndexIndicator(Param[] params) {
		super(params);
	}
	
	/* lower-level methods */
	
	/**
	 * Calculates the Mass Index for the given OHLC prices.
	 * @param prices
	 * @param period
	 * @param startIndex start index
	 * @return Mass Index values
	 */
	public static Result computeMassIndex(
			Vector<OhlcPoint> prices,
			int period,
			int startIndex){
		
		int dataSize = prices.size();
		// Returns null when there are no prices. Otherwise the result has one entry per price,
		// null wherever no value exists.
		if(dataSize == 0) return null;
		
		Vector massIndexValues = new Vector();
		massIndexValues.setSize(dataSize);
		double tempSum = 0.0;
		
		Vector<Double> ranges = new Vector<Double>();
		
		ranges.setSize(dataSize);

		OhlcPoint price;
		for(int i = 0; i < dataSize; i ++){
			price = (OhlcPoint) prices.elementAt(i);
			if(price == null) continue;
			// A missing price leaves a null range, which is passed to ExponentialMovingAverage.smoothSeries
			// as it is.
			ranges.setElementAt((double) price.high - price.low, i);
		}
		
		// Both EMAs use a fixed length of 9; only the summing window uses period.
		Vector singleEMA = ExponentialMovingAverage.smoothSeries(ranges, 9);
		Vector doubleEMA = ExponentialMovingAverage.smoothSeries(singleEMA, 9);
		
		// The first index needs period - 1 earlier entries, so period 25 starts at index 24.
		int startValue = Math.max(period - 1, startIndex);
		
		boolean execute;
		
		for(int i = startValue; i < dataSize; i ++){
			execute = true;
			tempSum = 0.0;
			for(int j = 0; j < period; j ++){
				// A window holding any null EMA is left unset.
				if(singleEMA.elementAt(i - j) == null || doubleEMA.elementAt(i - j) == null){
					execute = false;
					break;
				}
				
				// Terms with a zero denominator are left out of the sum rather than divided.
				if((Double) doubleEMA.elementAt(i - j) != 0)
					tempSum += (Double) singleEMA.elementAt(i - j) / (Double) doubleEMA.elementAt(i - j);
			}

			// Only positive sums are stored.
			if(execute && tempSum > 0) massIndexValues.setElementAt(tempSum, i);
		}

		Result results = new Result();
		
		results.series = new Vector[]{massIndexValues};
		
		return results;
	}
	
	/* overrides */
	
	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		if(parameters != null)
			if(parameters.length >= 2)
				setElementColor(ChartElement.CHARTLINE, parameters[1].getColor());
		super.drawAxes(canvas);
	}
	
	@Override
	public void recalculate(int start){
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		
		Result results;
		int period = 25;
		
		if(parameters != null)
			period = parameters[0].getInterval();

		results = computeMassIndex(getDataCopy(), period, start);
		
		// With start > 0 and at least start cached entries, the values before start are kept and
		// only the tail from start is replaced. Otherwise the whole result replaces the cache.
		// Every value is then pushed with the timestamp of its price.
		if(results != null)
			if(results.series.length > 0)
				if(resultValues != null && start > 0 && resultValues.size() >= start){
					
					Vector newValues = results.series[0];
					
					while(resultValues.size() > start)
						resultValues.removeElementAt(start);
					
					resultValues.addAll(newValues.subList(start, newValues.size()));
				}else
					resultValues = results.series[0];

		if(resultValues != null)
			for(int i = 0; i < resultValues.size(); i ++)
				super.setValue(i, (Double) resultValues.get(i), ((OhlcPoint) getDataCopy().get(i)).timestamp);
	}
	
	@Override
	protected int getMinPeriod(){
		return 3;
	}

	@Override
	public String getFullName() {
		return "Mass Index - MI";
	}
	
	@Override
	public void clearValues(){
		super.clearValues();
		// Dropping the cache makes the next recalculate replace every value.
		if(resultValues != null) resultValues.clear();
		resultValues = null;
	}
	
	@Override
	public String getShortName() {
		return "MI";
	}
	
	@Override
	public String getLabel(int pos){
		// Builds, for example, "MI: 25: " followed by the formatted value at pos, when one exists.
		StringBuilder builder = new StringBuilder(getShortName());
		Double value;
		int mp = 25;
		
		if(parameters != null) mp = parameters[0].getInterval();
		
		builder.append(": ");
		builder.append(mp);
		builder.append(": ");
		
		if(resultValues != null)
			if(resultValues.size() > pos){
				value = (Double) resultValues.get(pos);
				if(value != null) builder.append(formatter.format((double) value));
			}
		
		return builder.toString();
	}

	@Override
	protected boolean hasFixedPeriod() {
		return true;
	}
	
	@Override
	public boolean isSubChart() {
		return true;
	}

}
