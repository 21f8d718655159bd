/*
 * Shows a CSV file as generated HTML inside a WebView, as an abstract Activity that subclasses
 * complete by passing their resource IDs to onCreateCommon. A CreateLocalHtmlAsyncTask builds the
 * local pages and calls back through the IfsAsyncTask methods, which only record URIs or settings
 * and post messages. mHandler then runs each step on the main thread, loads the pages and decides
 * whether another generation pass is needed. mProcessState and mIsConfigChange together drive that
 * sequence: an uninterrupted first load runs a PRE_LOAD pass, a NORMAL pass and a WAIT_INFO pass
 * before the final page is shown. Option-menu dialogs change the settings, mark mIsConfigChange
 * and restart generation, and the settings are stored per file, keyed by the file path.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsAsyncTask;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.UtilCsv;
import jp.ne.obnonia.tools.UtilEncode;
import jp.ne.obnonia.tools.UtilHtml;
import jp.ne.obnonia.tools.UtilZip;

/**
 * Subclasses must call onCreateCommon with a map that holds every R_* key before menus or layouts
 * are used, because each lookup unboxes the stored Integer.
 */
public abstract class BaseCsvViewerActivity extends Activity
	implements IfsViewerActivity, IfsAsyncTask {

	/** ログTAG */
	private static final String TAG = "BaseCsvViewerActivity";

	public static final String KEY_EXTRA_CSV_FILE_NAME = "CSV_FILE_NAME";

	/**
	 * Each PRE_KEY_* name serves two purposes: it is a key in the getParam/setParam map and a
	 * preference key in the per-file attributes loaded and saved below.
	 */
	public static final String PRE_KEY_ENCODE = "encode";
	public static final String PRE_KEY_LINE_NUMBER = "lineNumber";
	public static final String PRE_KEY_HEADER = "header";
	public static final String PRE_KEY_IS_ENCODING = "is_encoding";
	public static final String PRE_KEY_FILTER = "filter";
	public static final String PRE_KEY_SORT = "sort";
	public static final String PRE_KEY_HEADER_MAP = "header_map";
	public static final String PRE_KEY_COLUMN_TITLE = "column_title";

	/** 再描画フラグ **/
	private boolean mIsConfigChange;
	/** 取得データ数 **/
	private long mDataCnt;
	/** ファイルサイズ **/
	private long mFileSize;

	/**
	 * Column titles are filled either from the finished task in onPostExecute or through setParam,
	 * and are cleared in each onResume.
	 */
	protected String mColumnTitleArray;

	/** エンコード前処理中フラグ */
	private volatile boolean mIsEncoding;
	/**
	 * Holds the running generator; every handler case that consumes a task result sets it back to
	 * null, so sendMessageStartCreateLocalHtmlUri can start the next pass.
	 */
	private CreateLocalHtmlAsyncTask mCreateLocalHtmlAsyncTask;

	/**
	 * Read only through getProcessState and written only through setProcessState, so every
	 * transition is logged.
	 */
	private PROCESS_STATE mProcessState;

	/** ツール用 **/
	private UtilEncode mEncodeHdl;
	/**
	 * Created by the task through createHtmlHdl; until then it is null, and the sort preference
	 * dialog and MSG_SET_SORT_PREFERENCE receive or skip it accordingly.
	 */
	protected UtilCsv2Html mHtmlHdl;

	/**　ローカルHtmlファイル Uri用リソース */
	private Uri mPreUri;
	/**
	 * mUri is the final page from a NORMAL pass; mPreUri is the page from a PRE_LOAD or WAIT_INFO
	 * pass.
	 */
	private Uri mUri;

	/**
	 * Always this activity; it is kept so the toast helpers can check it before showing.
	 */
	private Context mContext;

	/** Webビュー */
	private WebView mWebView;
	/** ChromeClient */
	private WebChromeClient mWcc;
	/** Webクライアント **/
	private WebViewClient mWvc;
	/** 画面の回転状態 */
	private int mOrientation;

	/**
	 * Holds the last WebView progress in the 0 to 100 range; it is reset to 0 before each page
	 * load.
	 */
	private int mProgressValue;

	/**
	 * This is a private copy of the map given to onCreateCommon, so later changes to the caller's
	 * map do not affect lookups.
	 */
	private Map<String, Integer> mResourceMap;

	/** 更新対象CSV File */
	protected File mFile;

	/**
	 * These settings are sent to the task by getParam, can be overwritten by setParam, and are
	 * persisted by saveOpenFileAttribute, except the delimiter, which loadOpenFileAttribute always
	 * takes from the global default.
	 */
	protected String mEncodeType;
	protected String mHeaderType;
	protected int mHeaderOffset;
	protected String mLineNumberType;
	protected String mFilterType;
	protected String mSortType;
	protected String mDelimiterType;

	/**
	 * The sort attribute per header; setParam stores it and MSG_SET_SORT_PREFERENCE hands it to
	 * mHtmlHdl on the main thread.
	 */
	private Map<String, UtilCsv2Html.SORT_ATTR> mHeaderMap;

	/**
	 * These are keys into mResourceMap, not resource IDs themselves.
	 */
	protected static final String R_MENU_LIST = "menu_list";
	protected static final String R_LAYOUT_ACTIVITY_CSV_VIEWER = "activity_csv_viewer";
	protected static final String R_ID_VIEWER_WEB_VIEW = "viewerWebView";
	protected static final String R_ID_MENU_ENCODE = "menu_encode";
	protected static final String R_ID_MENU_FILTER = "menu_filter";
	protected static final String R_ID_MENU_HEADER = "menu_header";
	protected static final String R_ID_MENU_LINE_NUMBER = "menu_line_number";
	protected static final String R_ID_MENU_SORT = "menu_sort";

	/** メッセージID　共有化 **/
	public static final int MSG_CANCEL_CREATE_LOCAL_HTML_URI = 0x00;
	/**
	 * onPause removes IDs from this value up to MSG_MAX_VALUE, so a new message ID must sit in
	 * that range to be dropped on pause.
	 */
	public static final int MSG_PRE_CREATE_LOCAL_HTML_URI = 0x01;
	public static final int MSG_END_CREATE_LOCAL_HTML_URI = 0x02;
	public static final int MSG_WAIT_DRAW_DISPLAY = 0x03;
	public static final int MSG_OUT_OF_MEMORY_ERROR = 0x04;
	public static final int MSG_WEB_PROGRESS_VALUE = 0x05;
	public static final int MSG_SET_SORT_PREFERENCE = 0x06;
	public static final int MSG_PROCESS_STATE_TO_INIT = 0x07;
	public static final int MSG_WEB_RELOAD = 0x08;
	public static final int MSG_ACTIVITY_FINISH = 0x09;

	/**
	 * This is the exclusive upper bound for the removal loop in onPauseation, so it must stay one
	 * above the highest message ID.
	 */
	public static final int MSG_MAX_VALUE = 0x0A;

	/** 一時停止中フラグ */
	private static volatile boolean isPause = false;

	/** メッセージハンドラ **/
	private final Handler mHandler = new Handler() {
		// Because the Handler is created while the activity is constructed, it runs on the main
		// thread, so every WebView call and state change below happens there.
		@Override
		public void handleMessage(final Message msg) {
			// isPause is static, so a pause in any instance of this class or its subclasses
			// silences all their handlers; messages arriving meanwhile are logged and discarded.
			if (isPause) {
				Log.w(TAG, "Worning!! Recv Message in Pausing. msg.what=" + msg.what);
				return;
			}

			// メッセージ毎の処理
			switch (msg.what) {
				// A cancelled pass leaves the state at CANCEL, which
				// sendMessageStartCreateLocalHtmlUri treats like PRE_LOAD and answers with a
				// NORMAL pass.
				case MSG_CANCEL_CREATE_LOCAL_HTML_URI: {
					// キャンセル処理
					mCreateLocalHtmlAsyncTask = null;

					showStopLoadToast();

					setProcessState(PROCESS_STATE.CANCEL);
					mWebView.clearHistory();
				} break;

				// The PRE_LOAD page is shown at once, and generation continues: with the state at
				// PRE_LOAD, the restart runs a NORMAL pass and moves to COMP_LOAD.
				case MSG_PRE_CREATE_LOCAL_HTML_URI: {
					mCreateLocalHtmlAsyncTask = null;

					// A null here means the result message arrived without its URI or after
					// onDestroy released the WebView.
					if ((mPreUri == null) || (mWebView == null)) {
						Log.e(TAG, "Error!! mPreUri or mWebView is null.");
						// NOTE: 内部エラーの為、リトライしない
						finish();
						return;
					}
					// プログレス表示の初期化
					mProgressValue = 0;

					// Htmlファイルのロード
					mWebView.loadUrl(mPreUri.toString());

					// ファイル情報の取得待ち
					sendMessageStartCreateLocalHtmlUri();
				} break;

				// The NORMAL pass is done; whether mUri is shown now depends on the state checked
				// below.
				case MSG_END_CREATE_LOCAL_HTML_URI: {
					mCreateLocalHtmlAsyncTask = null;

					if ((mUri == null) || (mWebView == null)) {
						Log.e(TAG, "Error!! mUri or mWebView is null.");
						// NOTE: 内部エラーの為、リトライしない
						finish();
						return;
					}

					// COMP_LOAD means this was the first NORMAL pass of a fresh load, so a
					// WAIT_INFO pass runs first and mIsConfigChange stays true so that the restart
					// is not skipped.
					if (getProcessState() == PROCESS_STATE.COMP_LOAD) {
						// 未取得のファイル情報取得処理を先に処理
						sendMessageStartCreateLocalHtmlUri();
						return;
					}

					// Clearing the flag here means a later onResume or restart with unchanged
					// settings generates nothing.
					mIsConfigChange = false;

					// プログレス表示の初期化
					mProgressValue = 0;

					// Htmlファイルのロード
					Log.d(TAG, " loadUrl=" + mUri.toString());
					mWebView.loadUrl(mUri.toString());

					showConfigToast();
					mWebView.clearHistory();
				} break;

				// The WAIT_INFO pass is done: its page is shown, and the final mUri page follows
				// after 500 ms through MSG_END_CREATE_LOCAL_HTML_URI.
				case MSG_WAIT_DRAW_DISPLAY: {
					mIsConfigChange = false;
					mCreateLocalHtmlAsyncTask = null;

					// This check covers both URIs because this step shows mPreUri now and the
					// delayed step shows mUri.
					if ((mUri == null) || (mPreUri == null) || (mWebView == null)) {
						Log.e(TAG, "Error!! mUri or or mPreUri mWebView is null.");
						// NOTE: 内部エラーの為、リトライしない
						finish();
						return;
					}

					// プログレス表示の初期化
					mProgressValue = 0;

					// ファイル情報の取得待ち
					mWebView.loadUrl(mPreUri.toString());

					// The state ends as RE_LOAD, so the delayed END message passes its COMP_LOAD
					// check and loads mUri instead of starting another pass.
					setProcessState(PROCESS_STATE.COMP_LOAD);

					setProcessState(PROCESS_STATE.RE_LOAD);

					// 少し待ってからファイル取得
					sendMessageDelayed(obtainMessage(MSG_END_CREATE_LOCAL_HTML_URI, 0, 0),
							500);
				} break;

				case MSG_OUT_OF_MEMORY_ERROR: {
					Log.d(TAG, "Recv Message is MSG_OUT_OF_MEMORY_ERROR.");

					showOutOfMemoryDialog();
				} break;

				// WebView progress runs from 0 to 100 while Activity.setProgress expects 0 to
				// 10000, so a value of 100 becomes 10000, which is full.
				case MSG_WEB_PROGRESS_VALUE: {
					mProgressValue = msg.arg1;
					setProgress(mProgressValue * 100);
				} break;

				// This is posted from setParam so the header map reaches mHtmlHdl on the main
				// thread; it is skipped if either one is still null.
				case MSG_SET_SORT_PREFERENCE: {
					Log.d(TAG, "Recv Message is MSG_SET_SORT_PREFERENCE.");
					// セットしたHEADERMAPをMHtmlHdlに設定
					if ((mHtmlHdl != null) && (mHeaderMap != null)) {
						mHtmlHdl.setHeaderMap(mHeaderMap);
					}
				} break;

				// This is posted when setParam receives a new header offset, so the next started
				// generation begins again from a PRE_LOAD pass.
				case MSG_PROCESS_STATE_TO_INIT: {
					Log.d(TAG, "Recv Message is MSG_PROCESS_STATE_TO_INIT.");
					setProcessState(PROCESS_STATE.INIT);
				} break;

				// This is posted 500 ms after an orientation change; reload does not regenerate
				// HTML, it only reloads the current page.
				case MSG_WEB_RELOAD: {
					Log.d(TAG, "Recv Message is MSG_WEB_RELOAD.");
					if (mWebView != null) mWebView.reload();
				} break;

				case MSG_ACTIVITY_FINISH: {
					Log.d(TAG, "Recv Message is MSG_ACTIVITY_FINISH.");
					finish();
				} break;

				default: {
					Log.d(TAG, "Recv Message is UNKNOWN.");
					// NOP
				} break;
			}
		}
	};

	/**
	 * The order of the sequence is INIT, then PRE_LOAD, then COMP_LOAD, then RE_LOAD; CANCEL
	 * re-enters at the NORMAL pass, and settings dialogs or a new header offset reset it to INIT.
	 */
	public static enum PROCESS_STATE {
		/** 初期化 **/
		INIT,
		/** キャンセル **/
		CANCEL,
		/** 事前処理 **/
		PRE_LOAD,
		/** 処理完了 **/
		COMP_LOAD,
		/** 再読み込み **/
		RE_LOAD,
	};

	/**
	 * Optionsメニュー作成時の処理
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This delegates to setOptionsMenu so subclasses can override menu creation without
		// overriding the framework callback.
		return setOptionsMenu(menu);
	};

	/**
	 * Optionsメニュー作成時の処理(サブクラス実装にて動作更新)
	 */
	protected boolean setOptionsMenu(Menu menu) {
		// メニュー設定(機種固有処理)
		MenuInflater inflater = getMenuInflater();
		// The menu resource comes from the map given to onCreateCommon, so a subclass chooses its
		// own menu layout.
		inflater.inflate(mResourceMap.get(R_MENU_LIST), menu);

		return true;
	};

	/**
	 * Optionsメニューの選択時の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return optionsItemSelected(item);
	};

	/**
	 * Optionsメニューの選択時の処理「(サブクラス実装にて動作更新)
	 */
	protected boolean optionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including IDs that match none of the five settings.
		boolean ret = true;

		// The IDs are resolved on each selection from mResourceMap; a missing key would fail on
		// unboxing before any comparison.
		final int MENU_ENCODE = mResourceMap.get(R_ID_MENU_ENCODE);
		final int MENU_LINE_NUMBER = mResourceMap.get(R_ID_MENU_LINE_NUMBER);
		final int MENU_HEADER = mResourceMap.get(R_ID_MENU_HEADER);
		final int MENU_FILTER = mResourceMap.get(R_ID_MENU_FILTER);
		final int MENU_SORT = mResourceMap.get(R_ID_MENU_SORT);

		// メニュー毎の処理
		if (item.getItemId() == MENU_ENCODE) {
			showSettingEncodeDialog();
		} else if (item.getItemId() == MENU_LINE_NUMBER) {
			showSettingLineNumberDialog();
		} else if (item.getItemId() == MENU_HEADER) {
			showSettingHeaderDialog();
		} else if (item.getItemId() == MENU_FILTER) {
			showSettingFilter();
		} else if (item.getItemId() == MENU_SORT) {
			showSettingSort();
		}

		return ret;
	};

	/**
	 * Required by IfsAsyncTask; this activity never reports itself cancelled and ignores cancel
	 * requests made on it.
	 */
	@Override
	public void onCancel(boolean mayInterruptIfRunning) {
		// NOP
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

    /**
     * IfsAsyncTask実装
     *  AsyncTaskの処理完了時に通知される
     */
	@Override
	public void onPostExecute(UtilHtml.HTML_STATE mHtmlState, Uri uri) {
		// カラムタイトルの取得
		if (mCreateLocalHtmlAsyncTask != null) {
			// The column titles are taken before branching, so every HTML state, including
			// unhandled ones, refreshes them while the task reference is still set.
			mColumnTitleArray = mCreateLocalHtmlAsyncTask.getRowTitleArray();
		}

		// HTML状態に応じて分岐
		switch (mHtmlState) {
			// Each state only stores its URI and posts a message, which leaves WebView work to the
			// main-thread handler; a state other than these three is ignored.
			case PRE_LOAD : {
				mPreUri = uri;
				mHandler.sendMessageDelayed(mHandler
						.obtainMessage(MSG_PRE_CREATE_LOCAL_HTML_URI, 0, 0), 0);
			} break;

			case WAIT_INFO: {
				mPreUri = uri;
				mHandler.sendMessageDelayed(mHandler
						.obtainMessage(MSG_WAIT_DRAW_DISPLAY, 0, 0), 0);
			} break;

			case NORMAL: {
				mUri = uri;
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_END_CREATE_LOCAL_HTML_URI, 0, 0), 0);
			} break;

			default: {
			} break;
		}
	}

    /**
     * Asyncから終了を通知される
     */
	@Override
	public void onActivityFinish() {
		// This is routed through the handler so finish runs on the main thread, and the message is
		// dropped if it arrives while paused.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ACTIVITY_FINISH, 0, 0), 0);
	}

    /**
     * Asyncのキャンセル通知
     */
	@Override
	public void onCancel() {
		// Of the task messages, this is the only one that survives the removal in onPause, though
		// the handler still discards it if it is delivered before onResume.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CANCEL_CREATE_LOCAL_HTML_URI, 0, 0), 0);
	}

    /**
     * Asyncタスクに処理に必要なパラメータを提供
     */
	@Override
	public Map<String, Object> getParam() {
		// A new map is built on each call, so the task gets a snapshot of the settings at the
		// moment it asks for them.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PRE_KEY_LINE_NUMBER, needLineNumber());
		map.put(PRE_KEY_HEADER, mHeaderType);
		map.put(UtilCsv.PRE_KEY_HEADER_OFFSET, mHeaderOffset);
		map.put(PRE_KEY_FILTER, mFilterType);
		map.put(PRE_KEY_SORT, mSortType);
		map.put(PRE_KEY_IS_ENCODING, mIsEncoding);
		map.put(PRE_KEY_ENCODE, mEncodeType);
		map.put(UtilCsv.PRE_KEY_DELIMITER, mDelimiterType);

		return map;
	}

    /**
     * Asyncタスクより取得した値をパラメータ処理用に通知
     */
	@Override
	public void setParam(Map<String, Object> map) {
		// Keys must match those written by getParam and saveOpenFileAttribute. An unknown key is
		// only logged.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();

			if (PRE_KEY_HEADER.equals(key)) {
				mHeaderType = (String)entry.getValue();
			} else if (UtilCsv.PRE_KEY_HEADER_OFFSET.equals(key)) {
				// Changing the header offset invalidates the current pages, so the state is reset
				// to INIT via the handler rather than directly from the caller's thread.
				mHeaderOffset = (Integer)entry.getValue();
				// 処理状態を初期化
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROCESS_STATE_TO_INIT));
			} else if (PRE_KEY_LINE_NUMBER.equals(key)) {
				mLineNumberType = (String)entry.getValue();
			} else if (PRE_KEY_FILTER.equals(key)) {
				mFilterType = (String)entry.getValue();
			} else if (PRE_KEY_SORT.equals(key)) {
				mSortType = (String)entry.getValue();
			} else if (PRE_KEY_IS_ENCODING.equals(key)) {
				mIsEncoding = (Boolean)entry.getValue();
			} else if (PRE_KEY_ENCODE.equals(key)) {
				mEncodeType = (String)entry.getValue();
			} else if (PRE_KEY_HEADER_MAP.equals(key)) {
				// This is an unchecked cast; the values are expected to be SORT_ATTR entries keyed
				// by header name.
				mHeaderMap = (Map)entry.getValue();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SORT_PREFERENCE));
			} else if (UtilCsv.PRE_KEY_DELIMITER.equals(key)) {
				mDelimiterType = (String)entry.getValue();
			} else if (PRE_KEY_COLUMN_TITLE.equals(key)) {
				mColumnTitleArray = (String)entry.getValue();
			} else {
				Log.w(TAG, "setParam() Warning!! not support. key=" + key);
			}
		}
	}

	/**
	 * The value is used by showConfigToast as the raw row count before the header offset is
	 * subtracted.
	 */
	@Override
	public void setDataCnt(long dataCnt) {
		mDataCnt = dataCnt;
	}
	@Override
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	/**
	 * Each call replaces mHtmlHdl, so the sort dialog and header-map updates always act on the
	 * handler from the latest task.
	 */
	@Override
	public UtilHtml createHtmlHdl(String fname) {
		mHtmlHdl = new UtilCsv2Html(mContext, TAG, fname, isDebugMode());
		return mHtmlHdl;
	}

    /**
     * WebViewのプログレス変化通知
     */
	@Override
	public void onProgressChanged(int newProgress) {
		// プログレスバーを更新
		mHandler.sendMessageDelayed( mHandler.obtainMessage(
				MSG_WEB_PROGRESS_VALUE, newProgress, 0),	100);
	}

    /**
     * Out of Memory通知
     */
	@Override
	public void onNotifyOutOfMemory() {
		// Out Of Memoryエラー通知
		mHandler.sendMessage(mHandler.obtainMessage(MSG_OUT_OF_MEMORY_ERROR));
	}

	/**
	 * This is a no-op; with getMaxProgressValue returning 0, progress is shown only through
	 * WebView progress callbacks.
	 */
	@Override
	public void notifyProgress(int maxValue, int value) {
		// NOP
	}

	@Override
	public int getMaxProgressValue() {
		return 0;
	}

	/**
	 * This writes seven settings under the file path; mIsEncoding, the header map and the column
	 * titles are not persisted.
	 */
	@Override
	public void saveOpenFileAttribute(String fname) {
		// 設定を保存
		BaseUtil.savePreference(fname, PRE_KEY_ENCODE, mEncodeType, this);
		BaseUtil.savePreference(fname, PRE_KEY_LINE_NUMBER, mLineNumberType, this);
		BaseUtil.savePreference(fname, PRE_KEY_HEADER, mHeaderType, this);
		BaseUtil.savePreference(fname, UtilCsv.PRE_KEY_HEADER_OFFSET, mHeaderOffset, this);
		BaseUtil.savePreference(fname, PRE_KEY_FILTER, mFilterType, this);
		BaseUtil.savePreference(fname, PRE_KEY_SORT, mSortType, this);
		BaseUtil.savePreference(fname, UtilCsv.PRE_KEY_DELIMITER, mDelimiterType, this);
	}

	/**
	 * onCreateCommon関数.
	 * @param resRid メソッド内で参照するResourceのRID
	 */
	protected void onCreateCommon(Map<String, Integer> resRid) {
		Log.i(TAG, "onCreateCommon()");

		// The entries are copied one by one, not by reference.
		mResourceMap = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : resRid.entrySet()) {
            mResourceMap.put(entry.getKey(), entry.getValue());
        }

		mContext = this;
		// The flag starts as true so that the first onResume starts generation from the INIT
		// state.
		mIsConfigChange = true;
		mDataCnt = 0;
		mIsEncoding = false;
		mCreateLocalHtmlAsyncTask = null;
		setProcessState(PROCESS_STATE.INIT);
		mUri = null;
		mPreUri = null;

		mEncodeHdl = new UtilEncode(this);

		mHtmlHdl = null;
		mHeaderMap = null;
		mColumnTitleArray = null;

		// インテントからCSVファイル名を取得
		Uri intentUri = getIntent().getData();
		Log.i(TAG, "onCreateCommon() uri=" + intentUri);
		// The intent URI path is URL-decoded as UTF-8 so that escaped characters in the file name
		// match the real path.
		String uriDstPath = BaseUtil.getDecodeURL(intentUri.getPath(), "UTF-8");
		mFile = new File(uriDstPath);
		// On failure the user sees this toast, possibly after one from preConversionFile, and the
		// activity finishes before any view is set up.
		if (preConversionFile(mFile) == false) {
			Log.e(TAG, "Error!! Target file is not exist.");
			final String MESSAGE = getString(R.string.can_not_be_opened_file);
			Toast.makeText(this, MESSAGE, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// オープンファイル固有属性のロード
		loadOpenFileAttribute(mFile.getPath());

		// タイトルにファイル名を設定
		setTitle(mFile.getName());

		// Window features must be requested before setContentView, so these two calls have to stay
		// above it.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(mResourceMap.get(R_LAYOUT_ACTIVITY_CSV_VIEWER));
		// The view found under R_ID_VIEWER_WEB_VIEW must be a ViewerWebView, or this cast fails.
		mWebView = (ViewerWebView)findViewById(mResourceMap.get(R_ID_VIEWER_WEB_VIEW));
		WebSettings ws = mWebView.getSettings();
		ws.setUseWideViewPort(true);
		// ズームコントローラーを有効に設定
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);

		// Viewの拡大.縮小を有効にする
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);
		// キャッシュを無効にする
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// ローカルストレージを有効にする
		ws.setDomStorageEnabled(true);

		// The chrome client receives this activity, which is how onProgressChanged gets WebView
		// progress.
		mWcc = new ViewerWebChromeClient(this);
		mWebView.setWebChromeClient(mWcc);
		mWvc = new WebViewClient();
		mWebView.setWebViewClient(mWvc);

		// Configurationを取得
		Configuration config = getResources().getConfiguration();
		// This stores the starting orientation so onConfigurationChanged can tell a rotation from
		// other configuration changes.
		mOrientation = config.orientation;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is set first so that any message already being dispatched is discarded by
		// handleMessage.
		isPause = true;

		// メッセージのキャンセル (MSG_CANCEL_CREATE_LOCAL_HTML_URIは除く)
		for (int msgId = MSG_PRE_CREATE_LOCAL_HTML_URI; msgId < MSG_MAX_VALUE; msgId++) {
			// Removing IDs 1 to 9 drops pending loads, progress updates, reloads and finish
			// requests; ID 0, the cancel message, stays queued.
			mHandler.removeMessages(msgId);
		}
	}

	/**
	 * 再表示判定.
	 */
	protected boolean isNeedReLoad() {
		// The base rule keeps the flag unchanged; subclasses may override it to force or skip
		// regeneration on resume.
		return mIsConfigChange;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is cleared before the restart so posted messages are handled again.
		isPause = false;

		// カラムのタイトル用
		mColumnTitleArray = null;

		// 再表示要否の判定
		mIsConfigChange = isNeedReLoad();

		// This regenerates only when mIsConfigChange is true, for example on the first resume or
		// after a setting was changed.
		sendMessageStartCreateLocalHtmlUri();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running generator is interrupted so it stops before the WebView it reports to is
		// destroyed.
		if (mCreateLocalHtmlAsyncTask != null) {
			Log.i(TAG, " mCreateLocalHtmlAsyncTask.cancel(true)");
			mCreateLocalHtmlAsyncTask.cancel(true);
		}

		// WebViewの解放
		if (mWebView != null) {
			// Loading is stopped and the clients are detached before destroy, so no callbacks
			// reach this activity during teardown.
			mWebView.stopLoading();
			mWebView.clearFormData();
			mWebView.clearView();
			mWebView.setVisibility(View.GONE);
			mWebView.setWebChromeClient(null);
			mWcc = null;
			mWebView.setWebViewClient(null);
			mWvc = null;

			unregisterForContextMenu(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}

    /**
     * Configration変更時の処理
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 画面回転時は再読み込み
		if (newConfig.orientation != mOrientation) {
			// Only a real orientation change schedules a reload, and it waits 500 ms; other
			// configuration changes just update mOrientation.
			Log.i(TAG, "OrientationChanged src(" + mOrientation
					+ ") dst(" + newConfig.orientation + ")");

			if (mHandler != null) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage( MSG_WEB_RELOAD,
						0, 0), 500);
			}
		}

		mOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 戻るキー処理.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed by default, but is returned to the framework only through the breaks
		// below.
		boolean ret = true;

		// Keys are intercepted only when the WebView has history; otherwise the default behaviour
		// applies.
		if ((mWebView != null)
				&& mWebView.canGoBack()) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					mWebView.stopLoading();
					// When one of the generated pages is showing, Back is left to the default
					// handling instead of walking through WebView history.
					if (isLocalHtmlUrl(mWebView.getUrl())) {
						break;
					}

					// 一つ前に戻る
					mWebView.goBack();
					return ret;
				}

				// When a non-local page is showing, Menu is consumed and ignored; when a local
				// page is showing, it falls through to the default handling so the settings menu
				// opens.
				case KeyEvent.KEYCODE_MENU: {
					// ローカルファイル表示中以外はメニューキーを無視する.
					if (isLocalHtmlUrl(mWebView.getUrl())) {
						break;
					}
				} return ret;

				default: {
				} break;
			}
		}

		// This is reached for any key when there is no history, for Back or Menu on a local page,
		// and for every other key code.
		ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	/**
	 * 設定行番号取得
	 */
	private boolean needLineNumber() {
		// The stored string is converted to a boolean so the task receives PRE_KEY_LINE_NUMBER as
		// true or false, not as the type name.
		return UtilCsv.LINE_NUMBER_TYPE.isEnable(mLineNumberType);
	}

	/**
	 * 現在表示中がローカルHtmlか判定.
	 * @param currentUrl 表示中URL
	 */
	private boolean isLocalHtmlUrl(String currentUrl) {
		Log.d(TAG, "isLocalHtmlUrl() currentUrl=" + currentUrl);
		boolean isLocal = false;
		// Both mPreUri and mUri are dereferenced, so both must be set before this is called.
		if (mPreUri.toString().equals(currentUrl)
				|| mUri.toString().equals(currentUrl)) {
			isLocal = true;
		}

		return isLocal;
	}

	/**
	 * ファイルのコンバート処理.
	 * @param srcFile コンバート前のファイル
	 * @return 正常 エラー時：false  正常時:true
	 */
	private boolean preConversionFile(File srcFile) {
		// The file stays unchanged when it exists; only a missing path goes through the zip
		// conversion below.
		boolean ret = true;

		if (srcFile == null) {
			Log.e(TAG, "preConversionFile() Error!! srcFile is null.");
			final String MESSAGE = getString(R.string.can_not_be_opened_file);
			Toast.makeText(this, MESSAGE, Toast.LENGTH_LONG).show();
			ret = false;
		}
		else {
			// A missing path is given to UtilZip, which produces a single file for it; the result
			// replaces mFile only if it exists.
			if (srcFile.exists() == false) {
				// ZipをCsvファイルに保存（圧縮ファイルのため）
				UtilZip zipHdl = new UtilZip(this, TAG, BaseUtil.STORE_MODE.SD_CARD, "preConversionFile", this);
				File file = zipHdl.generateSingleFile(srcFile.getPath());
				// A null result and a missing result file both show the open-failure message, each
				// with the path involved.
				if (file == null) {
					Log.e(TAG, "preConversionFile() Error!! zipHdl.generateSingleFile()"
							+ " file=" + srcFile.getPath());
					StringBuilder mes = new StringBuilder(256);
					mes.append(getString(R.string.can_not_be_opened_file));
					mes.append("\n file=" + srcFile.getPath());
					Toast.makeText(this, mes.toString(), Toast.LENGTH_LONG).show();
					ret = false;
				}
				else if(file.exists() == false) {
					Log.e(TAG, "preConversionFile() Error!! file not exists."
							+ " file=" + file.getPath());
					StringBuilder mes = new StringBuilder(256);
					mes.append(getString(R.string.can_not_be_opened_file));
					mes.append("\n path=" + file.getPath());
					Toast.makeText(this, mes.toString(), Toast.LENGTH_LONG).show();
					ret = false;
				}
				else {
					// From here on mFile is the generated file, so the title, the per-file
					// attribute key and the task input all use its path.
					mFile = file;
				}
			}
		}

		return ret;
	}

	/**
	 * HtmlGenerator 起動処理.
	 */
	private void sendMessageStartCreateLocalHtmlUri() {
		// Nothing is generated unless a setting changed or a first load is pending, so onResume
		// after an unchanged pause does not rebuild the page. A task still running goes on and
		// reports itself, so none starts beside it.
		if (mCreateLocalHtmlAsyncTask != null
				&& mCreateLocalHtmlAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		// Example: after a full load the state is RE_LOAD; changing a setting sets the flag, the
		// default branch keeps RE_LOAD and runs a NORMAL pass, and MSG_END then shows mUri
		// directly.
		if (mIsConfigChange == true) {
			if (mFile == null) {
				Log.e(TAG, "Error!! mFile is null.");
				finish();
				return;
			}

			// NORMAL stays the pass type for any state not listed below, which in practice is
			// RE_LOAD.
			UtilHtml.HTML_STATE state = UtilHtml.HTML_STATE.NORMAL;
			switch (getProcessState()) {
				// A fresh load or a reset setting begins with the preliminary page.
				case INIT: {
					state = UtilHtml.HTML_STATE.PRE_LOAD;
					setProcessState(PROCESS_STATE.PRE_LOAD);
				} break;

				// After the preliminary page, or after a cancelled pass, the full page is built.
				case PRE_LOAD:
				case CANCEL: {
					state = UtilHtml.HTML_STATE.NORMAL;
					setProcessState(PROCESS_STATE.COMP_LOAD);
				} break;

				// The first full build is followed by a WAIT_INFO pass; the state then becomes
				// RE_LOAD.
				case COMP_LOAD: {
					state = UtilHtml.HTML_STATE.WAIT_INFO;
					setProcessState(PROCESS_STATE.RE_LOAD);
				} break;

				default: {
				} break;
			}

			// A new task is created every time because an AsyncTask can be executed only once.
			mCreateLocalHtmlAsyncTask = new CreateLocalHtmlAsyncTask(
					this, this, state);

			mCreateLocalHtmlAsyncTask.execute(mFile);
		}
	}

	/**
	 * showSettingEncodeDialog関数.
	 */
	protected void showSettingEncodeDialog() {
		Log.d(TAG, "showSettingEncodeDialog()");

		// The dialog preselects the current encoding by its index in mEncodeHdl's list.
		String[] items = mEncodeHdl.getArray();
		int witch = mEncodeHdl.getIndex(mEncodeType);

		String title = getString(R.string.select_encode);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, witch,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = mEncodeHdl.getString(which);
						// A click only marks a change when the value differs; regeneration waits
						// for OK.
						if (value.equals(mEncodeType) == false) {
							mIsConfigChange = true;
							mEncodeType = value;
							Log.i(TAG, " mEncodeType=" + mEncodeType);
						}
					}
				}
			)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK resets to INIT and flags the encoding step, so a changed encoding
						// rebuilds from the PRE_LOAD pass; if nothing changed, the flag stays
						// false and no task starts.
						mIsEncoding = true;
						setProcessState(PROCESS_STATE.INIT);
						sendMessageStartCreateLocalHtmlUri();
					}
				}
			)
			.show();
	}

	/**
	 * 行番号取得
	 */
	protected void showSettingLineNumberDialog() {
		Log.d(TAG, "showSettingLineNumberDialog()");

		// 設定のリスト化
		UtilCsv.LINE_NUMBER_TYPE[] types = UtilCsv.LINE_NUMBER_TYPE.values();
		// The labels follow the enum order, so the index picked by the user maps back through
		// LINE_NUMBER_TYPE.getString.
		String[] items = new String[types.length];
		for (int i = 0; i < types.length;  i++) {
			items[i] = getLineNumberTypeString(types[i]);
		}

		// This is the preselected index of the stored line-number type.
		int witch = UtilCsv.LINE_NUMBER_TYPE.getIndex(mLineNumberType);

		String title = getString(R.string.select_line_number);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, witch,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = UtilCsv.LINE_NUMBER_TYPE.getString(which);
						// Picking the current value leaves mIsConfigChange untouched, so OK then
						// starts nothing.
						if (value.equals(mLineNumberType) == false) {
							mIsConfigChange = true;
							mLineNumberType = value;
							Log.i(TAG, " mLineNumberType=" + mLineNumberType);
						}
					}
				}
			)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					// Unlike the encoding dialog, OK keeps the current state, so a change after a
					// full load runs a single NORMAL pass.
					public void onClick(DialogInterface dialog, int id) {
						sendMessageStartCreateLocalHtmlUri();
					}
				}
			)
			.show();
	}

	/**
	 * Returns null for any constant other than ENABLE or DISABLED.
	 */
	private String getLineNumberTypeString(UtilCsv.LINE_NUMBER_TYPE type) {
		String value = null;
		switch (type) {
			case ENABLE: {
				value = getString(R.string.enable);
			} break;

			case DISABLED: {
				value = getString(R.string.disabled);
			} break;

			default : {
			} break;
		}

		return value;
	}

	/**
	 * Returns null for any constant other than PRESENT or ABSENT.
	 */
	private String getHeaderTypeString(UtilCsv.HEADER_TYPE type) {
		String value = null;
		switch (type) {
			case PRESENT : {
				value = getString(R.string.present);
			} break;

			case ABSENT: {
				value = getString(R.string.absent);
			} break;

			default: {
			} break;
		}

		return value;
	}

	/**
	 * This follows the same pattern as the other settings dialogs, but picking PRESENT also opens
	 * the header offset dialog.
	 */
	protected void showSettingHeaderDialog() {
		Log.i(TAG, "showSettingHeaderDialog()");

		// 設定のリスト化
		UtilCsv.HEADER_TYPE[] types = UtilCsv.HEADER_TYPE.values();
		String[] items = new String[types.length];
		for (int i = 0; i < types.length;  i++) {
			items[i] = getHeaderTypeString(types[i]);
		}

		int witch = UtilCsv.HEADER_TYPE.getIndex(mHeaderType);

		String title = getString(R.string.select_header);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, witch,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = UtilCsv.HEADER_TYPE.getString(which);
						// Choosing PRESENT always marks a change, even if it was already selected,
						// because the offset dialog may set a new offset.
						if( value.equals(UtilCsv.HEADER_TYPE.PRESENT.toString())) {
							// ヘッダの表示オフセットの選択
							showHeaderPreferenceDialog();
							mIsConfigChange = true;
						}
						// The changed header type is applied here; a new offset arrives separately
						// through setParam.
						if (value.equals(mHeaderType) == false) {
							mIsConfigChange = true;
							mHeaderType = value;
							Log.i(TAG, " mHeaderType=" + mHeaderType);
						}
					}
				}
			)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendMessageStartCreateLocalHtmlUri();
					}
				}
			)
			.show();
	}

	/**
	 * Returns null for a constant outside the three labelled ones.
	 */
	private String getFilterTypeString(UtilCsv2Html.FILTER_TYPE type) {
		String value = null;
		switch (type) {
			case DISABLED: {
				value = getString(R.string.disabled);
			} break;

			case SELECT_ITEM: {
				value = getString(R.string.select_item);
			} break;

			case INPUT_TEXT: {
				value = getString(R.string.input_text);
			} break;

			default: {
			} break;
		}

		return value;
	}

	protected void showSettingFilter() {
		Log.i(TAG, "showSettingFilter()");

		// Filtering needs a header row, so the dialog is refused unless the header type is
		// PRESENT.
		if(mHeaderType.equals(UtilCsv.HEADER_TYPE.PRESENT.toString()) == false) {
			String message = getString(R.string.warning_need_header_of_filter);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// The file size comes from setFileSize; until the task reports it, mFileSize is 0.
		if (UtilCsv2Html.isEnableFilter(mFileSize) == false) {
			String message = getString(R.string.warning_filter_data_over);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// 設定のリスト化
		UtilCsv2Html.FILTER_TYPE[] types = UtilCsv2Html.FILTER_TYPE.values();
		String[] items = new String[types.length];
		for (int i = 0; i < types.length;  i++) {
			items[i] = getFilterTypeString(types[i]);
		}

		// This is the preselected filter mode, and its index follows FILTER_TYPE order.
		int witch = UtilCsv2Html.FILTER_TYPE.getIndex(mFilterType);

		String title = getString(R.string.select_filter_mode);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, witch,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = UtilCsv2Html.FILTER_TYPE.getString(which);
						if (value.equals(mFilterType) == false) {
							mIsConfigChange = true;
							mFilterType = value;
							Log.i(TAG, " mFilterType=" + mFilterType);
						}
					}
				}
			)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendMessageStartCreateLocalHtmlUri();
					}
				}
			)
			.show();
	}

	/**
	 * Returns null for any constant other than DISABLED or ENABLE.
	 */
	private String getSortTypeString(UtilCsv2Html.SORT_TYPE type) {
		String value = null;
		switch (type) {
			case DISABLED: {
				value = getString(R.string.disabled);
			} break;

			case ENABLE: {
				value = getString(R.string.enable);
			} break;

			default: {
			} break;
		}

		return value;
	}

	protected void showSettingSort() {
		Log.i(TAG, "showSettingSort()");

		// Like filtering, sorting needs a header row and a file size that UtilCsv2Html accepts.
		if(mHeaderType.equals(UtilCsv.HEADER_TYPE.PRESENT.toString()) == false) {
			String message = getString(R.string.warning_need_header_of_sort);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// The size limit is checked by UtilCsv2Html against the size last reported by the task.
		if (UtilCsv2Html.isEnableSort(mFileSize) == false) {
			String message = getString(R.string.warning_sort_data_over);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// 設定のリスト化
		UtilCsv2Html.SORT_TYPE[] types = UtilCsv2Html.SORT_TYPE.values();
		String[] items = new String[types.length];
		for (int i = 0; i < types.length;  i++) {
			items[i] = getSortTypeString(types[i]);
		}

		int witch = UtilCsv2Html.SORT_TYPE.getIndex(mSortType);

		String title = getString(R.string.select_sort_mode);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, witch,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = UtilCsv2Html.SORT_TYPE.getString(which);
						// Choosing ENABLE always opens the per-column sort dialog and marks a
						// change, even when sort was already enabled.
						if (value.equals(UtilCsv2Html.SORT_TYPE.ENABLE.toString())) {
							// ソート設定の選択
							showSortPreferenceDialog();
							mIsConfigChange = true;
						}
						if (value.equals(mSortType) == false) {
							mIsConfigChange = true;
							mSortType = value;
							Log.i(TAG, " mSortType=" + mSortType);
						}
					}
				}
			)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendMessageStartCreateLocalHtmlUri();
					}
				}
			)
			.show();
	}

	private void showSortPreferenceDialog() {
		AlertDialog dlg;
		// The dialog works on mHtmlHdl, so it reflects the handler from the most recent
		// generation; it is shown only when CreateDialog returns one.
		dlg = PreferenceSortDialog.CreateDialog(this, this, mHtmlHdl);
		if (dlg != null) {
			dlg.show();
		}
	}

	private void showHeaderPreferenceDialog() {
		AlertDialog dlg;
		// The current offset is passed in so the dialog can show it; a new offset arrives back
		// through setParam.
		dlg = PreferenceHeaderDialog.CreateDialog(this, this, mHeaderOffset);
		if (dlg != null) {
			dlg.show();
		}
	}

	/**
	 * showOutOfMemoryDialog関数.
	 */
	private void showOutOfMemoryDialog() {
		Log.e(TAG, "showOutOfMemoryDialog()");

		// An out-of-memory condition is not retried: the user is told and the activity closes.
		BaseUtil.showToastOutOfMemory(this);

		finish();
	}

	private void showStopLoadToast() {
		// The toast is shown only after onCreateCommon has set mContext.
		if (mContext != null) {
			Toast.makeText(mContext,
	  				getString(R.string.cancel_load_file),
	   				Toast.LENGTH_LONG).show();
		}
	}

	private void showConfigToast() {
		// This builds the summary shown after the final page loads: encoding, delimiter, line
		// numbers, header and line count.
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.configuration));
		sb.append("\n\n\t");
		sb.append(getString(R.string.encode));
		sb.append(" : ");
		sb.append(mEncodeType);
		sb.append("\n\t");
		sb.append(getString(R.string.delimiter));
		sb.append(" : ");
		sb.append(getString(BaseUtil.getStringIdentifier(this, mDelimiterType)));
		sb.append("\n\t");
		sb.append(getString(R.string.line_number));
		sb.append(" : ");
		UtilCsv.LINE_NUMBER_TYPE[] lineNumberTypes = UtilCsv.LINE_NUMBER_TYPE.values();
		// The stored string is turned back into its enum constant by index so the localized label
		// can be shown.
		int index = UtilCsv.LINE_NUMBER_TYPE.getIndex(mLineNumberType);
		sb.append(getLineNumberTypeString(lineNumberTypes[index]));
		sb.append("\n\t");
		sb.append(getString(R.string.header));
		sb.append(" : ");
		UtilCsv.HEADER_TYPE[] headerTypes = UtilCsv.HEADER_TYPE.values();
		index = UtilCsv.HEADER_TYPE.getIndex(mHeaderType);
		sb.append(getHeaderTypeString(headerTypes[index]));

		// Example: with 120 counted rows, header PRESENT and offset 1, the toast shows "(1)" and
		// 119 lines; without a header all 120 are shown.
		long totalDataCnt = mDataCnt;
		if (mHeaderType.equals(UtilCsv.HEADER_TYPE.PRESENT.toString())) {
			sb.append("(");
			sb.append(mHeaderOffset);
			sb.append(")");
			totalDataCnt -= mHeaderOffset;
		}

		sb.append("\n\t");
		sb.append(getString(R.string.total_number_of_lines));
		sb.append(" : ");
		sb.append(totalDataCnt);

		Toast.makeText(mContext, sb.toString(), Toast.LENGTH_SHORT).show();
	}

	private void loadOpenFileAttribute(String fname) {
		// 初期表示プリファレンスの設定値
		final SharedPreferences prefs
			= PreferenceManager.getDefaultSharedPreferences(this);
		// Global defaults come from the app's default preferences, falling back to the first entry
		// of each type list.
		final String DEFAULT_PREF_LINE_NUMBER = prefs.getString(
				getString(R.string.pref_line_number_key),
				UtilCsv.getLineNumberType().get(0));
		final String DEFAULT_PREF_HEADER = prefs.getString(
				getString(R.string.pref_header_key),
				UtilCsv.getHeaderType().get(0));
		final String DEFAULT_PREF_FILTER = prefs.getString(
				getString(R.string.pref_filter_key),
				UtilCsv2Html.getFilterType().get(0));
		final String DEFAULT_PREF_DELIMITER = prefs.getString(
				getString(R.string.pref_delimiter_key),
				UtilCsv.getDelimiterType().get(0));
		String defaultEncode = prefs.getString(
				getString(R.string.pref_encode_key),
				mEncodeHdl.getDefaultEncode());
		// A stored global encoding that mEncodeHdl does not accept is replaced by its default.
		if (mEncodeHdl.isValid(defaultEncode) == false) {
			defaultEncode = mEncodeHdl.getDefaultEncode();
		}

		// カレントファイル設定値のロード
		mEncodeType = BaseUtil.loadPreference(fname, PRE_KEY_ENCODE, defaultEncode, this);
		// Each per-file value falls back to the global default when this file has none stored.
		mLineNumberType = BaseUtil.loadPreference(fname, PRE_KEY_LINE_NUMBER, DEFAULT_PREF_LINE_NUMBER, this);
		mHeaderType = BaseUtil.loadPreference(fname, PRE_KEY_HEADER, DEFAULT_PREF_HEADER, this);
		// AUTO_HEADER_OFFSET is the value for a file that has no stored offset.
		mHeaderOffset = BaseUtil.loadPreference(fname, UtilCsv.PRE_KEY_HEADER_OFFSET, UtilCsv.AUTO_HEADER_OFFSET, this);
		mFilterType = BaseUtil.loadPreference(fname, PRE_KEY_FILTER, DEFAULT_PREF_FILTER, this);
		mSortType = BaseUtil.loadPreference(fname, PRE_KEY_SORT,
				UtilCsv2Html.getSortType().get(0), this);
		// The delimiter is always the global default here, even though saveOpenFileAttribute also
		// writes a per-file delimiter.
		mDelimiterType = DEFAULT_PREF_DELIMITER;
	}

	/**
	 * HtmlGeneratorの処理状態設定.
	 * @param state 処理状態
	 */
	private void setProcessState(PROCESS_STATE state) {
		// Every transition is logged as "old -> new", and the first call shows null as the old
		// state.
		Log.i(TAG, "setProcessState() " + mProcessState + " -> " + state);
		mProcessState = state;
	}

	/**
	 * HtmlGeneratorの処理状態取得.
	 * @return 処理状態
	 */
	private PROCESS_STATE getProcessState() {
		return mProcessState;
	}
}
