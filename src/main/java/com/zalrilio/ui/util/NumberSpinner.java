/*
 * A numeric input made of a minus button, an edit field and a plus button inside this horizontal
 * LinearLayout. Taps call decrement or increment, which snap the typed value to the grid rangeMin
 * + k·step, clamp it to the range and write it back as text. Long presses set a held flag and
 * start RepeatRunnable, which keeps stepping until a release or cancel clears the flag.
 * isOutOfBounds drives both the field's colour while typing and getValue, which returns -1 for a
 * rejected value.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalrilio.ProiTrader.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class NumberSpinner extends LinearLayout {
	/**
	 * When true, tapping the field while it lacks focus erases its text before editing starts.
	 */
	public boolean clearWhenUnfocused=false;

	private ImageButton minusButton;
	private ImageButton plusButton;
	private EditText editField;
	/**
	 * Limits typed input to decimalPlaces digits after the point; setDecimalPlaces keeps its count
	 * equal to the display scale.
	 */
	private final DecimalInputFilter filter;
	private long repeatDelay = 50;
	private boolean plusHeld = false;
	private boolean minusHeld = false;
	private boolean allowZero = false;
	/**
	 * Created on the constructing thread, so repeat runnables run on that thread's looper, the UI
	 * thread for normally built views.
	 */
	private Handler handler = new Handler();
	private BigDecimal rangeMin = BigDecimal.ZERO;
	private BigDecimal step = BigDecimal.ONE;
	/**
	 * Both range ends start at zero, so until setRange is called any positive value is out of
	 * bounds and increment clamps to zero.
	 */
	private BigDecimal rangeMax = BigDecimal.ZERO;
	private BigDecimal excludedMin;
	private BigDecimal excludedMax;
	private ArrayList<BigDecimal> excludedValues;
	private int decimalPlaces = 2;
	
	public NumberSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setOrientation(HORIZONTAL);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.number_spinner, this, true);
		
		minusButton = (ImageButton) this.findViewById(R.id.btnMinus);
		plusButton = (ImageButton) this.findViewById(R.id.btnPlus);
		editField = (EditText) this.findViewById(R.id.etLotSize);
		UiHelper.translateTexts(editField);
		filter = new DecimalInputFilter(decimalPlaces, editField);
		editField.setFilters(new InputFilter[]{filter});
		setPlusIconNormal();
		setMinusIconNormal();
		bindListeners();
		
		
	}
	
	private void setMinusIconNormal()
	{
		android.graphics.drawable.Drawable d = getResources().getDrawable(R.drawable.button_minus);
		minusButton.setImageDrawable(d);
	}
	private void setMinusIconPressed()
	{
		android.graphics.drawable.Drawable d = getResources().getDrawable(R.drawable.button_minus_pressed);
		minusButton.setImageDrawable(d);
	}
	
	private void setPlusIconNormal()
	{
		android.graphics.drawable.Drawable d = getResources().getDrawable(R.drawable.button_plus);
		plusButton.setImageDrawable(d);
	}
	private void setPlusIconPressed()
	{
		android.graphics.drawable.Drawable d = getResources().getDrawable(R.drawable.button_plus_pressed);
		plusButton.setImageDrawable(d);
	}

	private void startMinusRepeat() {
		minusHeld = true;
		handler.post(new RepeatRunnable());
	}

	private void startPlusRepeat() {
		plusHeld = true;
		handler.post(new RepeatRunnable());
	}
	
	private void stopMinusRepeat() {
		minusHeld = false;
	}

	private void stopPlusRepeat() {
		plusHeld = false;
	}	
	
	private void bindListeners() {
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decrement();
			}
		});

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increment();
			}
		});
		
		// A long press starts the repeat loop, which runs until the touch listener below sees the
		// finger lift or the gesture cancel.
		minusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startMinusRepeat();
				return true;
			}
		});
		
		// Down, move or any other action shows the pressed icon; up or cancel restores the normal
		// icon and clears the held flag. Returning false leaves the event to the button, so its
		// click and long-click listeners still fire.
		minusButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isNormal = false;
				if (event.getAction()==MotionEvent.ACTION_UP && isMinusHeld()) {
					stopMinusRepeat();
					isNormal = true;
				}
				else if (event.getAction()==MotionEvent.ACTION_UP) {
					isNormal = true;
				} else if (event.getAction()==MotionEvent.ACTION_CANCEL){
					stopMinusRepeat();
					isNormal = true;
				}
				
				if (isNormal){
					setMinusIconNormal();
				}
				else{
					setMinusIconPressed();
				}
				return false;
			}
		});

		plusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startPlusRepeat();
				return false;
			}
		});
		plusButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isNormal = false;
				if (event.getAction()==MotionEvent.ACTION_UP && isPlusHeld()) {
					stopPlusRepeat();
					isNormal = true;
				}
				else if (event.getAction()==MotionEvent.ACTION_UP) {
					isNormal = true;
				} else if (event.getAction()==MotionEvent.ACTION_CANCEL){
					stopPlusRepeat();
					isNormal = true;
				}
				if (isNormal){
					setPlusIconNormal();
				}
				else{
					setPlusIconPressed();
				}
				return false;
			}
		});
		
	
		editField.addTextChangedListener(new TextWatcher(){
			// Set when the field holds only "."; the clear waits for afterTextChanged, the
			// callback in which the Editable may be changed.
			private boolean clearPending=false;
			@Override
			public void afterTextChanged(Editable edt) {
				if (clearPending){
					edt.clear();
					clearPending=false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				String temp = s.toString();
				// A lone "." or "-" is skipped because BigDecimal cannot parse it; other text gets
				// the invalid colour when rejected, for example "1.25" with step 0.1 from rangeMin
				// 0.
				if (temp.length()>0 && !".".equalsIgnoreCase(temp) && !"-".equals(temp)){
					BigDecimal bd = new BigDecimal(s.toString());
					if (isOutOfBounds(bd)){
						editField.setTextColor(getResources().getColor(R.color.invalidLotSize));
					} else {
						editField.setTextColor(getResources().getColor(android.R.color.black));
					}
				} else if (temp.length()==1 && ".".compareToIgnoreCase(temp)==0){
					clearPending=true;
				} else {
					editField.setTextColor(getResources().getColor(android.R.color.black));
				}
				
			}});
		
		editField.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP==event.getAction()&&clearWhenUnfocused&& !v.hasFocus()){
					editField.setText("");
				} 
				return false;
			}

		});
	}
	
	private boolean isMinusHeld() {
		return minusHeld;
	}

	private boolean isPlusHeld() {
		return plusHeld;
	}
	
	/**
	 * Uses compareTo, so scale is ignored: 2.0 and 2.00 both match an entry of 2. A null or empty
	 * list excludes nothing.
	 */
	private boolean isExcluded(BigDecimal value){
		boolean result=false;
		if(null!=excludedValues&&excludedValues.size()>0){
			for(BigDecimal bd:excludedValues){
				if (value.compareTo(bd)==0){
					return true;
				}
			}
		}
		return result;
	}
	
	private boolean isOutOfBounds(BigDecimal value){
		boolean result=false;
		// Rejects a value below rangeMin unless allowZero is set, above rangeMax, or off the step
		// grid. With rangeMin 0.1 and step 0.2, a value of 0.4 gives (0.4 - 0.1) remainder 0.2 =
		// 0.1, above zero, so it is rejected.
		if (((value.compareTo(rangeMin)<0)&&!allowZero)
				||value.compareTo(rangeMax)>0
				||((value.subtract(rangeMin)).remainder(step).compareTo(BigDecimal.ZERO)>0)){
			result=true;
		}
		// a value lying inside the band set by setExcludedRange is also rejected
		if (!result&&excludedMin!=null&&excludedMax!=null){
			if (value.compareTo(excludedMin)>=0&&
					value.compareTo(excludedMax)<=0){
				result = true;
			}
		}
		
		
		return result;
	}
	
	public void removeTextWatcher(TextWatcher watcher) {
		editField.removeTextChangedListener(watcher);
	}
	
	public void setRange(BigDecimal rangeMin, BigDecimal rangeMax){
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}
	
	public int getDecimal()
	{
		return decimalPlaces;
	}

	public BigDecimal getRangeMax()
	{
		return rangeMax;
	}

	public BigDecimal getRangeMin()
	{
		return rangeMin;
	}

	public BigDecimal getStep()
	{
		return step;
	}
	public Editable getText()
	{
		return editField.getText();
	}
	
	/**
	 * An empty field reads as zero; a rejected or excluded value becomes -1, and the result is set
	 * to decimalPlaces scale, so callers must treat -1 as invalid.
	 */
	public BigDecimal getValue()
	{
		String temp = editField.getText().toString();
		BigDecimal value=null;
		if ("".equalsIgnoreCase(temp)){
			value = BigDecimal.ZERO;
		} else {
			value = new BigDecimal(temp);
		}
		if (isOutOfBounds(value)){
			value=new BigDecimal("-1");
		} else if (isExcluded(value)){
			value=new BigDecimal("-1");
		}
		value = value.setScale(decimalPlaces);
		return value;
	}
	
	public void addTextWatcher(TextWatcher watcher) {
		editField.addTextChangedListener(watcher);
	}
	
	public void decrement()
	{
		// An empty field starts from rangeMin + step, so the first decrement yields rangeMin.
		String temp = rangeMin.add(step).toString();
		if (!"".equals(editField.getText().toString())) temp=editField.getText().toString();
		BigDecimal bd = new BigDecimal(temp);
		// Subtracts a step, then rounds the offset from rangeMin up to whole steps. With rangeMin
		// 0, step 0.5 and text 1.7: 1.2 / 0.5 = 2.4, rounded up to 3, gives 1.5, the grid point
		// just below 1.7. A zero step makes divide throw ArithmeticException.
		bd=bd.subtract(step);
		bd = bd.subtract(rangeMin);
		bd = bd.divide(step, 0, BigDecimal.ROUND_UP);
		bd = bd.multiply(step);
		bd = bd.add(rangeMin);
		if (bd.compareTo(rangeMin)<0){
			// Going under rangeMin drops to zero instead when allowZero is set and rangeMin is
			// positive; otherwise it stops at rangeMin.
			if (allowZero && rangeMin.compareTo(BigDecimal.ZERO)>0){
				bd = BigDecimal.ZERO;
			} else{
				bd = rangeMin;
			}

		} else if (bd.compareTo(rangeMax)>0){
			bd = rangeMax;
		}
		bd=DisplayFormat.scaleOrNull(bd,this.decimalPlaces);
		editField.setText(bd.toString());
	}

    public void increment()
	{
		// An empty field starts from rangeMin - step, so the first increment yields rangeMin.
		String temp = rangeMin.subtract(step).toString();
		if (!"".equals(editField.getText().toString())) temp=editField.getText().toString();
		BigDecimal bd = new BigDecimal(temp);
		// Adds a step and rounds the offset down to whole steps. With rangeMin 0, step 0.5 and
		// text 1.7: 2.2 / 0.5 = 4.4, rounded down to 4, gives 2.0.
		bd=bd.add(step);
		bd = bd.subtract(rangeMin);
		bd = bd.divide(step, 0, BigDecimal.ROUND_DOWN);
		bd = bd.multiply(step);
		bd = bd.add(rangeMin);
		if (bd.compareTo(rangeMax)>0){
			bd = rangeMax;
		} else if (bd.compareTo(rangeMin)<0){
			bd = rangeMin;
		}
		bd=DisplayFormat.scaleOrNull(bd,this.decimalPlaces);
		editField.setText(bd.toString());
	}
	
	public void setAllowZero(boolean allowZero){
		this.allowZero=allowZero;
	}
	public void setBtnWeight(float weight){
		LayoutParams params = (LayoutParams) plusButton.getLayoutParams();
		params.weight=weight;
		plusButton.setLayoutParams(params);
		params = (LayoutParams) minusButton.getLayoutParams();
		params.weight=weight;
		minusButton.setLayoutParams(params);
	}
	public void setDecimalPlaces(int decimalPlaces){
		this.decimalPlaces=decimalPlaces;
		filter.decimalPlaces=decimalPlaces;
	}
	public void setEditTextWeight(float weight){
		LayoutParams params = (LayoutParams) editField.getLayoutParams();
		params.weight=weight;
		editField.setLayoutParams(params);
	}
	@Override
	public void setGravity(int gravity){
	}
	public void setHint(String text){
		editField.setHint(text);
	}
	public void setPrice(CharSequence text){
	}
	public void setStep(BigDecimal step){
		this.step=step;
	}
	public void setValue(BigDecimal value){
		BigDecimal bd = DisplayFormat.scaleOrNull(value,this.decimalPlaces);
		editField.setText(bd.toString());
		editField.setSelection(editField.getText().length());
	}
	
	/**
	 * A negative argument keeps that side's current padding, so (-1, 4, -1, 4) changes only top
	 * and bottom; the two setters below work the same way.
	 */
	public void setIncrementButtonPadding(int left, int top, int right, int bottom){
		plusButton.setPadding(left<0?plusButton.getPaddingLeft():left, 
				top<0?plusButton.getPaddingTop():top, 
				right<0?plusButton.getPaddingRight():right, 
				bottom<0?plusButton.getPaddingBottom():bottom);
	}
	public void setDecrementButtonPadding(int left, int top, int right, int bottom){
		minusButton.setPadding(left<0?minusButton.getPaddingLeft():left, 
				top<0?minusButton.getPaddingTop():top, 
				right<0?minusButton.getPaddingRight():right, 
				bottom<0?minusButton.getPaddingBottom():bottom);
	}
	public void setEditTextPadding(int left, int top, int right, int bottom){
		editField.setPadding(left<0?editField.getPaddingLeft():left, 
				top<0?editField.getPaddingTop():top, 
				right<0?editField.getPaddingRight():right, 
				bottom<0?editField.getPaddingBottom():bottom);
	}
	
	/**
	 * Both ends are inclusive, and isOutOfBounds checks them only when both are non-null.
	 */
	public void setExcludedRange(BigDecimal min, BigDecimal max){
		excludedMin=min;
		excludedMax=max;
	}

	/**
	 * Each run does one step and posts a new runnable after repeatDelay milliseconds; once neither
	 * flag is set a run posts nothing and the loop ends. Plus wins when both are held.
	 */
	class RepeatRunnable implements Runnable {
		@Override
		public void run() {
			if (isPlusHeld()) {
				increment();
				handler.postDelayed(new RepeatRunnable(), repeatDelay);
			} else if (isMinusHeld()) {
				decrement();
				handler.postDelayed(new RepeatRunnable(), repeatDelay);
			}
		}
	}

}
