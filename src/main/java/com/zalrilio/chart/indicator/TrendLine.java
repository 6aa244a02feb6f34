package com.zalrilio.chart.indicator;

import android.graphics.Canvas;

/**
 * A user-drawn line between two time/value anchors. It can optionally be extended to the plot
 * edges.
 */
public class TrendLine extends ChartElement {
    
    /** which end point of the line the user has grabbed.
     */
    protected enum Anchor {NONE, START, STOP};
    
    /** drawing progress of the line: {initial, first point set, second point set, STATE3, completed}
     */
    protected enum DrawPhase {NONE, STATE1, STATE2, STATE3, COMPLETED};
    
    protected Anchor anchorState = Anchor.NONE;
    protected DrawPhase drawState = DrawPhase.NONE;
    protected Float startX = null;
    protected Float startY = null;
    protected Float endX = null;
    protected Float endY = null;
    
    private boolean extended;
    
    public TrendLine(SeriesBase chart) {
        this(chart, false);
    }
    
    public TrendLine(SeriesBase chart, boolean extended) {
        super(chart);
        this.extended = extended;
    }
    
    /** gets the anchor state and reset it.
     * @return whether an end point was grabbed before consumption.
     */
    protected boolean consumeAnchorState() {
        boolean ret = anchorState!=Anchor.NONE;
        anchorState = Anchor.NONE;
        return ret;
    }
    
    protected void draw(Canvas canvas) {
        if (startTime == null || endTime == null || startValue == null ||
            endValue == null)
            return;

        // Screen positions are refreshed on each draw. hitTest uses these cached values, so it
        // reports no hit before the first draw.
        startX = chart.getXForTime(startTime);
        startY = chart.valueToY(startValue);
        endX = chart.getXForTime(endTime);
        endY = chart.valueToY(endValue);

        if (startX == null || endX == null) return;

        canvas.save();
        
        // configure paint to draw the trendline
        paint.setColor(color);
        int x1 = chart.originX,
            y1 = chart.originY,
            x2 = chart.originX + chart.areaWidth - chart.paddingRight,
            y2 = chart.originY + chart.areaHeight;
        canvas.clipRect(x1, y1, x2, y2);
         
        float x1_ = startX;
        float y1_ = startY;
        float x2_ = endX;
        float y2_ = endY;
        
        // Only the drawn line is extended. The end markers stay on the real anchor points.
        if (isExtended()) {
            float[][] vertices = extendLine(x1_, y1_, x2_, y2_);
            x1_ = vertices[0][0];
            y1_ = vertices[0][1];
            x2_ = vertices[1][0];
            y2_ = vertices[1][1];
        }
        
        canvas.drawLine(x1_, y1_, x2_, y2_, paint);
        
        if (anchorState != Anchor.NONE) {
            float startX3 = (float)startX - 3,
                startX4 = (float)startX + 3,
                startY3 = (float)startY - 3,
                startY4 = (float)startY + 3;
            canvas.drawLine(startX3, startY3, startX4, startY3, paint);
            canvas.drawLine(startX3, startY4, startX4, startY4, paint);
            // Makes the vertical sides one pixel longer than the horizontal edges reach.
            startY4++;
            canvas.drawLine(startX3, startY3, startX3, startY4, paint);
            canvas.drawLine(startX4, startY3, startX4, startY4, paint);
            float endX3 = (float)endX - 3,
                endX4 = (float)endX + 3,
                endY3 = (float)endY - 3,
                endY4 = (float)endY + 3;
            canvas.drawLine(endX3, endY3, endX4, endY3, paint);
            canvas.drawLine(endX3, endY4, endX4, endY4, paint);
            endY4++;
            canvas.drawLine(endX3, endY3, endX3, endY4, paint);
            canvas.drawLine(endX4, endY3, endX4, endY4, paint);
        }
        canvas.restore();
    }    
    
    /** 显示延长线，延伸到绘图区域的边缘。
     * @return located at [0] is the start point; [1] the end point; x coordinate at first element; y second.
     */
    protected float[][] extendLine(float x1,float y1,float x2,float y2) {
        float x1_, y1_, x2_, y2_;
        // For a sloped line, each extended end is moved to the top or bottom edge beyond its own
        // side, with x found by intersecting the line with that edge. Example: (0,0)-(10,10),
        // originY=0, areaHeight=100 gives (0,0) and (100,100). A horizontal line instead runs to
        // x=0 or x=paddingLeft+plotWidth.
        y1_ = y1 == y2 ? y2 : y2 > y1 ? chart.originY : (chart.originY + chart.areaHeight);
        x1_ = y1 == y2 ? (x2 > x1 ? 0 : (chart.paddingLeft + chart.plotWidth)) :
            (int)Math.round((double)((y2-y1_)*x1 - (y1-y1_)*x2)/((y2-y1_)-(y1-y1_)));
        y2_ = y1 == y2 ? y1 : y1 > y2 ? chart.originY : (chart.originY + chart.areaHeight);
        x2_ = y1 == y2 ? (x1 > x2 ? 0 : (chart.paddingLeft + chart.plotWidth)) :
            (int)Math.round((double)((y1-y2_)*x2 - (y2-y2_)*x1)/((y1-y2_)-(y2-y2_)));
        
        float[][] vertices = new float[2][2];
        vertices[0][0] = x1_;
        vertices[0][1] = y1_;
        vertices[1][0] = x2_;
        vertices[1][1] = y2_;

        return vertices;
    }
    
    protected boolean isCompleted() {
        return drawState == DrawPhase.COMPLETED;
    }
    
    public boolean isExtended() {
        return extended;
    }
    
    protected boolean isDragging() {
        return anchorState != Anchor.NONE;
    }
    
    /**
     * Distance from (x0,y0) to the nearest point of the segment. A zero-length segment is nudged
     * by (1,1) so the divisor is never zero.
     */
    protected double distanceToSegment(float x1, float y1, float x2, float y2, float x0, float y0) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            dx = dy = 1;
            x2++;
            y2++;
        }
        // t is where the projection falls along the segment: 0 at the start, 1 at the end. It is
        // clamped to the segment below.
        double t = ((x0 - x1)*dx + (y0 - y1)*dy)/(dx*dx + dy*dy);
        if (t < 0) {
            // nearest point is the start point
        } else if (t > 1) {
            x1 = x2;
            y1 = y2;
        } else {
            x1 = (float)(x1 + dx*t);
            y1 = (float)(y1 + dy*t);
        }
        return Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));
    }
    
    protected void markCompleted() {
        drawState = DrawPhase.COMPLETED;
    }
    
    /** add the coord point and update the draw state.
     */
    protected void addPoint(long timestamp,double value)
    {
        // Moves the start only when the start is grabbed. Otherwise the end moves, which includes
        // placing the second point while first drawing.
        if(anchorState==Anchor.START)
            super.setStart(timestamp, value);
        else
            super.setEnd(timestamp, value);
        // After the second point, the state advances from STATE1 to STATE2.
        if(drawState==DrawPhase.STATE1)
            drawState = DrawPhase.STATE2;
    }
    
    /**
     * 
     * @param x touch x coordinate
     * @param y touch y coordinate
     * @return success or failure;
     */
    protected boolean hitTest(float x, float y) {
        // Cleared first so a miss leaves no end grabbed.
        anchorState = Anchor.NONE;
        if (startX == null || endX == null) return false;
        double d1 = Math.sqrt(Math.pow((y - startY), 2) + Math.pow((x - startX), 2));
        double d2 = Math.sqrt(Math.pow((endY - y), 2) + Math.pow((endX - x), 2));
        
        float x1 = startX;
        float y1 = startY;
        float x2 = endX;
        float y2 = endY;
        
        if (isExtended()) {
            float[][] vertices = extendLine(x1, y1, x2, y2);
            x1 = vertices[0][0];
            y1 = vertices[0][1];
            x2 = vertices[1][0];
            y2 = vertices[1][1];
        }

        // Anything within 8 px of the drawn segment counts as a hit. The grabbed end is the nearer
        // real anchor, not an extended end.
        if (distanceToSegment(x1, y1, x2, y2, x, y) < 8) {
            anchorState = d1 < d2 ? Anchor.START : Anchor.STOP;
            return true;
        }
        return false;
    }
    
    /** set the coord point, then update the draw state.
     */
    protected void startDrawing(long timeStamp,double value)
    {
        super.setStart(timeStamp, value);
        // Starts a new line at this point and enters STATE1.
        drawState = DrawPhase.STATE1;
    }
    
}//class TrendLine
