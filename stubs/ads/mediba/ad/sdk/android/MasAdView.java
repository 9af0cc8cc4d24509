/*
 * Stand-in for the ad view of the mediba ad SDK, an outside ad service that is not rebuilt here.
 * It shows no ads: an empty view with the two members the app calls, so the screens that add it run.
 */
package mediba.ad.sdk.android;

import android.content.Context;
import android.view.View;

public class MasAdView extends View {
	public MasAdView(Context context) {
		super(context);
	}

	public void testMode(boolean testMode) {
	}
}
