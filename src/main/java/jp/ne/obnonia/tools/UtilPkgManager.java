package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/***********************************************************************
 *
 *  Utility パッケージ管理クラス: the activities this maker's apps start, the store pages, and
 *  the start counters that decide on the interstitial ad and the review request.
 *
 */
public class UtilPkgManager {
	private static final String PREF_NAME = "UtilPkgManager";
	private static final String KEY_START_COUNT = "start_count.";
	private static final String KEY_REVIEW_NEXT = "review_next.";
	private static final String KEY_NEW_APP_DIALOG = "new_app_dialog_disabled";
	private static final String MARKET_URL = "market://details?id=";
	private static final int INTERSTITIAL_AD_INTERVAL = 3;
	private static final int REVIEW_REQUEST_INTERVAL = 5;
	/** review_next value once the review is written or refused */
	private static final int REVIEW_REQUEST_END = -1;

	public enum MY_PKG_ENTRY {
		CsvMainViewer("jp.ne.obnonia.csv.viewer", "jp.ne.obnonia.csv.viewer.CsvViewerMainActivity", null),
		CsvViewer("jp.ne.obnonia.csv.viewer", "jp.ne.obnonia.csv.viewer.CsvViewerActivity", null),
		CsvPreference("jp.ne.obnonia.csv.viewer", "jp.ne.obnonia.csv.viewer.CsvPreferenceActivity", null),
		CsvCoreMainViewer("jp.ne.obnonia.csv.viewer.core", "jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity", null),
		CsvCoreViewer("jp.ne.obnonia.csv.viewer.core", "jp.ne.obnonia.csv.viewer.core.CsvViewerActivity", null),
		CsvCorePreference("jp.ne.obnonia.csv.viewer.core", "jp.ne.obnonia.csv.viewer.core.CsvPreferenceActivity", null),
		/** another app of the maker: download only */
		CsvModifyMainViewer("jp.ne.obnonia.csv.modify", null, null),
		TextViewerActionView(null, null, "text/plain"),
		HtmlMainViewerActionView(null, null, "text/html");

		private String mPackageName;
		private String mClassName;
		private String mMimeType;

		private MY_PKG_ENTRY(String packageName, String className, String mimeType) {
			mPackageName = packageName;
			mClassName = className;
			mMimeType = mimeType;
		}
	}

	private Context mContext;
	private String mTAG;
	private MY_PKG_ENTRY mSelf;
	private SharedPreferences mPrefs;
	/** starts of this entry, this one included */
	private int mStartCount;

	/**
	 * Counts one start of the entry self.
	 */
	public UtilPkgManager(Context context, String tag, MY_PKG_ENTRY self) {
		mContext = context;
		mTAG = tag;
		mSelf = self;
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mStartCount = mPrefs.getInt(KEY_START_COUNT + self.mClassName, 0) + 1;
		mPrefs.edit().putInt(KEY_START_COUNT + self.mClassName, mStartCount).apply();
		Log.d(mTAG, "UtilPkgManager() self=" + self + " startCount=" + mStartCount);
	}

	/**
	 * An activity of these apps is started by its class in this app; the others by ACTION_VIEW of
	 * data with their type.
	 */
	public Intent getStartActivityIntent(MY_PKG_ENTRY entry, Uri data, Bundle extras) {
		Intent intent = new Intent();
		if (entry.mClassName != null) {
			intent.setClassName(mContext, entry.mClassName);
			intent.setData(data);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(data, entry.mMimeType);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	/**
	 * The store page of the entry's app, null when the entry has no app.
	 */
	public Intent getDownloadPackageIntent(MY_PKG_ENTRY entry) {
		if (entry.mPackageName == null) {
			return null;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + entry.mPackageName));
	}

	public boolean isShowInterstitialAd() {
		return mStartCount % INTERSTITIAL_AD_INTERVAL == 0;
	}

	public boolean isShowReviewRequestDialog() {
		int next = mPrefs.getInt(KEY_REVIEW_NEXT + mSelf.mClassName, REVIEW_REQUEST_INTERVAL);
		return mStartCount == next;
	}

	/**
	 * The answer to the review request of the activity activityName: later asks again
	 * REVIEW_REQUEST_INTERVAL starts on, otherwise never again.
	 */
	static void setReviewRequestAnswer(Context context, String activityName, boolean later) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int next = REVIEW_REQUEST_END;
		if (later) {
			next = prefs.getInt(KEY_START_COUNT + activityName, 0) + REVIEW_REQUEST_INTERVAL;
		}
		prefs.edit().putInt(KEY_REVIEW_NEXT + activityName, next).apply();
	}

	public boolean isShowNewAppDialog() {
		return !mPrefs.getBoolean(KEY_NEW_APP_DIALOG, false);
	}

	public void setDisableNewAppDialog() {
		mPrefs.edit().putBoolean(KEY_NEW_APP_DIALOG, true).apply();
	}
}
