/*
 * Computes momentum as close[i] minus close[i - period], stored at index i, and draws it as a
 * sub-chart through the renderer base classes. recalculate runs computeMomentum over
 * getDataCopy(), keeps earlier results when start falls inside the current list and replaces only
 * the tail, then writes each result with its point's timestamp through setValue. getLabel reads
 * the same list to show one position's value.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Momentum indicator: the difference between the most recent closing price
 * and the closing price a number of periods earlier.
 */
public class MomentumIndicator extends Indicator {

	/**
	 * Creates a Momentum indicator with default parameters.
	 */
	public MomentumIndicator() {
		// Parameter 0 is the look-back interval and parameter 1 the line colour used by drawAxes.
		this(new Param[]{new Param("MOM Interval", Param.ParamType.INTERVAL, 10), new Param("MOM Color", Param.ParamType.COLOR, Color.RED)});
	}

	/**
	 * Creates a Momentum indicator with custom parameters.
	 * @param params indicator parameters
	 */
	public MomentumIndicator(Param[] params) {
		super(params);
	}
	
	/**
	 * Calculates Momentum for the given price points.
	 * @param data
	 * @param period
	 * @param startIndex not used
	 * @return Momentum values
	 */
	public static Result computeMomentum(
			Vector<OhlcPoint> data,
			int period,
			int startIndex){
		
		int dataSize = data.size();
		
		if(dataSize == 0) return null;
		
		OhlcPoint ohlcPrev, ohlcNext;

		Vector momentumValues = new Vector();
		
		momentumValues.setSize(dataSize);
		
		Double val;
		
		// Indexes below period stay null from setSize, e.g. 15 points with period 10 fill only
		// indexes 10 to 14; if period is at least the size, all stay null.
		for(int i = 0; i < dataSize - period; i ++){
			ohlcPrev = (OhlcPoint) data.get(i);
			ohlcNext = (OhlcPoint) data.get(i + period);
			if(ohlcPrev == null || ohlcNext == null){ momentumValues.set(i + period, null); continue;}
			
			val = roundPrecision((ohlcNext.close - ohlcPrev.close));
			
			momentumValues.set(i + period, val);
		}

		Result momentumResult = new Result();
		
		momentumResult.series = new Vector[]{momentumValues};
		
		return momentumResult;

	}
	
	
	/* overrides */
	
	@Override
	protected synchronized void drawAxes(Canvas canvas) {
		// The colour parameter is applied before the base class draws the axes.
		if(parameters != null)
			if(parameters.length >= 2)
				setElementColor(ChartElement.CHARTLINE, parameters[1].getColor());
		super.drawAxes(canvas);
	}
 	
	@Override
	public void recalculate(int start){
		applyDecimalPattern();
		setOffset(getTotalPeriod());
		
		int mp = 10;
		Result momentumResult;
		
		if(parameters != null)
			mp = parameters[0].getInterval();

		momentumResult = computeMomentum(getDataCopy(), mp, start);
		
		if(momentumResult != null)
			if(momentumResult.series.length > 0)
				if(resultValues != null && start > 0 && resultValues.size() >= start){
					
					Vector newValues = momentumResult.series[0];
					
					while(resultValues.size() > start)
						resultValues.remove(start);
					
					resultValues.addAll(newValues.subList(start, newValues.size()));
				}else
					resultValues = momentumResult.series[0];

		// Each result goes through setValue, so the scale range is updated along with the stored
		// entries.
		if(resultValues != null)
			for(int i = 0; i < resultValues.size(); i ++)
				setValue(i, (Double) resultValues.get(i), ((OhlcPoint) getDataCopy().get(i)).timestamp);
	}

	@Override
	protected int getMinPeriod(){
		return 0;
	}
	
	@Override
	public String getFullName() {
		return "MOM";
	}
	
	@Override
	public void clearValues(){
		super.clearValues();
		// Dropping the list makes the next recalculate adopt a full new result.
		if(resultValues != null){
			resultValues.clear();
			resultValues = null;
		}
	}
	
	@Override
	public String getShortName() {
		return "MOM";
	}
	
	@Override
	public String getLabel(int pos){
		// Builds "MOM: <interval>: " and adds the formatted value only when pos is inside the list
		// and its value is non-null.
		StringBuilder builder = new StringBuilder(getShortName());
		Double value;
		int mp = 10;
		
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
		return false;
	}
	
	@Override
	public boolean isSubChart() {
		return true;
	}

}
