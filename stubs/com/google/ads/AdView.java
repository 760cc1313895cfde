/*
 * Stand-in for the old AdMob SDK's banner view, which can't be had: an empty View that
 * AppProtector can add to its layout. It loads and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * Size and unit id are ignored here; the SDK's AdView uses them.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
