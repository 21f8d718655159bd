/*
 * Settings screen that loads its entries from R.xml.pref and updates an entry's summary whenever
 * that preference's stored value changes. It hands itself to the base onCreate as the
 * IfsPreferenceActivity hooks, and it exposes methods that add and remove itself as the change
 * listener.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.SharedPreferences;
import android.os.Bundle;

import jp.ne.obnonia.tools.BasePreferenceActivity;
import jp.ne.obnonia.tools.IfsPreferenceActivity;

public class CsvPreferenceActivity extends BasePreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, IfsPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
	}

	@Override
	public void setPreferencesFromResource() {
		addPreferencesFromResource(R.xml.pref);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The changed key is looked up on the screen, so only that key's entry has its summary
		// updated.
		updatePrefSummary(findPreference(key));
	}
	@Override
	public void registerOnSharedPreferenceChangeListener(){
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void unregisterOnSharedPreferenceChangeListener(){
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
