package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the old ad SDK's AdView, which is not served: a plain empty view that holds the
 * ad slot in the layout. It loads and shows no ads.
 */
public class AdView extends View {
	public AdView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public void loadAd(AdRequest aRequest) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
