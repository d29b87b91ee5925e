/*
 * Builds its NumberPicker wheels in build(), from the picker type or the value list. It keeps the
 * chosen date in one Calendar and the chosen value index in position. A change on any wheel is
 * folded into that state, the wheels are set again through showValues, and the listener receives
 * year, month, day and position. setPickerType and setPickerValues must be called before init,
 * because only init builds the wheels.
 */
package ru.dordelia.fatesecrets.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.dordelia.fatesecrets.R;

/**
 * Wheels for a date, or for one of its own values. Types: 0 full date, 1 day only, 2 year, 3 month
 * and year, 4 day and month. With picker values set, it picks one of them by index instead. init
 * does not call the listener; a change by the user does.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	private int pickerType = 0;
	/**
	 * When this is non-null, every later build shows a single value wheel instead of date wheels.
	 */
	private String[] pickerValues = null;
	/**
	 * Index into pickerValues; in date mode the wheels never change it.
	 */
	private int position = 0;
	private final Calendar calendar = Calendar.getInstance();
	private DateSetListener listener = null;
	private NumberPicker dayPicker = null;
	private NumberPicker monthPicker = null;
	private NumberPicker yearPicker = null;
	private NumberPicker valuePicker = null;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPickerType(int type) {
		pickerType = type;
	}

	public void setPickerValues(String[] values) {
		pickerValues = values;
	}

	/**
	 * month is zero-based. With picker values the month slot carries the index of the value.
	 */
	public void init(int year, int month, int day, DateSetListener listener) {
		if (pickerValues != null) {
			init(month, listener);
			return;
		}
		// clear() drops the time fields, so getDate returns midnight of the chosen day.
		calendar.clear();
		calendar.set(year, month, day);
		this.listener = listener;
		build();
	}

	public void init(int position, DateSetListener listener) {
		this.position = position;
		this.listener = listener;
		build();
	}

	private void build() {
		removeAllViews();
		// The old wheel references are dropped first, so showValues and onValueChange only touch
		// wheels from this build.
		dayPicker = monthPicker = yearPicker = valuePicker = null;
		if (pickerValues != null) {
			valuePicker = addPicker(0, pickerValues.length - 1, pickerValues);
		} else {
			// The day wheel appears for types 0, 1 and 4, the month wheel for 0, 3 and 4, and the
			// year wheel for 0, 2 and 3. Type 1, for example, shows the day alone.
			if (pickerType != 2 && pickerType != 3)
				dayPicker = addPicker(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), null);
			if (pickerType != 1 && pickerType != 2)
				monthPicker = addPicker(0, 11, Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
			if (pickerType == 0 || pickerType == 2 || pickerType == 3)
				yearPicker = addPicker(1900, 2100, null);
		}
		showValues();
	}

	/**
	 * A null displayedValues makes the wheel show the plain numbers from min to max.
	 */
	private NumberPicker addPicker(int min, int max, String[] displayedValues) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setDisplayedValues(displayedValues);
		picker.setOnValueChangedListener(this);
		addView(picker);
		return picker;
	}

	private void showValues() {
		if (valuePicker != null)
			valuePicker.setValue(position);
		if (dayPicker != null) {
			// The maximum follows the current month before the day is set, because NumberPicker
			// keeps a value inside its range. Going from February to March, day 31 becomes
			// possible only after the maximum rises to 31.
			dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		}
		if (monthPicker != null)
			monthPicker.setValue(calendar.get(Calendar.MONTH));
		if (yearPicker != null)
			yearPicker.setValue(calendar.get(Calendar.YEAR));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
		if (picker == valuePicker) {
			position = newValue;
		} else {
			// A wheel that is not shown keeps its value from the calendar.
			int day = dayPicker != null ? dayPicker.getValue() : calendar.get(Calendar.DAY_OF_MONTH);
			int month = monthPicker != null ? monthPicker.getValue() : calendar.get(Calendar.MONTH);
			int year = yearPicker != null ? yearPicker.getValue() : calendar.get(Calendar.YEAR);
			// The day is kept within the new month, so 31 January becomes 28 or 29 February.
			calendar.set(year, month, 1);
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			showValues();
		}
		// Called in both modes; in value mode the date arguments are whatever the calendar already
		// holds.
		if (listener != null) {
			listener.onDateSet(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), position);
		}
	}

	public int getValue() {
		return position;
	}

	/**
	 * Moves the wheel without calling the listener.
	 */
	public void setValue(int value) {
		position = value;
		showValues();
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public void setDate(Date date) {
		calendar.setTime(date);
		showValues();
	}

	public String getStringRepresentation() {
		// Value mode returns the label at position; otherwise the date is formatted according to
		// pickerType.
		return pickerValues != null ? pickerValues[position] : formatDate(getContext(), getDate(), pickerType);
	}

	public static String formatDate(Context context, Date date, int type) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The month's full name in the default locale fills the month slot of the format strings
		// for types 3 and 4.
		String month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		switch (type) {
			case 1:
				return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			case 2:
				return String.valueOf(c.get(Calendar.YEAR));
			case 3:
				return context.getString(R.string.only_month_year, month, c.get(Calendar.YEAR));
			case 4:
				return context.getString(R.string.only_day_month, c.get(Calendar.DAY_OF_MONTH), month);
			// Type 0, and any type not listed, uses the context's long date format.
			default:
				return DateFormat.getLongDateFormat(context).format(date);
		}
	}
}
