package com.zalrilio.chart.indicator;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Parabolic stop-and-reverse indicator. Parameters: [0] dot color, [1] acceleration step, [2]
 * maximum acceleration factor.
 */
public class ParabolicSar extends Indicator {

    public ParabolicSar()
    {
        this(new Param[] {
                new Param("SAR Color", Param.ParamType.COLOR,
						  Integer.valueOf(Color.RED)),
                new Param("Step", Param.ParamType .FACTOR, Float.valueOf(0.02f)),
                new Param("Max. Step", Param.ParamType.FACTOR,Float.valueOf(0.2f))});
    }

    public ParabolicSar(Param[] params)
    {
        super(params);
    }

    /*
    Parabolic stop-and-reverse description:
    a)    The SAR for the first bar after the trend changes starts from the
       extreme point of the previous trend, moved one step toward the
       current extreme price.
    b)    Modify the SAR gradually by the value of the acceleration factor of
       the current trend.
    c)    For a uptrend, the new SAR price is the prior SAR plus the prior AF
       times the difference between the prior EP and the prior SAR or
       new SAR = prior SAR + prior AF * (prior EP - prior SAR)
    d)    For a downtrend, the new SAR price is the prior SAR minus the prior
       AF times difference between the prior EP and the prior SAR
       or  new SAR = prior SAR - prior AF * (prior SAR - prior EP)
    e)    The SAR in an uptrend cannot rise above the prior two periods'
       lows and the SAR in a down trend cannot fall below the prior two
       periods' highs.
    f)    The Acceleration Factor(AF) is increased by the step, up to the
       max. step, every time the EP sets a new high in an uptrend or a new
       low in a downtrend.
    g)    The AF is increased as long as the trend is generating new highs or
       new lows and thus receives the "acceleration" in its name.
    */   
    public static Result computeSar(Vector<OhlcPoint> data, double afStep,
                                    double maxAfStep, int shift)
    {
        // Returns null for empty data, else one series as long as data. The first non-null bar
        // only seeds the state and gets no value. Null bars are skipped and stay null.
        final int size = data.size();
        if(size==0)
            return null;
        final Vector sar = new Vector();
        sar.setSize(size);
		double af = afStep;//acceleration factor
        double ep = -1; //extreme point
		double sig = -1;//value of SAR
		int trend = 1;//1 for up-trend and 2 for down-trend
		boolean init0 = true;//initialization, only for 1st point
        double H2 = -1, L2 = -1;
        int index;
        for(index=0; index < size; index++)
        {
            OhlcPoint pt = data.elementAt(index);
            if(pt==null)
                continue;
            if(init0)
            {
                // The first bar assumes an up-trend: SAR starts at its low and the extreme point
                // at its high.
                H2 = pt.high;
                L2 = pt.low;
                sig = L2;//assumed
                ep = H2;
                init0 = false;
                continue;
            }//if
            // The value stored for this bar is the SAR carried from earlier bars, fixed before
            // this bar's high and low are looked at.
            sar.setElementAt(sig, index);
            double H = pt.high;
            double L = pt.low;
            switch(trend)
            {
              case 1://up-trend
                  if(L<sig)//shift to down-trend
                  {
                      // Reversal: the new SAR starts from the old extreme point, moved one step
                      // toward this low, and is kept at or above this and the previous high.
                      // Example: ep=110, L=100, step 0.02 gives 110-0.2=109.8.
                      sig = Math.max(Math.max(H,H2),
                                     ep + (L-ep)*afStep);
                      trend = 2;
                      af = afStep;
                      ep = L; 
                  }
                  else //still in up-trend
                  {
                      if(H>ep)//new extreme point
                      {
                          ep = H;
                          // With step 0.02 and max 0.2, the factor reaches its cap after 9 new
                          // extremes.
                          af = Math.min(af+afStep, maxAfStep);
                      }
                      // Keeps the up-trend SAR at or below this bar's low and the previous
                      // non-null bar's low.
                      sig = Math.min(Math.min(L,L2), sig+(ep-sig)*af);
                  }
                  break;
              case 2://down-trend
                  if(H>sig)//shift to up-trend
                   {
                      sig = Math.min(Math.min(L,L2), ep+(H-ep)*afStep);
                      trend = 1;
                      af = afStep;
                      ep = H;
                  }
                  else//stll in down-trend
                  {
                      if(L<ep)//new extreme point
                      {
                          ep = L;
                          af = Math.min(af+afStep, maxAfStep);
                      }
                      sig = Math.max( Math.max(H, H2),
                                      sig + (ep-sig)*af );
                  }
                  break;
            }//switch, end trend
            // Null bars never reach here, so H2/L2 always hold the last non-null bar's range.
            L2 = L;
            H2 = H;
        }//for
        Result r = new Result();
        r.series = new Vector[] {sar};
        return r;
    }//computeSar

    protected synchronized void drawAxes(Canvas canvas)
    {
        // The color is read only when all three parameters are present.
        if(parameters!=null && parameters.length>=3)
            setElementColor(ChartRenderer.ChartElement.CHARTLINE,
                            parameters[0].getColor());
        super.drawAxes(canvas);
    }

    protected synchronized void drawPriceLine(Canvas canvas)
    {
        if(resultValues==null) return;
        final int color = (parameters!=null&&parameters.length>=3)
            ? parameters[0].getColor().intValue() : chartLineColor;
        drawDots(canvas, resultValues, color);
    }

    /**
     * The defaults 0.02 and 0.2 apply when there are no parameters. Entries before `first` are
     * kept only if the old series is at least that long; otherwise the whole series is replaced.
     */
    public void recalculate(int first)
    {
        applyDecimalPattern();
        setOffset( getTotalPeriod() );
        final float afStep = parameters!=null ? parameters[1].getFactor().floatValue() : 0.02f;
        final float maxAfStep = parameters!=null ? parameters[2].getFactor().floatValue() : 0.2f;
        Result r = computeSar(getDataCopy(), afStep, maxAfStep, first);
        if(r!=null && r.series.length>0)
        {
            Vector newValues = r.series[0];
            if(resultValues==null || first<=0 || resultValues.size()<first)
                resultValues = newValues;
            else
            {
                while(resultValues.size() > first)
                    resultValues.removeElementAt(first);
                resultValues.addAll(newValues.subList(first, newValues.size()));
            }
        }
        if(resultValues!=null)
            for(int index=0; index<resultValues.size(); index++)
            {
                final Double v = (Double)resultValues.get(index);
                // Each value is posted with the timestamp of the bar at the same index, so the
                // series and data must stay the same length.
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

    public String getFullName() { return "Parabolic - SAR"; }

    public void clearValues()
    {
        super.clearValues();
        if(resultValues!=null)
            resultValues.clear();
        resultValues = null;
    }

	public String getShortName() { return "SAR"; }

	public boolean isSubChart() { return false; }

    public String getLabel(int shift)
    {
        StringBuilder sb = new StringBuilder(getShortName());
        sb.append(": ");
        // An empty value is shown when the index is out of range or has no SAR.
        if(resultValues!=null && resultValues.size()>shift)
        {
            Double v = (Double)resultValues.get(shift);
            if(v!=null)
                sb.append(formatter.format(v.doubleValue()));
         }
        return sb.toString();
    }

}//class ParabolicSar
