/*
 * Viewer screen for one CSV file; its shared behaviour comes from BaseCsvViewerActivity. onCreate
 * passes the common code this package's web view, menu and layout resource ids, keyed by name, and
 * may then show a rating-request dialog for the main viewer app. The other lifecycle overrides
 * only log and call the base class.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.ReviewRequestDialogFragment;
import jp.ne.obnonia.tools.UtilPkgManager;

public class CsvViewerActivity extends BaseCsvViewerActivity {
	private static final String TAG = "CsvViewerActivity";

	/* パッケージマネージャ */
	private UtilPkgManager mPkgMgr;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

		/* パッケージマネージャーオブジェクトの生成 */
		mPkgMgr = new UtilPkgManager(this, TAG,UtilPkgManager.MY_PKG_ENTRY.CsvCoreViewer);

		/* レイアウトID・メニューIDを共通処理へ渡す */
		Map<String,Integer>resRidMap = new HashMap<String, Integer>();
		resRidMap.put("viewerWebView", R.id.viewerWebView);
		resRidMap.put("menu_encode", R.id.menu_encode);
		resRidMap.put("menu_line_number", R.id.menu_line_number);
		resRidMap.put("menu_header", R.id.menu_header);
		resRidMap.put("menu_filter", R.id.menu_filter);
		resRidMap.put("menu_sort", R.id.menu_sort);
		resRidMap.put("menu_list", R.menu.list);
		resRidMap.put("activity_csv_viewer", R.layout.activity_csv_viewer);

		onCreateCommon(resRidMap);

		/* レビュー依頼ダイアログを表示する(本体アプリの評価を依頼) */
		Intent intent = mPkgMgr.getDownloadPackageIntent(UtilPkgManager.MY_PKG_ENTRY.CsvCoreMainViewer);
		// The dialog appears only when the package manager allows it and a download intent exists;
		// the intent's data Uri is passed to the dialog as a string.
		if (mPkgMgr.isShowReviewRequestDialog() && intent != null) {
			ReviewRequestDialogFragment dialog = ReviewRequestDialogFragment.newInstance(intent.getData().toString());
			dialog.show(getFragmentManager(), "dialog");
		}
    }

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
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
    	super.onDestroy();
    }

	@Override
	public boolean isDebugMode() {
		// Tells the base class this build is not in debug mode.
		return false;
	}
}
