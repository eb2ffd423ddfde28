/*
 * Asks FlurryAgent to show its "FullScreenOffer" ad space in the given context.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class SNSFlurryHelper {
	public static void showPopupOffer(Context context) {
		FlurryAgent.displayAd(context, "FullScreenOffer");
	}
}
