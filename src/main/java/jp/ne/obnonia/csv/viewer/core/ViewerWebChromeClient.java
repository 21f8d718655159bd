/*
 * Forwards the WebView's page-load progress, which WebChromeClient reports from 0 to 100, to the
 * activity given at construction; with a null activity only the base handler runs.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.ne.obnonia.tools.IfsViewerActivity;

public class ViewerWebChromeClient extends WebChromeClient {
	protected IfsViewerActivity mIfsActivity;
	
	public ViewerWebChromeClient(IfsViewerActivity act) {
		super();
		mIfsActivity = act;
	}

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    	super.onProgressChanged(view, newProgress);
    	if (mIfsActivity != null) {
    		mIfsActivity.onProgressChanged(newProgress);
    	}
    }

}
