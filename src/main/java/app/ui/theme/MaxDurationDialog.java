/*
 * Lets the user pick a span as days, hours and minutes in three NumberPickers inside an
 * AlertDialog. Values start from the constructor arguments. Each picker's listener copies changes
 * into its field, and the getters return those fields.
 */
package app.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;

import app.util2.StringFormat;

public class MaxDurationDialog extends AlertDialog {

	/**
	 * Zero-pads to two digits; only the minute picker uses it, so hours show unpadded.
	 */
	final NumberPicker.Formatter formatter2 = new NumberPicker.Formatter() {
		@Override
		public String format(final int value) {
			return StringFormat.format("%02d", value);
		}
	};

	NumberPicker dayPicker;
	NumberPicker hourPicker;
	NumberPicker minutePicker;

	int minutes;
	int hours;
	int days;

	/**
	 * @param context Parent.
	 * @param minutes previously selected minutes.
	 */
	public MaxDurationDialog(final Context context, final int days, final int hours, final int minutes) {
		super(context);
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;

		// 布局
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_max_duration_picker, null);
		setView(view);

		// 天
		dayPicker = view.findViewById(R.id.dmdp_day_number_picker);
		dayPicker.setMinValue(0);
		// Days run from 0 to 999 without wrapping, so the wheel stops at either end.
		dayPicker.setMaxValue(999);
		dayPicker.setValue(this.days);
		dayPicker.setWrapSelectorWheel(false);
		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				MaxDurationDialog.this.days = newVal;
			}
		});

		// 小时
		hourPicker = view.findViewById(R.id.dmdp_hour_number_picker);
		hourPicker.setMinValue(0);
		// Hours cover 0 to 23, one day's worth, since whole days go on the day picker.
		hourPicker.setMaxValue(23);
		hourPicker.setValue(this.hours);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				MaxDurationDialog.this.hours = newVal;
			}
		});

		// 分钟
		minutePicker = view.findViewById(R.id.dmdp_minute_number_picker);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		// Minutes cover 0 to 59 and show as two digits, so 7 reads "07".
		minutePicker.setValue(this.minutes);
		minutePicker.setFormatter(formatter2);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				MaxDurationDialog.this.minutes = newVal;
			}
		});
	}

	public int getDays() {
		return this.days;
	}

	public int getHours() {
		return this.hours;
	}

	public int getMinutes() {
		return this.minutes;
	}
}
