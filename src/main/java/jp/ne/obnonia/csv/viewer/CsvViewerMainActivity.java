/*
 * A file browser entry screen built on the shared explorer base class. It supplies this app's
 * resource ids, picks which viewer opens each file type, optionally hides non-CSV files, and
 * points the preferences menu at the CSV settings screen. Unless it is launched with a view
 * action, it adds a release banner button (when the package manager allows it) and a banner ad to
 * the main layout. Its lifecycle methods then resume, pause and destroy that ad.
 */
package jp.ne.obnonia.csv.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.AdmobLayout;
import jp.ne.obnonia.tools.BaseExplorerActivity;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.UtilPkgManager;

public class CsvViewerMainActivity extends BaseExplorerActivity {
	private static final String TAG = "CsvViewerMainActivity";
	/**
	 * Stays null when the activity was started with a view action, which is why every lifecycle
	 * use is null-checked.
	 */
	private AdmobLayout mAdmob;

	private UtilPkgManager mPkgMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// The layout must be set before createAdvertising, which looks up mainLayout and adds
		// views to it.
		setContentView(R.layout.main);

		// Created before createAdvertising because that method asks it whether to show the new-app
		// banner; it is also passed to onCreateCommon.
		mPkgMgr = new UtilPkgManager(this, TAG, UtilPkgManager.MY_PKG_ENTRY.CsvMainViewer);

		// 広告作成
		createAdvertising();
		
		Map<String, Integer> resRidMap = new HashMap<String, Integer>();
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
		onCreateCommon(resRidMap, mPkgMgr);
	}
	@Override
	protected void onStart() {
		super.onStart();

		// GA
		MeasurementGAManager.sendGAScreen(this, getLocalClassName());
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		// 広告のリジューム
		if (mAdmob != null) mAdmob.resume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");

		// 広告の停止
		if (mAdmob != null) mAdmob.pause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		// 広告の破棄
		if (mAdmob != null) mAdmob.destroy();

		super.onDestroy();
	}

	@Override
	protected UtilPkgManager.MY_PKG_ENTRY getStartTargetPkgEntry(BaseUtil.FILE_TYPE file_type, BaseExplorerActivity.EVENT_TYPE eventType) {
		// Stays null for file types not listed, such as a ZIP file, so the caller gets no target
		// for them.
		UtilPkgManager.MY_PKG_ENTRY pkg_entry = null;

		switch (file_type) {
		case E_CSV_FILE:
			pkg_entry = UtilPkgManager.MY_PKG_ENTRY.CsvViewer;
			// A normal tap opens a CSV file in the CSV viewer, while a long press opens it in the
			// text viewer instead; HTML follows the same pattern with its own viewer.
			if(eventType == BaseExplorerActivity.EVENT_TYPE.ON_ITEM_LONG_CLICK)
				pkg_entry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			break;
		case E_HTML_FILE:
			pkg_entry = UtilPkgManager.MY_PKG_ENTRY.HtmlMainViewerActionView;
			if(eventType == BaseExplorerActivity.EVENT_TYPE.ON_ITEM_LONG_CLICK)
				pkg_entry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			break;
		case E_TEXT_FILE:
			pkg_entry = UtilPkgManager.MY_PKG_ENTRY.TextViewerActionView;
			break;
		default:
			Log.w(TAG, "getStartTargetPkgEntry() not_support_file=" + file_type);
		}

		return pkg_entry;
	}

	@Override
	protected Intent getPreferenceActivityIntent(UtilPkgManager pkg_mgr) {
		Intent intent = pkg_mgr.getStartActivityIntent(UtilPkgManager.MY_PKG_ENTRY.CsvPreference, null, null);
		return intent;
	}

	// ファイル非表示判定
	@Override
	protected boolean isHideFile(BaseUtil.FILE_TYPE file_type){
		boolean isHide = false;
		// フィルター設定値を取得
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The filter is stored as a string, and any stored value other than the DISABLED name
		// switches filtering on. For example, with no value saved, the default DISABLED is
		// returned, equals matches, and nothing is hidden.
		String defFileFilter = BaseUtil.VALIDITY_TYPE.DISABLED.toString();
		String preFileFilter = prefs.getString(getString(R.string.pref_file_filter_key), defFileFilter);
		if(!defFileFilter.equals(preFileFilter)){
			// ファイル種別毎の表示判定
			switch(file_type){
			// With filtering on, only CSV and ZIP files stay visible; every other type, text and
			// HTML included, is hidden.
			case E_CSV_FILE:
			case E_ZIP_FILE:
				break;
			default:
				isHide = true;  // 表示しない
				break;
			}
		}
		return isHide;
	}

	private void createAdvertising() {
		Intent intent = getIntent();
		String action = intent.getAction();
		// When the screen is opened to view a file, no banner button or ad is added, which leaves
		// mAdmob null.
		if(Intent.ACTION_VIEW.equals(action)){
			Log.w(TAG, " Do not ad delivery. Because view mode.");
		} else {
			LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
			// リリースアプリを表示
			if(mPkgMgr.isShowNewAppDialog()){
				// The button is a full-width image banner; tapping it opens the dialog, which may
				// later remove this same button from the layout.
				Button btn = new Button(this);
				btn.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						showAdNewAppDialog(layout, btn);
					}
				});
				btn.setBackgroundResource(R.drawable.release_banner);
				layout.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			mAdmob = new AdmobLayout(this, null);
			mAdmob.create(this, "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
			layout.addView(mAdmob);
		}
	}

	/**
	 * Both arguments are needed only by the negative button, which removes the banner while the
	 * screen stays open.
	 */
	private void showAdNewAppDialog(final LinearLayout layout, final Button btn) {
		// ダイアログの作成
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(BaseUtil.getStringIdentifier(this, "Whats_new")));
		dialogBuilder.setMessage(getString(BaseUtil.getStringIdentifier(this, "new_app_released")));

		// 「広告を非表示」ボタンの押下リスナー
		dialogBuilder.setNegativeButton(getString(BaseUtil.getStringIdentifier(this, "not_show_ads")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 新アプリダイアログを非表示に設定
				mPkgMgr.setDisableNewAppDialog();
				// ボタン削除
				layout.removeView(btn);
			}
		});

		// 「インストール」ボタンの押下リスナー
		dialogBuilder.setPositiveButton(getString(BaseUtil.getStringIdentifier(this, "installation")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// リリースアプリのインストール
				Intent intent = mPkgMgr.getDownloadPackageIntent(UtilPkgManager.MY_PKG_ENTRY.CsvModifyMainViewer);
				// A null download intent is only logged, and the dialog still closes.
				if(intent == null) {
					Log.e(TAG, " Error!! Intent of the download site could not be created.");
				} else {
					startActivity(intent);
				}
			}
		});

		AlertDialog alertDialog = dialogBuilder.create();
		// Tapping outside does not dismiss the dialog; this setting does not affect the back key.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
}
