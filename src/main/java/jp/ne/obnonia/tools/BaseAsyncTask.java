/*
 * Runs one file-to-HTML conversion as an AsyncTask. onPreExecute shows a progress dialog that can
 * be cancelled. doInBackground opens the source and writes the page start, then feeds each record
 * from readFile to writeHtmlData until the data ends or the task is cancelled, and finally closes
 * the file and writes the page end. The subclass supplies the file and page hooks, the viewer
 * supplies the HTML handle and is told of failures, and readFile reports progress through the task
 * it is given.
 */
package jp.ne.obnonia.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * ファイルからHTMLを作成する非同期処理の基底クラス. The subclass reads the source and writes the
 * page through the hooks; a progress dialog shows while it runs and cancels it.
 */
public abstract class BaseAsyncTask extends AsyncTask<File, Integer, Uri> implements IfsAsyncTask {
	private static final String TAG = "BaseAsyncTask";
	private static final int MAX_PROGRESS_VALUE = 100;

	protected Context mContext;
	protected IfsViewerActivity mIfsActivity;
	protected UtilHtml.HTML_STATE mHtmlState;
	private ProgressDialog mDialog;

	public BaseAsyncTask(Context context, IfsViewerActivity ifsActivity, UtilHtml.HTML_STATE htmlState) {
		mContext = context;
		mIfsActivity = ifsActivity;
		mHtmlState = htmlState;
	}

	protected abstract long getSrcFileSize();

	protected abstract BaseUtil.RET_STATUS openFile(IfsViewerActivity ifsActivity, String inFileName);

	/** @return null when there is no more data. */
	protected abstract Bundle readFile(IfsViewerActivity ifsActivity, IfsAsyncTask ifsAsyncTask);

	protected abstract BaseUtil.RET_STATUS closeFile(IfsViewerActivity ifsActivity, long dataCnt);

	protected abstract BaseUtil.RET_STATUS writeHtmlBegin(IfsViewerActivity ifsActivity, UtilHtml utilHtml, long srcFileSize);

	protected abstract BaseUtil.RET_STATUS writeHtmlData(Bundle srcData);

	protected abstract BaseUtil.RET_STATUS writeHtmlEnd(IfsViewerActivity ifsActivity, long dataCnt, long fileSize);

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getString(BaseUtil.getStringIdentifier(mContext, "loading")));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(getMaxProgressValue());
		mDialog.setCancelable(true);
		// Cancelling the dialog sets the cancelled flag and interrupts the worker, so the read
		// loop stops before its next record. The viewer is told at once, on the UI thread.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// キャンセル操作で読み込みを中断
				cancel(true);
				mIfsActivity.onCancel();
			}
		});
		mDialog.show();
	}

	@Override
	protected Uri doInBackground(File... files) {
		String path = files[0].getPath();
		UtilHtml htmlHdl = mIfsActivity.createHtmlHdl(path);
		try {
			BaseUtil.RET_STATUS status = openFile(mIfsActivity, path);
			// The size is read after openFile and before the page starts, and the same value goes
			// to writeHtmlEnd.
			long fileSize = getSrcFileSize();
			if (status == BaseUtil.RET_STATUS.SUCCESS) {
				status = writeHtmlBegin(mIfsActivity, htmlHdl, fileSize);
			}
			// A failed open skips writeHtmlBegin. Either failure finishes the viewer and returns
			// null without reading any data.
			if (status != BaseUtil.RET_STATUS.SUCCESS) {
				Log.e(TAG, "doInBackground() Error!! the file or the page can't be opened. path=" + path);
				mIfsActivity.onActivityFinish();
				return null;
			}
			long dataCnt = 0;
			Bundle data;
			// dataCnt counts the records handed to writeHtmlData; for example, three reads
			// followed by null give 3. On cancel the loop ends early, but closeFile and
			// writeHtmlEnd still run with the count so far.
			while (!isCancelled() && (data = readFile(mIfsActivity, this)) != null) {
				writeHtmlData(data);
				dataCnt++;
			}
			closeFile(mIfsActivity, dataCnt);
			writeHtmlEnd(mIfsActivity, dataCnt, fileSize);
			mIfsActivity.saveOpenFileAttribute(path);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "doInBackground() Error!! e=" + e);
			mIfsActivity.onNotifyOutOfMemory();
			return null;
		}
		// Only an out-of-memory error is caught above. The result is whatever Uri the handle holds
		// after writeHtmlEnd.
		return htmlHdl.mUri;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// mDialog is null after destroyDialog(), so updates that arrive late are dropped.
		if (mDialog != null) {
			mDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onCancelled(Uri result) {
		destroyDialog();
	}

	protected void destroyDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	@Override
	public void onCancel(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	@Override
	public void notifyProgress(int maxValue, int value) {
		publishProgress(value);
	}

	@Override
	public int getMaxProgressValue() {
		return MAX_PROGRESS_VALUE;
	}
}
