/*
 * Stand-in for Google Mobile Ads' AdView: an ad service, not rebuilt; loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Banner view usable in layout XML. It takes no room unless the layout gives it an exact size.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No ad is requested.
	 */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
