/*
 * Starts the contextual action mode on a long press and records the row's rule_id and rule_label
 * on the fragment for the edit and delete actions. If a mode is already open, the press only
 * closes it and returns false, so the event is not consumed.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class ScenarioLongClickListener implements AdapterView.OnItemLongClickListener {
    final ScenarioFragment fragment;

    ScenarioLongClickListener(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (fragment.actionMode != null) {
            fragment.actionMode.finish();
            return false;
        }
        fragment.actionMode = fragment.getActivity().startActionMode(fragment.new ScenarioActionModeCallback());
        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
        fragment.selectedRuleId = (String) map.get("rule_id");
        fragment.selectedRuleLabel = (String) map.get("rule_label");
        view.setSelected(true);
        return true;
    }
}
