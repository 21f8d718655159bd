/*
 * Converts a CSV file into an HTML page through BaseAsyncTask's hook methods. openFile creates the
 * UtilCsv reader that readFile and getSrcFileSize use, and writeHtmlBegin keeps the UtilCsv2Html
 * writer that writeHtmlData and writeHtmlEnd use, so each of these needs its setup call to run
 * first. Each readFile call wraps one record in a Bundle under the key "record", and writeHtmlData
 * unpacks that Bundle and writes the record. In the NORMAL HTML state the output is complete.html,
 * and the record count and file size are handed back to the activity. In any other state the
 * output is preload.html, capped at LIMIT_READ_COUNT records, and onPostExecute passes the
 * resulting Uri and state to the activity.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ne.obnonia.tools.BaseAsyncTask;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsAsyncTask;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.UtilCsv;
import jp.ne.obnonia.tools.UtilEncode;
import jp.ne.obnonia.tools.UtilHtml;

public class CreateLocalHtmlAsyncTask extends BaseAsyncTask {
	private static final String TAG = "CreateHtmlAsyncTask";
	private static final String PRELOAD_HTML_FILE_NAME = "preload.html";
	/**
	 * Record cap for any state other than NORMAL, so readFile returns null on its twenty-first
	 * call in those states.
	 */
	private static final long LIMIT_READ_COUNT = 20;

	private UtilCsv mCsvHdl;
	private String mInFileName;
	/**
	 * Header fields joined by the delimiter, or null when no header is configured; only
	 * setRowTitleArray assigns it after construction.
	 */
	private String mRowTitleArray;
    private UtilCsv2Html mLocalHtmlHdl;
	/**
	 * Counts readFile calls in states other than NORMAL; it starts at zero and nothing here resets
	 * it.
	 */
	private long mReadCount;

	// コンストラクタ
	public CreateLocalHtmlAsyncTask(Context context, BaseCsvViewerActivity ifs, UtilHtml.HTML_STATE htmlState) {
		super(context, ifs, htmlState);
		Log.d(TAG, "CreateLocalHtmlAsyncTask() state=" + htmlState);
		mCsvHdl = null;
		mInFileName = null;
		mRowTitleArray = null;
        mLocalHtmlHdl = null;
	}

	public String getRowTitleArray() {
		return mRowTitleArray;
	}

	@Override
	protected void onPostExecute(Uri result) {
		Log.d(TAG, "onPostExecute() uri=" + result);
		destroyDialog();

		// The state is passed along with the Uri so the activity can tell a preload page from a
		// complete one.
		if (mIfsActivity != null) {
			mIfsActivity.onPostExecute(mHtmlState, result);
		}
		System.gc();
	}

	@Override
	protected long getSrcFileSize() {
		// Stays 0 before openFile runs and after closeFile, which clears mCsvHdl.
		long fileSize = 0;
		if (mCsvHdl != null) {
			fileSize = mCsvHdl.getFileSize();
		}
		return fileSize;
	}

	@Override
	protected BaseUtil.RET_STATUS openFile(IfsViewerActivity ifsActivity, String inFileName) {
		BaseUtil.RET_STATUS result = BaseUtil.RET_STATUS.ERROR;

		mInFileName = inFileName;
		mCsvHdl = new UtilCsv(mContext, TAG, BaseUtil.STORE_MODE.SD_CARD, mInFileName);
		if(null == mCsvHdl) {
			result = BaseUtil.RET_STATUS.ERROR;
		} else {
			// Reads the encoding name from the activity parameters and applies it to the reader
			// before the file is opened.
			String encode = (String) ifsActivity.getParam().get(BaseCsvViewerActivity.PRE_KEY_ENCODE);
			mCsvHdl.setEncodeType(UtilEncode.ENCODE_TYPE.getEnum(encode));
			result = mCsvHdl.open(mInFileName, BaseUtil.IO_MODE.READ);
		}

		return result;
	}

	@Override
	protected Bundle readFile(IfsViewerActivity ifsActivity, IfsAsyncTask ifsAsyncTask) {
		Bundle dataArray = new Bundle();
		ArrayList<String> record = null;

		// preload.html holds the first LIMIT_READ_COUNT records only
		if ((mHtmlState != UtilHtml.HTML_STATE.NORMAL) && (mReadCount++ >= LIMIT_READ_COUNT)) {
			// Null ends reading. Because of the post-increment, calls made while mReadCount is 0
			// through 19 each read a record, and the call that sees 20 stops. In the NORMAL state
			// the first test fails, so the counter never advances.
			return null;
		}

		//CSV読み込み
		record = mCsvHdl.read(this, ifsActivity, true);

		//Bundleに読み込み結果を格納
		dataArray.putStringArrayList("record", record);

        // データがない場合はnullを返す
		if (null == record) {
			dataArray = null;
		}

		return dataArray;
	}
	@Override
	protected BaseUtil.RET_STATUS closeFile(IfsViewerActivity ifsActivity, long dataCnt) {
		// Closes and drops the reader, after which getSrcFileSize reports 0; dataCnt is not used
		// here.
		mCsvHdl.close();
		 mCsvHdl = null;
		 return BaseUtil.RET_STATUS.SUCCESS;
	}

	@Override
	protected BaseUtil.RET_STATUS writeHtmlBegin(IfsViewerActivity ifsActivity, UtilHtml htmlHdl, long srcFileSize) {
		String header = null;
		int headerOffset = 0;
		String outFileName = null;
		String filterType = null;
		String sortType = null;
		BaseUtil.RET_STATUS result = null;
		boolean isLineNumber = false;
		boolean isEncoding = false;
		Map<String, Object> valueTbl = ifsActivity.getParam();

		filterType = (String) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_FILTER);
		sortType = (String) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_SORT);
		header = (String) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_HEADER);
		// These casts unbox to int and boolean, so the parameter map must hold the header offset,
		// encoding and line-number keys, or a NullPointerException is thrown.
		headerOffset = (Integer) valueTbl.get(UtilCsv.PRE_KEY_HEADER_OFFSET);
		isEncoding = (Boolean) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_IS_ENCODING);
		isLineNumber = (Boolean) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_LINE_NUMBER);
        // Kept for writeHtmlData and writeHtmlEnd; the handler passed in must be a UtilCsv2Html or
        // the cast throws.
        mLocalHtmlHdl = (UtilCsv2Html)htmlHdl;

		/* エンコード指定をした場合、ヘッダデータを初期化する */
		if (isEncoding) {
			mLocalHtmlHdl.clearHeaderBuffer();
			/* 使用済みのエンコード情報を消去する */
			Map<String, Object> valueEncode = new HashMap<String, Object>();
			// Writes the flag back as false so that a later build of the page does not clear the
			// header buffer again.
			valueEncode.put(BaseCsvViewerActivity.PRE_KEY_IS_ENCODING, false);
			ifsActivity.setParam(valueEncode);
		}

		mLocalHtmlHdl.refreshSortType();
		mLocalHtmlHdl.setTitle(mInFileName);
		mLocalHtmlHdl.setFilterType(UtilCsv2Html.FILTER_TYPE.getEnum(filterType));
		mLocalHtmlHdl.setSortType(UtilCsv2Html.SORT_TYPE.getEnum(sortType));

		switch (mHtmlState) {
		case NORMAL:
			outFileName = "complete.html";
			break;
		default:
			outFileName = PRELOAD_HTML_FILE_NAME;
		}
		mLocalHtmlHdl.setCsvFormat(UtilCsv.isHeaderPresent(header), headerOffset);
		result =  mLocalHtmlHdl.writeBegin(this, outFileName, isLineNumber, srcFileSize);

		return result;
	}

	@Override
	protected BaseUtil.RET_STATUS writeHtmlData(Bundle srcData) {
		BaseUtil.RET_STATUS result = BaseUtil.RET_STATUS.ERROR;
		ArrayList<String> record = null;

		//Bundleから読み込み結果を取得
		record = srcData.getStringArrayList("record");

		result = mLocalHtmlHdl.writeData(record);

		return result;
	}

	@Override
	protected BaseUtil.RET_STATUS writeHtmlEnd(IfsViewerActivity ifsActivity, long dataCnt, long fileSize) {

		switch (mHtmlState) {
		case NORMAL:
			// Only a complete build updates the activity's record count and file size; a preload
			// leaves them as they were.
			ifsActivity.setDataCnt(dataCnt);
			ifsActivity.setFileSize(fileSize);
			break;
		default:
			break;
    	}

		return mLocalHtmlHdl.writeEnd(mHtmlState);
	}

	/**
	 * Builds mRowTitleArray from the header record in dataArray. For example, with a header
	 * present and headerOffset 2, the loop counts elements 1 and 2 and takes the second. If that
	 * record holds fields a and b with a comma delimiter, the buffer becomes "a,b," and dropping
	 * the last character gives "a,b". Without a header the title is set to null.
	 */
	private void setRowTitleArray(IfsViewerActivity ifsActivity, List<Object> dataArray) {
		Map<String, Object> valueTbl = ifsActivity.getParam();
		String header = (String) valueTbl.get(BaseCsvViewerActivity.PRE_KEY_HEADER);
		if(UtilCsv.isHeaderPresent(header)){
			int headerOffset = (Integer) valueTbl.get(UtilCsv.PRE_KEY_HEADER_OFFSET);
			String delimiter = (String) valueTbl.get(UtilCsv.PRE_KEY_DELIMITER);
			UtilCsv.DELIMITER_TYPE delimiterType = UtilCsv.DELIMITER_TYPE.getEnum(delimiter);
			String delimiterValue = delimiterType.getStrValue();

			int dataCnt = 0;
			Iterator<Object> it = dataArray.iterator();
			while(it.hasNext()) {
				Object bufObj = it.next();
				// The pre-increment makes dataCnt one-based, so an offset of 1 picks the first
				// element; an offset of 0 or less also picks the first.
				if (++dataCnt >= headerOffset) {
					// ヘッダ行のデータを取得し、行タイトルとして設定する
					@SuppressWarnings("unchecked")
					List<String> curRecord = (List<String>)bufObj;
					StringBuilder rowTitleBuf = new StringBuilder();

					for (String c : curRecord) {
						// 区切り文字で繋いだタイトル行を作成する
						rowTitleBuf.append(c + delimiterValue);
					}

					/* 末尾に付加された区切り文字を取り除く */
					rowTitleBuf.delete(rowTitleBuf.length() - 1, rowTitleBuf.length());
					mRowTitleArray = rowTitleBuf.toString();
					break;
				}
			}
		} else {
			mRowTitleArray = null;
		}
	}
}
