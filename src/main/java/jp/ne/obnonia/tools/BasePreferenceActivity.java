/*
 * Shared setup for a settings screen. The two-argument onCreate must be called with the
 * IfsPreferenceActivity, since the platform only calls the one-argument form. It loads the
 * preferences, sets list summaries, and keeps the change listener active only between onResume and
 * onPause.
 */
package jp.ne.obnonia.tools;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * 設定画面の共通処理.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
	private IfsPreferenceActivity mIfsActivity;

	protected void onCreate(Bundle savedInstanceState, IfsPreferenceActivity ifsActivity) {
		super.onCreate(savedInstanceState);
		mIfsActivity = ifsActivity;
		mIfsActivity.setPreferencesFromResource();

		// 各設定のサマリーを表示
		PreferenceScreen screen = getPreferenceScreen();
		// Only the screen's direct children are visited, so preferences inside a category get no
		// summary here.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			updatePrefSummary(screen.getPreference(i));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIfsActivity.registerOnSharedPreferenceChangeListener();
	}

	@Override
	protected void onPause() {
		mIfsActivity.unregisterOnSharedPreferenceChangeListener();
		super.onPause();
	}

	/**
	 * A list shows its chosen entry as its summary.
	 */
	protected void updatePrefSummary(Preference pref) {
		if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		}
	}
}
