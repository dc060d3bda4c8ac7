/*
 * Creates a shortcut for the tapped row by reading its "profile" value; each row must be a map
 * holding that key as a String.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class ShortcutItemClickListener implements AdapterView.OnItemClickListener {
	final ShortcutActivity activity;

	ShortcutItemClickListener(ShortcutActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Map map = (Map) adapterView.getItemAtPosition(i);
		String str = (String) map.get("profile");
		activity.createShortcut(str);
	}
}
