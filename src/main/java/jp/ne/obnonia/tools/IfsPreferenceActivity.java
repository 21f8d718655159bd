package jp.ne.obnonia.tools;

/**
 * 設定画面のインターフェース: what BasePreferenceActivity asks of the app's settings screen.
 */
public interface IfsPreferenceActivity {
	public void setPreferencesFromResource();

	public void registerOnSharedPreferenceChangeListener();

	public void unregisterOnSharedPreferenceChangeListener();
}
