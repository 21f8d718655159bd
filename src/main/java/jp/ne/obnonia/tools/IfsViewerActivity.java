/*
 * These are the calls BaseAsyncTask makes on the viewer. createHtmlHdl, onActivityFinish,
 * onNotifyOutOfMemory and saveOpenFileAttribute come from the task's background thread, and
 * onCancel comes on the UI thread.
 */
package jp.ne.obnonia.tools;

import android.net.Uri;

import java.util.Map;

/**
 * ビューアActivityのインターフェース: what an HTML task asks of the viewer and tells it.
 */
public interface IfsViewerActivity {
	public void onPostExecute(UtilHtml.HTML_STATE htmlState, Uri uri);

	public void onActivityFinish();

	public void onCancel();

	public Map<String, Object> getParam();

	public void setParam(Map<String, Object> map);

	public void setDataCnt(long dataCnt);

	public void setFileSize(long fileSize);

	public UtilHtml createHtmlHdl(String fname);

	public void onProgressChanged(int newProgress);

	public void onNotifyOutOfMemory();

	public void saveOpenFileAttribute(String fname);

	public boolean isDebugMode();
}
