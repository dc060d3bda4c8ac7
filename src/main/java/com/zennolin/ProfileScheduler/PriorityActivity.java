/*
 * Lets the user reorder rule types by dragging rows, keeping the order in the private RULE_PREF
 * preferences. onCreate reads the keys priority0, priority1 and so on, each holding a rule index,
 * and builds one row per entry of the rule list array in that order, using the rule index as the
 * row id. Drops on the TouchListView are handed to the adapter, and onPause writes the row ids
 * back under the same keys in their current list order.
 */
package com.zennolin.ProfileScheduler;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class PriorityActivity extends ListActivity {

	private SharedPreferences rulePref;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// orientationPref lets the screen rotate with the sensor; otherwise it stays locked to
		// portrait.
		boolean mEnable = settings.getBoolean("orientationPref", false);
		
		if (mEnable) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
				
		setContentView(R.layout.priority_listview);
		
	    rulePref = getSharedPreferences("RULE_PREF", Context.MODE_PRIVATE);
	    editor = rulePref.edit();

	    final String[] entries = getResources().getStringArray(R.array.ruleListArray);
		ArrayList<RowItem> row_data = new ArrayList<RowItem>();
		
		// Populate positions from current priority order stored in preferences
		int[] ruleSequence = new int[entries.length];
		int i=0;
		for (int iSequence: ruleSequence) {
			// Position i defaults to rule i when nothing is stored, so a first run lists rules in
			// array order; a stored index must lie within both rule arrays or the lookups below
			// throw.
			iSequence = rulePref.getInt("priority" + String.valueOf(i), i);
			row_data.add(new RowItem(R.drawable.transparent, ProfileValues.ruleTypeIconArray[iSequence], null, entries[iSequence], "", "", iSequence, R.drawable.ic_mp_move));
			i++;
		}

		RowItemAdapter adapter = new RowItemAdapter(this, R.layout.listview_item_row,	row_data, Color.parseColor("#FFFFFF"));
		setListAdapter(adapter);

        
        final ListView listView = getListView();
        // Drag and drop is wired up only when the layout's list is a TouchListView.
        if (listView instanceof TouchListView) {
            ((TouchListView)listView).setDropListener(mDropListener);
            ((TouchListView)listView).setDragListener(mDragListener);

        }

	}

	@Override
	protected void onPause() {
		super.onPause();

		ListAdapter adapter = getListAdapter();
        
		// Rewrites each priority key from 0 upward with the rule index now at that position, so
		// after rule 2 is dragged to the top, priority0 becomes 2.
		RowItemAdapter riAdapter = (RowItemAdapter) adapter;
		ArrayList<RowItem> riList = riAdapter.getRowItemArray();
        
        int i = 0;
        editor = rulePref.edit();
		for (RowItem ri: riList) {
	        editor.putInt("priority" + String.valueOf(i), ri.id);
	        i++;
		}
	    editor.commit();

	}

	@Override
	protected void onDestroy() {
		rulePref = null;
		editor = null;
		
		super.onDestroy();
	}
	
	/**
	 * Orders maps ascending by the Integer under priorityOrder; a map without that key makes
	 * compare throw.
	 */
	static final Comparator<HashMap<String, Object>> PRIORITY_ORDER = 
		new Comparator<HashMap<String, Object>>() {
	    public int compare(HashMap<String, Object> pri1, HashMap<String, Object> pri2) {
	        Integer priority1 = (Integer)pri1.get("priorityOrder");
	        Integer priority2 = (Integer)pri2.get("priorityOrder");
	        return priority1.compareTo(priority2);
	    }
	};

    private TouchListView.DropListener mDropListener = 
        new TouchListView.DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof RowItemAdapter) {
                ((RowItemAdapter)adapter).onDrop(from, to);
                // Redraws the visible rows so they show the adapter's new order.
                getListView().invalidateViews();
            }
        }
    };
    
	private TouchListView.DragListener mDragListener = 
		new TouchListView.DragListener() {
	
		// Translucent grey for the dragged row; onStartDrag saves the row's previous colour in
		// defaultBackgroundColor so onStopDrag can restore it, which relies on every stop
		// following its start.
		int backgroundColor = 0x55888888;
		int defaultBackgroundColor;
			
		public void onDrag(int x, int y, ListView listView) {
		}
	
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
	        ImageView iv = (ImageView)itemView.findViewById(R.id.imgGrabber);
	        if (iv != null) iv.setVisibility(View.INVISIBLE);
		}
	
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
	        ImageView iv = (ImageView)itemView.findViewById(R.id.imgGrabber);
	        if (iv != null) iv.setVisibility(View.VISIBLE);
		}
	};
}
