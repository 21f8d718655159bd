package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/***********************************************************************
 *
 *  Utility HTML作成クラス
 *
 */
public abstract class UtilHtml extends BaseUtil {
	/** The page loads these from beside it, in the files folder. */
	private static final String[] PAGE_ASSETS = {"csv.css", "table.js", "fixed_midashi.js"};

	/**
	 * HTML作成状態. PRE_LOAD and WAIT_INFO write the first rows with a notice, NORMAL all rows.
	 */
	public enum HTML_STATE {
		PRE_LOAD,
		WAIT_INFO,
		NORMAL
	}

	// メンバー
	protected String mTitle;
	/** Uri of the page once it is written. */
	protected Uri mUri;
	protected long mDataCnt;

	public UtilHtml(Context context, String tag, String key, boolean debug) {
		super(tag, context, new ContextWrapper(context), key, debug);
		mTitle = "";
		mUri = null;
		mDataCnt = 0;
		copyPageAssets();
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	private void copyPageAssets() {
		byte[] buffer = new byte[8192];
		for (String name : PAGE_ASSETS) {
			try (InputStream is = mContext.getAssets().open(name);
				 FileOutputStream os = mWrapper.openFileOutput(name, Context.MODE_PRIVATE)) {
				int len;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
			} catch (IOException e) {
				Log.e(mTAG, "copyPageAssets() Error!! name=" + name + " e=" + e);
			}
		}
	}
}
