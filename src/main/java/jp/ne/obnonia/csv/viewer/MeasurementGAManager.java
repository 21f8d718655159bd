/*
 * Stands in for the analytics service, which can't be had here: each hit is only logged.
 */
package jp.ne.obnonia.csv.viewer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MeasurementGAManager {
	private static final String TAG = "MeasurementGAManager";

	public static void sendGAScreen(Activity activity, String screenName) {
		Log.i(TAG, "screen: " + screenName);
	}

	public static void sendGAEvent(Context context, String category, String action, String label) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label);
	}
}
