/*
 * A WebView whose one change is in detaching: an IllegalArgumentException thrown by WebView's own
 * onDetachedFromWindow is logged and dropped, so removing the view from its window does not fail.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class ViewerWebView extends WebView {
	private static final String TAG = "ViewerWebView";

	public ViewerWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewerWebView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow()");
		// Only IllegalArgumentException is caught; any other exception from the base class still
		// propagates.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// 親クラスの例外はログ出力のみ行い、無視する。
			Log.e(TAG, "onDetachedFromWindow() e="+e);
			e.printStackTrace();
		}
	}
	
}
