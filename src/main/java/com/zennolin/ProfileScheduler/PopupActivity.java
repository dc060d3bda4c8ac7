/*
 * Activity launched by a widget tap that hosts a quick-action menu over the widget. It places an
 * empty ImageView over the widget's screen rectangle, passed as "target_rect", and builds a
 * QuickActionPopup with four entries (profile, timer, lock, launch) whose selections go to
 * ActionMenuListener. It shows the popup after a short delay and finishes when the popup is
 * dismissed, so the activity lasts only as long as the popup.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PopupActivity extends Activity implements
		PopupWindow.OnDismissListener {

	ImageView iconView;
	QuickActionPopup popupMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_popup);
		// Needs the "target_rect" extra that MyWidgetProvider puts in the launch intent.
		Rect targetRect = (Rect) getIntent().getExtras().get("target_rect");

		iconView = new ImageView(this);

		// place the icon view over the widget's bounds
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.llParentView);
		// Size and margins come from the rectangle, e.g. (left 100, top 200, right 400, bottom
		// 350) gives a 300×150 view at margins 100, 200.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				targetRect.right - targetRect.left, targetRect.bottom
						- targetRect.top);
		lp.leftMargin = targetRect.left;
		lp.topMargin = targetRect.top;
		linearLayout1.addView(iconView, lp);

		AppEntry profileItem = new AppEntry();
		Drawable d = ContextCompat.getDrawable(this,
				R.drawable.ic_list_vol_normal);
		profileItem.setIcon(d);
		profileItem.setName(this.getString(R.string.profile));

		AppEntry timerItem = new AppEntry();
		timerItem.setIcon(ContextCompat.getDrawable(this,
				R.drawable.ic_menu_timer));
		timerItem.setName(this.getString(R.string.timer));

		AppEntry lockItem = new AppEntry();
		lockItem.setIcon(ContextCompat.getDrawable(this,
				R.drawable.ic_menu_lock));
		lockItem.setName(this.getString(R.string.lock));

		AppEntry gotoPSItem = new AppEntry();
		gotoPSItem.setIcon(ContextCompat.getDrawable(this,
				R.drawable.ic_profilescheduler));
		gotoPSItem.setName(this.getString(R.string.launch));

		popupMenu = new QuickActionPopup(this);

		popupMenu.addAction(profileItem);
		popupMenu.addAction(timerItem);
		popupMenu.addAction(lockItem);
		popupMenu.addAction(gotoPSItem);
		popupMenu.setListener(new ActionMenuListener(this));
		popupMenu.setOnDismissListener(this);

		// The show is posted to the parent view's queue with a 100 ms delay instead of being
		// called directly from onCreate.
		findViewById(R.id.llParentView).postDelayed(new DelayedPopupShow(this),
				100);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDismiss() {
		// Closing the activity with the popup leaves nothing behind on screen.
		finish();

	}

}
