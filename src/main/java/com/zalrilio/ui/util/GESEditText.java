/*
 * An EditText that shows a clear icon at its right edge while it holds text and empties the field
 * when a touch starts over that icon; the icon is loaded once and shared by every instance.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zalrilio.ProiTrader.R;

public class GESEditText extends EditText {
	
	private static Drawable ClearIcon;
	
	public GESEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (ClearIcon == null) {
			ClearIcon = getResources().getDrawable(R.drawable.button_cancel);
			ClearIcon.setBounds(0, 0, ClearIcon.getIntrinsicWidth(), ClearIcon.getIntrinsicHeight());			
		}		
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		setCompoundDrawables(null, null, (text.length() > 0 ? ClearIcon : null), null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    boolean result = super.onTouchEvent(event);
	    
	    if ( getCompoundDrawables()[2] == null) {
	        return result;	    
	    }
	    
	    int action = event.getAction();
	    // Masking with 0xff drops the pointer index bits, so only a touch-down starts a clear.
	    if ((action & 0xff) != MotionEvent.ACTION_DOWN) return result;
	    
	    // Example: width 300 and icon width 40 clear on x above 260; setText(null) leaves empty
	    // text, so onTextChanged then hides the icon.
	    if ( event.getX() > getWidth() - ClearIcon.getIntrinsicWidth() ) {
	        this.setText(null);
	        return true;
	    } else {
	    	return result;	
	    }
	}	
}
