/*
 * Holds one file stream per object together with the mode it was opened in. open picks the target
 * from the store mode set at construction: an app-private file by name for DATA_FILES, or a
 * filesystem path for SD_CARD. It also records the name and I/O mode that close later uses to
 * choose which stream to close. Subclasses write through mFos or read through mFis between those
 * calls. Static helpers rename and delete files by path and detect a file's line-break style.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/***********************************************************************
 * 
 *  Utility ファイル操作クラス
 * 
 */
public abstract class UtilFile extends BaseUtil {
	private static final String TAG = "UtilFile";

	// メンバー
	protected FileOutputStream mFos = null;
	protected FileInputStream mFis = null;

	/**
	 * mFileName and mMode are set at the start of open, even when opening then fails; close
	 * refuses to run while mFileName is null.
	 */
	protected String mFileName = null;
	protected STORE_MODE mStoreMode;
	protected IO_MODE mMode;
	/**
	 * Set from available() when the file is opened for reading; 0 until then.
	 */
	protected long mFileSize;
	/**
	 * LF from construction; UtilCsv's write uses it to end rows.
	 */
	protected LINE_BREAK_TYPE mLineBreakType;
	
	// enum
	/**
	 * 改行区分Enum.
	 */
	public enum LINE_BREAK_TYPE {
		/**
		 * UNKNOWN is what getLineBreakType returns when it finds no line break.
		 */
		CRLF,
		LF,
		UNKNOWN
	}

	/**
	 * コンストラクタ.
	 */
	public UtilFile(String tag, Context context, ContextWrapper wrapper, STORE_MODE mode,
				String key) {
		// mMode starts as UNKNOWN and mFileName as null, so close before any open returns ERROR.
		super(tag, context, new ContextWrapper(context), key, false);

		mStoreMode = mode;
		mMode = IO_MODE.UNKNOWN;
		mFileSize = 0;
		mLineBreakType = LINE_BREAK_TYPE.LF;
	}
	
	public void setLineBreakType(LINE_BREAK_TYPE line) {
		mLineBreakType = line;
	}
	
	/**
	 * ファイルサイズ取得処理.
	 */
	public long getFileSize() {
		return mFileSize;	
	}
	
	/**
	 * ファイル存在チェック.
	 */
	public boolean isExist(String fname) {
		// Looks only at names directly in the app's internal files directory, by exact match; a
		// path or a file on SD_CARD is not found.
		boolean rc = false;

		String[] files = mWrapper.getFilesDir().list();
		for(String file : files){
			if(file.equals(fname)) {
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * moveFile.
	 * 
	 * @param srcFname
	 * @param dstFname
	 * @return RET_STATUS
	 */
	public static RET_STATUS moveFile(String srcFname, String dstFname) {
		RET_STATUS rc;
		// File.renameTo moves without copying; when it returns false, for example across storage
		// volumes, ERROR is returned.
		File f = new File(srcFname);
		if (f.renameTo(new File(dstFname)) == false) {
			Log.e(TAG, "moveFile() renameTo failed.");
			rc = RET_STATUS.ERROR;
		} else {
			rc = RET_STATUS.SUCCESS;
		}
		return rc;
	}
	
	/**
	 * removeFile.
	 * 
	 * @param srcFname
	 * @return RET_STATUS
	 */
	public static RET_STATUS removeFile(String srcFname) {
		RET_STATUS rc;
		// A missing file or a non-empty directory makes delete return false, hence ERROR.
		File f = new File(srcFname);
		if (f.delete() == false) {
			Log.e(TAG, "removeFile() delete failed.");
			rc = RET_STATUS.ERROR;
		} else {
			rc = RET_STATUS.SUCCESS;
		}
		return rc;
	}
	
	/**
	 * ファイルより、改行区分を判別する
	 * 
	 * @param fname
	 * @param charset
	 * @return LINE_BREAK_TYPE 改行区分
	 */
	public static LINE_BREAK_TYPE getLineBreakType(String fname, String charset) {
		// Scans characters until the first line break: "a\nb" gives LF, "a\r\nb" gives CRLF, and
		// text with neither gives UNKNOWN.
		LINE_BREAK_TYPE rc = LINE_BREAK_TYPE.UNKNOWN;

		BufferedReader br = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(fname));
			br = new BufferedReader(new InputStreamReader(fis, charset));

			do {
				int buff = br.read();
				if (buff == -1) break;
				switch ((char)buff) {
				case '\n':
					rc = LINE_BREAK_TYPE.LF;
					break;
				case '\r':
					// The character after a CR is consumed; if it is not LF the scan goes on after
					// it, so a lone CR never decides the type, and at end of input the -1 from
					// read is not LF either.
					if ((char)br.read() == '\n') {
						rc = LINE_BREAK_TYPE.CRLF;
					}
					break;
				default:
					break;
				}
			} while (rc == LINE_BREAK_TYPE.UNKNOWN);
			br.close();
		} catch (FileNotFoundException e) {
			// On any error the stack trace is printed and the type found so far, normally UNKNOWN,
			// is returned.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, also when the scan or the charset failed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return rc;
	}
	
	/**
	 * open処理
	 * @param fname
	 * @param mode
	 * @param isDirectPath
	 * @return rc RET_STATUS
	 */
	protected RET_STATUS open(String fname, IO_MODE mode, boolean isDirectPath) {
		mFileName = fname;
		mMode = mode;

		try{
			switch (mMode) {
			case WRITE:
				switch (mStoreMode) {
				case DATA_FILES:
					// MODE_PRIVATE keeps the file private to the app and replaces any existing
					// content.
					mFos = mWrapper.openFileOutput(mFileName, Context.MODE_PRIVATE);
					break;
				case SD_CARD:
					// With isDirectPath, fname is used as the full path; otherwise
					// makeMyAccessDirectory must succeed, and fname is appended to
					// getMyAccessDirectory() after a slash.
					if (isDirectPath) {
						// 直接指定されたファイルを開く場合
						mFos = new FileOutputStream(new File(mFileName));
					} else {
						if (makeMyAccessDirectory() != RET_STATUS.SUCCESS) {
							return RET_STATUS.ERROR;
						}
						
						// 保存用ディレクトリにファイル名を連結した
						//  FileOutputStreamを取得
						StringBuilder sb = new StringBuilder(512);
						sb.append(getMyAccessDirectory());
						sb.append("/");
						sb.append(fname);
						mFos = new FileOutputStream(new File(sb.toString()));
					}
					break;
				default:
					break;
				}
				if (mFos == null) {
					return RET_STATUS.ERROR;
				}
				break;
			case READ:
				switch (mStoreMode) {
				case DATA_FILES:
					mFis = mWrapper.openFileInput(mFileName);
					break;
				case SD_CARD:
					// For reading on SD_CARD, fname is always taken as a path; isDirectPath has no
					// effect here.
					mFis = new FileInputStream(new File(fname));
					break;
				default:
					break;
				}
				if (mFis == null) {
					return RET_STATUS.ERROR;
				}
				// The byte count that available() reports right after opening, kept for
				// getFileSize.
				mFileSize = mFis.available();
				break;
			default:
				Log.e(TAG, "open() Error!! not support. mode=" + mode);
				break;
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, "open() Error!! openFileOutput() e="+e);
			e.printStackTrace();
			return RET_STATUS.ERROR;
		} catch (IOException e) {
			Log.e(TAG, "open() Error!! openFileOutput() e="+e);
			e.printStackTrace();
			return RET_STATUS.ERROR;
		}
		return RET_STATUS.SUCCESS;
	}

	/**
	 * open処理(保存用ディレクトリを使用)
	 */
	protected RET_STATUS open(String fname, IO_MODE mode) {
		return open(fname, mode, false);
	}


	/**
	 *  close処理
	 * @return RET_STATUS
	 */
	protected RET_STATUS close() {
		// Closes only the stream that matches the mode from the last open.
		RET_STATUS rc = RET_STATUS.SUCCESS;
		if (mFileName == null) {
			Log.e(TAG, "close() Error!! mFileName is null.");
			return RET_STATUS.ERROR;
		}
		switch(mMode) {
		case WRITE:
			if (mFos == null) {
				Log.e(TAG, "close() Error!! mFos is null.");
				rc = RET_STATUS.ERROR;
			} else {
				try {
					mFos.close();
				} catch (IOException e) {
					Log.e(TAG, "close() Error!! e="+e);
					e.printStackTrace();
					return RET_STATUS.ERROR;
				}
			}
			break;
		case READ:
			if (mFis == null) {
				Log.e(TAG, "close() Error!! mFis is null.");
				rc = RET_STATUS.ERROR;
			} else {
				try {
					mFis.close();
				} catch (IOException e) {
					Log.e(TAG, "close() Error!! e="+e);
					e.printStackTrace();
					return RET_STATUS.ERROR;
				}
			}
			break;
		default:
			Log.e(TAG, "open() Error!! not support. mode="+mMode);
			break;
		}
		return rc;
	}

	/**
	 * debugモードstatus設定.
	 * @param mode
	 */
	protected void setDebugMode(boolean mode) {
		mDebugMode = mode;	
	}
	
	/**
	 * ストリームへの書き出し処理.
	 * @param os
	 * @param buffer
	 * @return file write result.
	 */
	protected boolean writeToFile(FileOutputStream os, StringBuilder buffer) {

		// Encodes with the platform default charset and flushes; the stream stays open, and false
		// means an IOException was printed.
		boolean rc = false;
		try {
			os.write(buffer.toString().getBytes());
			os.flush();
			rc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rc;
	}
}
