/*
 * Holds the pieces the utility classes share: status and type enums, static helpers for string
 * resources, URL decoding and per-file settings, and an instance base that keeps a context, a
 * wrapper and a key. Per-file settings all live in the default SharedPreferences under fname:key.
 * The instance methods use mKey as the fname part, so each object's values stay apart.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/***********************************************************************
 *
 *  Utility 基底クラス
 *
 */
public abstract class BaseUtil {
	private static final String TAG = "BaseUtil";

	// メンバー
	protected String mTAG;
	protected Context mContext;
	protected ContextWrapper mWrapper;
	protected String mKey;
	protected boolean mDebugMode;

	// enum
	public enum RET_STATUS {
		SUCCESS,
		ERROR,
		CANCEL
	}

	public enum STORE_MODE {
		DATA_FILES,
		SD_CARD
	}

	public enum IO_MODE {
		READ,
		WRITE,
		UNKNOWN
	}

	/**
	 * ファイル種別Enum. The type of a file comes from the end of its name.
	 */
	public enum FILE_TYPE {
		/**
		 * The null extensions keep E_FOLDER and E_UNKNOWN_FILE out of name matching, so
		 * getFileType() never returns E_FOLDER; callers must decide folders themselves.
		 */
		E_FOLDER(null),
		E_CSV_FILE(".csv"),
		E_HTML_FILE(".html"),
		E_TEXT_FILE(".txt"),
		E_ZIP_FILE(".zip"),
		E_UNKNOWN_FILE(null);

		private String mExtension;

		private FILE_TYPE(String extension) {
			mExtension = extension;
		}

		public static FILE_TYPE getFileType(String fname) {
			String lower = fname.toLowerCase();
			// This is checked first because .htm does not end with .html; for example, INDEX.HTM
			// lowercases to index.htm and gives E_HTML_FILE.
			if (lower.endsWith(".htm")) {
				return E_HTML_FILE;
			}
			// Constants are tried in declaration order against the end of the name only, so
			// data.csv.zip gives E_ZIP_FILE.
			for (FILE_TYPE type : values()) {
				if (type.mExtension != null && lower.endsWith(type.mExtension)) {
					return type;
				}
			}
			return E_UNKNOWN_FILE;
		}
	}

	/**
	 * 有効・無効区分.
	 */
	public enum VALIDITY_TYPE {
		ENABLE("Enable"),
		DISABLED("Disabled");

		private String mField;

		private VALIDITY_TYPE(String field) {
			mField = field;
		}

		@Override
		public String toString() {
			return mField;
		}
	}

	/**
	 * コンストラクタ.
	 * @param key the values saved by savePreferences() are kept apart per key.
	 */
	public BaseUtil(String tag, Context context, ContextWrapper wrapper, String key, boolean debug) {
		mTAG = tag;
		mContext = context;
		mWrapper = wrapper;
		mKey = key;
		mDebugMode = debug;
	}

	/**
	 * 文字列リソースIDを名前から取得.
	 */
	public static int getStringIdentifier(Context context, String name) {
		// Gives 0 when no string of that name exists, and getString(0) then throws.
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/**
	 * URLエンコードされた文字列をデコード. A string that can't be decoded comes back as it is.
	 */
	public static String getDecodeURL(String url, String charset) {
		try {
			// For example, a%20b gives a b, and + becomes a space. A bad escape such as %zz throws
			// IllegalArgumentException, and the input is returned.
			return URLDecoder.decode(url, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Log.e(TAG, "getDecodeURL() Error!! e=" + e);
			return url;
		}
	}

	/**
	 * ファイル毎の設定値. Kept in the default SharedPreferences under "fname:key".
	 */
	private static String prefKey(String fname, String key) {
		// For example, fname a.csv and key encode give a.csv:encode, in the same store as the
		// app's other settings.
		return fname + ":" + key;
	}

	public static String loadPreference(String fname, String key, String defValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey(fname, key), defValue);
	}

	public static int loadPreference(String fname, String key, int defValue, Context context) {
		// A key must be read with the type it was saved with; getInt on a stored String throws
		// ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefKey(fname, key), defValue);
	}

	public static void savePreference(String fname, String key, String value, Context context) {
		// apply() writes to disk in the background, but the next load sees the new value at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey(fname, key), value).apply();
	}

	public static void savePreference(String fname, String key, int value, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefKey(fname, key), value).apply();
	}

	public static void showToastOutOfMemory(Context context) {
		Toast.makeText(context, context.getString(getStringIdentifier(context, "out_of_memory")),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Values of this object's key.
	 */
	public void savePreferences(String key, String value) {
		savePreference(mKey, key, value, mContext);
	}

	/**
	 * @return null when nothing is saved under the key.
	 */
	public String loadStringPreferences(String key) {
		return loadPreference(mKey, key, null, mContext);
	}

	public void removePreferences(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().remove(prefKey(mKey, key)).apply();
	}

	/**
	 * 作業用ディレクトリ: the app's folder on external storage.
	 */
	public String getMyAccessDirectory() {
		return mWrapper.getExternalFilesDir(null).getPath();
	}

	public RET_STATUS makeMyAccessDirectory() {
		File dir = new File(getMyAccessDirectory());
		// An existing folder succeeds without mkdirs. A file at that path fails both checks.
		if (dir.isDirectory() || dir.mkdirs()) {
			return RET_STATUS.SUCCESS;
		}
		Log.e(mTAG, "makeMyAccessDirectory() Error!! dir=" + dir);
		return RET_STATUS.ERROR;
	}
}
