/*
 * Computes a rate of change for a sub-chart: each bar's close against the close a period earlier,
 * as a percentage. recalculate reads the period, runs computeRateOfChange over a copy of the bars,
 * merges the result into resultValues from firstIndex on and passes each value with its bar's
 * timestamp to setValue; getLabel and drawAxes use the same parameters.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class RateOfChange extends Indicator {
public RateOfChange(){
	this(new Param[]{
			new Param("ROC Interval", Param.ParamType.INTERVAL, 10),
	    new Param("ROC Color", Param.ParamType.COLOR, Color.RED)
	    });
}

  public RateOfChange(Param[] params) {
		super(params);
	}

@Override
  public String getShortName() {
    return "ROC";
  } 

	@Override
	public String getLabel(int index){
	    StringBuilder sb = new StringBuilder(getShortName());            
	    int period;
	    sb.append(": ");
	    if (parameters != null) {
	      // Index 0 is the period and index 1 the colour, as in the default constructor; 10
	      // applies without parameters.
	      period = parameters[0].getInterval().intValue();	      
	    } else {
	    	period = 10;	      
	    }
	    sb.append(period);	   	    
	    
	    sb.append(": ");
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
    return "Rate of Change - ROC";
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
	  	resultValues = null;
  	}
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
  	int period;
  	if (parameters !=null) {
  		period = parameters[0].getInterval().intValue();  		
  	}
  	else {  	  
  	  period = 10;
  	}
  	
  	Result result = computeRateOfChange(getDataCopy(), period, firstIndex );
		if(result != null) {
			Vector<Double>[] series = result.series;
			if (series.length > 0) {    			
			  Vector<Double> tmpResultValues = series[0];
			  
			  // The whole series is replaced unless stored values reach firstIndex and firstIndex
			  // is positive; then only entries from firstIndex on are swapped for new ones.
			  if (this.resultValues == null || firstIndex <= 0 || resultValues.size() < firstIndex) {
			  	this.resultValues = tmpResultValues;
			  	
			  }
			  else{
			  	while(resultValues.size() > firstIndex) {
			  		resultValues.remove(firstIndex);
			  	}
			  	resultValues.addAll(tmpResultValues.subList(firstIndex, tmpResultValues.size()));
			  }
			  
			}
  	}  	
  	
  	if (resultValues != null){
  		for ( int i = 0; i < resultValues.size(); i ++ ){
  			Double value = resultValues.get(i);
  			OhlcPoint bar = getDataCopy().get(i);  			
  			setValue(i, value, bar.timestamp);
  		}
  	}  	
  }

 
   
	public static Result computeRateOfChange(Vector<OhlcPoint> data, int period, int startIndex) {
		int totalDataPoints = data.size();
    if (totalDataPoints == 0)
      return null;

    Vector<Double> tmpResultSeries = new Vector<Double>();
    tmpResultSeries.setSize(totalDataPoints);
    // Slot i + period compares bar i + period with bar i, so the first period slots stay null, and
    // a period not below the bar count leaves every slot null.
    int limit = totalDataPoints - period;
    for(int i = 0; i < limit; i++) {
    	OhlcPoint bar1 = data.get(i);
    	OhlcPoint bar2 = data.get(i + period);
    	// A missing bar at either end nulls the slot. The change is divided by the newer close:
    	// closes 50 then 55 give 5 / 55 * 100 ≈ 9.09.
    	if (bar1 == null || bar2 == null) {
      	tmpResultSeries.set(i + period, null);    		
    	}
    	else
    	  tmpResultSeries.set(i + period, (bar2.close - bar1.close) / bar2.close * 100.00);
    }
       
    Result res = new Result();
    res.series = new Vector[1];
    res.series[0] = tmpResultSeries;
    return res;
	}   

  @Override
	protected synchronized void drawAxes(Canvas canvas) {  	
  	// Fewer than two parameters leave the line colour as it is.
  	if( parameters != null && parameters.length >= 2) {
  		int color = parameters[1].getColor();
  		setElementColor(ChartRenderer.ChartElement.CHARTLINE, color);
    }    
  	super.drawAxes(canvas);
	}
}
