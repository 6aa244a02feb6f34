/*
 * Draws a radio button as a rounded gradient box with a centred caption, using one gradient and
 * text color pair when checked and another when not, in place of the platform drawing.
 * onSizeChanged sizes both backgrounds to the view, and onDraw picks one by the checked state.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zalrilio.ProiTrader.R;

public class GESRadioButton extends RadioButton {

	/**
	 * Field initialisers run after the RadioButton constructor returns, so getResources is usable
	 * here.
	 */
	private final int[] selectedColors = new int[] {getResources().getColor(R.color.selectedRadioColorTop),
			getResources().getColor(R.color.selectedRadioColorBottom)};
	private final int selectedTextColor = getResources().getColor(R.color.selectedRadioTextColor);

	private final int[] unselectedColors = new int[] {getResources().getColor(R.color.unselectedRadioColorTop),
			getResources().getColor(R.color.unselectedRadioColorBottom)};
	private final int unselectedTextColor =	getResources().getColor(R.color.unselectedRadioTextColor);

	private final GradientDrawable selectedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, selectedColors);
	private final GradientDrawable unselectedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, unselectedColors);

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();

	public GESRadioButton(Context context) {
		super(context);
		selectedBackground.setCornerRadius(2.0f);
		unselectedBackground.setCornerRadius(2.0f);
	}

	public GESRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedBackground.setCornerRadius(2.0f);
		unselectedBackground.setCornerRadius(2.0f);
	}

	/**
	 * super.onDraw is not called, so the default button graphic and text are not drawn.
	 */
	@Override
	public void onDraw(Canvas dc) {
		if (this.isChecked()) {
			selectedBackground.draw(dc);
			textPaint.setColor(selectedTextColor);
		} else {
			unselectedBackground.draw(dc);
			textPaint.setColor(unselectedTextColor);			
		}

		final String caption = getText().toString();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(getTextSize());
		// The text height comes from "Tg", which has a tall letter and a descender, so the
		// baseline does not shift with the caption's letters.
		textPaint.getTextBounds("Tg", 0, 2, textBounds);
		// Example: view height 40 and a "Tg" height of 20 put the baseline at 30, while CENTER
		// alignment centres the caption on width / 2.
		dc.drawText(caption, getWidth() / 2, (getHeight() / 2) + (textBounds.height() / 2), textPaint);			
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		selectedBackground.setBounds(0, 0, w, h);
		unselectedBackground.setBounds(0, 0, w, h);
	}	

}
