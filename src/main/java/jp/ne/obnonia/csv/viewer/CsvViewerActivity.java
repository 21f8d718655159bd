/*
 * Shows a CSV file through the shared viewer base class, feeding it this app's resource ids and
 * adding analytics events, a review-request dialog and an interstitial ad. onCreate builds the
 * package manager first, then the id map, then the optional dialog, and finally loads the ad. The
 * ad is loaded at creation and shown, if ready, from onDestroy. The flag mIsShowInterstitialAd
 * ties the two steps together so an ad is shown at most once per activity instance.
 */
package jp.ne.obnonia.csv.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.csv.viewer.core.BaseCsvViewerActivity;
import jp.ne.obnonia.tools.ReviewRequestDialogFragment;
import jp.ne.obnonia.tools.UtilPkgManager;

public class CsvViewerActivity extends BaseCsvViewerActivity {
	private static final String TAG = "CsvViewerActivity";
	private UtilPkgManager mPkgMgr;

	// for AdMob
	private boolean mIsShowInterstitialAd = false;
	private InterstitialAd interstitialAd;

	private void createInterstitialAd(){
		// With no package manager the ad is always set up; otherwise the manager decides, and when
		// it says no, the flag stays false and nothing is loaded.
		if(mPkgMgr == null || mPkgMgr.isShowInterstitialAd()){
			mIsShowInterstitialAd = true;

			// AdMob Interstitial の作成
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");

			interstitialAd.setAdListener(new AdListener(){

				// 広告を受け取ることができた場合の処理
				@Override
				public void onAdLoaded() {
					Log.i(TAG, "createInterstitialAd onAdLoaded");
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Codes outside the four handled cases leave the reason empty, so the log line
					// ends in empty parentheses.
					String errorReason = "";
					switch (errorCode){
					case AdRequest.ERROR_CODE_INTERNAL_ERROR:
						errorReason = "Internal error";
						break;
					case AdRequest.ERROR_CODE_INVALID_REQUEST:
						errorReason = "Invalid request";
						break;
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						errorReason = "Network Error";
						break;
					case AdRequest.ERROR_CODE_NO_FILL:
						errorReason = "No fill";
						break;
					}
					String message = String.format("createInterstitialAd onAdFailedToLoad (%s)", errorReason);
					Log.e(TAG, message);
				}
			} );

			// AdRequestの作成
			AdRequest adRequest = new AdRequest.Builder().build();

			// 広告ロード
			interstitialAd.loadAd(adRequest);
			Log.i(TAG, "interstitialAd.loadAd()");
		} else {
			Log.i(TAG, "Interstitial ad don't show because counter unreached.");
		}
	}

	private void showInterstitialAd(){
		if(mIsShowInterstitialAd){
			// The flag is cleared before the readiness check, so a second call does nothing even
			// if the ad had not finished loading the first time.
			mIsShowInterstitialAd = false;

			if (interstitialAd.isLoaded()) {
				Log.i(TAG, "Interstitial ad show!!");
				interstitialAd.show();
			} else {
				Log.i(TAG, "Interstitial ad was not ready to be shown.");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		// Must be set before createInterstitialAd and the review check below, since both of them
		// read it.
		mPkgMgr = new UtilPkgManager(this, TAG, UtilPkgManager.MY_PKG_ENTRY.CsvViewer);

		// Each fixed key maps to an id from this app's generated R class, and the whole map is
		// handed to onCreateCommon.
		Map<String, Integer> resRidMap = new HashMap<String, Integer>();
		resRidMap.put("viewerWebView", R.id.viewerWebView);
		resRidMap.put("menu_encode", R.id.menu_encode);
		resRidMap.put("menu_line_number", R.id.menu_line_number);
		resRidMap.put("menu_header", R.id.menu_header);
		resRidMap.put("menu_filter", R.id.menu_filter);
		resRidMap.put("menu_sort", R.id.menu_sort);
		resRidMap.put("menu_list", R.menu.list);
		resRidMap.put("activity_csv_viewer", R.layout.activity_csv_viewer);
		onCreateCommon(resRidMap);
		
		// レビュー依頼ダイアログを表示する
		// CSVメイン
		Intent intent = mPkgMgr.getDownloadPackageIntent(UtilPkgManager.MY_PKG_ENTRY.CsvMainViewer);
		// The download intent can be null; the dialog is then not shown.
		if(mPkgMgr.isShowReviewRequestDialog() && intent != null){
			// The dialog receives the download intent's data URI as a string, not the intent
			// itself.
			ReviewRequestDialogFragment dialog = ReviewRequestDialogFragment.newInstance(intent.getData().toString());
			dialog.show(getFragmentManager(), "dialog");

			// GA
			MeasurementGAManager.sendGAEvent(this, "show_dialog", "review_request", "");
		}

		// インターステイシャル広告の作成
		createInterstitialAd();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// GA
		MeasurementGAManager.sendGAScreen(this, getLocalClassName());
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		// インターステイシャル広告の表示
		showInterstitialAd();

		super.onDestroy();
	}

	@Override
	protected boolean optionsItemSelected(MenuItem item) {
		// Only analytics events are sent here; every item, matched or not, is passed on to the
		// base class, whose result is returned.
		int item_id = item.getItemId();

		if(item_id == R.id.menu_encode){
			// GA
			MeasurementGAManager.sendGAEvent(this, "option_menu", "menu_encode", "");
		} else if(item_id == R.id.menu_line_number){
			// GA
			MeasurementGAManager.sendGAEvent(this, "option_menu", "menu_line_number", "");
		} else if(item_id == R.id.menu_header){
			// GA
			MeasurementGAManager.sendGAEvent(this, "option_menu", "menu_header", "");
		} else if(item_id == R.id.menu_filter){
			// GA
			MeasurementGAManager.sendGAEvent(this, "option_menu", "menu_filter", "");
		} else if(item_id == R.id.menu_sort){
			// GA
			MeasurementGAManager.sendGAEvent(this, "option_menu", "menu_sort", "");
		} 
		
	    return super.optionsItemSelected(item);
    }

	@Override
	public boolean isDebugMode() { return false; }
}
