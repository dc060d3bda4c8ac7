/*
 * Stand-in for Inneractive's InneractiveAdView: an ad service, not rebuilt; shows nothing.
 */
package com.inneractive.api.ads;

import android.content.Context;
import android.view.View;

/**
 * Made by InneractiveAdComponent.getAdView. It takes no room unless its layout params give it an
 * exact size.
 */
public class InneractiveAdView extends View {

	InneractiveAdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
