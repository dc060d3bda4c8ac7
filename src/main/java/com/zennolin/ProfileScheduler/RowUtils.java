package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Static row helpers for the settings screens (the static form of the MySettings helpers). The
 * passed row view must contain the views with ids title and summary, and checkbox or
 * threestate_icon where the helper uses them. Toggle states: -1 default, 0 off, 1 on. Ringer
 * modes: 0 silent, 1 vibrate, 2 normal (-1 is shown as normal).
 */
final class RowUtils {

	static final int STATE_DEFAULT = -1;
	static final int STATE_OFF = 0;
	static final int STATE_ON = 1;

	private RowUtils() {
	}

	static void setSummary(View v, String sSummary) {
		TextView summary = (TextView) v.findViewById(R.id.summary);
		summary.setText(sSummary);
	}

	static void setSummaryResource(View v, int resId) {
		TextView summary = (TextView) v.findViewById(R.id.summary);
		summary.setText(resId);
	}

	static void setLabel(View v, int resId) {
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(resId);
	}

	/** Value text goes to the summary. */
	static void setText(View v, String s) {
		setSummary(v, s);
	}

	/** A resource id is a label and goes to the title. */
	static void setText(View v, int resId) {
		setLabel(v, resId);
	}

	static void setTitle(View v, int resId) {
		setLabel(v, resId);
	}

	static void setRowTitle(View v, int resId) {
		setLabel(v, resId);
	}

	static void setRowValue(View v, String s) {
		setSummary(v, s);
	}

	static void setSummaryRes(View v, int resId) {
		setSummaryResource(v, resId);
	}

	static void setRowEmptyText(View v, int resId) {
		setSummaryResource(v, resId);
	}

	static void setTextResource(View v, int resId) {
		setSummaryResource(v, resId);
	}

	/**
	 * Sets the row's checkbox and the summary to match.
	 */
	static void setChecked(View v, boolean status) {
		CheckBox myCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		myCheckBox.setChecked(status);
		setSummaryResource(v, status ? R.string.state_on : R.string.state_off);
	}

	static void setRowChecked(View v, boolean status) {
		setChecked(v, status);
	}

	/**
	 * Flips the row's checkbox, sets the summary to match, and returns the new checked state.
	 */
	static boolean toggleCheckBox(View v) {
		CheckBox myCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		boolean isCheck = !myCheckBox.isChecked();
		setChecked(v, isCheck);
		return isCheck;
	}

	/**
	 * Called from a click on the whole row: flips the checkbox like toggleCheckBox and returns the
	 * new state.
	 */
	static boolean isChecked(View v) {
		return toggleCheckBox(v);
	}

	/**
	 * Cycles DEFAULT -> ON -> OFF -> DEFAULT, updating icon and summary, and returns the new
	 * state. Any other value comes back unchanged with the view untouched.
	 */
	static int cycleState(Context context, View v, int state) {
		if (state == STATE_OFF) {
			state = STATE_DEFAULT;
		} else if (state == STATE_ON) {
			state = STATE_OFF;
		} else if (state == STATE_DEFAULT) {
			state = STATE_ON;
		} else {
			return state;
		}
		setToggleSummary(context, v, state);
		return state;
	}

	/**
	 * Shows the given state without advancing it. Unknown values leave the icon and summary as
	 * they were.
	 */
	static void setToggleSummary(Context context, View v, int state) {
		ImageView stateIcon = (ImageView) v.findViewById(R.id.threestate_icon);
		if (state == STATE_DEFAULT) {
			stateIcon.setImageResource(R.drawable.state_default);
			setSummary(v, context.getString(R.string.state_default));
		} else if (state == STATE_OFF) {
			stateIcon.setImageResource(R.drawable.state_off);
			setSummary(v, context.getString(R.string.state_off));
		} else if (state == STATE_ON) {
			stateIcon.setImageResource(R.drawable.state_on);
			setSummary(v, context.getString(R.string.state_on));
		}
	}

	static void setRingerModeSummary(Context context, View v, int mode) {
		int resId = R.string.normal;
		if (mode == 0) {
			resId = R.string.silent;
		} else if (mode == 1) {
			resId = R.string.vibrate_pref;
		}
		setSummary(v, context.getString(resId));
	}

	static void showRingerMode(Context context, View v, int mode) {
		setRingerModeSummary(context, v, mode);
	}

	/**
	 * Cycles normal -> vibrate -> silent -> normal, shows the new mode and returns it.
	 */
	static int nextRingerMode(Context context, View v, int mode) {
		int next = (mode == 1) ? 0 : (mode == 0) ? 2 : 1;
		showRingerMode(context, v, next);
		return next;
	}
}
