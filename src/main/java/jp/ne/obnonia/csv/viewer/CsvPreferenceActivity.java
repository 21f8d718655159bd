/*
 * A settings screen whose entries come from the pref XML resource; while this instance is
 * registered as a shared-preferences listener, each changed key has its preference looked up on
 * this screen and its summary refreshed by the base class.
 */
package jp.ne.obnonia.csv.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;

import jp.ne.obnonia.tools.BasePreferenceActivity;
import jp.ne.obnonia.tools.IfsPreferenceActivity;

public class CsvPreferenceActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener , IfsPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);		
	}

	// 表示したい設定画面のxmlファイルを指定
  public void setPreferencesFromResource() {
	  addPreferencesFromResource(R.xml.pref);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.updatePrefSummary(findPreference(key));
	}

	// enable the OnSharePreferenceChangeListener.
	public void registerOnSharedPreferenceChangeListener(){
		// Both methods act on the screen's own preferences object with this same instance, so a
		// registration stays live until the matching unregister call.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	// disable the OnSharePreferenceChangeListener.
	public void unregisterOnSharedPreferenceChangeListener(){
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
