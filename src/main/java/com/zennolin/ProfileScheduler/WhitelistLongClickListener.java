/*
 * Long-pressing a whitelist row selects it and starts a contextual action mode stored on the
 * fragment.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

class WhitelistLongClickListener implements AdapterView.OnItemLongClickListener {
	final WhitelistFragment owner;

	WhitelistLongClickListener(WhitelistFragment whitelistFragment) {
		owner = whitelistFragment;
	}

	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		// While a mode is already open, returning false leaves the long press unconsumed and
		// changes nothing.
		if (owner.actionMode != null) {
			return false;
		}
		owner.selectItem(adapterView, i);
		owner.actionMode = owner.getActivity().startActionMode(owner.new ContextActionCallback());
		view.setSelected(true);
		return true;
	}
}
