package com.zalrilio.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color picker dialog that allows a custom initial color.
 */
public class ColorPickerDialog extends Dialog 
{
	/**
	 * A callback interface that clients use to be notified when the user has selected a new color.
	 */
	public interface OnColorSelectedListener 
	{
		/**
		 * Called when the user selects a color from the color picker dialog.
		 * 
		 * @param color The user-selected color.
		 */
		public void onColorSelected(int color);
	}

	private OnColorSelectedListener colorListener;
	private	int initialColor;

	/**
	 * The client listener is kept for the inner wrapper built in onCreate, which calls it and then
	 * dismisses the dialog.
	 */
	public ColorPickerDialog(Context context, OnColorSelectedListener colorListener, int initialColor)
	{
		super(context);
		
		// Store the provided color picker listener.
		this.colorListener = colorListener;
		this.initialColor = initialColor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The client is notified first and the dialog is dismissed afterwards, so a color choice
		// always closes the dialog.
		OnColorSelectedListener l = new OnColorSelectedListener() 
		{
			public void onColorSelected(int color) 
			{
				colorListener.onColorSelected(color);
				dismiss();
			}
		};
		
		setContentView(new ColorWheelView(getContext(), l, initialColor));
		setTitle("Pick a Color");
	}
	
	/**
	 * Fixed 200x200 px view. The outer ring is a sweep gradient, and the center circle previews
	 * the current color. Dragging on the ring only previews a color. Lifting the finger inside the
	 * center circle, after the touch also started there, confirms it.
	 */
	private static class ColorWheelView extends View
	{
        private Paint centerPaint;
        private final int[] gradientColors;
        private Paint ringPaint;

        private boolean centerHighlighted;
        private boolean touchInCircle;
        private OnColorSelectedListener colorListener;
        
        private final RectF wheelBounds = new RectF();
        
        ColorWheelView(Context context, OnColorSelectedListener l, int initialColor)
        {
            super(context);
            colorListener = l;
            
            // Initialize the gradient colors to a reference gradient
            gradientColors = new int[] 
            {
            	0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000
            };
            
            // The gradient is centered at (0,0) because onDraw translates the canvas to the view
            // center. The first and last colors match, so the ring has no seam at angle 0.
            SweepGradient s = new SweepGradient(0, 0, gradientColors, null);
            
            // Initialize the ring so that it is a ring around the center
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setShader(s);
            ringPaint.setStyle(Paint.Style.STROKE);
            // The ring is drawn centered on radius 100 - 32/2 = 84, so its outer edge reaches 100,
            // the edge of the 200 px view.
            ringPaint.setStrokeWidth(32);

            // Initialize the center circle
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5);
        }
        
        /**
         * Linear interpolate between a and b with parameter t.
         */
        private int lerpChannel(int a, int b, float t) 
        {
			// Example: a=0, b=255, t=0.5 gives 0 + round(127.5) = 128.
			return a + Math.round(t * (b - a));
		}
        
        /**
    	 * Get the interpolated color value for a given value between zero and one in a gradient scale.
    	 * 
    	 * @param colors The color values of the gradient.
    	 * @param p The interpolation value between 0.0 and 1.0
    	 * @return The color as determined by linear interpolation.
    	 */
    	private int interpolateColor(int[] colors, float p)
    	{
    		// Don't interpolate if not necessary.
    		if(p <= 0f) return colors[0];
    		else if(p >= 1f) return colors[colors.length - 1];
    		
    		// Determine the colors to interpolate between.
    		int lowerIndex = (int)Math.floor(p * (colors.length -1));
    		// Because p is strictly between 0 and 1 here, lowerIndex is at most length-2 and
    		// upperIndex stays in range. With 7 colors, p=0.6 gives l=3.6: it blends colors[3] and
    		// colors[4] with weight 0.6.
    		int upperIndex = lowerIndex + 1;
    		float l = p * (colors.length - 1);
    		float byHowmuch = l - lowerIndex;
    		
    		int color1 = colors[lowerIndex];
    		int color2 = colors[upperIndex];
    		
    		int color3 = Color.argb
    		(
    			lerpChannel(Color.alpha(color1), Color.alpha(color2), byHowmuch),
    			lerpChannel(Color.red(color1), Color.red(color2), byHowmuch),
    			lerpChannel(Color.green(color1), Color.green(color2), byHowmuch),
    			lerpChannel(Color.blue(color1), Color.blue(color2), byHowmuch)
    		);  		
    		
    		return color3;
    	}
        
        /**
         * All coordinates assume the fixed 200x200 size from onMeasure, with the origin moved to
         * (100,100).
         */
        @Override 
        protected void onDraw(Canvas canvas)
        {
        	// Determine wheel radius. Leave room for the ring's stroke width.
            final float radius = 100 - ringPaint.getStrokeWidth() * 0.5f;
            
            // Adjust canvas translation to center our drawing area.
            canvas.translate(100, 100);
            
            // Draw the field of colors.
            wheelBounds.set(-radius, -radius, radius, radius);
            canvas.drawOval(wheelBounds, ringPaint);
            
            // Draw the center circle.
            canvas.drawCircle(0, 0, 32, centerPaint);
            
            // If touch is in circle, show a ring around the circle.
            if (touchInCircle)
            {
                // setAlpha changes the paint's color, so the color is saved and restored. The
                // style is set back to FILL so the next center draw stays solid.
                final int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                
                // The halo is fully opaque while the finger is over the center and half
                // transparent after it is dragged out.
                centerPaint.setAlpha(centerHighlighted ? 0xFF : 0x80);
                // Halo radius is 32 + 5 = 37, just outside the center circle.
                canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(), centerPaint);
                
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }
        
        /**
         * The measure specs are ignored. The size is in raw pixels to match the hard-coded 100 px
         * offsets in onDraw and onTouchEvent.
         */
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
        	// Establish a size for our view.
            setMeasuredDimension(200, 200);
        }
        
        @Override 
        public boolean onTouchEvent(MotionEvent event)
        {
        	// Determine if the touch was on the center circle.
        	boolean handled = false;
        	// Touch coordinates are moved into the same center-origin space that onDraw uses.
        	float x = event.getX() - 100;
            float y = event.getY() - 100;
            // 32 is the radius of the drawn center circle.
            boolean inCircle = (float)Math.sqrt(x * x + y * y) <= 32;

            // Handle the touch action.
            switch (event.getAction()) 
            {
                // Where the gesture starts decides its mode for the rest of the gesture: center
                // confirm or ring preview.
                case MotionEvent.ACTION_DOWN:
                    touchInCircle = inCircle;
                    
                    // Start by highlighting the center circle.
                    if(inCircle)
                    {
                    	centerHighlighted = true;
                        invalidate();
                        handled = true;
                        break;
                    }
                    // Outside the circle, fall through and pick a color from the wheel.
                case MotionEvent.ACTION_MOVE:
                    // If touch had been in the circle, we don't care if it moves out of it.
                    if (touchInCircle)
                    {
                    	// If the center highlight wasn't already set according to the position of the touch,
                    	// set it now.
                    	if(centerHighlighted != inCircle)
                    	{
                    		centerHighlighted = inCircle;
                    	}
                    	else
                    	{
                    		// Nothing changed, so no redraw is needed.
                    		return true;
                    	}                     	
                    }
                    else
                    {
                    	// Determine the angle of the touch from the center and use this to choose a color in the gradient.
                    	float angle = (float) Math.atan2(y, x) / 6.283185f;
                    	// atan2 returns -π..π, and dividing by 2π gives -0.5..0.5. Negative values
                    	// are shifted into 0..1. A touch straight below the center gives π/2 / 2π
                    	// = 0.25. This matches the clockwise sweep of the gradient, so the picked
                    	// color is the one under the finger.
                    	if (angle < 0) 
                    	{
                            angle = angle + 1;
                        }
                    	centerPaint.setColor(interpolateColor(gradientColors, angle));
                    }
                    
                    invalidate();
                    handled = true;
                    break;
                // A color is delivered only when the gesture both began and ended inside the
                // center circle.
                case MotionEvent.ACTION_UP:
                	// If the action started in the circle, and the current state of the action is in the circle, notify the choose color user.
                    if (touchInCircle) 
                    {
                        if (inCircle) 
                        {
                        	colorListener.onColorSelected(centerPaint.getColor());
                        }
                        touchInCircle = false;
                        invalidate();
                    }
                    handled = true;
                    break;
                // All other actions are consumed, so the view keeps receiving the gesture.
                default:
                	// Consume all other actions.
                	handled = true;
            }
            
            return handled;
        }
	}
}
