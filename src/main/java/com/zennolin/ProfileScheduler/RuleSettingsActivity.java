/*
 * Edits one rule for the scheduler: it loads an existing row from DbAdapter by the id in the
 * launching intent, or starts a new rule from the intent's rule_type, and keeps the rule in fields
 * (type, up to four condition strings, label, profile, row order, status, not-logic). Tapping the
 * condition row is handed to RuleTypeDispatchListener, the show*Dialog methods offer per-type
 * choices, and onActivityResult stores results of the map, cell id and calendar pickers in
 * mCondition1, after which updateConditionText turns the stored value into display text. Nothing
 * is written while editing: onBackPressed validates and sets mPauseSave, and onPause then inserts
 * or updates the row. Calendar rules differ, being inserted before the calendar picker opens so it
 * has a row id, and deleted again on cancel or on refused permission.
 */
package com.zennolin.ProfileScheduler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The fields below are shared with the listener classes built with this activity, several of which
 * are package-private so those listeners can read and set them.
 */
public class RuleSettingsActivity extends android.support.v7.app.AppCompatActivity 
{
    private View ruleTypeView;
    private View ruleConditionView;
    private View notLogicView;
	
    /**
     * Database row id; for a new rule it holds a real id only once openCalendarPicker has inserted
     * the row.
     */
    private int mRuleId;
    private String mProfileName;
    private String mLabel;
    
    private boolean newRule;
    private DbAdapter mRuleDb;
    
    /**
     * Gate for the save in onPause; only onBackPressed sets it true, so pauses caused by dialogs
     * or by launching a picker activity write nothing.
     */
    private boolean mPauseSave = false;
    /**
     * Index into R.array.ruleListArray; -1 means no type yet and keeps onCreate from indexing the
     * array.
     */
    int mRuleType = -1;
    /**
     * Raw stored condition values; their format depends on the type, e.g. "20% - 80%" for type 4,
     * "*_ANY_*" or a name for types 6 and 7, spinner indices for type 11.
     */
    String mCondition1 = "", mCondition2 = "", mCondition3 = "", mCondition4 = "";
    private String mNextProfile = "";
    
    private int mRowOrder = -1;
    private boolean mStatus = true;
    boolean mNotLogic = false;
	NumberPicker pickerMin;
	NumberPicker pickerMax;
	
	/**
	 * Kept as strings because they are parsed out of the battery condition text in
	 * updateConditionText and parsed back to ints in showBatteryDialog.
	 */
	String mBatteryMinValue = "0", mBatteryMaxValue = "30";
	
	/**
	 * Set once a new rule has been written early for the calendar picker, so it is not inserted a
	 * second time and so cancel knows to delete it.
	 */
	private boolean mRuleInserted = false;
	
	/**
	 * Spinner positions for the periodic timer and calendar event status dialogs, read back by
	 * their listeners.
	 */
	int mOnForIndex = 0, mRepeatEveryIndex = 0, mEventStatusIndex = 0;
	
	/**
	 * Whether a rationale should be shown before the permission request; combined with the answer
	 * after denial to detect "don't ask again".
	 */
	private boolean mRationaleShown;
	private boolean mRationaleShownAfterRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.rule_setting_layout);
		
		ruleTypeView = findViewById(R.id.rule_type);
		ruleConditionView = findViewById(R.id.rule_condition);
		notLogicView = findViewById(R.id.not_logic);
		
		// An SQLException from open is caught and ignored, so the rest of onCreate runs either
		// way.
		mRuleDb = new DbAdapter(this);		
		try
		{
			mRuleDb.open();
		}
		catch(SQLException ex)
		{
		}
		
		Intent mIntent = getIntent();
		String id = mIntent.getStringExtra("identifier");
    	newRule = mIntent.getBooleanExtra("isNew", true);
    	
    	mLabel = mIntent.getStringExtra("name");
    	
    	// A new rule starts with no profile, the "normal" next profile, and a row order equal to
    	// the current count of rule rows so it sorts after them; with 4 rows it gets order 4.
    	if(newRule == true)
    	{
    		String[] mRuleListArray = getResources().getStringArray(R.array.ruleListArray);
    		
    		mProfileName = "";
        	mNextProfile = getString(R.string.normal);
        	mRowOrder = mRuleDb.countRows("rules");
        	// Missing extra gives type 0; applyRuleType then fills in the type label and any
        	// preset condition.
        	mRuleType = mIntent.getIntExtra("rule_type", 0);
    		
			String strRuleType = mRuleListArray[mRuleType];
			applyRuleType(strRuleType, mRuleType);
    	}
    	else
    	{
    		// Existing rules arrive with their id as a decimal string in the "identifier" extra.
    		mRuleId = Integer.parseInt(id);
        	Cursor entrycursor = mRuleDb.queryRuleById(Integer.parseInt(id));
        	if(entrycursor != null){
				if (entrycursor.moveToFirst()){
					mRowOrder = entrycursor.getInt(entrycursor.getColumnIndex("row_order"));
					mProfileName = entrycursor.getString(entrycursor.getColumnIndex("profile"));
					// Integer columns stored as 0/1 become booleans here, as not_logic does below.
					mStatus = (entrycursor.getInt(entrycursor.getColumnIndex("status")) != 0);
					mRuleType = entrycursor.getInt(entrycursor.getColumnIndex("rule_type"));
					mLabel = entrycursor.getString(entrycursor.getColumnIndex("label"));
					mCondition1 = entrycursor.getString(entrycursor.getColumnIndex("rule_condition1"));
					mCondition2 = entrycursor.getString(entrycursor.getColumnIndex("rule_condition2"));
					mCondition3 = entrycursor.getString(entrycursor.getColumnIndex("rule_condition3"));
					mCondition4 = entrycursor.getString(entrycursor.getColumnIndex("rule_condition4"));
					mNextProfile = entrycursor.getString(entrycursor.getColumnIndex("next_profile"));
					// An empty stored next profile is shown and saved back as the "normal" string.
					if(mNextProfile.equals(""))
						mNextProfile = (String)getString(R.string.normal);
					// fall back to the rule id when no row order was stored
   	    			if(mRowOrder == -1)
   	    				mRowOrder = mRuleId;
   	    			mNotLogic =  entrycursor.getInt(entrycursor.getColumnIndex("not_logic")) == 1 ? true : false;
				}
				entrycursor.close();
			}
    	}
    	
    	String strRuleTypeTemp = "";
    	String[] mRuleListArrayTemp = getResources().getStringArray(R.array.ruleListArray);
    	// Guard needed because -1 would be an out-of-range index into the array.
    	if(mRuleType != -1)
    		strRuleTypeTemp = mRuleListArrayTemp[mRuleType];
		
		// Default labels go in first and are then overwritten by the real type, not-logic state
		// and condition text.
		setDefaultLabels();
		RowUtils.setText(ruleTypeView, strRuleTypeTemp);
		RowUtils.setChecked(notLogicView, mNotLogic);
		updateConditionText(mRuleType);
		
		// A calendar rule reopens the calendar picker right away, for new and existing rules
		// alike.
		if(mRuleType == 5){
			openCalendarPicker();
		}
		
		notLogicView.setOnClickListener(new ViewSelectListener(this));
		
		ruleConditionView.setOnClickListener(new RuleTypeDispatchListener(this));
		
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.rule);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.cancel_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			// Routed through onBackPressed so the home button gets the same blank-condition check
			// and save.
			onBackPressed();
			break;
		
		case R.id.menu_cancel:
			// Left false so onPause does not save the abandoned edit.
			mPauseSave = false;
			//if rule was added before and type was calendar - remove calendar rows
			if(mRuleInserted == true && mRuleType == 5)
				deleteRuleRows(mRuleId);
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	public void onBackPressed() 
	{
		// An empty condition blocks leaving, except for calendar rules where empty means any
		// event.
		if(mCondition1.equals("") && mRuleType != 5)
			Toast.makeText(this, getString(R.string.condition_blank), Toast.LENGTH_LONG).show();
		else
		{
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			
			// Must be set before super.onBackPressed, which finishes the activity and so triggers
			// onPause, where the save happens.
			mPauseSave = true;
			super.onBackPressed();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
		if(resultCode == RESULT_OK)
		{
    		switch(requestCode)
    		{
	    		// Request 0 is the map picker; its coordinate is stored with a
	    		// "location_coordinate:" prefix so the location types can tell it apart from a
	    		// cell id.
	    		case 0: 
	    			mCondition1 = "location_coordinate:" + intent.getStringExtra("location_coordinate");
	    			updateConditionText(mRuleType);
	    			break;
	    		
	    		case 1:
	    			// When the extra is missing it counts as no calendar selected.
	    			handleCalendarSelection(intent.getBooleanExtra("NO_CALENDAR", true));
	    			
	    			break;
	    		
	    		case 2:
	    			mCondition1 = "cell_id:" + intent.getStringExtra("cell_id");
	    			updateConditionText(mRuleType);
	    			break;
	    		
	    		case 3:
	    			// A result for request 3 leads straight on to the map picker.
	    			openLocationMap();
	    			break;
    		}
		}
    }
    
    /**
     * Strips everything up to the first colon before handing the value on;
     * "location_coordinate:1.5,2.5" gives index 20 and passes "1.5,2.5", and a value without a
     * colon is passed whole.
     */
    final void openLocationMap(){
			Intent mIntent = new Intent(RuleSettingsActivity.this, ShowMapActivity.class);
			int index = 0;
			if(mCondition1.contains(":"))
			{
				index = mCondition1.indexOf(":");
				index++;
			}
			mIntent.putExtra("location_id", "");
			mIntent.putExtra("location_name", "");
			mIntent.putExtra("location_coordinate", mCondition1.substring(index));
			startActivityForResult(mIntent, 0);
    }
    
    /**
     * Same prefix stripping as openLocationMap, e.g. "cell_id:" ends at index 8; the picker result
     * comes back as request 2.
     */
    final void openCellIdPicker(){
			Intent mIntent = new Intent(RuleSettingsActivity.this, SelectCellIdActivity.class);
			int index = 0;
			if(mCondition1.contains(":"))
			{
				index = mCondition1.indexOf(":");
				index++;
			}
			mIntent.putExtra("location_id", "");
			mIntent.putExtra("location_name", "");
			mIntent.putExtra("cell_id", mCondition1.substring(index));
			startActivityForResult(mIntent, 2);
    }
    
    final void openCalendarPicker(){
    	
    	// On API 23 and later without READ_CALENDAR it only requests the permission and returns;
    	// onRequestPermissionsResult calls this method again once granted.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCalendarPermission();
                return;
            }
        }
		
    	// Inserted before the picker opens because SelectCalendarActivity receives the rule id via
    	// "identifier"; mRuleInserted keeps repeated calls from inserting again.
    	if(newRule == true && mRuleInserted == false)
    	{
	    	mRuleId = mRuleDb.insertRule(mLabel, mProfileName, mRuleType, mCondition1, mCondition2, mStatus, mNextProfile, mRowOrder, 1, mNotLogic, mCondition3, mCondition4);
	    	mRuleInserted = true;
    	}
    	
    		Intent mIntent = new Intent(RuleSettingsActivity.this, SelectCalendarActivity.class);
			mIntent.putExtra("identifier", mRuleId);
			startActivityForResult(mIntent, 1);
    }
    
    protected void showRuleTypeDialog(){ 	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String[] ruleListArray = getResources().getStringArray(R.array.ruleListArray);
		
		ArrayList<RowData> rowDataItems = new ArrayList<RowData>();
		// Starts at 1, so entry 0 of ruleListArray is never offered; colours cycle by modulo, so
		// with 4 colours entry 5 gets colour 1.
		for (int i = 1; i < ruleListArray.length; i++) {
			RowData rowInfo = new RowData(0, FeatureFlags.ruleIcons[i],
					FeatureFlags.altProfileColors[i%FeatureFlags.altProfileColors.length], null, ruleListArray[i],
					"", "", i, R.drawable.transparent);
			rowDataItems.add(rowInfo);
		}
		RearrangeAdapter replacementAdapter = new RearrangeAdapter(this, R.layout.listview_item_row, rowDataItems, Color.parseColor("#000000"));

    	builder.setTitle(R.string.rule_type);      		
   		// No item is preselected (-1); ItemSelectListener gets the names array to turn the choice
   		// into a type.
   		builder.setSingleChoiceItems(replacementAdapter, -1, new ItemSelectListener(this, ruleListArray));
   		builder.show();
    }
    
    /**
     * Switching type always discards the old condition; types 1, 2, 3 and 9 get a preset condition
     * text, so they pass the blank check in onBackPressed without further input.
     */
    void applyRuleType(String strRuleType, int ruleType) {
		mRuleType = ruleType;
		RowUtils.setText(ruleTypeView, strRuleType);
		mCondition1 = "";
		// default condition text for headset, charger and dock rule types
		if (mRuleType == 1) {
			mCondition1 = getString(R.string.headset_condition);
		} else if (mRuleType == 2) {
			mCondition1 = getString(R.string.charger_condition);
		} else if (mRuleType == 3
				|| mRuleType == 9) {
			mCondition1 = getString(R.string.dock_condition);
		} else {
			mCondition1 = "";
		}
		RowUtils.setText(ruleConditionView, mCondition1);
	}
    
    /**
     * Resource labels shown before onCreate puts in the loaded values.
     */
    private void setDefaultLabels()
	{
		RowUtils.setText(ruleTypeView, R.string.rule_type);
		RowUtils.setText(ruleConditionView, R.string.rule_condition);
		RowUtils.setText(notLogicView, R.string.not_logic);
	}
    
    final void showBatteryDialog(){
    	
    	AlertDialog.Builder mAlert = new AlertDialog.Builder(this);		
		LayoutInflater batteryFactory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The battery_condition_id view is looked up in the activity layout and passed as
		// inflate's parent.
		final View batteryLayout = batteryFactory.inflate(R.layout.battery_condition_dialog, (ViewGroup) findViewById(R.id.battery_condition_id));
		pickerMin = (NumberPicker) batteryLayout.findViewById(R.id.battery_min);
		pickerMax = (NumberPicker) batteryLayout.findViewById(R.id.battery_max);
		// Min ranges 0–99 and max 0–100; the start values are parsed from the last known
		// condition, defaulting to 0 and 30.
		pickerMin.setMaxValue(99);
		pickerMin.setMinValue(0);
		pickerMax.setMaxValue(100);
		pickerMax.setMinValue(0);
		
		pickerMin.setValue(Integer.parseInt(mBatteryMinValue));
		pickerMax.setValue(Integer.parseInt(mBatteryMaxValue));
		pickerMin.setOnValueChangedListener(batteryMinListener);
		pickerMax.setOnValueChangedListener(batteryMaxListener);
			
		mAlert.setView(batteryLayout);
		mAlert.setTitle(getString(R.string.battery_condition));
		// Not cancelable, so the dialog ends only through OK or Cancel.
		mAlert.setCancelable(false)
 		 .setPositiveButton(getString(R.string.ok), new RangeConfirmListener(this))
 		 .setNegativeButton(getString(R.string.cancel), new CloseDialogListener(this));
    	
		mAlert.show();
    }
    
    /**
     * Built at field initialisation, once per activity, and reused each time the battery dialog
     * opens.
     */
    private OnValueChangeListener batteryMinListener = new LowerBoundPickerListener(this);
    
    private OnValueChangeListener batteryMaxListener = new UpperBoundPickerListener(this);
    
    final void showBluetoothDialog(){
    	
    	// Choices are state on, any device, or a specific device; handling the choice is left to
    	// TimeChoiceListener.
    	CharSequence options2[] = new CharSequence[] {getString(R.string.state_on), getString(R.string.any_bluetooth), getString(R.string.specific_bluetooth)};
    	
    	AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this);
		bluetoothBuilder.setTitle(R.string.bluetooth_pref);
		bluetoothBuilder.setItems(options2,  new TimeChoiceListener(this));
		bluetoothBuilder.show();
    }

    final void showBondedDevicesDialog(){
    	
    	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    	Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
    	
    	int deviceCount = pairedDevices.size();
    	
    	// Fills the array in set iteration order: the first name goes to index 0 and the
    	// pre-increment puts each later one at the next index, so 3 devices fill 0, 1 and 2.
    	String[] deviceList = new String[deviceCount];
    	if (deviceCount > 0) {
    	    Iterator<BluetoothDevice> it = pairedDevices.iterator();
    	    int i = 0;
    	    deviceList[i] = it.next().getName();
    	    while(it.hasNext()){
    	    	deviceList[++i] = it.next().getName();
    	    }
    	}
    	
    	AlertDialog.Builder btBuilder = new AlertDialog.Builder(this);
		btBuilder.setTitle(R.string.bluetooth_pref);
		// With no paired devices an OK-only message replaces the empty list.
		if(deviceCount > 0)
		{
			btBuilder.setItems(deviceList,  new ValueChoiceListener(this, deviceList));
		}
		else
		{
			btBuilder.setMessage(getString(R.string.no_bluetooth));
			btBuilder.setPositiveButton(getString(R.string.ok),  new DismissPromptListener(this));
		}
		btBuilder.show();
    }
    
    final void showWifiDialog(){
    	
    	CharSequence options2[] = new CharSequence[] {getString(R.string.state_on), getString(R.string.any_wifi), getString(R.string.specific_wifi)};
    	
    	AlertDialog.Builder wifiBuilder = new AlertDialog.Builder(this);
		wifiBuilder.setTitle(R.string.wifi_pref);
		wifiBuilder.setItems(options2, new TimeSelectListener(this));
		wifiBuilder.show();
    }
    
    final void showWifiNetworksDialog(){
    	
    	// Any exception while reading the configured networks or building the dialog ends in the
    	// no_wifi toast instead of a dialog.
    	try
    	{
	    	WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	List<WifiConfiguration> configNetworks = mWifiManager.getConfiguredNetworks();
	    	int networkCount = configNetworks.size();
	    	    	
	    	// Filled the same way as the Bluetooth list, one SSID per configured network in list
	    	// order.
	    	String[] networkList = new String[networkCount];
	    	if (networkCount > 0) {
	    	    Iterator<WifiConfiguration> it = configNetworks.iterator();
	    	    int i = 0;
	    	    networkList[i] = it.next().SSID;
	    	    while(it.hasNext()){
	    	    	networkList[++i] = it.next().SSID;
	    	    }
	    	}
	    	
	    	AlertDialog.Builder wifiBuilder = new AlertDialog.Builder(this);
			wifiBuilder.setTitle(R.string.wifi_pref);
			if(networkCount > 0)
			{
				wifiBuilder.setItems(networkList,  new RuleChoiceListener(this, networkList));
			}
			else
			{
				wifiBuilder.setMessage(getString(R.string.no_wifi));
				wifiBuilder.setPositiveButton(getString(R.string.ok),  new DismissListener(this));
			}
			wifiBuilder.show();
    	}
    	catch(Exception e)
    	{
    		Toast.makeText(this, getString(R.string.no_wifi), Toast.LENGTH_SHORT).show();
    	}
		
    }
    
    final void showLocationDialog(){
    	
    	CharSequence options2[] = new CharSequence[] {getString(R.string.location_store), getString(R.string.map), getString(R.string.cell_id)};
    	
    	AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
		locationBuilder.setTitle(R.string.location_title);
		locationBuilder.setItems(options2, new RuleTypeListener(this));
		locationBuilder.show();
    }
    
    final void showLocationListDialog(){
    	
    	// With an empty location store a toast is shown instead of an empty list.
    	if(mRuleDb.countRows("locations")==0)
		{
	    	Toast.makeText(this, getString(R.string.location_store_empty), Toast.LENGTH_SHORT).show();
		}
		else
		{
	    		
			// Names from the location_name column; LocationStoreListener gets the same array to
			// resolve the chosen position.
			String locationList[] = mRuleDb.getColumnValues("locations", "location_name");
			
			AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
	    	locationBuilder.setTitle(R.string.location_title);
	    	locationBuilder.setItems(locationList, new LocationStoreListener(this, locationList));
	    	locationBuilder.show();
		} 
    }
    
    final void showOrientationDialog(){
    	
    	// Two options whose stored values updateConditionText reads as "flat_up" and "flat_down".
    	CharSequence options2[] = new CharSequence[] {getString(R.string.orientation_flat_up), getString(R.string.orientation_flat_down)};
    	
    	AlertDialog.Builder orientationBuilder = new AlertDialog.Builder(this);
		orientationBuilder.setTitle(R.string.orientation);
		orientationBuilder.setItems(options2, new FlatDirectionListener(this));
		orientationBuilder.show();
    }
    
    final void showScreenDialog(){
    	
    	// Two options whose stored values updateConditionText reads as "1" for on and "0" for off.
    	CharSequence options2[] = new CharSequence[] {getString(R.string.screen_on), getString(R.string.screen_off)};
    	
    	AlertDialog.Builder screenBuilder = new AlertDialog.Builder(this);
		screenBuilder.setTitle(R.string.screen);
		screenBuilder.setItems(options2, new BinaryChoiceListener(this));
		screenBuilder.show();
    }
    
    private void handleCalendarSelection(boolean noCalendar){
    	if( noCalendar == true)
    	{
    		Toast.makeText(this, getString(R.string.no_calendar_selected), Toast.LENGTH_SHORT).show();
    		// "*_EMPTY_*" is a sentinel that updateConditionText turns back into an empty
    		// condition and a blank row.
    		mCondition1 = "*_EMPTY_*";
    		updateConditionText(mRuleType);
    	}
    	else
		{	
			showCalendarConditionDialog();
		}
    }
    
    final void showPeriodicTimerDialog(){
    		
    	String[] onForValues = getResources().getStringArray(R.array.on_for_value);
    	String[] repeatEveryValues = getResources().getStringArray(R.array.repeat_every_value);
		
		// Conditions 1 and 2 hold spinner indices; when they do not parse, such as on a new empty
		// rule, the last indices (initially 0) are kept.
		try
		{
			mOnForIndex = Integer.parseInt(mCondition1);
			mRepeatEveryIndex = Integer.parseInt(mCondition2);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		LayoutInflater timerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View v = timerInflater.inflate(R.layout.periodic_timer_dialog, (ViewGroup) findViewById(R.id.period_timer_layout));
		Spinner mStartHourSpinner = (Spinner)v.findViewById(R.id.duration_spinner);
		ArrayAdapter<CharSequence> hourAdapter = ArrayAdapter.createFromResource(this, R.array.on_for_name, android.R.layout.simple_spinner_item);
		hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStartHourSpinner.setAdapter(hourAdapter);
		mStartHourSpinner.setSelection(mOnForIndex);
		
		Spinner mEndHourSpinner =(Spinner)v.findViewById(R.id.repeat_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.repeat_every_name, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEndHourSpinner.setAdapter(adapter);
		mEndHourSpinner.setSelection(mRepeatEveryIndex);
		
		mStartHourSpinner.setOnItemSelectedListener(new StartHourListener(this));
		mEndHourSpinner.setOnItemSelectedListener(new EndHourListener(this));
	
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.periodic_timer);
		dialog.setView(v);
		// The value arrays go to the OK listener together with the spinners' index fields.
		dialog.setPositiveButton(R.string.ok,  new DurationRangeListener(this, onForValues, repeatEveryValues));
		dialog.setNegativeButton(R.string.cancel,  new CancelDialogListener5(this));
		dialog.show();
    }
    
    private void showCalendarConditionDialog(){
    	LayoutInflater calendarInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View v = calendarInflater.inflate(R.layout.calendar_condition_dialog, (ViewGroup) findViewById(R.id.calendar_condition_layout));
		final EditText etKeyword = (EditText)v.findViewById(R.id.keyword_edittext);
		etKeyword.setText(mCondition1);
		etKeyword.setSelection(mCondition1.length());
		final CheckBox cbAllDay = (CheckBox)v.findViewById(R.id.checkbox_allday);
		boolean allDayEventOnly = false;
		// Condition 3 holds "1" when only all-day events count; null or anything else leaves the
		// box unchecked.
		if(mCondition3!=null)
			allDayEventOnly = mCondition3.equals("1") ? true : false;
		final Spinner mStartHourSpinner = (Spinner)v.findViewById(R.id.status_spinner);
		final TextView tvEventStatus = (TextView)v.findViewById(R.id.event_status);
		Log.d("DEBUG", "mCondition4:"+mCondition4);
		// Condition 4 holds the event status spinner index; null or empty selects index 3.
		if(mCondition4 != null)
		{
			if(mCondition4.equals(""))
				mEventStatusIndex = 3;
			else
				mEventStatusIndex = Integer.parseInt(mCondition4);
		}
		else
			mEventStatusIndex = 3;
		Log.d("DEBUG", "5");
		ArrayAdapter<CharSequence> hourAdapter = ArrayAdapter.createFromResource(this, R.array.event_status_array, android.R.layout.simple_spinner_item);
		hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStartHourSpinner.setAdapter(hourAdapter);
		mStartHourSpinner.setSelection(mEventStatusIndex);
	
		mStartHourSpinner.setOnItemSelectedListener(new MinuteListener(this));
		cbAllDay.setChecked(allDayEventOnly);
		Log.d("DEBUG", "6");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.calendar_keyword));
		dialog.setView(v);
		// The OK listener receives the keyword field and checkbox to read their values on confirm.
		dialog.setPositiveButton(R.string.ok, new InputConfirmListener(this, etKeyword, cbAllDay));
		dialog.setNegativeButton(R.string.cancel,  new CancelPromptListener(this));
		dialog.show();
    }
    
    final void updateConditionText(int ruleType) {
		String strCondition = "";
		// Battery text has the form "min% - max%": for "20% - 80%" the separator is at 2, giving
		// min "20" and max substring(6, 8) = "80". Without the separator, or with it at index 0,
		// the previous bounds stay.
		if(ruleType == 4)
		{
			int index = mCondition1.indexOf("% - ");
			if(index > 0)
			{
				mBatteryMinValue = mCondition1.substring(0, index);
				mBatteryMaxValue = mCondition1.substring(index+4, mCondition1.length()-1);
			}
			strCondition = mCondition1;
		}
		else if(ruleType == 7)
		{
			// The localized "any" text is replaced by "*_ANY_*" so the stored value does not
			// depend on language; "*_ON_*" stands for the state-on choice and any other non-empty
			// value is a network name.
			if(mCondition1.equals(getString(R.string.any_wifi)))
			{
				strCondition = getString(R.string.any_wifi);
				mCondition1 = "*_ANY_*";
			}			
			else if(mCondition1.equals("*_ANY_*"))
			{
				strCondition = getString(R.string.any_wifi);
			}
			else if(mCondition1.equals("*_ON_*"))
			{
				strCondition = getString(R.string.state_on);
			}
			else if(!mCondition1.equals(""))
			{
				strCondition = getString(R.string.wifi_condition_connected_to) + " " + mCondition1;
			}
		}
		else if(ruleType == 6)
		{
			// Same sentinel handling as the Wi-Fi branch, with the device name quoted in the
			// display text.
			if(mCondition1.equals(getString(R.string.any_bluetooth)))
			{
				strCondition = getString(R.string.any_bluetooth);
				mCondition1 = "*_ANY_*";
			}
			else if(mCondition1.equals("*_ANY_*"))
			{
				strCondition = getString(R.string.any_bluetooth);
			}
			else if(mCondition1.equals("*_ON_*"))
			{
				strCondition = getString(R.string.bluetooth_condition_on);
			}
			else if(!mCondition1.equals(""))
			{
				strCondition = getString(R.string.bluetooth_condition_connected_to) + " '" + mCondition1+"'";
			}
		}
		else if(ruleType == 5)
		{
			// The empty-selection sentinel is cleared here, so an empty keyword is stored and
			// displayed as any event.
			if(mCondition1.equals("*_EMPTY_*"))
			{
				strCondition = "";
				mCondition1 = "";
			}
			else if(mCondition1.equals(""))
			{
				strCondition = getString(R.string.any_event);
			}
			else
			{
				strCondition = getString(R.string.calendar_condition) + " '" + mCondition1 + "'";
			}
		}
		else if(ruleType == 8)
		{
			// The "cell_id:" or "location_coordinate:" prefix is stripped before the value is
			// formatted by ProfileUtils.joinLimited with "|" and 3.
			int index = 0;
			if(mCondition1.contains(":"))
			{
				index = mCondition1.indexOf(":");
				index++;
			}
			strCondition = ProfileUtils.joinLimited(mCondition1.substring(index), "|", 3);
		}
		else if(ruleType == 10)
		{
			if(mCondition1.equals("flat_up"))
			{
				strCondition = getString(R.string.orientation_flat_up);
			}
			else if(mCondition1.equals("flat_down"))
			{
				strCondition = getString(R.string.orientation_flat_down);
			}
		}
		else if(ruleType == 12)
		{
			if(mCondition1.equals("1"))
			{
				strCondition = getString(R.string.screen_on);
			}
			else if(mCondition1.equals("0"))
			{
				strCondition = getString(R.string.screen_off);
			}
		}
		else if(ruleType == 11)
		{
			// Indices into the name arrays, e.g. 2 and 1 show "on for" name 2, a "|" separator,
			// then "repeat every" name 1.
			if(!mCondition1.equals(""))
			{
				mOnForIndex = Integer.parseInt(mCondition1);
				mRepeatEveryIndex = Integer.parseInt(mCondition2);
				
				String[] arrayOnFor = getResources().getStringArray(R.array.on_for_name);
				String[] arrayRepeatEvery = getResources().getStringArray(R.array.repeat_every_name);
				strCondition = getString(R.string.on_for) + " " + arrayOnFor[mOnForIndex] + " | " + getString(R.string.repeat_every) + " " + arrayRepeatEvery[mRepeatEveryIndex];
			}
		}
		else
		{
			strCondition = mCondition1;
		}
		
		RowUtils.setText(ruleConditionView, strCondition);
	}
      
    private void deleteRuleRows(int rowId){
        	
    	// Removes the rule row, then each calendar row linked to it by rule id; the do/while runs
    	// only after moveToFirst succeeds, so a rule with no calendar rows deletes nothing more.
    	mRuleDb.deleteRule(rowId);
    	
    	//deleting calendar rows
    	Cursor cursor = mRuleDb.queryCalendarByRule(rowId, false);
    	if(cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
	    		do 
	    		{
	    			int calendarId = cursor.getInt(cursor.getColumnIndex("_id"));
	    			mRuleDb.deleteCalendar(calendarId);
	    		} while (cursor.moveToNext());
    		}
    		cursor.close();
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Inserts a new rule that was not inserted yet and otherwise updates the row mRuleId. A
        // new rule (also one inserted early for the calendar picker) stays ok_save 1 until the
        // scenario is saved.
        if(mPauseSave)
        {
		    	// A new rule not inserted early is inserted here; everything else updates row
		    	// mRuleId, passing 1 for a new rule and 2 for an existing one.
		    	if(newRule == true && mRuleInserted == false)
		    		mRuleDb.insertRule(mLabel, mProfileName, mRuleType, mCondition1, mCondition2, mStatus, mNextProfile, mRowOrder, 1, mNotLogic, mCondition3, mCondition4);
	        	else
	        		mRuleDb.updateRule(mRuleId, mLabel, mProfileName, mRuleType, mCondition1, mCondition2, mStatus, mNextProfile, mRowOrder, newRule ? 1 : 2, mNotLogic, mCondition3, mCondition4);
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	// Closed here rather than in onPause because onPause still writes through the adapter.
    	if(mRuleDb != null)
		{
			mRuleDb.close();
			mRuleDb = null;
		}
    	
    	super.onDestroy();
    }

	@TargetApi(Build.VERSION_CODES.M)
	private void requestCalendarPermission() {
        // Recorded before the request so the denial handler can compare it with the answer
        // afterwards.
        mRationaleShown = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR);

        if (!mRationaleShown) {
            // Code 56 is the request code matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},
                    56);
        } else {
            showPermissionDialog(R.string.read_calendar_permission_rationale, R.string.ok, R.string.cancel, false);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	System.out.println("onrequest permission");
        if (requestCode == 56) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Granted: run the picker flow again, which now passes the permission check.
                openCalendarPicker();

            } else {

                // No rationale either before or after the denial is taken as "don't ask again",
                // since the system then stops showing the request, so the dialog offers the
                // settings button instead.
                mRationaleShownAfterRequest = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR);
                boolean dontAskAgain = !mRationaleShownAfterRequest && !mRationaleShown;

                if (dontAskAgain) {
                    showPermissionDialog(R.string.read_calendar_permission_rationale, R.string.goto_settings, R.string.cancel, true);
                } else {
        
                    Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                    
                    // On a plain denial the edit is abandoned: no save in onPause, the
                    // early-inserted calendar rule and its rows are deleted, and the activity
                    // closes.
                    mPauseSave = false;
                    
                    //if rule was added for a calendar rule - remove the rule and its calendar rows
            		if(mRuleInserted == true && mRuleType == 5) {
                        deleteRuleRows(mRuleId);
                    }
            		
                    RuleSettingsActivity.this.finish();
                    
                }
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDialog(int contentText, int okButton, int cancelButton, boolean dontAskAgain) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission);
        // Not cancelable and with only a positive button; PermissionListener receives dontAskAgain
        // to choose what OK does.
        builder.setMessage(contentText)
                .setCancelable(false)
                .setPositiveButton(okButton, new PermissionListener(this,dontAskAgain));
       
        builder.show();
    }

}
