package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older picker API RuleSettings uses (setRange, setCurrent, getCurrent, OnChangedListener),
 * kept on the platform picker so battery_condition_dialog serves RuleSettings and
 * RuleSettingsActivity alike.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}

	public void setOnChangeListener(final OnChangedListener listener) {
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onChanged(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
