/*
 * Computes a relative strength index for a sub-chart from the smoothed average gain and loss of
 * closing prices. recalculate reads the period, seeds computeRsi with the averages stored just
 * before firstIndex when it can, and merges the three returned series (RSI, average gains, average
 * losses) into its fields from firstIndex on, so a later partial recalculation can resume the
 * smoothing. Each RSI value is then passed with its bar's timestamp to setValue.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class RelativeStrengthIndex extends Indicator {
	/**
	 * Smoothed average gain per bar, kept in step with resultValues so recalculate can continue
	 * from the entry before firstIndex.
	 */
	private Vector<Double> avgGains;
	/**
	 * Smoothed average loss per bar, maintained like avgGains.
	 */
	private Vector<Double> avgLosses;
public RelativeStrengthIndex(){
	this(new Param[]{
			new Param("RSI Interval", Param.ParamType.INTERVAL, 14),
	    new Param("RSI Color", Param.ParamType.COLOR, Color.RED)
	    });
}

  public RelativeStrengthIndex(Param[] params) {
		super(params);
	}

@Override
  public String getShortName() {
    return "RSI";
  } 

	@Override
	public String getLabel(int index){
	    StringBuilder sb = new StringBuilder(getShortName());            
	    int period;
	    sb.append(": ");
	    if (parameters != null) {
	      period = parameters[0].getInterval().intValue();	      
	    } else {
	    	period = 14;	      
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
    return "Relative Strength Index - RSI";
  }

  @Override
  protected int getMinPeriod() {
    return 3;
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
  	if (avgGains != null){
  	  avgGains.clear();
  	}
  	if (avgLosses != null) {
	  	avgLosses.clear();
  	}
  	resultValues = avgGains = avgLosses = null;
  }    
 
 
 @Override
 protected boolean hasFixedPeriod(){
	 return true;
 }
  
 
 
  @Override
  public void recalculate(int firstIndex) {
  	
  	applyDecimalPattern();
  	
  	int totalPeriod = getTotalPeriod();  	
  	// -1 means no previous average and makes computeRsi seed from simple n-bar averages.
  	double avgGain = -1, avgLoss = -1;
  	
  	setOffset(totalPeriod);
  	int period;
  	if (parameters !=null) {
  		period = parameters[0].getInterval().intValue();  		
  	}
  	else {  	  
  	  period = 14;
  	}
  	
  	// A full recalculation, no stored values, or too few of them start the smoothing afresh.
  	if (resultValues == null || firstIndex == 0 || resultValues.size() < firstIndex) { 
  		avgGain = avgLoss = -1;  		
  	}
  	else {
  		 // A null stored average, as for bars before the first full period, also restarts from -1.
  		 avgGain = avgGains.get(firstIndex -1) != null ? avgGains.get(firstIndex -1) : -1;
  		 avgLoss = avgLosses.get(firstIndex -1) != null ? avgLosses.get(firstIndex -1) : -1;  		
  	}
  	
  	Result result = computeRsi(getDataCopy(), period, firstIndex, avgGain, avgLoss );
		if(result != null) {
			Vector<Double>[] series = result.series;
			if (series.length > 0) {    			
			  Vector<Double> tmpResultValues = series[0];
			  // computeRsi always returns three series, so indexes 1 and 2 exist whenever index 0
			  // does.
			  Vector<Double> tmpAvgGains = series[1];
			  Vector<Double> tmpAvgLosses = series[2];
			  
			  // Same merge rule for all three series, keeping them aligned index for index with
			  // the bars.
			  if (this.resultValues == null || firstIndex <= 0 || resultValues.size() < firstIndex) {
			  	this.resultValues = tmpResultValues;
			  	this.avgGains = tmpAvgGains;
			  	this.avgLosses = tmpAvgLosses;
			  }
			  else{
			  	while(resultValues.size() > firstIndex) {
			  		resultValues.removeElementAt(firstIndex);
			  	}
			  	resultValues.addAll(tmpResultValues.subList(firstIndex, tmpResultValues.size()));
			  	
			  	while(avgGains.size() > firstIndex) {
			  		avgGains.removeElementAt(firstIndex);
			  	}
			  	avgGains.addAll(tmpAvgGains.subList(firstIndex, tmpAvgGains.size()));
			  	
			  	while(avgLosses.size() > firstIndex) {
			  		avgLosses.removeElementAt(firstIndex);
			  	}
			  	avgLosses.addAll(tmpAvgLosses.subList(firstIndex, tmpAvgLosses.size()));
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

 
   
	/**
	 * Computes the Relative Strength Indicator
	 * @param data - the array of bars
	 * @param n - the averaging period
	 * @param startIndex - the first index to recompute
	 * @param avgGain - the previous average gain, or -1 to start from the simple average
	 * @param avgLoss - the previous average loss, or -1 to start from the simple average
	 * @return returns the RSI values, the average gains and the average losses
	 */
	public static Result computeRsi(Vector<OhlcPoint> data, int n, int startIndex, double avgGain, double avgLoss) {
		int totalDataPoints = data.size();
    if (totalDataPoints == 0)
    	return null;

    Vector<Double> tmpResultSeries = new Vector<Double>();
    tmpResultSeries.setSize(totalDataPoints);
    Vector<Double> tmpAvgGains = new Vector<Double>();
    tmpAvgGains.setSize(totalDataPoints);
    Vector<Double> tmpAvgLosses = new Vector<Double>();
    tmpAvgLosses.setSize(totalDataPoints);
    
    Vector<OhlcPoint> gains = new Vector<OhlcPoint>();
    Vector<OhlcPoint> losses = new Vector<OhlcPoint>();
    
    // Runs when there are at least n bars or the restart lies at least n bars in; otherwise all
    // three series come back as nulls.
    if (totalDataPoints >= n || startIndex - n >= 0){    	    	
      // A restart starts n - 1 bars before startIndex, enough for one n-bar window ending there;
      // gains index k then belongs to bar beginIndex + k. Example: n = 14, startIndex = 50 gives
      // beginIndex 37.
      int beginIndex = (startIndex - n >= 0) ? startIndex - n + 1 : 0;
      for(int i = beginIndex; i < totalDataPoints ; i++) {
        	if (i < 0)
        		continue;
        	// Bar 0 has no previous close, so its gain and loss are null.
        	if ( i == 0){
        		gains.addElement(null);
      	  	losses.addElement(null);
      	  	continue;
        	}	
          
        	OhlcPoint bar2 = data.elementAt(i - 1);
        	OhlcPoint bar = data.elementAt(i);
        	if (bar2 == null || bar == null) {
      	  	gains.addElement(null);
      	  	losses.addElement(null);
      	  	continue;
      	  }
      	  
      	  double tmpValue = bar.close - bar2.close;      	 
      	  tmpValue = Indicator.roundPrecision(tmpValue);
          
      	  double gain = 0.00, loss = 0.00;
      	 
      	  // Each change counts as either a gain or a loss, the other being 0; no change gives a
      	  // zero loss.
      	  if (tmpValue > 0 ) {
          	gain = tmpValue;      	  	
      			
      		}
      		else{
      			loss = tmpValue * -1 ;
      		}
                
      	  // Each gain or loss is wrapped in an OhlcPoint so SimpleMovingAverage.computeSma, which takes bars,
      	  // can average it. It is read back through close below.
      	  gains.addElement(new OhlcPoint(0, 0.00f, 0.00f, 0.00f, gain, 0.00f));
      	  losses.addElement(new OhlcPoint(0, 0.00f, 0.00f, 0.00f, loss, 0.00f));            
        }    
        //Average the gains and losses for starting period
        Vector<Double> avgGains = null;
        Vector<Double> avgLosses = null;
        
        // Indexes here are local to gains and losses, which is why results below are written at
        // beginIndex + i.
        int periodsToStart = n - 1;
        Vector<Double>[] SmaSeries = SimpleMovingAverage.computeSma(gains, n, periodsToStart).series;
        avgGains = SmaSeries[0];
        
      SmaSeries = SimpleMovingAverage.computeSma(losses, n, periodsToStart).series;
      avgLosses = SmaSeries[0];      
      
      double rs = 0, rsi = 0;
        
        for(int i = 0; i <= avgGains.size() - 1; i ++ ) {
        	if (avgGains.elementAt(i) == null || avgLosses.elementAt(i) == null || gains.elementAt(i) == null || losses.elementAt(i) == null)  {
        		 tmpResultSeries.setElementAt(null, i);
        		 tmpAvgGains.setElementAt(null, i);
        		 tmpAvgLosses.setElementAt(null, i);
        		 continue;
        	}
        	
        	// On the first usable index with no seed passed in, both averages start from the
        	// simple n-bar averages; from then on, Wilder smoothing applies: new = (old * (n - 1)
        	// + current) / n. Example: n = 14, old gain 1.0, current gain 2.4 gives (13 + 2.4) /
        	// 14 = 1.1.
        	if (avgGain == -1 && avgLoss == -1){
        	  rs= avgGains.elementAt(i) / avgLosses.elementAt(i); 
        	    avgGain = avgGains.elementAt(i);
        	    avgLoss = avgLosses.elementAt(i);
        	}
        	else {
        		avgGain = (((avgGain * (n-1)) + gains.elementAt(i).close) / n);
        		avgLoss = (((avgLoss * (n-1)) + losses.elementAt(i).close) / n);
          	rs= avgGain / avgLoss;
        	}
        	// RSI = 100 - 100 / (1 + gain / loss): average gain 2 and loss 1 give 66.67; a zero
        	// loss with a positive gain makes rs infinite and RSI 100.
        	rsi = 100 - (100/(rs + 1));
        	rsi = Indicator.roundPrecision(rsi);
        	 tmpResultSeries.setElementAt(rsi, beginIndex + i);
        	 tmpAvgGains.setElementAt(avgGain, beginIndex + i);
        	 tmpAvgLosses.setElementAt(avgLoss, beginIndex + i);        	 
          }
        }
    
    Result res = new Result();
    res.series = new Vector[3];
    res.series[0] = tmpResultSeries;
    res.series[1] = tmpAvgGains;
    res.series[2] = tmpAvgLosses;
    return res;
	}     

  @Override
	protected synchronized void drawAxes(Canvas canvas) {
  	
  	// Fewer than two parameters leave the line colour unchanged.
  	if(parameters != null && parameters.length >= 2) {
    	int color = parameters[1].getColor();
      setElementColor(ChartRenderer.ChartElement.CHARTLINE, color);
    }
  	super.drawAxes(canvas);
	}
}
