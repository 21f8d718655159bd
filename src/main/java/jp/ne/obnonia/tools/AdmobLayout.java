/*
 * Wraps a banner ad view in a LinearLayout that is inflated from XML. create() builds the banner,
 * adds it and loads it, and after that the screen's resume, pause and destroy calls are passed on
 * to it.
 */
package jp.ne.obnonia.tools;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 広告バナーのレイアウト: holds a banner AdView and passes the screen's life on to it.
 */
public class AdmobLayout extends LinearLayout {
	private AdView mAdView;

	public AdmobLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until this runs, the forwarding methods do nothing. A second call adds a second banner to
	 * the layout.
	 */
	public void create(Activity activity, String unitId) {
		mAdView = new AdView(activity);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setAdUnitId(unitId);
		addView(mAdView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mAdView.loadAd(new AdRequest.Builder().build());
	}

	public void resume() {
		if (mAdView != null) mAdView.resume();
	}

	public void pause() {
		if (mAdView != null) mAdView.pause();
	}

	public void destroy() {
		if (mAdView != null) mAdView.destroy();
	}
}
