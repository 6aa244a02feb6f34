/*
 * A spinner-style integer chooser built from an inflated layout of two NumberPickerButtons and an
 * EditText. Every step goes through changeCurrent, which wraps past the range ends, redraws
 * through updateView and then tells the listener. setRange and setCurrent redraw without telling
 * the listener. A long click starts repeater on the handler of the constructing thread, which
 * steps once per speed ms for as long as a button stays pressed.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrilio.ProiTrader.R;

/**
 * A wheel of whole numbers between a start and an end: a plus button, the number and a minus
 * button. Stepping past either end wraps to the other. Holding a button repeats every speed ms.
 */
public class NumberPicker extends LinearLayout {
	public interface Formatter {
		String toString(int value);
	}

	public interface OnChangeListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	/**
	 * Pads to at least two digits, so 5 shows as "05"; values of three or more digits show in
	 * full.
	 */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	private final Handler handler = new Handler();
	private final EditText text;
	private final NumberPickerButton incrementButton;
	private final NumberPickerButton decrementButton;
	private Formatter formatter;
	private OnChangeListener listener;
	/**
	 * Delay in milliseconds, both before the first repeat after a long click and between repeats.
	 */
	private long speed = 300;
	private int start;
	private int end;
	private int current;

	private final Runnable repeater = new Runnable() {
		public void run() {
			if (incrementButton.isPressed()) {
				increment();
			} else if (decrementButton.isPressed()) {
				decrement();
			} else {
				// Returning without posting again ends the repeat chain once neither button is
				// pressed.
				return;
			}
			handler.postDelayed(this, speed);
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		text = (EditText) findViewById(R.id.numberpicker_input);
		incrementButton = (NumberPickerButton) findViewById(R.id.increment);
		decrementButton = (NumberPickerButton) findViewById(R.id.decrement);
		incrementButton.setNumberPicker(this);
		decrementButton.setNumberPicker(this);
		OnLongClickListener repeat = new OnLongClickListener() {
			public boolean onLongClick(View v) {
				handler.postDelayed(repeater, speed);
				// Returning false leaves the long click unconsumed, so the view's default
				// long-click handling still runs.
				return false;
			}
		};
		incrementButton.setOnLongClickListener(repeat);
		decrementButton.setOnLongClickListener(repeat);
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * The current value moves to start.
	 */
	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		this.current = start;
		updateView();
	}

	public void setCurrent(int current) {
		// Stored as given: the value is not wrapped into the range and the listener is not told.
		this.current = current;
		updateView();
	}

	/**
	 * The digits shown, as typed by the user or set by the picker.
	 */
	public String getText() {
		// This class never parses this text back into the current value.
		return text.getText().toString();
	}

	public void increment() {
		changeCurrent(current + 1);
	}

	public void decrement() {
		changeCurrent(current - 1);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	private void changeCurrent(int value) {
		// Wraps instead of clamping. With range 1..12, incrementing from 12 gives 13, which
		// becomes 1; decrementing from 1 gives 0, which becomes 12.
		if (value > end)
			value = start;
		else if (value < start)
			value = end;
		int previous = current;
		current = value;
		updateView();
		if (listener != null)
			listener.onChanged(this, previous, current);
	}

	private void updateView() {
		text.setText(formatter == null ? String.valueOf(current) : formatter.toString(current));
	}
}
