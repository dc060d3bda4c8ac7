/*
 * Serves as an abstract Activity base whose helpers update one settings row view in place: its
 * title, its summary line, an on/off checkbox or a three-state icon. Each helper finds its widget
 * by id inside the row view it is given, so that row must contain those ids. The checkbox and
 * three-state helpers also rewrite the summary with the matching localized state text, and the
 * toggling ones return the new state for the caller to keep. It also turns a content Uri into a
 * file path.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class MySettings extends Activity {
	
	/**
	 * Three-state values used by threeState and setState; any other int makes both leave the row
	 * unchanged.
	 */
	static final int STATE_DEFAULT = -1;
	static final int STATE_OFF = 0;
	static final int STATE_ON = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	
	public void setTitle(View v, String sTitle) {

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(sTitle);

	}
	
	public void setSummary(View v, String sSummary) {

		TextView title = (TextView) v.findViewById(R.id.summary);
		title.setText(sSummary);

	}

	/**
	 * Flips the row's checkbox and its summary text together and returns the new checked state, so
	 * a box that was checked yields false.
	 */
	public boolean toggleCheckBox(View v) {

		boolean isCheck;

		CheckBox myCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		if (myCheckBox.isChecked()) {
			isCheck = false;
			myCheckBox.setChecked(false);
			setSummary(v, getString(R.string.state_off));
		} else {
			isCheck = true;
			myCheckBox.setChecked(true);
			setSummary(v, getString(R.string.state_on));
		}
		return isCheck;
	}

	/**
	 * Sets checkbox and summary to a given value without toggling, for showing a stored setting.
	 */
	public void setCheckBox(View v, boolean status) {

		CheckBox myCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		if (!status) {
			myCheckBox.setChecked(false);
			setSummary(v, getString(R.string.state_off));
		} else {
			myCheckBox.setChecked(true);
			setSummary(v, getString(R.string.state_on));
		}
	}

	public int threeState(View v, int state) {

		ImageView stateIcon = (ImageView) v.findViewById(R.id.threestate_icon);	
		// Cycles DEFAULT to ON to OFF and back to DEFAULT; for example state 1 shows the off icon
		// and returns 0, while an unknown value leaves the icon as it is and comes back unchanged.
		if (state == STATE_OFF) { // OFF -> DEFAULT
			stateIcon.setImageResource(R.drawable.state_default);
			setSummary(v, getString(R.string.state_default));
			state = STATE_DEFAULT;
		} else if (state == STATE_ON) { // ON -> OFF
			stateIcon.setImageResource(R.drawable.state_off);
			setSummary(v, getString(R.string.state_off));
			state = STATE_OFF;

		} else if (state == STATE_DEFAULT) { // DEFAULT -> ON
			stateIcon.setImageResource(R.drawable.state_on);
			setSummary(v, getString(R.string.state_on));
			state = STATE_ON;
		}
		return state;
	}
	
	public void setState(View v, int state) {

		ImageView stateIcon = (ImageView) v.findViewById(R.id.threestate_icon);	
		if (state == STATE_DEFAULT) {
			stateIcon.setImageResource(R.drawable.state_default);
			setSummary(v, getString(R.string.state_default));
		} else if (state == STATE_OFF) {
			stateIcon.setImageResource(R.drawable.state_off);
			setSummary(v, getString(R.string.state_off));

		} else if (state == STATE_ON) {
			stateIcon.setImageResource(R.drawable.state_on);
			setSummary(v, getString(R.string.state_on));
		}
	}

	// Extract path from URI
	public String getPath(Uri uri) {

		String selectedImagePath = "";
		// Asks the content resolver only for the media data column, which holds the file path.
		String[] projection = {MediaStore.Images.Media.DATA};

		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				selectedImagePath = cursor.getString(column_index);
			}
		} else {
			selectedImagePath = "";
		}
		if (cursor != null) {
			cursor.close();
		}
		// When the query gave no cursor, no row, or a null or empty path, falls back to the path
		// component of the Uri itself.
		if (selectedImagePath == null || selectedImagePath.length() == 0) {
			selectedImagePath = uri.getPath();
		}
		return selectedImagePath;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
