package com.zalrilio.chart.indicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.Vector;

/**
 * Compound view component that extents {@link View} class and responsible to 
 * render and calculate all chart components (X,Y axis, Series, Legends..).
 * 
 */
public class ChartView extends View implements DataProvider, View.OnTouchListener, Serializable {

	/**
	 * Snapshot used to rebuild a view. It holds the engine by reference, and gets its own copy of
	 * the data list in getSavedBundle.
	 */
	public class SavedState {
		public ChartPanel engine;
		public boolean crossHairEnabled;
		public DrawingTool drawingTool;
		public Vector<OhlcPoint> dataSet = new Vector<OhlcPoint>();
	}
	
	private Vector<OhlcPoint> dataSet = new Vector<OhlcPoint>();
	/**
	 * Flag to decide entering the crosshair mode
	 */
	private boolean crossHairEnabled = false;
	/**
	 * Determine if the crosshair should be removed on touchUp event
	 */
	private boolean removeCrossHairOnTouchUp = false;

	/**
	 * Drawing tool mode decides which chart type to be created
	 */
	private DrawingTool drawingTool = null;
	
	/**
	 * Rendering cartesian <i>Chart</i> engine of type ChartPanel.
	 */
	private ChartPanel chartEngine;
	
	/**
	 * Current trend line that we are selected/editing
	 */
	private TrendLine selectedDrawing = null;
	
	/**
	 * Loupe bitmap <b>without</b> border
	 */
	private Bitmap loupe = null;
	
	/**
	 * Drawing cache container for the view (before adding loupe)
	 */
	private Bitmap bitmap = null;
	
	private Canvas bitmapCanvas = null;

	private Path clipPath = new Path();
	
	private Paint paint = new Paint();
	
	private Rect srcRect = new Rect();
	
	private Rect dstRect = new Rect();

	/**
	 * Previous X positions of the two pointers in a 2 pointer event
	 */
	private float prevX0 = -1, prevX1 = -1;
	
	private float currX0 = -1, currX1 = -1;
	
	private int touchMode;
	
	private long lastTapTime = -1;
	
	/**
	 * With a saved state, the same engine object is reused and pointed at this view's data.
	 * Without one, a new engine is built.
	 */
	public ChartView(Context context, final SavedState savedBundle) {
		super(context);
		setOnTouchListener(this);
		if (savedBundle != null) {
			dataSet.addAll(savedBundle.dataSet);
			/*
			 * set the shared data provider to the save engine
			 */
			chartEngine = savedBundle.engine;
			chartEngine.setDataSource(this);
			crossHairEnabled = savedBundle.crossHairEnabled;
			drawingTool = savedBundle.drawingTool;
		} else {
			chartEngine = new ChartPanel(this, context);
		}
	}
	
	/**
	 * Insert a new value at the given index of current chart data
	 * @param newValue
	 * @param index
	 * @param silent
	 */
	public synchronized void insertData(OhlcPoint newValue, int index, boolean silent){
		dataSet.insertElementAt(newValue, index);
		if(!silent){
			chartEngine.updateFrom(this, index);
			if(crossHairEnabled)
				chartEngine.updateHoverInfo();
			invalidate();
		}
	}
	
	/**
	 * Append a new value to the end of current chart data
	 * @param newValue
	 * @param silent
	 */
	public synchronized void addData(OhlcPoint newValue, boolean silent){
		dataSet.add(newValue);
		if(!silent){
			int endIndex = dataSet.size()-1;
			chartEngine.updateFrom(this, endIndex);
			
			/*
			 * keep the range following the new data when it ended at the previous last point
			 */
			int selectEnd = chartEngine.getEndIndex();
			// Example: with 100 points before the add and the range ending at 98 (the old last
			// point), the new last index is 99 and the range moves to 99. A range ending earlier
			// stays where it is.
			if (selectEnd == endIndex-1) {
				selectEnd = endIndex;
			}
			chartEngine.selectRange(chartEngine.getStartIndex(), selectEnd);
			if(crossHairEnabled)
				chartEngine.updateHoverInfo();
			invalidate();
		}
	}
	
	public void addIndicator(Indicator indicator){
		chartEngine.addSeries(indicator);
		invalidate();
	}
	
	public synchronized void clearData(){
		dataSet.clear();
		// Old series are released before rebuilding from index 0, so nothing from the previous
		// data stays drawn.
		chartEngine.release(); // clear old data
		chartEngine.updateFrom(this, 0);
		if(crossHairEnabled)
			chartEngine.updateHoverInfo();
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		chartEngine.onDraw(canvas);
		
		// Rewound every frame so the circle is not added to the path again.
		clipPath.rewind();
		if (loupe != null) {
			
			// add circle
			clipPath.addCircle(60, 60, 50, Path.Direction.CCW);
			
			// save canvas so we can remove clipping region later
			canvas.save();
			
			// draw a white circle as the border for loupe
			paint.setColor(Color.WHITE);
			// Radius 51 against a clip radius of 50 leaves a 1 px white ring around the loupe.
			canvas.drawCircle(60, 60, 51, paint);
			
			// clip the drawing area
			canvas.clipPath(clipPath);
			
			// draw loupe
			srcRect.set(0, 0, loupe.getWidth(), loupe.getHeight());
			// 100x100 square centred on (60,60), matching the clip circle. The loupe bitmap is 50
			// px scaled by 2, so it lands here 1:1.
			dstRect.set(10, 10, 110, 110);
			canvas.drawBitmap(loupe, srcRect, dstRect, null);
			
			// remove clipping
			canvas.restore();
		}
	}
	
	/**
	 * Redraw all series starting from index
	 * @param startIndex
	 */
	public synchronized void reloadFrom(int startIndex){
		chartEngine.updateFrom(this, startIndex);
		if(crossHairEnabled)
			chartEngine.updateHoverInfo();
		invalidate();
	}
	
	public void recalculate(){
		chartEngine.clearAll();
		invalidate();
	}
	
	/**
	 * The engine is not updated here. All indices move down by one until the next reload.
	 */
	public synchronized void removeFirstData(){
		dataSet.remove(0);
	}
	
	@Override
	public  Vector<OhlcPoint> getDataSet() {
		// Returns the live list, not a copy. Indicators take a copy through getDataCopy.
		return dataSet;
	}
	
	public DateType getDateType(){
		return chartEngine.getPeriod();
	}
	
	public int getDecimalPlace(){
		return chartEngine.getDecimals();
	}
	
	public int getEndIndex(){
		return chartEngine.getEndIndex();
	}
		
	public SavedState getSavedBundle() {
		SavedState bundle = new SavedState();
		bundle.engine = chartEngine;
		bundle.dataSet.addAll(dataSet);
		bundle.crossHairEnabled = crossHairEnabled;
		bundle.drawingTool = drawingTool;
		return bundle;
	}
	
	public int getStartIndex(){
		return chartEngine.getStartIndex();
	}
	
	public void removeIndicator(Indicator indicator){
		chartEngine.removeSeries(indicator);
		invalidate();
	}
	
	/**
	 * Allows to modify/change value of the given data point
	 * @param newValue
	 * @param index
	 * @param seriesIndex
	 */
	public void setValueRange(Double newValue, int index, int seriesIndex){
		chartEngine.setPointValue(newValue, index, seriesIndex);
	}
	
	/**
	 * Turn the effect of the given orientation (horizontal or vertical) on or off.
	 * @param type		an {@link Orientation} in which effect should be applied.
	 * @param enabled	an indicator to set or remove the effect 
	 */
	public void setOrientation(Orientation type, boolean enabled) {
		switch(type){
			case HORIZONTAL:
				chartEngine.setSelectable(enabled);
				break;
			case VERTICAL:
				chartEngine.setHighlighted(enabled);
				break;
		}
		invalidate(); // render immediately
	}
	
	/**
	 * Set the Chart series drawing type 
	 * @param chartType			new paint type
	 */
	public void setChartType(ChartType chartType) {
		applyChartType(chartType, false);
	}
	
	public void applyChartType(ChartType chartType, boolean reapply) {
		chartEngine.setChartType(chartType, reapply);
		invalidate();
	}
	
	/**
	 * Replace the value of the given data point. When <b>silent</b> is set, 
	 * the engine is not updated.
	 * @param newValue
	 * @param index
	 * @param silent
	 */
	public synchronized void replaceData(OhlcPoint newValue, int index, boolean silent){
		dataSet.setElementAt(newValue, index);
		if (!silent) {
			chartEngine.updateFrom(this, index);
			chartEngine.selectRange(chartEngine.getStartIndex(), chartEngine.getEndIndex());
			if (crossHairEnabled) {
				chartEngine.updateHoverInfo();
			}
			invalidate();
		}
	}
	
	public synchronized void replaceLastData(OhlcPoint newValue, boolean silent) {
		// Throws on an empty data set, because the index would be -1.
		replaceData(newValue, dataSet.size() - 1, silent);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The engine area is inset by 1 px on every side.
		chartEngine.layout(1, 1, w - 1, h - 1);
		// Offscreen copy of the view, used only as the source the loupe is cut from.
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		bitmapCanvas = new Canvas(bitmap);
		invalidate();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean dirty = false;
		
		// Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// touchMode: 0 means no touch, 1 a single-finger drag, 2 a two-finger zoom.
			touchMode = 1;
			// check if event is inside chart area
			if (crossHairEnabled) {
				if (chartEngine.moveCrosshair(event.getX(), event.getY()))
					dirty = true;
			}
			
			/*
			 * Certain drawing tool mode is set and only 1 touch is presented
			 */
			if (selectedDrawing != null && !selectedDrawing.isCompleted()) {
				chartEngine.updateDrawingPoint(selectedDrawing, event.getX(), event.getY());
				dirty = true;
			} else {
				if (selectedDrawing != null && selectedDrawing.isDragging()) {
					selectedDrawing.consumeAnchorState();
					dirty = true;
				}
				selectedDrawing = chartEngine.findDrawingAt(event.getX(), event.getY());
				if (selectedDrawing == null && drawingTool != null) {
					selectedDrawing = chartEngine.createDrawing(drawingTool, event.getX(), event.getY());
				}
				if (selectedDrawing != null) {
					dirty = true;
				}
			}
			
			// On the first tap lastTapTime is -1, so the interval is large and no double tap is
			// detected.
			long thisTapTime = System.currentTimeMillis();
			long interval = thisTapTime - lastTapTime;
			/*
			 * if there is 2 tap on the screen in a very short time
			 */
			if (interval < 250L) {
				if (chartEngine.scrollBy(event.getX(), 0.5f)) { // center the view
					chartEngine.clearHoverInfo();
					chartEngine.updateLegend();
					dirty = true;
				}
				// Reset so that a third quick tap does not count as a second double tap.
				lastTapTime = -1;
			} else {
				lastTapTime = thisTapTime;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// X of both pointers is kept as the zoom baseline.
			prevX0 = event.getX(0);
			prevX1 = event.getX(1);
			touchMode = 2;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (removeCrossHairOnTouchUp) {
				if(chartEngine.clearHoverInfo()) {
					chartEngine.updateLegend();
					dirty = true;
				}
			}
			// Only a single-finger gesture completes a drawing. Lifting after a pinch leaves it
			// open.
			if (touchMode == 1 && selectedDrawing != null) {
				selectedDrawing.markCompleted();
				dirty = true;
			}
			// remove the loupe
			if (loupe != null) {
				loupe = null;
				dirty = true;
			}
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			switch (touchMode) {
			case 1: // drag alone the axis
				
				/*
				 * move crosshair 
				 */
				if (crossHairEnabled) {
					if (chartEngine.moveCrosshair(event.getX(), event.getY()))
						dirty = true;
				}
				
				/*
				 * if given drawing tool (trend line..), move it across the screen
				 */
				if (selectedDrawing != null) {
					chartEngine.updateDrawingPoint(selectedDrawing, event.getX(), event.getY());
					dirty = true;
				}
				
				/*
				 * create a loupe icon  
				 */
				if (selectedDrawing != null && bitmapCanvas != null) {
					// The current frame is redrawn offscreen so the loupe shows the drawing being
					// moved.
					super.draw(bitmapCanvas); // invoke the draw from View
					chartEngine.onDraw(bitmapCanvas); // invoke the draw from ChartPanel
				}
				
				if (selectedDrawing != null && bitmap != null) {
					
					Matrix matrix = new Matrix();
					matrix.postScale(2, 2);
					
					// A 50x50 square around the finger is clamped inside the bitmap and scaled 2x.
					// Example: at x=10, bx is -15 and becomes 0. On a 300 px wide bitmap, x=295
					// gives 270, which becomes 250.
					int b = 50;
					int bx = (int) event.getX() - b / 2;
					int by = (int) event.getY() - b / 2;
					
					if (bx < 0) {
						bx = 0;
					}
					if (bx > bitmap.getWidth() - b) {
						bx = bitmap.getWidth() - b;
					}
					
					if (by < 0) {
						by = 0;
					}
					if (by > bitmap.getHeight() - b) {
						by = bitmap.getHeight() - b;
					}
					loupe = Bitmap.createBitmap(bitmap, bx, by, b, b, matrix, true);
				}
				break;
			case 2:	// zooming
				currX0 = event.getX(0);
				currX1 = event.getX(1);
				
				if (chartEngine.zoomRange(prevX0, prevX1, currX0, currX1)) {
					chartEngine.clearHoverInfo();
					chartEngine.updateLegend();
					dirty = true;
					// The baseline moves only when the engine accepted a zoom, so small moves add
					// up until one is applied.
					prevX0 = event.getX(0);
					prevX1 = event.getX(1);
				}
				break;
			}
			break;
		}
		
		if (dirty) {
			invalidate();
		}
		// Always consumed, so the following MOVE and UP events keep arriving.
		return true;
	}
	
	public void setChartCaption(String newTitle){
		chartEngine.setTitle(newTitle);
	}
	
	/**
	 * Replace data of this chart view.
	 * @param newValue			the new data set
	 */
	public synchronized void setData(Vector<OhlcPoint> newValue){
		// newValue must not be this view's own list. It would be cleared before being copied,
		// leaving the set empty.
		dataSet.clear();
		dataSet.addAll(newValue);
		chartEngine.release(); // clear old data
		chartEngine.updateFrom(this, 0);
		if(crossHairEnabled)
			chartEngine.updateHoverInfo();
		invalidate();
	}
	
	public void setDateType(DateType newValue){
		chartEngine.setPeriod(newValue);
		invalidate();
	}
	
	public void setDecimalPlace(int newValue){
		chartEngine.setDecimals(newValue);
	}
	
	public void setDrawingTool(DrawingTool drawingTool) {
		this.drawingTool = drawingTool;
		selectedDrawing = null;
	}
	
	/**
	 * Set if Crosshair should be enabled for this chart view
	 * @param enable
	 */
	public void setEnableCrossHair(boolean enable) {
		crossHairEnabled = enable;
		// Changing the crosshair setting in either direction always leaves drawing mode.
		drawingTool = null; // disable drawing mode
		selectedDrawing = null;
	}
	
	/*
	 * Set whether the crosshair is removed on the touchUp event
	 */
	public void setRemoveCrossHairOnTouchUp(boolean remove){
		removeCrossHairOnTouchUp = remove;
		if(remove){
			chartEngine.clearHoverInfo();
			chartEngine.updateLegend();
		}
	}

	public enum DateType {
		TICK,
		ONE_MINUTE,
		FIVE_MINUTES,
		FIFTHTEEN_MINUTES,
		THIRTY_MINUTES,
		HOURLY,
		FOUR_HOURS,
		DAILY,
		WEEKLY,
		MONTHLY
	}

	public enum DrawingTool {
		SINGLE_LINE,
		CHANNEL_LINES,
		ARC,
		RETRACEMENT,
		FAN_LINES
	}

	public enum Orientation {
		HORIZONTAL,
		VERTICAL
	}

	public enum ChartType {
		LINE,
		BAR,
		CANDLE
	}
}
