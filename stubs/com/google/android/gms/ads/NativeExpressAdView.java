/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView: an ad service, not rebuilt; loads and
 * shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Native ad view usable in layout XML. It takes no room unless the layout gives it an exact size.
 */
public class NativeExpressAdView extends View {

	public NativeExpressAdView(Context context, AttributeSet attrs) {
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
