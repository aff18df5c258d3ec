/*
 * Shows hour, minute and second NumberPickers plus an AM/PM picker in an AlertDialog, in either
 * 24-hour or 12-hour mode. The hour field holds a 24-hour value. In 12-hour mode, the hour and
 * AM/PM listeners each rebuild it from the other picker's part. The minute and second listeners
 * copy their values straight into fields, and the getters return the fields.
 */
package app.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;

import app.util2.StringFormat;

import java.text.DateFormatSymbols;

public class TimePickerDialog2 extends AlertDialog {

	public interface TimeSetListener {
	}

	final NumberPicker.Formatter formatter24 = new NumberPicker.Formatter()
	{
		@Override
		public String format(final int value)
		{
			return StringFormat.format("%02d", value);
		}
	};
	/**
	 * In 12-hour mode the hour picker holds 0 to 11 and shows 0 as 12, as on a 12-hour clock face.
	 */
	final NumberPicker.Formatter formatter12 = new NumberPicker.Formatter()
	{
		@Override
		public String format(final int value)
		{
			return StringFormat.format("%d", value == 0 ? 12 : value);
		}
	};

	NumberPicker hourPicker;
	NumberPicker minutePicker;
	NumberPicker secondPicker;
	NumberPicker amPmPicker;

	int hour;
	int minute;
	int second;
	boolean is24Hour;

	/**
	 * @param context Parent.
	 * @param hourOfDay previously selected hour.
	 * @param minute previously selected minute.
	 * @param second previously selected second.
	 */
	public TimePickerDialog2(final Context context, final TimeSetListener callBack, final int hourOfDay, final int minute, final int second, final boolean is24Hour)
	{
		super(context);
		this.hour = hourOfDay;
		this.minute = minute;
		this.second = second;
		this.is24Hour = is24Hour;

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_accurate_time_picker, null);
		setView(view);

		hourPicker = view.findViewById(R.id.datp_hour_number_picker);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(is24Hour?23:11);
		// 12-hour mode shows the hour modulo 12, so 15 becomes 3, and the AM/PM picker carries the
		// PM half.
		hourPicker.setValue(is24Hour?hour:this.hour%12);
		hourPicker.setFormatter(is24Hour?formatter24:formatter12);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// In 12-hour mode the AM/PM value adds 12, so picker 3 with PM (value 1) gives 15.
				// amPmPicker is assigned later in the constructor, but this runs only on a user
				// change, after construction.
				hour = is24Hour?newVal:newVal+(amPmPicker.getValue()*12);
			}
		});

		minutePicker = view.findViewById(R.id.datp_minute_number_picker);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(this.minute);
		minutePicker.setFormatter(formatter24);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal)
			{
				TimePickerDialog2.this.minute = newVal;
			}
		});

		secondPicker = view.findViewById(R.id.datp_second_number_picker);
		secondPicker.setMinValue(0);
		secondPicker.setMaxValue(59);
		secondPicker.setValue(this.second);
		secondPicker.setFormatter(formatter24);
		secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal)
			{
				TimePickerDialog2.this.second = newVal;
			}
		});

		final DateFormatSymbols symbols = new DateFormatSymbols();
		// AM/PM labels come from DateFormatSymbols for the default locale; index 0 is AM and 1 is
		// PM, matching hour / 12.
		final String[] amPmStrings = symbols.getAmPmStrings();
		amPmPicker = view.findViewById(R.id.datp_am_pm_number_picker);
		amPmPicker.setMinValue(0);
		amPmPicker.setMaxValue(1);
		amPmPicker.setValue(this.hour / 12);
		// The AM/PM picker is hidden in 24-hour mode, where the hour picker alone covers the whole
		// day.
		amPmPicker.setVisibility(is24Hour?View.GONE:View.VISIBLE);
		amPmPicker.setDisplayedValues(new String[]{amPmStrings[0],amPmStrings[1]});
		amPmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Keeps the hour within its half-day and swaps the half, so hour 15 switched to
				// value 0 becomes 3 and back to 1 gives 15.
				hour = (newVal*12)+(hour%12);
			}
		});
	}

	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public int getSecond() {
		return this.second;
	}
}
