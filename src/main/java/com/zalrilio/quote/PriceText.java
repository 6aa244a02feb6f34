/*
 * Shows a price string in three adjacent text views: a leading part, a larger middle tick part and
 * a trailing part. The constructor inflates the layout, reads the scale, the trailing-digit count
 * and the tick-digit count from styled attributes, and then setPrice splits each new price with
 * those counts. setPriceParts works from the right end of the string and shifts its cut points so
 * that a decimal point is not counted as a digit. Empty or "null" text shows a localized N/A and
 * hides the other two views.
 */
package com.zalrilio.quote;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.StyleIds;
import com.zalrilio.localization.Localizer;

/**
 * Price Text style for displaying quote in complex format
 */
public class PriceText extends LinearLayout {
	
	private TextView priceView;
	
	private TextView tickView;
	
	private TextView rightView;
	
	// Number of rightmost digits of close price
	private int rightSuffixLength;
	
	/**
	 * Number of digits shown in the enlarged middle view. It is read from styled attribute index
	 * 1, with a default of 2.
	 */
	private int tickLength;
	
	public PriceText(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		setOrientation(HORIZONTAL);
		setWeightSum(1.0f);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.price_text, this, true);
		
		priceView = (TextView) findViewById(R.id.tvPriceLeft);
		tickView = (TextView) findViewById(R.id.tvPriceTick);
		rightView = (TextView) findViewById(R.id.tvPriceRight);

		priceView.setTextColor(getResources().getColor(R.color.textColor));
		tickView.setTextColor(getResources().getColor(R.color.textColor));
		rightView.setTextColor(getResources().getColor(R.color.textColor));
			
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleIds.itemAttrs, 0, 0);
		// Attribute index 0 is the size scale, with a default of 1.
		setScale(ta.getFloat(0, 1f));
		rightSuffixLength = ta.getInt(2, 0);
		tickLength = ta.getInt(1, 2);
		ta.recycle();
	}
			
	public void setPriceParts(CharSequence price, int rightLength, int tickLength) {
		if (TextUtils.isEmpty(price)
				|| "null".equalsIgnoreCase(price.toString())) {
			priceView.setText(Localizer.lookup("N/A"));
			tickView.setText(null);
			tickView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
		} else {
			// The cut points count from the right: rightLength characters go to the right view and
			// tickLength before them go to the tick view. Both are clamped at 0 for short strings.
			int length = price.length();
			int rightLimit = Math.max(0, length - rightLength);
			int tickLimit = Math.max(0, rightLimit - tickLength);
			
			// Don't count the decimal point as a digit of the tick or right part
			if (tickLimit > 0 && rightLimit > 0) {
				// A point inside the right part shifts both cuts left. A point inside the tick
				// part shifts only the tick cut. For example, "123.45" with right 1 and tick 2
				// gives cuts 5 and 3. The point at index 3 moves the tick cut to 2, which shows
				// "12", "3.4" and "5".
				if (TextUtils.indexOf(price, '.') >= rightLimit) {
					rightLimit--;
					tickLimit--;
				} else {
					if (TextUtils.indexOf(price, '.') >= tickLimit) {
						tickLimit--;
					}
				}
			}
			
			priceView.setText(TextUtils.substring(price, 0, tickLimit));
			tickView.setText(TextUtils.substring(price, tickLimit, rightLimit));
			tickView.setVisibility(View.VISIBLE);
			rightView.setText(TextUtils.substring(price, rightLimit, length));
			rightView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setGravity(int gravity) {
		// Bottom gravity is always added so that the larger tick text and the smaller parts line
		// up on their bottom edge.
		super.setGravity(gravity | Gravity.BOTTOM);
	}
	
	public void setPrice(CharSequence price) {
		setPriceParts(price, rightSuffixLength, tickLength);
	}
	
	public void setPriceColor(int color) {
		priceView.setTextColor(color);
		tickView.setTextColor(color);
		rightView.setTextColor(color);
	}
	
	public void setPriceColor(QuoteColor color) {
		QuoteColor qc = (color != null) ? color : QuoteColor.TEXT;
		setPriceColor(qc.getColor2());
	}
	
	public void setScale(float scale) {
		// The tick view is drawn at 25 against 15 for the other parts, and all three are
		// multiplied by the same scale.
		priceView.setTextSize(15f * scale);
		tickView.setTextSize(25f * scale);
		rightView.setTextSize(15f * scale);
	}
	
}
