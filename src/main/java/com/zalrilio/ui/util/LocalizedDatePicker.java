/*
 * A date entry of three NumberPickers for day, month and year, placed in the order the device's
 * date format uses. The view keeps year, 0-based month and day in fields; each picker's change
 * listener updates its field, month and year changes recompute the valid day range, and the
 * optional listener is then told. init and setDate push the fields into the pickers through
 * refreshPickers, and the fields, not the child pickers, are saved and restored.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.StyleIds;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalizedDatePicker extends FrameLayout {

	public interface OnDateChangedListener {
		public void onDateChanged(LocalizedDatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

    private int year;
    private int month;
    private int day;

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    private OnDateChangedListener listener;

	public LocalizedDatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocalizedDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		i.inflate(R.layout.localized_date_picker, this, true);

		dayPicker = (NumberPicker)findViewById(R.id.day);
		dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		dayPicker.setSpeed(100);
		dayPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				// A day change leaves the day range alone, since only month and year can change
				// it.
				LocalizedDatePicker.this.day = newVal;
				notifyListener();
			}
		});

		monthPicker = (NumberPicker)findViewById(R.id.month);
		monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		// After the loop below the array holds "1".."12", so layoutFields sees a first entry
		// starting with "1".
		String[] entries = (new DateFormatSymbols()).getShortMonths();

		// months are shown as numbers
		for (int n = 0; n < entries.length; ++n) {
			entries[n] = String.valueOf(n + 1);
		}
		monthPicker.setRange(1, 12);
		monthPicker.setSpeed(200);
		monthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				// Picker values 1..12 map to Calendar months 0..11. The listener is notified
				// after updateDayRange, so it receives the day as clamped to the new month.
				LocalizedDatePicker.this.month = newVal - 1;
				updateDayRange();
				notifyListener();
			}
		});

		yearPicker = (NumberPicker)findViewById(R.id.year);
		yearPicker.setSpeed(100);
		yearPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				LocalizedDatePicker.this.year = newVal;
				updateDayRange();
				notifyListener();
			}
		});

		TypedArray a = context.obtainStyledAttributes(attrs, StyleIds.GROUP_ATTRS);
		// The year range comes from the styled attributes at indices 4 and 1 of
		// StyleIds.GROUP_ATTRS, defaulting to 1900 and 2100.
		yearPicker.setRange(a.getInt(4, 1900), a.getInt(1, 2100));
		a.recycle();

		Calendar today = Calendar.getInstance();
		// Starts at today's date with no listener, so nothing is notified during construction.
		init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), null);
		layoutFields(entries);

		// Pushes a disabled state set from XML down to the three child pickers.
		if (!isEnabled()) {
			setEnabled(false);
		}
	}

	/**
	 * Strips one leading zero before parsing, so "07" gives 7; null or empty text gives -1.
	 */
	private int parseNumber(String s) {
		int result = -1;
		if ((s != null) && (s.length() > 0)) {
			if (s.startsWith("0")) {
				s = s.substring(1);
			}
			result = Integer.parseInt(s);
		}
		return result;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onDateChanged(this, year, month, day);
		}
	}

	@SuppressWarnings("deprecation")
	private void layoutFields(String[] months) {
		DateFormat df = null;
		// A first entry starting with "1", as the constructor passes, selects the short date
		// format; month names, as setDate passes, select the medium format.
		if (months[0].startsWith("1")) {
			df = android.text.format.DateFormat.getDateFormat(getContext());
		} else {
			df = android.text.format.DateFormat.getMediumDateFormat(getContext());
		}

		String pattern = null;
		if (df instanceof SimpleDateFormat) {
			pattern = ((SimpleDateFormat)df).toPattern();
		} else {
			// Without a SimpleDateFormat pattern, the platform's date order characters are scanned
			// instead.
			pattern = new String(android.text.format.DateFormat.getDateFormatOrder(getContext()));
		}

		boolean foundDay = false;
		boolean foundMonth = false;
		boolean foundYear = false;

		final LinearLayout parent = (LinearLayout)findViewById(R.id.parent);
		parent.removeAllViews();

		boolean literal = false;
		for(int i = 0; i < pattern.length(); ++i) {
			final char c = pattern.charAt(i);
			// Text between single quotes is literal in date patterns, so letters inside it place
			// no picker.
			if (c == '\'') {
				literal = !literal;
			}
			if (!literal) {
				// Only the first letter of each field places its picker, so "dd/MM/yyyy" adds day,
				// month and year once each.
				if (c == 'd' && !foundDay) {
					parent.addView(dayPicker);
					foundDay = true;
				} else if ((c == 'M' || c == 'L') && !foundMonth) {
					parent.addView(monthPicker);
					foundMonth = true;
				} else if (c == 'y' && !foundYear) {
					parent.addView(yearPicker);
					foundYear = true;
				}
			}
		}
		// Pickers whose letters were not found are appended in month, day, year order, so all
		// three are shown.
		if (!foundMonth) {
			parent.addView(monthPicker);
		}
		if (!foundDay) {
			parent.addView(dayPicker);
		}
		if (!foundYear) {
			parent.addView(yearPicker);
		}
	}

	private void updateDayRange() {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		// Day 1 replaces today's day so a value such as 31 cannot roll a lenient Calendar into the
		// next month before the maximum is read.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayPicker.setRange(1, maxDay);
		// Example: year 2023 and month 1 (February) give maxDay 28, so a day of 31 is clamped to
		// 28.
		if (day > maxDay) {
			day = maxDay;
		}
		dayPicker.setCurrent(day);
	}

	/**
	 * Copies the fields into the pickers, converting the 0-based month to the picker's 1..12
	 * range.
	 */
	private void refreshPickers() {
		updateDayRange();
		yearPicker.setCurrent(year);
		monthPicker.setCurrent((month + 1));
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Only this view's own state is restored, not the children's; onRestoreInstanceState
		// rebuilds the pickers from the saved fields.
		dispatchThawSelfOnly(container);
	}

	/**
	 * Sets the date and listener without notifying the listener.
	 */
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
		this.listener = onDateChangedListener;
		refreshPickers();
	}

	/**
	 * The getters read the pickers' displayed text rather than the fields.
	 */
	public int getDayOfMonth() {
		return parseNumber(dayPicker.getText());
	}

	public int getMonth() {
		// Subtracting 1 turns "03" into 2; empty month text gives -2.
		return parseNumber(monthPicker.getText()) - 1;
	}

	public int getYear() {
		return parseNumber(yearPicker.getText());
	}

	public void setDate(int year, int month, int day) {
		// An unchanged date does nothing; otherwise pickers are refreshed, laid out again, and the
		// listener is told last.
		if (this.year != year || this.month != month || this.day != day) {
			this.year = year;
			this.month = month;
			this.day = day;
			refreshPickers();
			layoutFields((new DateFormatSymbols()).getShortMonths());
			notifyListener();
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be a SavedState from onSaveInstanceState, or the cast throws
		// ClassCastException.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.year = ss.getYear2();
		this.month = ss.getMonth2();
		this.day = ss.getDay();
		refreshPickers();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return new SavedState(super.onSaveInstanceState(), this.year, this.month, this.day);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dayPicker.setEnabled(enabled);
		monthPicker.setEnabled(enabled);
		yearPicker.setEnabled(enabled);
	}

	/**
	 * Class for managing state storing/restoring.
	 */
	private static class SavedState extends BaseSavedState {

		private final int year;
		private final int month;
		private final int day;

		/**
		 * Constructor called from {@link LocalizedDatePicker#onSaveInstanceState()}
		 */
		private SavedState(Parcelable superState, int year, int month, int day) {
			super(superState);
			this.year = year;
			this.month = month;
			this.day = day;
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel parcel) {
			super(parcel);
			this.year = parcel.readInt();
			this.month = parcel.readInt();
			this.day = parcel.readInt();
		}

		public int getDay() {
			return this.day;
		}

		public int getMonth2() {
			return this.month;
		}

		public int getYear2() {
			return this.year;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			// Written in year, month, day order, which the Parcel constructor reads back in the
			// same order.
			dest.writeInt(this.year);
			dest.writeInt(this.month);
			dest.writeInt(this.day);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(final Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

	}

}
