package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click handler for the icon picker grid, which closes the picker after one pick.
 */
class IconPickerListener implements AdapterView.OnItemClickListener
{
    final ProfileSettingsActivity activity;
    final ProfileSettingsActivity.IconAdapter iconAdapter;

    IconPickerListener(ProfileSettingsActivity activity, ProfileSettingsActivity.IconAdapter iconAdapter)
    {
        this.activity = activity;
        this.iconAdapter = iconAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid position is stored directly as the icon index, so iconAdapter's order must
        // match the icon lists it indexes.
        activity.icon = position;
        activity.originalIcon = position;
        activity.profileIconImage.setImageResource(iconAdapter.getIcon(position));
        activity.currentDialog.dismiss();
    }
}
