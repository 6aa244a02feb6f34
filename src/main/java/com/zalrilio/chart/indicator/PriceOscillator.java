/*
 * Computes a price oscillator for a sub-chart: at each bar, the short-period simple moving average
 * minus the long-period one, as a percentage of the long one. recalculate reads the periods, runs
 * computePriceOscillator over a copy of the bars, merges the new values into resultValues from
 * firstIndex on, and hands each value with its bar's timestamp to setValue. getLabel shows the
 * periods and one value; drawAxes applies the colour parameter first.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class PriceOscillator extends Indicator {
public PriceOscillator(){
	this(new Param[]{
			new Param("PO LongInterval", Param.ParamType.INTERVAL, 14),
	    new Param("PO ShortInterval", Param.ParamType.INTERVAL, 9),
	    new Param("PO Color", Param.ParamType.COLOR, Color.RED)
	    });
}

  public PriceOscillator(Param[] params) {
		super(params);
	}

@Override
  public String getShortName() {
    return "PO";
  } 

	@Override
	public String getLabel(int index){
	    StringBuilder sb = new StringBuilder(getShortName());            
	    int longPeriod, shortPeriod;
	    sb.append(": ");
	    if (parameters != null) {
	      // Parameter order follows the default constructor: 0 is the long period, 1 the short
	      // period, 2 the colour; without parameters, 14 and 9 apply.
	      longPeriod = parameters[0].getInterval().intValue();
	      shortPeriod = parameters[1].getInterval().intValue();
	    } else {
	      longPeriod = 14;
	      shortPeriod = 9;
	    }
	    sb.append(longPeriod);
	    sb.append(", ");
	    sb.append(shortPeriod);
	    
	    sb.append(": ");
	    // An index beyond the values, or a null value, leaves the label ending in the separator.
	    if (resultValues != null && resultValues.size() > index) {
	      Double value = resultValues.get(index);
	      if (value != null) {
	        sb.append(formatter.format(value.doubleValue()));      
	      }
	    }
	    
	    return sb.toString();
	}
 
  @Override
  public String getFullName() {
    return "Price Oscillator - PO";
  }

  @Override
  protected int getMinPeriod() {
    return 4;
  }

  @Override
  public boolean isSubChart() {
    return true;
  }
  
  @Override
    public void clearValues(){
  	super.clearValues();
  	if (resultValues !=null) {
	  	resultValues.clear();
  	}
  	resultValues = null;
    }    


 
 
 @Override
 protected boolean hasFixedPeriod(){
	 return true;
 }

 
  @Override
  public void recalculate(int firstIndex) {
  	
  	applyDecimalPattern();
  	  	
  	int totalPeriod = getTotalPeriod();  	
  	setOffset(totalPeriod);
  	int longPeriod, shortPeriod;
  	if (parameters !=null) {
  		longPeriod = parameters[0].getInterval().intValue();
  		shortPeriod = parameters[1].getInterval().intValue();
  	}
  	else {
  	  longPeriod = 14;
  	  shortPeriod = 9;
  	}

  	
  	Result result = computePriceOscillator(getDataCopy(), longPeriod , shortPeriod,  firstIndex );
		if(result != null) {
			Vector<Double>[] series = result.series;
			if (series.length > 0) {    			
			  Vector<Double> tmpResultValues = series[0];
			  
			  // With no stored values, a full recalculation, or fewer stored values than
			  // firstIndex, the new series replaces the old; otherwise the stored prefix is kept.
			  // Example: 100 stored values and firstIndex 95 drop the last 5 and append entries 95
			  // onward.
			  if (this.resultValues == null || firstIndex <= 0 || resultValues.size() < firstIndex) {
			  	this.resultValues = tmpResultValues;			  	
			  }
			  else{
			  	while(resultValues.size() > firstIndex) {
			  		resultValues.removeElementAt(firstIndex);
			  	}
			  	resultValues.addAll(tmpResultValues.subList(firstIndex, tmpResultValues.size()));
			  }			  
			}
  	}  	
  	
  	if (resultValues != null){
  		for ( int i = 0; i < resultValues.size(); i ++ ){
  			Double value = resultValues.get(i);
  			OhlcPoint bar = getDataCopy().get(i);  			
  			super.setValue(i, value, bar.timestamp);
  		}
  	}  	
  }

 
   
	public static Result computePriceOscillator(Vector<OhlcPoint> data, int longPeriod, int shortPeriod, int startIndex) {
		int totalDataPoints = data.size();
    if (totalDataPoints == 0)
      return null;

    Vector<Double> tmpResultSeries = new Vector<Double>();
    // setSize fills every slot with null, so bars lacking either average stay null.
    tmpResultSeries.setSize(totalDataPoints);
   
    Vector<Double>[] SmaSeries = SimpleMovingAverage.computeSma(data, shortPeriod, startIndex).series;
    Vector<Double> shortPeriodSerie = SmaSeries[0];
    
     SmaSeries = SimpleMovingAverage.computeSma(data, longPeriod, startIndex).series;
    Vector<Double> longPeriodSerie = SmaSeries[0];
    
    int periodsToStart = startIndex;
    // Example: short average 105 and long average 100 give (105 - 100) / 100 * 100 = 5.0.
    for(int i = periodsToStart; i < longPeriodSerie.size(); i++) {
    	if (shortPeriodSerie.elementAt(i) != null  && longPeriodSerie.elementAt(i) != null )
    	  tmpResultSeries.setElementAt(((shortPeriodSerie.elementAt(i) - longPeriodSerie.elementAt(i)) / longPeriodSerie.elementAt(i) ) * 100.00, i);
    }
   
    Result res = new Result();
    res.series = new Vector[1];
    res.series[0] = tmpResultSeries;
    return res;
	}   

  @Override
	protected synchronized void drawAxes(Canvas canvas) {
  	
  	// With fewer than three parameters the line keeps its current colour.
  	if(parameters != null && parameters.length >= 3) {
    	int color = parameters[2].getColor();
      setElementColor(ChartRenderer.ChartElement.CHARTLINE, color);
    }
  	super.drawAxes(canvas);
	}
}
