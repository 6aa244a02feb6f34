/*
 * Lays out and paints a stock chart panel on an Android canvas: one main price series (line, bar
 * or candle), indicator overlays drawn on top of it, indicator sub-charts stacked below it, user
 * trend-line drawings, a date axis, legends and a crosshair with hover details. Bar data comes
 * from a DataProvider. setChartType rebuilds the main series from that data, and updateFrom
 * rewrites it from a given index while the indicators recalculate. layout splits the panel into a
 * main area and equal sub-chart strips and pushes those rectangles into every series, so each
 * change to the series lists ends in relayout. Touch helpers turn pixel positions into bar indices
 * and pass the resulting range to all series through selectRange, and onDraw paints from the
 * stored layout and hover strings.
 */
package com.zalrilio.chart.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ChartPanel {

    /**
     * Serves two purposes: it caps how many sub-chart series addSeries keeps, and layout divides
     * the free height by (subChartWeight + 2) to size one sub-chart strip.
     */
    private static int subChartWeight = 3;

    private DataProvider dataSource;
    protected int backgroundColor = Color.rgb(30, 30, 30);
    protected int gridColor		  = Color.rgb(80, 80, 80);
    protected int labelColor	  = Color.WHITE;
    private ChartRenderer mainSeries;
    private ChartView.ChartType chartType = ChartView.ChartType.LINE;
    private ChartView.DateType  period	  = ChartView.DateType.DAILY;
    /**
     * Indicators that share the main chart's area and take it as parent. subSeries holds
     * indicators that each get their own strip under the main chart.
     */
    private Vector<Indicator> overlaySeries  = new Vector<Indicator>();
    private Vector<Indicator> subSeries 	 = new Vector<Indicator>();
    /**
     * User drawings. Each one points at the series it was drawn on through its chart field, and
     * that link is what setChartType and clearAll follow.
     */
    private Vector<TrendLine> drawings 		 = new Vector<TrendLine>();
    private String title	    = "";
    /**
     * Five text rows (date, high, low, open, close) shown while the crosshair is active. A null
     * value means no hover box is drawn.
     */
    private String[] hoverInfo  		 = null;
    /**
     * Legend strings, one per overlay and one per sub-chart, rebuilt by updateHoverInfo or
     * updateLegend for a single bar index.
     */
    private String[] overlayValues       = null;
    private String[] subValues  		 = null;
    private String priceLabel  			 = null;
    /**
     * Crosshair position in panel pixels, clamped to the plot area. A value of -1 in all three
     * fields means no crosshair.
     */
    private float crosshairX   = -1;
    /**
     * Unclamped touch x relative to the chart's left edge, used to pick the bar index under the
     * finger.
     */
    private float touchX	   = -1;
    private float crosshairY   = -1;
    /**
     * Width of the hover box, set from the period and the screen's scaledDensity in
     * updateHoverInfo.
     */
    private int priceLabelWidth = 0;
    /**
     * Filled by measureText from the current text size. layout derives bottomMargin and
     * rightMargin from these values.
     */
    private int labelHeight		= 0;
    private int maxPriceWidth 	= 0;
    private int dateLabelWidth  = 0;
    private int paddingX 	   = 5;
    private int paddingY 	   = paddingX;
    private int topPadding = 8;
    private int bottomMargin = 30;
    private int rightMargin  = 50;
    /**
     * Left edge of the plot relative to originX, i.e. paddingX plus one border pixel. It is used
     * to map touch x to chart x.
     */
    private int leftOffset   = 5 + 1;
    /**
     * Band above the main plot, one tenth of the free height, which layout reserves inside the
     * main rectangle.
     */
    private int dateAxisHeight = 50;
    private int subChartHeight = 0;
    private int originX    	   = 0;
    private int originY		   = 0;
    private int width      	   = 0;
    private int height	       = 0;
    /**
     * Geometry computed by layout. Inner widths exclude padding and the right price axis, and
     * chart heights exclude the date band and top padding.
     */
    private int innerWidth     = 0;
    private int mainHeight 	   = 0;
    private int innerChartWidth = 0;
    private int mainChartHeight = 0;
    private Resources resources;
    /**
     * Formats the date-axis labels. setPeriod swaps its pattern, so it does not always produce
     * day/month.
     */
    private SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
    private SimpleDateFormat yearFormat 	= new SimpleDateFormat("yyyy");
    /**
     * Pattern is replaced per period in updateHoverInfo before formatting the hover date.
     */
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * Price format for the hover rows. setDecimals rebuilds it with the requested number of
     * fraction digits.
     */
    private DecimalFormat   priceFormat 	= new DecimalFormat("####0");
    /**
     * A single Paint shared by all drawing and measuring. Its colour, alpha, anti-alias flag, path
     * effect and text size persist between calls, so each block sets what it needs and resets what
     * it changed.
     */
    private Paint paint;


    protected ChartPanel(DataProvider data, Context context) {
        this(data, context, false);
    }

    /**
     * Stores the context in ChartSettings only when none is set yet, then reads resources from
     * ChartSettings rather than from the given context. setChartType must run last because it
     * reads dataSource to build the initial main series.
     */
    protected ChartPanel(DataProvider data, Context context, boolean highlight) {
        this.paint = new Paint();

        if (ChartSettings.getContext() == null)
            ChartSettings.setContext(context);

        this.resources =
                ChartSettings.getContext().getResources();

        this.setDataSource(data);
        this.setChartType(this.chartType, highlight);
    }


    /**
     * The flag goes to the main series and to every sub-chart series. isCrosshairOn reads it back
     * from the main series, and addSeries copies it into new sub-charts.
     */
    public void setSelectable(boolean toFalse) {
        mainSeries.setHidden(toFalse);
        for (int i = 0; i < subSeries.size(); i++) {
            subSeries.get(i).setHidden(toFalse);
        }
    }

    /**
     * Sets the main series' filled flag, which isGridVisible returns and onDraw checks before
     * drawing dashed grid lines.
     */
    public void setHighlighted(boolean toFalse) {
        mainSeries.setFilled(toFalse);
    }

    /**
     * The main series decides whether the range is accepted. Overlays and sub-charts are moved
     * only when it returns true, which keeps all series on the same window.
     */
    public boolean selectRange(int start, int end) {
        boolean ret = mainSeries.setRange(start, end);

        if (ret) {
            for (int i = 0; i < overlaySeries.size(); i++) {
                overlaySeries.get(i).setRange(start, end);
            }
            for (int j = 0; j < subSeries.size(); j++) {
                subSeries.get(j).setRange(start, end);
            }
        }

        return ret;
    }

    /**
     * Must run after the series lists change, because each strip's height depends on how many
     * sub-charts exist. Example: h=500, labelHeight=20, padding 5 gives bottomMargin 25, a free
     * height of 465, dateAxisHeight 46 and subChartHeight 465/5=93. With two sub-charts,
     * mainHeight is 465-186=279.
     */
    protected void layout(int x, int y, int w, int h) {
        int subChartCount = subSeries.size();
        originX = x;
        originY = y;
        width	= w;
        height 	= h;
        // Measuring first is required, since both margins computed next come from the text
        // metrics.
        measureText();
        bottomMargin = labelHeight + paddingY;
        rightMargin  = maxPriceWidth + paddingX;
        dateAxisHeight = (height - bottomMargin - 2 * paddingY) / 10;

        if (subChartCount > 0) {
            subChartHeight = (height - bottomMargin - 2 * paddingY) / (subChartWeight + 2);
        } else {
            subChartHeight = 0;
        }

        innerWidth = width - 2 * paddingX;
        mainHeight = height - bottomMargin - 2 * paddingY - subChartHeight * subChartCount;
        innerChartWidth = innerWidth - rightMargin - 2;
        mainChartHeight = mainHeight - dateAxisHeight - topPadding * 2 - 2;
        Log.v("TAG", "m_mainRectHeight:" + mainHeight + ",m_mainChartHeight:" + mainChartHeight);
        mainSeries.setMargins(x + paddingX, y + paddingY, innerWidth, mainHeight);
        mainSeries.setAxisWidth(rightMargin);
        // The plot area sits below the date band and top padding, with a 2-pixel border allowance
        // in both width and height.
        mainSeries.setPlotArea(0, topPadding + dateAxisHeight, innerChartWidth, mainChartHeight);

        for (int i = 0; i < overlaySeries.size(); i++) {
            // Overlays are re-parented each time because setChartType can replace mainSeries with
            // a new object.
            overlaySeries.get(i).setParent(mainSeries);
            overlaySeries.get(i).setMargins(x + paddingX, y + paddingY, innerWidth, mainHeight);
            overlaySeries.get(i).setAxisWidth(rightMargin);
            overlaySeries.get(i).setPlotArea(0, topPadding + dateAxisHeight, innerChartWidth, mainChartHeight);
        }

        for (int i = 0; i < subChartCount; i++) {
            // Sub-charts stack directly under the main rectangle, with strip i starting
            // subChartHeight*i below it. They have no date band, only topPadding.
            subSeries.get(i).setMargins(x + paddingX, y + paddingY + mainHeight + subChartHeight * i, innerWidth, subChartHeight);
            subSeries.get(i).setAxisWidth(rightMargin);
            subSeries.get(i).setPlotArea(0, topPadding, innerChartWidth, subChartHeight - topPadding * 2 - 2);
        }
    }

    /**
     * touchX keeps the raw position for picking a bar, while the drawn crosshair is clamped inside
     * the plot. Example: originX 0, paddingX 5, innerWidth 590, rightMargin 45 gives x limits of 6
     * and 549.
     */
    public boolean moveCrosshair(float x, float y) {
        touchX = x - originX - leftOffset + 1;

        if (x < originX + paddingX + 1)
            x = originX + paddingX + 1;
        else if (x > originX + paddingX + innerWidth - rightMargin - 1)
            x = originX + paddingX + innerWidth - rightMargin - 1;

        crosshairX = x;

        if (y < originY + paddingY + 1)
            y = originY + paddingY + 1;
        else if (y > originY + height - paddingY - bottomMargin - 1)
            y = originY + height - paddingY - bottomMargin - 1;

        crosshairY = y;

        // The return value comes from updateHoverInfo, which is true unless it falls back to
        // clearing an already empty legend.
        return updateHoverInfo();
    }

    /**
     * Replaces the main series with a new renderer for the requested type. It carries over offset,
     * visible range and the hidden/filled flags from the old series.
     */
    public void setChartType(ChartView.ChartType type, boolean highlight) {
        this.chartType = type;

        SeriesBase oldSeries 	  = this.mainSeries;
        boolean  hidden			  = false;
        boolean  filled			  = false;
        int 	 offset			  = 0;
        int 	 start 			  = -1;
        int		 end			  = -1;
        Vector<OhlcPoint> dataArray = null;

        if (oldSeries != null) {
            offset  = mainSeries.getOffset();
            start	= mainSeries.getStartIndex();
            end		= mainSeries.getEndIndex();
            hidden	= mainSeries.isHidden();
            filled  = mainSeries.isFilled();
            // Reassignment is redundant here, because oldSeries already holds mainSeries from its
            // declaration.
            oldSeries   = mainSeries;
        }

        dataArray = dataSource.getDataSet();

        // LINE keeps only closing prices. BAR and CANDLE take full OHLC values, and the casts
        // after construction match the type created here.
        switch (type) {
            case LINE:
                this.mainSeries = new ChartRenderer();
                for (int i = 0; i < dataArray.size(); i++) {
                    mainSeries.appendValue(dataArray.get(i).close, dataArray.get(i).timestamp );
                }
                break;
            case BAR:
                this.mainSeries = new PriceChart(highlight);
                for (int i = 0; i < dataArray.size(); i++) {
                    ((PriceChart)mainSeries).appendValue(dataArray.get(i).open, dataArray.get(i).high
                            ,dataArray.get(i).low, dataArray.get(i).close, dataArray.get(i).timestamp);
                }
                break;
            case CANDLE:
                this.mainSeries = new OhlcChart();
                for (int i = 0; i < dataArray.size(); i++) {
                    ((OhlcChart)mainSeries).appendValue(dataArray.get(i).open, dataArray.get(i).high
                            ,dataArray.get(i).low, dataArray.get(i).close, dataArray.get(i).timestamp);
                }
                break;
            default:
                break;
        }

        if (oldSeries != null) {
            // Drawings on the old main series are moved to the new one. The i-- makes the loop
            // look at the same entry again, which now no longer matches, so each drawing is
            // retargeted once.
            for (int i = 0; i < drawings.size(); i++) {
                if (drawings.get(i).chart == oldSeries) {
                    drawings.get(i).chart = this.mainSeries;
                    i--;
                }
            }
            // The old series is emptied only after drawings stop pointing at it.
            oldSeries.clearValues();
        }

        mainSeries.setStepped(true);
        mainSeries.setHidden(hidden);
        mainSeries.setFilled(filled);
        mainSeries.setOffset(offset);

        // relayout gives the new series its rectangles before selectRange pushes the saved start
        // and end indices to it and the indicators.
        relayout();
        this.selectRange(start, end);
    }

    // Re-centres the visible range on the index under x and scales its size by zoom.
    public boolean scrollBy(float x, float zoom) {

        Vector<OhlcPoint> dataSet = dataSource.getDataSet();

        int  startIndex		 = 0;
        int  endIndex 		 = 0;
        double unitWidth 	 = 0;
        int    	 centerIndex = 0;
        int      halfCount   = 0;
        // Width of the plot in pixels, which matches innerChartWidth: width minus both paddings,
        // the price axis and the border.
        double screenWidth = (width - (2 * paddingX) - rightMargin - 2);
        int firstIndex = mainSeries.getStartIndex();
        int lastIndex  = mainSeries.getEndIndex();

        // An index of -1 means no range is set, which is treated as the whole data set.
        if (firstIndex == -1)
            firstIndex 	 = 0;
        if (lastIndex == -1)
            lastIndex = dataSet.size() - 1;

        int count  = lastIndex - firstIndex;
        // Example: range 0..99 gives count 99; with a screen width of 297, unitWidth is 3. Then
        // x=150 gives centerIndex 50, and zoom 0.5 gives halfCount 24, so the new range is 26..74.
        unitWidth  = screenWidth / count;
        centerIndex = (int)(firstIndex + x / unitWidth);
        halfCount  = (int)(count * zoom / 2.0F);
        startIndex = centerIndex - halfCount;
        endIndex   = centerIndex + halfCount;

        // A range that collapsed or lies wholly outside the data is rejected outright, before any
        // clamping.
        if (startIndex >= endIndex ||
                startIndex > dataSet.size() - 1 ||
                endIndex < 0)
            return false;

        if (startIndex < 0)
            startIndex = 0;
        if (endIndex > dataSet.size() - 1)
            endIndex = dataSet.size() -1;

        // Only a real change is applied. A range that clamps back to the current one returns
        // false, so callers can skip a redraw.
        if (startIndex < endIndex &&
                (startIndex != firstIndex || endIndex != lastIndex))
        {
            return selectRange(startIndex, endIndex);
        }

        return false;
    }

    /**
     * Each coordinate pair is sorted first, so the X pair and the Y pair each become a low and a
     * high edge whose movement is compared below.
     */
    public boolean zoomRange(float startX, float endX, float startY, float endY) {

        float temp = 0;
        if (startX > endX) {
            temp = startX;
            startX = endX;
            endX = temp;
        }

        if (startY > endY) {
            temp = startY;
            startY = endY;
            endY = temp;
        }

        Vector<OhlcPoint> dataSet = dataSource.getDataSet();

        int startIndex = 0;
        int endIndex = 0;
        double unitWidth = 0;
        boolean keepCount = true;
        double screenWidth = (width - (2 * paddingX) - rightMargin - 2);
        double deltaPrice = endY - startY;
        double deltaTrend = endX - startX;
        int firstIndex = mainSeries.getStartIndex();
        int lastIndex = mainSeries.getEndIndex();

        if (firstIndex == -1)
            firstIndex = 0;
        if (lastIndex == -1)
            lastIndex = dataSet.size() - 1;

        int count = lastIndex - firstIndex;
        // The count is raised to at least 100 only when the real count is 100 or less and the Y
        // span is not wider than the X span. Example: 40 bars on 300 px give unitWidth 3 instead
        // of 7.5, so each pixel of movement shifts fewer bars.
        count = count < 100 ? 100 : count;
        if ((deltaPrice > deltaTrend) || count > 100)
            count = lastIndex - firstIndex;
        unitWidth = (double) (screenWidth / count);

        // both edges moved the same way: shift the whole range
        if ((startY - startX > 2 && endY - endX > 2) || (startY - startX < -2 && endY - endX < -2))
        {
            double indexStep = (startX - startY) / unitWidth;
            startIndex = (int) (firstIndex + indexStep);
            endIndex = (int) (lastIndex + indexStep);
        } else {
            // otherwise move each edge on its own
            if (Math.abs(startX - startY) > 2)
                startIndex = (int) (firstIndex + (startX - startY) / unitWidth);
            else
                startIndex = firstIndex;

            if (Math.abs(endY - endX) > 2)
                endIndex = (int) (lastIndex - (endY - endX) / unitWidth);
            else
                endIndex = lastIndex;

            // Separate edge moves change the bar count, so the stricter both-ends-changed test
            // below is not applied.
            keepCount = false;
        }

        if (startIndex >= endIndex ||
                startIndex > dataSet.size() - 1 ||
                endIndex < 0)
            return false;

        if (startIndex < 0)
            startIndex = 0;
        if (endIndex > dataSet.size() - 1)
            endIndex = dataSet.size() - 1;

        // The && binds first. When the count is kept (a shift), both ends must differ from the
        // current range. When edges moved separately, any valid range is applied.
        if (startIndex < endIndex && (!keepCount ||
                (startIndex != firstIndex) &&
                        (endIndex != lastIndex))) {
            return selectRange(startIndex, endIndex);
        }

        return false;
    }

    /**
     * Null is ignored. Otherwise the series is classified, wired to the data source, computed in
     * full, aligned to the current visible range and given layout space.
     */
    public void addSeries(Indicator series)	{
        if (series == null){
            return;
        }

        // Series reporting isSubChart() go into the sub-chart list; the rest are drawn over the
        // main chart. removeSeries uses the same split.
        if (series.isSubChart())	{
            // When the sub-chart list is full, the last entry is evicted and emptied to make room,
            // so the newest addition always gets a strip.
            if (this.subSeries.size() >= ChartPanel.subChartWeight)	{
                this.subSeries.remove(this.subSeries.size() - 1).clearValues();
            }
            this.subSeries.add(series);
            series.setStepped(true);
            // The hidden flag is copied from the main series so a new sub-chart matches the
            // current mode.
            series.setHidden(this.isCrosshairOn());
        }
        else {
            this.overlaySeries.add(series);
            series.setParent(this.mainSeries);
        }
        series.setDataSource(this.dataSource);
        series.recalculateFromStart();
        // The range is applied before relayout so the series has data for the current window when
        // it is sized.
        selectRange(getStartIndex(), getEndIndex());
        relayout();
    }

    /**
     * Resets the range to the whole set before emptying every series. Drawings and the series
     * lists themselves are kept.
     */
    public void release() {
        this.selectRange(-1, -1);

        this.mainSeries.clearValues();

        for (int i = 0; i < overlaySeries.size(); i++) {
            overlaySeries.get(i).clearValues();
        }

        for (int i = 0; i < subSeries.size(); i++) {
            subSeries.get(i).clearValues();
        }
    }

    /**
     * Resetting all three positions to -1 puts updateHoverInfo back into legend mode. The return
     * value says whether a hover box had been showing.
     */
    public boolean clearHoverInfo() {
        boolean cleared = (this.hoverInfo != null);
        this.hoverInfo 	  = null;
        this.priceLabel   = null;
        this.crosshairX   = -1;
        this.touchX		  = -1;
        this.crosshairY   = -1;
        return cleared;
    }

    public boolean clearLegend() {
        boolean cleared = (this.overlayValues != null) || (this.subValues != null);
        this.overlayValues = null;
        this.subValues = null;
        return cleared;
    }

    /**
     * Paints in layers: background, date axis, main axes, overlay backgrounds, main price line,
     * overlays, sub-charts, drawings, then legends and crosshair last so they stay on top.
     */
    protected void onDraw(Canvas canvas) {
        paint.setColor( this.backgroundColor );
        canvas.drawRect( new Rect( originX, originY, originX + width, originY + height), paint);

        Vector<OhlcPoint> dataSet = dataSource.getDataSet();
        int firstIndex = getStartIndex(), lastIndex = getEndIndex();

        if (firstIndex == -1)
            firstIndex = 0;
        if (lastIndex == -1)
            lastIndex = dataSet.size() - 1;

        // Nothing beyond the background is drawn when the range points past the data, for example
        // after the data set shrank.
        if (firstIndex >= dataSet.size() || lastIndex >= dataSet.size())
            return;

        int mainRectTop  = originY + paddingY;
        int mainRectBottom = originY + height - paddingY - bottomMargin;
        int mainRectHeight = mainRectBottom - mainRectTop;
        float xWidth 	  = lastIndex - firstIndex;
        // Each bar gets an equal slot, so the range 0..99 on 600 px gives 6 px per bar.
        float barWidth   = (float) (innerChartWidth) / (xWidth + 1);
        DashPathEffect	pathEffect  = new DashPathEffect(new float[] { 5, 10 }, 1);
        paint.setColor(labelColor);
        // This is the number of label gaps that fit, allowing 20% spacing per label. Example:
        // 600/(50*1.2) gives 10, so with xWidth 99 labels fall every 9.9 bars, i.e. at bars 0, 10,
        // 20 and so on up to 99.
        int   divider  = (int)(innerChartWidth / (this.dateLabelWidth * 1.2));

        // With fewer bars than label slots, every bar gets its own label.
        if ((int)xWidth <= divider)
            divider = (int)xWidth;

        double	xIncrement = xWidth / divider;
        double	startDate  = firstIndex;
        Date curDate	= new Date();
        double	cDate	   = startDate;
        float	xLoc	   = 0;
        int		iDate	   = 0;

        // date labels and grid lines along the bottom axis
        for (int i = 0; i <= divider; i++) {
            xLoc = (float)(originX + paddingX + 1 + (cDate - startDate) * barWidth);
            canvas.drawLine(xLoc, originY + mainRectHeight + paddingY, xLoc, originY + mainRectHeight + paddingY + 5, paint);
            // Fractional positions round to the nearest bar so the label shows that bar's date.
            iDate = (int)Math.round(cDate);

            paint.setAntiAlias(true);
            curDate.setTime(dataSet.get(iDate).timestamp);
            canvas.drawText(dayMonthFormat.format(curDate), xLoc, labelHeight + mainRectBottom + 4, paint);
            paint.setAntiAlias(false);
            if (this.isGridVisible()) {
                paint.setColor(gridColor);
                paint.setPathEffect(pathEffect);

                canvas.drawLine(xLoc, mainRectTop +1, xLoc, mainRectBottom, paint);
                paint.setPathEffect(null);
                paint.setColor(labelColor);
            }
            cDate += xIncrement;
        }

        // A second row of markers inside the bottom of the main plot: years for daily, weekly and
        // monthly data, and day changes for every other period.
        switch (this.period)
        {
        case DAILY:
        case WEEKLY:
        case MONTHLY:
        {
            Rect bounds = new Rect();
            Calendar lastDate = Calendar.getInstance();
            // A date at the end of the current year is only a sample string for measuring the
            // width of a year label.
            lastDate.set(lastDate.get(Calendar.YEAR), Calendar.DECEMBER,
                    31, 23, 59, 59);

            String year = yearFormat.format(lastDate.getTime());
            paint.getTextBounds(year, 0, year.length(), bounds);

            int block = (int)Math.ceil(Math.abs(bounds.right - bounds.left) * 1.2);
            // blockStep is added to a bar index, so the spacing between year markers is counted in
            // bars derived from the label's pixel width.
            double blockStep = block * 1.1;
            double cYearDate = startDate + blockStep / 2.0;
            String lastYear = "";

            // year markers: start at the first January, one per year
            while (cYearDate <= lastIndex)
            {
                curDate.setTime(dataSet.get((int)Math.round(cYearDate)).timestamp);
                String cYear = yearFormat.format(curDate);
                // Until the first marker is drawn, bars outside January are skipped, so the first
                // year marker lands on a January bar. Later, bars of an already-marked year are
                // skipped. Both cases advance half a bar at a time.
                if (lastYear.equals("") && curDate.getMonth() != 0 || cYear.equals(lastYear))
                {
                    cYearDate += 0.5;
                    continue;
                }

                xLoc = (float)(originX + paddingX + 1 + barWidth * (cYearDate - startDate));
                canvas.drawLine(xLoc, mainRectBottom , xLoc, mainRectBottom  - 5, paint);
                paint.setAntiAlias(true);
                canvas.drawText(cYear, xLoc - block / 2, mainRectBottom - 3, paint);
                paint.setAntiAlias(false);

                cYearDate += blockStep;
                lastYear = cYear;
            }
            break;
        }

        default:
        {
            Rect bounds = new Rect();
            Calendar lastDate = Calendar.getInstance();
            lastDate.set(lastDate.get(Calendar.YEAR), Calendar.DECEMBER,
                    31, 23, 59, 59);

            String month = monthDayFormat.format(lastDate.getTime());
            paint.getTextBounds(month, 0, month.length(), bounds);

            int block = (int)Math.ceil(Math.abs(bounds.right - bounds.left) * 1.2);
            float blockWidth = block;
            float lastLabelX = 0;
            // Scanning starts one label width (converted to bars) past the first bar, leaving room
            // for the first label.
            double cMonthDate = startDate + blockWidth / barWidth;
            String s = "";

            // day markers where the date changes; labels skipped when they would overlap
            while (cMonthDate <= lastIndex)
            {
                curDate.setTime(dataSet.get((int)Math.round(cMonthDate)).timestamp);
                month = monthDayFormat.format(curDate);
                // The first bar visited only records its date as the reference, so the first
                // marker appears where the date first changes.
                if (s.equals(""))
                {
                    cMonthDate += 1.0;
                    s = month;
                    continue;
                }
                if (!month.equals(s))
                {
                    xLoc = (float)(originX + paddingX + 1 + (cMonthDate - startDate) * barWidth);
                    canvas.drawLine(xLoc, mainRectBottom , xLoc, mainRectBottom - 5, paint);
                    paint.setAntiAlias(true);
                    // A tick is drawn at every date change, but a text label only when it is more
                    // than one label width from the previous label.
                    if (xLoc - lastLabelX > blockWidth)
                    {
                        canvas.drawText(month, xLoc - block / 2, mainRectBottom - 3, paint);
                        lastLabelX = xLoc;
                    }
                    paint.setAntiAlias(false);
                    cMonthDate += 1.0;
                    s = month;
                }
                else
                {
                    cMonthDate += 1.0;
                }
            }
            break;
        }
        }

        this.mainSeries.drawAxes(canvas);
        for (int i = 0; i < this.overlaySeries.size(); i++) {
            overlaySeries.get(i).drawBackground(canvas);
        }

        this.mainSeries.drawPriceLine(canvas);

        for (int i = 0; i < this.overlaySeries.size(); i++) {
            overlaySeries.get(i).drawAxes(canvas);
            overlaySeries.get(i).drawPriceLine(canvas);
        }

        if (this.subSeries.size() > 0) {
            for (int i = 0; i < this.subSeries.size(); i++) {
                subSeries.get(i).drawAxes(canvas);
                subSeries.get(i).drawPriceLine(canvas);
            }
        }

        for (int i = 0; i < drawings.size(); i++) {
            drawings.get(i).draw(canvas);
        }

        int rowHeight = labelHeight + 2;
        // One row for the title plus one per overlay legend string, which sizes the translucent
        // box behind them.
        int rowCount = ((this.overlayValues == null) ? 1 : this.overlayValues.length + 1);

        paint.setColor(backgroundColor);
        int alpha = paint.getAlpha();
        // Alpha 180 lets the chart show through the legend box. The earlier alpha is restored
        // right after so later drawing is opaque again.
        paint.setAlpha(180);
        canvas.drawRect(originX + paddingX +1, originY + paddingY + 1,
                originX + leftOffset + 140, originY + paddingY + 10 + rowCount * rowHeight, paint);
        paint.setAlpha(alpha);

        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);

        //draw the title
        canvas.drawText(this.title, originX + paddingX + 5, originY + paddingY + 5 + rowHeight, paint);

        //draw the overlay legend
        if (this.overlayValues != null) {
            paint.setColor(Color.GREEN);

            for (int i = 0; i < this.overlayValues.length; i++) {
                canvas.drawText(this.overlayValues[i], originX + paddingX + 5, originY + paddingY + 5 + rowHeight + rowHeight * (i+1), paint);
            }
        }

        //draw the sub series legend
        if (this.subValues != null){
            // Each sub-chart gets its own small translucent box and label at the top of its strip,
            // offset by mainHeight plus subChartHeight*i.
            for (int i = 0; i < this.subValues.length; i++)
            {
                paint.setColor(backgroundColor);
                alpha = paint.getAlpha();
                paint.setAlpha(180);
                canvas.drawRect(originX + paddingX + 1, originY + paddingY + 1 + mainHeight + subChartHeight * i,
                        originX + leftOffset + 140, originY + paddingY + 10 + mainHeight + subChartHeight * i + labelHeight , paint);
                paint.setAlpha(alpha);

                paint.setColor(Color.GREEN);
                canvas.drawText(this.subValues[i], originX + paddingX + 5, originY + paddingY + 5 + mainHeight + subChartHeight * i + labelHeight, paint);
            }
        }

        //draw the crosshair x,y and info texts
        if (this.hoverInfo != null) {
            //create a transparent box that will house the hover info
            paint.setColor(backgroundColor);
            alpha = paint.getAlpha();
            paint.setAlpha(180);
            // The hover box is right-aligned against the price axis and grows by one row per
            // hoverInfo entry.
            canvas.drawRect(originX + width - paddingX - rightMargin - priceLabelWidth - 2, originY + paddingY + 1,
                    originX + width - paddingX - rightMargin , originY + paddingY + 10 + this.hoverInfo.length * rowHeight, paint);
            paint.setAlpha(alpha);

            paint.setColor(Color.CYAN);
            paint.setAntiAlias(false);
            //draw the x-axis line
            canvas.drawLine(originX + leftOffset ,crosshairY , originX + width - paddingX - rightMargin, crosshairY, paint);

            //draw the y-axis line
            canvas.drawLine(crosshairX, originY + paddingY + 1 , crosshairX, originY + height - bottomMargin - paddingY, paint);
            if (this.priceLabel != null) {
                paint.setColor(backgroundColor);
                // The price tag sits on the price axis at the crosshair height, over a
                // background-coloured patch so axis labels do not show through.
                canvas.drawRect(originX+ width - paddingX - rightMargin + 5, crosshairY - (rowHeight / 2), originX + width - paddingX - rightMargin + 5 + maxPriceWidth, crosshairY + (rowHeight / 2), paint);
                paint.setColor(Color.CYAN);
                canvas.drawLine(originX + width - paddingX - rightMargin, crosshairY, originX + width - paddingX - rightMargin + 5, crosshairY, paint);
                paint.setAntiAlias(true);

                canvas.drawText(this.priceLabel, originX + width - paddingX - rightMargin + 7, crosshairY + labelHeight/2, paint);
                paint.setAntiAlias(false);
            }

            paint.setAntiAlias(true);
            for (int i = 0; i < hoverInfo.length; i++){
                canvas.drawText(hoverInfo[i], originX + width - paddingX - rightMargin - priceLabelWidth, originY + paddingY + 5 + rowHeight +  rowHeight * i, paint);
            }
        }

        paint.setAntiAlias(false);

    }

    /**
     * Maps a screen x to the nearest bar of the drawing's own series and a screen y to a value on
     * that series, then adds the point. Indices outside the visible range are clamped to its ends.
     */
    public void updateDrawingPoint(TrendLine trend, float x, float y) {
        x = x - originX - leftOffset;
        int 	 index	 = 0;
        int 	 startX	 = 0;
        int 	 endX	 = 0;
        double step   = 0;

        Vector<OhlcPoint> dataArray = dataSource.getDataSet();

        startX = trend.chart.getStartIndex() != -1 ? trend.chart.getStartIndex() : 0;
        endX   = trend.chart.getEndIndex()   != -1 ? trend.chart.getEndIndex()   : dataArray.size() - 1;

        // Example: innerChartWidth 601 and range 0..99 give a step of 6, so x=300 maps to bar 50.
        step  = (double)(innerChartWidth - 1) / (endX - startX + 1);
        index = (int)(x / step) + startX;
        index = (index >= startX) ? ((index <= endX) ? index : endX) : startX;
        trend.addPoint(dataArray.get(index).timestamp, trend.chart.yToValue(y));
    }

    /**
     * Finds the series under the touch, with the main series checked first and then the first
     * sub-chart that contains the point. Returns null, adding nothing, if no series matches or the
     * tool type is not handled.
     */
    public TrendLine createDrawing(ChartView.DrawingTool type, float x, float y) {
        TrendLine		 trend	 = null;
        Vector<OhlcPoint> dataArray = null;
        SeriesBase currentSeries = null;
        int 	 index	 		 = 0;
        int 	 startX	 		 = 0;
        int 	 endX	 		 = 0;
        double step   			 = 0;

        if (mainSeries.isInside(x, y)) {
            currentSeries = mainSeries;
        }
        else {
            for (int i = 0; i < subSeries.size(); i++){
                if (subSeries.get(i).isInside(x, y)) {
                    currentSeries = subSeries.get(i);
                    break;
                }
            }
        }

        if (currentSeries == null) {
            return null;
        }

        switch (type) {
            case SINGLE_LINE:
                trend = new TrendLine(currentSeries);
                break;
            case CHANNEL_LINES:
                trend = new ChannelLine(currentSeries);
                break;
            case RETRACEMENT:
                trend = new FibonacciRetracement(currentSeries);
                break;
            case FAN_LINES:
                trend = new FibonacciFan(currentSeries);
                break;
            case ARC:
                trend = new FibonacciArcs(currentSeries);
                break;
            default:
                break;
        }

        if (trend == null) {
            return null;
        }

        // The drawing is registered before its first point is mapped. It belongs to the series
        // found above, which clearAll and setChartType use later.
        this.drawings.add(trend);

        x = x - originX - leftOffset;
        dataArray = dataSource.getDataSet();

        startX = trend.chart.getStartIndex() != -1 ? trend.chart.getStartIndex() : 0;
        endX   = trend.chart.getEndIndex()   != -1 ? trend.chart.getEndIndex()   : dataArray.size() - 1;

        step  = (double)(innerChartWidth - 1) / (endX - startX + 1);
        index = (int)(x / step) + startX;
        index = (index >= startX) ? ((index <= endX) ? index : endX) : startX;
        trend.startDrawing(dataArray.get(index).timestamp, trend.chart.yToValue(y));

        return trend;
    }

    protected ChartView.DateType getPeriod() {
        return this.period;
    }

    /**
     * Returns the main series' offset, the value setDecimals stores and updateHoverInfo uses as
     * the price label's scale.
     */
    public int getDecimals() {
        int decimal = mainSeries.getOffset();
        return decimal;
    }

    public int getEndIndex() {
        return this.mainSeries.getEndIndex();
    }

    public int getStartIndex() {
        return this.mainSeries.getStartIndex();
    }

    public void setDataSource(DataProvider data) {
        this.dataSource = data;
    }

    /**
     * The value comes from the main series' hidden flag, which setSelectable sets.
     */
    public boolean isCrosshairOn() {
        return this.mainSeries.isHidden();
    }

    /**
     * The value comes from the main series' filled flag, which setHighlighted sets, and onDraw
     * uses it to decide whether to draw grid lines.
     */
    public boolean isGridVisible() {
        return this.mainSeries.isFilled();
    }

    //Update the data from startIndex to the last bar.
    public void updateFrom(DataProvider data, int startIndex) {
        Vector<OhlcPoint> dataArray = data.getDataSet();

        switch (this.chartType) {
            case LINE:
                for (int i = startIndex; i < dataArray.size(); i++){
                    mainSeries.setValue(i, dataArray.get(i).close, dataArray.get(i).timestamp);
                }
                break;
            case BAR:
                for (int i = startIndex; i < dataArray.size(); i++){
                    ((PriceChart)mainSeries).setValue(i, dataArray.get(i).open, dataArray.get(i).high
                            ,dataArray.get(i).low, dataArray.get(i).close, dataArray.get(i).timestamp);
                }
                break;
            case CANDLE:
                for (int i = startIndex; i < dataArray.size(); i++){
                    ((OhlcChart)mainSeries).setValue(i, dataArray.get(i).open, dataArray.get(i).high
                            ,dataArray.get(i).low, dataArray.get(i).close, dataArray.get(i).timestamp);
                }
                break;
            default:
                break;
        }

        // Indicators recompute from startIndex using their own data source, which addSeries set.
        for (int i = 0; i < overlaySeries.size(); i++){
            overlaySeries.get(i).recalculate(startIndex);
        }

        for (int i = 0; i < subSeries.size(); i++){
            subSeries.get(i).recalculate(startIndex);
        }
    }

    /**
     * With no crosshair (all positions -1), this only refreshes the legend at the last visible
     * bar. Otherwise it builds the price tag, hover rows and legends for the bar under the touch.
     */
    public boolean updateHoverInfo() {
        if (this.crosshairX == -1 && this.touchX == -1 && this.crosshairY == -1) {
            return updateLegend();
        }

        this.priceLabel = null;

        // The price tag reads y from the main series if the crosshair is inside it. Otherwise it
        // scans the sub-charts, and a later matching sub-chart overwrites an earlier one.
        if (this.mainSeries.isInside(this.crosshairX, this.crosshairY))	{
            Double price = this.mainSeries.yToValue(this.crosshairY);

            if (!price.isInfinite() && !price.isNaN()) {
                // Infinite or NaN values leave priceLabel null, so onDraw skips the tag. Rounding
                // is half-up to the series' offset.
                this.priceLabel = new BigDecimal(price).setScale(this.mainSeries.getOffset(), BigDecimal.ROUND_HALF_UP).toPlainString();
            }
        }
        else {
            for (int i = 0; i < this.subSeries.size(); i++) {
                if (this.subSeries.get(i).isInside(this.crosshairX, this.crosshairY)) {
                    Double price = this.subSeries.get(i).yToValue(this.crosshairY);
                    if (!price.isInfinite() && !price.isNaN()) {
                        priceLabel = new BigDecimal(price).setScale(this.subSeries.get(i).getOffset(), BigDecimal.ROUND_HALF_UP).toPlainString();
                    }
                }
            }
        }

        Vector<OhlcPoint> dataArray = this.dataSource.getDataSet();

        int startX = this.mainSeries.getStartIndex();
        int endX   = this.mainSeries.getEndIndex();

        startX = startX != -1 ? startX : 0;
        endX   = endX   != -1 ? endX   : dataArray.size() - 1;

        double xIncrement = (double)innerChartWidth / (endX - startX + 1);
        // Example: innerChartWidth 600 and range 0..99 give 6 px per bar, so touchX 300 selects
        // bar 50 before clamping to the range.
        int x = (int)(touchX / xIncrement) + startX;
        //--- check for the index value
        x = (x >= startX) ? ((x <= endX) ? x : endX) : startX;

        // Reading the bar and building all strings happen under the data vector's lock, so the
        // chosen index stays valid against the size check.
        synchronized(dataArray) {
            // An empty data set yields -1 here, and the method returns without touching the old
            // hover strings.
            if ((x < 0) || (dataArray.size() <= x)) {
                return true;
            }

            OhlcPoint rate = dataArray.get(x);
            // Intraday and tick periods add a time to the date, and the hover box is widened to
            // fit, scaled by the font density.
            switch (getPeriod()) {
                case DAILY:
                case WEEKLY:
                case MONTHLY:
                    this.fullDateFormat.applyPattern("dd MMM yyyy");
                    this.priceLabelWidth = (int)(70 * this.resources.getDisplayMetrics().scaledDensity);
                    break;
                case HOURLY:
                case FIFTHTEEN_MINUTES:
                case FIVE_MINUTES:
                case FOUR_HOURS:
                case ONE_MINUTE:
                case THIRTY_MINUTES:
                    this.fullDateFormat.applyPattern("dd MMM yyyy HH:mm");
                    this.priceLabelWidth = (int)(110 * this.resources.getDisplayMetrics().scaledDensity);
                    break;
                case TICK:
                    this.fullDateFormat.applyPattern("dd MMM HH:mm:ss.sss");
                    this.priceLabelWidth = (int)(120 * this.resources.getDisplayMetrics().scaledDensity);
                    break;
                default:
                    break;
            }

            hoverInfo = new String[5];
            hoverInfo[0] = this.fullDateFormat.format(new Date(rate.timestamp));
            hoverInfo[1] = "H:".concat(this.priceFormat.format(rate.high));
            hoverInfo[2] = "L:".concat(this.priceFormat.format(rate.low));
            hoverInfo[3] = "O:".concat(this.priceFormat.format(rate.open));
            hoverInfo[4] = "C:".concat(this.priceFormat.format(rate.close));

            overlayValues = new String[overlaySeries.size()];
            for (int i = 0; i < overlaySeries.size(); i++){
                overlayValues[i] = overlaySeries.get(i).getLabel(x);
            }

            this.subValues = new String[this.subSeries.size()];
            for (int i = 0; i < this.subSeries.size(); i++)
                this.subValues[i] = this.subSeries.get(i).getLabel(x);
        }

        return true;
    }

    /**
     * Removes every overlay and sub-chart along with the drawings attached to them, emptying each
     * series. Drawings on the main series stay. The j-- after each removal re-checks the element
     * that shifted into slot j.
     */
    public void clearAll() {
        for (int i = 0; i < overlaySeries.size(); i++) {
            SeriesBase current = overlaySeries.get(i);
            for (int j = 0; j < drawings.size(); j++) {
                if (drawings.get(j).chart == current) {
                    this.drawings.remove(j);
                    j--;
                }
            }
            current.clearValues();
        }

        for (int i = 0; i < subSeries.size(); i++)
        {
            SeriesBase current = subSeries.get(i);
            for (int j = 0; j < drawings.size(); j++) {
                if (drawings.get(j).chart == current) {
                    this.drawings.remove(j);
                    j--;
                }
            }
            current.clearValues();
        }

        this.overlaySeries.clear();
        this.subSeries.clear();

        this.relayout();
    }

    /**
     * Uses the same sub-chart or overlay split as addSeries to find the list. The series is
     * emptied even if it was in neither list.
     */
    public void removeSeries(Indicator series) {
        if (series == null)
            return;
        if (series.isSubChart())
            this.subSeries.remove(series);
        else
            this.overlaySeries.remove(series);
        series.clearValues();

        relayout();
    }

    /**
     * Re-applies the last rectangle given to layout, so sizes follow the current series lists and
     * text metrics.
     */
    public void relayout() {
        this.layout(originX, originY, width, height);
    }

    /**
     * Builds legend strings for the last visible bar, or for the last bar of the data when no
     * range is set. With no data it clears the legend instead.
     */
    public boolean updateLegend() {
        Vector<OhlcPoint> dataArray = this.dataSource.getDataSet();

        int x = this.mainSeries.getEndIndex();
        x = x != -1 ? x : dataArray.size() - 1;
        if (x < 0) {
            return clearLegend();
        }

        overlayValues = new String[overlaySeries.size()];
        for (int i = 0; i < overlaySeries.size(); i++){
            overlayValues[i] = overlaySeries.get(i).getLabel(x);
        }

        this.subValues = new String[this.subSeries.size()];
        for (int i = 0; i < this.subSeries.size(); i++)
            this.subValues[i] = this.subSeries.get(i).getLabel(x);

        return true;
    }

    /**
     * Measures a sample date near year end with the current date pattern, so label sizes follow
     * setPeriod. labelHeight comes from the text bounds height.
     */
    protected void measureText() {
        Rect ret = new Rect();
        Calendar calendar = Calendar.getInstance();

        calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
        String text = dayMonthFormat.format(calendar.getTime());
        // The text size is the ChartSettings value scaled by scaledDensity, so labels scale with
        // the user's font setting.
        float textSize = ChartSettings.getDefaultPeriod() * this.resources.getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), ret);

        labelHeight = Math.abs(ret.top - ret.bottom);

        int dateWidth = Math.abs(ret.right - ret.left);

        // Daily and weekly labels get 20% extra width and monthly labels double width. Other
        // periods use the measured width as it is.
        switch(this.period) {
            case DAILY:
            case WEEKLY:
                dateWidth = (int)Math.ceil(Math.abs(ret.right - ret.left) * 1.2);
                break;
            case MONTHLY:
                dateWidth = Math.abs(ret.right - ret.left) * 2;
                break;
        }

        this.dateLabelWidth = dateWidth;
        // A fixed sample price sets the price axis width that layout uses for rightMargin.
        paint.getTextBounds("99.9999", 0, 7, ret);
        this.maxPriceWidth = Math.abs(ret.right - ret.left);
    }

    public TrendLine findDrawingAt(float x, float y) {
        for (int i = 0; i < drawings.size(); i++) {
            if (drawings.get(i).hitTest(x, y)) {
                return drawings.get(i);
            }
        }

        return null;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Chooses the date-axis label pattern for the period and re-measures. The new sizes reach the
     * layout only after the next layout or relayout call.
     */
    public void setPeriod(ChartView.DateType period) {
        this.period = period;
        switch (period) {
            case ONE_MINUTE:
            case FIVE_MINUTES:
            case FIFTHTEEN_MINUTES:
            case THIRTY_MINUTES:
            case HOURLY:
            case FOUR_HOURS:
                dayMonthFormat.applyPattern("HH:mm");
                break;
            case DAILY:
            case WEEKLY:
                dayMonthFormat.applyPattern("MM/dd");
                break;
            case MONTHLY:
                dayMonthFormat.applyPattern("MM");
                break;
            case TICK:
                dayMonthFormat.applyPattern("HH:mm:ss");
                break;
            default:
                break;
        }

        this.measureText();
    }

    /**
     * Example: 2 decimals turn "####0" into "####0.00", and 0 leaves it unchanged. The same count
     * is stored as the main series' offset for the price tag scale.
     */
    public void setDecimals( int decimals) {
        mainSeries.setOffset(decimals);
        String decimal = "####0";
        for(int index= 0; index<decimals; index++)
            decimal = decimal.concat(index == 0?".0":"0");
        priceFormat= new DecimalFormat(decimal);

    }

    /**
     * Passes the value and index range straight to the main series' setHighlight.
     */
    public void setPointValue(Double val, int startIndex, int endIndex) {

        mainSeries.setHighlight(val, startIndex, endIndex);

    }
}
