/*
 * Computes a rolling population standard deviation of bar closes, shown as a sub-chart.
 * computeStdDev first takes the window means from SimpleMovingAverage.computeSma with the same
 * interval and shift. It then measures each close in the window against that mean. recalculate
 * merges the result into resultValues and pushes it to the base indicator the same way the moving
 * average does, and drawAxes and getLabel read the same two-entry parameter layout.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class StandardDeviation extends Indicator {

    public StandardDeviation()
    {
        this(new Param[] {
                new Param("SD Interval", Param.ParamType.INTERVAL, Integer.valueOf(10)),
                new Param("SD Color", Param.ParamType.COLOR,  Integer.valueOf(Color.RED))});
    }
 
    public StandardDeviation(Param[] params)
    {
        super(params);
    }

    public static Result computeStdDev(Vector<OhlcPoint> data, int interval, int shift)
    {
        final int size = data.size();
        if(size==0)
            return null;
		final Vector values = new Vector();
		values.setSize(size);
        // The result cannot be null here because computeSma returns null only for empty input,
        // which was rejected above. Its column has the same size as data.
        Result r = SimpleMovingAverage.computeSma(data, interval, shift);
        Vector sma = r.series[0];
        for(int index=shift; index<size; index++)
        {
			final Double avg = (Double)sma.elementAt(index);
			// A null mean covers warm-up bars, indices below shift and windows with a missing bar,
			// so these slots stay null.
			if(avg==null)
			{
				values.setElementAt(null, index);
				continue;
			}
            double sum = 0;
            boolean valid = true;
            for( int i=0; i<interval; i++ )
            {
				// Same window as the mean: bars index-interval+1 through index.
				final OhlcPoint pt = (OhlcPoint)data.elementAt(index-i);
				if(pt==null)
				{
					valid=false;
					break;
				}
                // Squared deviations are measured from the window's own mean, not a running mean.
                sum += Math.pow( pt.close - avg.doubleValue(), 2 );
            }//for i
			if(valid==false)
				values.setElementAt(null, index);
			 else
				values.setElementAt(Double.valueOf(Math.sqrt(sum/interval)),
									index);
        }//for index
        // r is reused to carry the deviation column instead of the means.
        r = new Result();
        r.series = new Vector[] {values};
        return r;
    }//computeStdDev

    protected synchronized void drawAxes(Canvas canvas)
    {
        if(parameters!=null && parameters.length>=2)
            setElementColor(ChartRenderer.ChartElement.CHARTLINE,
                            parameters[1].getColor());
        super.drawAxes(canvas);
    }

    public void recalculate(int first)
    {
        applyDecimalPattern();
        setOffset( getTotalPeriod() );
        final int interval = parameters!=null ?
                             parameters[0].getInterval().intValue() : 10;
        Result r = computeStdDev(getDataCopy(), interval, first);
        if(r!=null && r.series.length>0)
        {
            Vector newValues = r.series[0];
            // The same merge as the moving average: replace everything, or trim from first and
            // append the recomputed tail.
            if(resultValues==null || first<=0 || resultValues.size()<first)
                resultValues = newValues;
            else
            {
                while(resultValues.size()>first)
                    resultValues.removeElementAt(first);
                resultValues.addAll(newValues.subList(first, newValues.size()));
            }
        }
        if(resultValues!=null)
        for(int index=0; index<resultValues.size(); index++)
        {
			final Double v = (Double)resultValues.get(index);
			// Each value is keyed by its index and that bar's timestamp.
			super.setValue(index,v,getDataCopy().get(index).timestamp);
        }
    }//recalculate

    protected int getMinPeriod()
    {
        return 1;
    }

    protected boolean hasFixedPeriod()
    {
        return false;
    }

    public String getFullName() { return "Standard Deviation - StdDev"; }

    public void clearValues()
    {
        super.clearValues();
        if(resultValues!=null)
            resultValues.clear();
        resultValues = null;
    }

    public String getShortName() { return "SD"; }

    /**
     * Returning true places the deviation below the price chart, since its scale differs from
     * prices.
     */
    public boolean isSubChart() { return true; }

    public String getLabel(int shift)
    {
        StringBuilder sb = new StringBuilder(getShortName());
        final int interval = parameters!=null?
                             parameters[0].getInterval().intValue() : 10;
        // The label shows the interval between colons, for example "SD: 10: " followed by the
        // value when one exists.
        sb.append(": ").append(interval).append(": ");
        if(resultValues!=null && resultValues.size()>shift)
        {
           Double v = (Double)resultValues.get(shift);
            if(v!=null)
                sb.append(formatter.format(v.doubleValue()));
         }
        return sb.toString();
    }

}//class StandardDeviation
