/*
 * Turns a finished press on this button into one step of the attached NumberPicker. A touch or
 * trackball event ending in ACTION_UP or ACTION_CANCEL, or a key-up of D-pad center or Enter,
 * calls triggerStep, which picks increment or decrement by comparing the view id with
 * R.id.increment and R.id.decrement. Every event is still passed on to ImageButton, so normal
 * pressed-state and click handling continue.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.zalrilio.ProiTrader.R;

public class NumberPickerButton extends ImageButton
{
    /**
     * Set through setNumberPicker; it must be assigned before the first matching event, or
     * triggerStep dereferences null.
     */
    private NumberPicker picker;
    
    public NumberPickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    private void triggerStep()
    {
        if (R.id.increment == getId())
        {
            picker.increment();
        }
        else if (R.id.decrement == getId())
        {
            picker.decrement();
        }
    }
    
    private void handleReleaseEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
        {
            triggerStep();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                triggerStep();
                break;
        }
        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        handleReleaseEvent(event);
        
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        handleReleaseEvent(event);
        
        return super.onTrackballEvent(event);
    }
    
    public void setNumberPicker(NumberPicker picker)
    {
        this.picker = picker;
    }
}
