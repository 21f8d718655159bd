/*
 * File explorer start screen for CSV files, built on BaseExplorerActivity. onCreate sets the
 * layout and passes resource ids by name, together with a package manager, to the common setup.
 * The overrides then answer the base class: which app entry opens a selected file, which intent
 * opens the settings screen, and whether a file type is hidden from the list. The lifecycle
 * overrides only log and call through.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.BaseExplorerActivity;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.UtilPkgManager;

public class CsvViewerMainActivity extends BaseExplorerActivity {

    private static final String TAG = "CsvViewerMainActivity";

	/* パッケージマネージャ */
	private UtilPkgManager mPkgMgr;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		/* レイアウトID・メニューIDを共通処理へ渡す */
		Map<String,Integer> resRidMap = new HashMap<String,Integer>();
		resRidMap.put("btnMyrootSet", R.id.btnMyrootSet);
		resRidMap.put("fileName", R.id.fileName);
		resRidMap.put("fileNamesListView", R.id.fileNamesListView);
		resRidMap.put("fileSize", R.id.fileSize);
		resRidMap.put("fileTime", R.id.fileTime);
		resRidMap.put("iconImage", R.id.iconImage);
		resRidMap.put("pathLabel", R.id.pathLabel);
		resRidMap.put("list_row", R.layout.list_row);
		resRidMap.put("ic_csv_file_48", R.drawable.ic_csv_file_48);
		resRidMap.put("ic_folder_48", R.drawable.ic_folder_48);
		resRidMap.put("ic_html_file_48", R.drawable.ic_html_file_48);
		resRidMap.put("ic_text_file_48", R.drawable.ic_text_file_48);
		resRidMap.put("ic_unknown_file_48", R.drawable.ic_unknown_file_48);
		resRidMap.put("ic_zip_file_48", R.drawable.ic_zip_file_48);
		resRidMap.put("menu_myroot", R.id.menu_myroot);
		resRidMap.put("menu_preferences", R.id.menu_preferences);
		resRidMap.put("menu_about_app", R.id.menu_about_app);
		resRidMap.put("menu_finish", R.id.menu_finish);
		resRidMap.put("explorer", R.menu.explorer);

		/* パッケージマネージャーオブジェクトの生成 */
		mPkgMgr = new UtilPkgManager(this, TAG,UtilPkgManager.MY_PKG_ENTRY.CsvCoreMainViewer);

		/* 共通の初期化 */
		onCreateCommon(resRidMap,mPkgMgr);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy()");
    	super.onDestroy();
    }

	@Override
	protected UtilPkgManager.MY_PKG_ENTRY getStartTargetPkgEntry(BaseUtil.FILE_TYPE fileType, BaseExplorerActivity.EVENT_TYPE eventType) {
		UtilPkgManager.MY_PKG_ENTRY targetPkgEntry = null;

		switch (fileType) {
		case E_CSV_FILE:
			targetPkgEntry = UtilPkgManager.MY_PKG_ENTRY.CsvCoreViewer;
			if (eventType == BaseExplorerActivity.EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			}
			break;
		case E_HTML_FILE:
			targetPkgEntry = UtilPkgManager.MY_PKG_ENTRY.HtmlMainViewerActionView;
			if (eventType == BaseExplorerActivity.EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			}
			break;
		case E_TEXT_FILE:
			targetPkgEntry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			break;
		default:
			Log.w(TAG, "getStartTargetPkgEntry() not_support_file=" + fileType);
			break;
		}

		return targetPkgEntry;
	}

	@Override
	protected Intent getPreferenceActivityIntent(UtilPkgManager pkgMgr) {
		Intent intent = null;

		// Targets the CsvCorePreference entry, with both optional arguments left null.
		intent = pkgMgr.getStartActivityIntent(UtilPkgManager.MY_PKG_ENTRY.CsvCorePreference, null ,null);

		return intent;
	}
	@Override
	protected boolean isHideFile(BaseUtil.FILE_TYPE fileType) {
		boolean isHide = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String defFileFilter = BaseUtil.VALIDITY_TYPE.ENABLE.toString();
		String preFileFilter = pref.getString(getString(R.string.pref_file_filter_key), defFileFilter);
		if(defFileFilter.equals(preFileFilter)) {
			switch (fileType) {
			case E_CSV_FILE:
			case E_ZIP_FILE:
				isHide = false;
				break;
			default:
				isHide = true;
				break;
			}
		}
		return isHide;
	}
}
