/*
 * Lets the user pick a color on a wheel with saturation/value and opacity bars, starting from the
 * "color" extra, or from the first FeatureFlags.profileColors entry when that extra is missing.
 * Back or the up button returns the current color in a "color" extra with RESULT_OK. The cancel
 * menu item only finishes the activity, so the caller gets Android's default RESULT_CANCELED.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Color picker activity
 * launched to get a user defined color
 *
 */
public class ColorPickerActivity extends android.support.v7.app.AppCompatActivity {
	
	private ColorPicker colorPicker;
	private int initialColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorpicker_layout);
		
		colorPicker = (ColorPicker) findViewById(R.id.picker);
		SVBar svBar = (SVBar) findViewById(R.id.svbar);
		OpacityBar opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
		initialColor = getIntent().getIntExtra("color", FeatureFlags.profileColors[0]);
		// Attaching the bars links them to the wheel, so moving either bar changes the color the
		// picker reports.
		colorPicker.addSVBar(svBar);
		colorPicker.addOpacityBar(opacityBar);
		// The old center color keeps the starting color on display for comparison while the new
		// one is chosen.
		colorPicker.setOldCenterColor(initialColor);
		colorPicker.setColor(initialColor);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.color);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cancel_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
            break;
        case R.id.menu_cancel:
        	// Finishing without setResult returns no color to the caller.
        	finish();
            break;
        default:
        	retval = super.onOptionsItemSelected(item);
            break;
		}
		return retval;
	}
	
	@Override
	public void onBackPressed() {
		// The chosen color is read from the picker at the moment of leaving, so the latest bar
		// changes are included.
		colorPicker.setNewCenterColor(colorPicker.getColor());
		Intent backIntent = new Intent();
		backIntent.putExtra("color", colorPicker.getColor());
		setResult(RESULT_OK, backIntent);
		super.onBackPressed();
	}

}
