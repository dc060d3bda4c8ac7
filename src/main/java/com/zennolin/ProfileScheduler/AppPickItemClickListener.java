/*
 * Sends the tapped app row's package, app name and class name back to whoever started
 * ApplicationListActivity, then closes it. The values are read from the row's own TextViews, so
 * the row layout must contain all three.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class AppPickItemClickListener implements AdapterView.OnItemClickListener {
    final ApplicationListActivity activity;

    AppPickItemClickListener(ApplicationListActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        TextView app_name = v.findViewById(R.id.application_name);
        TextView launch_intent = v.findViewById(R.id.launch_intent);
        TextView class_name = v.findViewById(R.id.class_name);
        Intent data = new Intent();
        data.putExtra("packageName", (String) launch_intent.getText());
        data.putExtra("appName", (String) app_name.getText());
        data.putExtra("className", (String) class_name.getText());
        // setResult has to come before finish so the caller receives the extras.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
