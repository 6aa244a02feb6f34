/*
 * Computes a simple moving average of bar closes and feeds it to the base indicator. recalculate
 * reads the interval parameter and calls the static computeSma with first as the starting index.
 * It merges the returned column into resultValues, then passes every stored value to setValue with
 * its bar's timestamp. drawAxes and getLabel read the same parameter array for the line colour and
 * the label text. StandardDeviation also calls computeSma to get its window means.
 */
package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class SimpleMovingAverage extends Indicator {

    public SimpleMovingAverage()
    {
        // Parameter order matters: index 0 is the interval and index 1 the colour, and other
        // methods read them by these positions.
        this(new Param[] {
                new Param("SMA Interval", Param.ParamType.INTERVAL, Integer.valueOf(10)),
                new Param("SMA Color", Param.ParamType.COLOR,  Integer.valueOf(Color.RED))});
    }
 
    public SimpleMovingAverage(Param[] params)
    {
        super(params);
    }

    /**
     * Returns null only for empty input. Otherwise series[0] has exactly one slot per bar, and
     * slots below shift or without a full window stay null.
     */
    public static Result computeSma( Vector<OhlcPoint> ohlcData, int interval,
                                     int shift )
    {
        final int size = ohlcData.size();
        if(size==0)
            return null;
        final Vector values = new Vector();
        values.setSize(size);
        for(int index=shift; index<size; index++)
        {
            // Warm-up: with interval 10, indices 0 to 8 stay null and index 9 averages bars 0
            // through 9.
            if(index<interval-1)
                continue;
            double s = 0;
            boolean valid = true;
            for(int i=0; i<interval; i++)
            {
                // The window runs back from index, covering index-interval+1 through index
                // inclusive.
                final OhlcPoint pt = (OhlcPoint)ohlcData.elementAt(index-i);
                if(pt==null)
                {
                    // A single missing bar in the window nulls that average instead of averaging
                    // fewer closes.
                    valid = false;
                    break;
                }
                s += pt.close;
            }//for i
            if(valid==false)
                values.setElementAt(null, index);
            else
                values.setElementAt(Indicator.roundPrecision(s/interval), index);
        }//for index
        Result result = new Result();
        result.series = new Vector[] {values};
        return result;
    }//computeSma

    /**
     * The colour parameter at index 1 is applied to the chart line before the base class draws.
     */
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
                              parameters[0].getInterval(). intValue() : 10;
        Result r = computeSma(getDataCopy(), interval, first);
        if(r!=null && r.series.length>0)
        {
            Vector newValues = r.series[0];
            // Replaces the whole list when there is no history, first is not positive, or the
            // history is shorter than first. Otherwise it keeps entries below first and swaps in
            // the recomputed tail. Example: 100 stored, first 95, so entries 95 to 99 are removed
            // and newValues from 95 onward are appended.
            if(resultValues==null || first<=0 || resultValues.size()<first)
                resultValues = newValues;
            else
            {
                while(resultValues.size()>first)
                    resultValues.removeElementAt(first);
                resultValues.addAll(newValues.subList(first, newValues.size()));
            }
        }
        // Every stored value is pushed again, not only the recomputed tail, so null slots reach
        // setValue too.
        if(resultValues!=null)
        for(int index=0; index<resultValues.size(); index++)
        {
            final Double v = (Double)resultValues.get(index);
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

    public String getFullName() { return "Simple Moving Average - SMA"; }

    public void clearValues()
    {
        super.clearValues();
        if(resultValues!=null)
            resultValues.clear();
        resultValues = null;
	}
    
    public String getShortName() { return "SMA"; }

    public boolean isSubChart() { return false; }

    /**
     * Produces, for example, "SMA: 10: " followed by the formatted value. The value is omitted
     * when shift is out of range or the slot is null.
     */
    public String getLabel(int shift)
    {
        StringBuilder sb = new StringBuilder(getShortName());
        final int interval = parameters!=null ?
                             parameters[0].getInterval().intValue() : 10;
        sb.append(": ").append(interval).append(": ");
        if(resultValues!=null && resultValues.size()>shift)
        {
            Double v = (Double)resultValues.get(shift);
            if(v!=null)
                sb.append(formatter.format(v.doubleValue()));
         }
        return sb.toString();
    }

}//class SimpleMovingAverage
