/*
 * Reads and writes delimited text through the stream that UtilFile opens. The charset must be set
 * before open, because open in READ mode wraps the input stream in a reader with that charset.
 * Each read call then pulls lines from the reader until one record is complete, rejoining a quoted
 * field broken over a line, and reports byte-based progress to the async task. getRowData keeps
 * the partial record and the inside-quotes flag in one-element arrays that the caller owns, and
 * splitDoubleQuotesTextBuffer does the actual split. writeAll and the write overloads join columns
 * with the delimiter and end each row with LF or CRLF; close closes the reader before the base
 * stream.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***********************************************************************
 * 
 *  Utility CSV変換クラス
 * 
 */
public class UtilCsv extends UtilFile {
	private static final String TAG = "UtilCsv";

	// パラメータ制御
	public static final String PRE_KEY_HEADER_OFFSET = "header_offset";
	/**
	 * Keys into the activity's parameter map used by read(ifs, act, cnv_html): header_offset holds
	 * an Integer and delimiter holds a delimiter name such as comma.
	 */
	public static final String PRE_KEY_DELIMITER = "delimiter";
	/**
	 * Offset value meaning none was set; read then stores 1 under header_offset in the activity's
	 * parameters.
	 */
	public static final int AUTO_HEADER_OFFSET = -1;

	// メンバー
	// 区切り文字
	protected DELIMITER_TYPE mDelimiterType = DELIMITER_TYPE.COMMA;
	// 文字コード
	protected UtilEncode.ENCODE_TYPE mEncodeType = UtilEncode.ENCODE_TYPE.UTF8;
	/**
	 * Created only by open in READ mode, wrapping mFis with mEncodeType as the charset; read logs
	 * an error and returns null while it is null.
	 */
	private BufferedReader mBr = null;
	// 進捗率制御積算変数
	private long mReadSize = 0;
	/**
	 * This class's own byte count, hiding UtilFile's mFileSize; open sets it from available() and
	 * read divides by it, which is why read refuses a zero size.
	 */
	private long mFileSize = 0;
	/**
	 * mReadSize and mProgressValue are never reset here, so they accumulate across read calls on
	 * one object; since each read returns only one record, that is what lets progress cover the
	 * whole file. mProgressValue only grows.
	 */
	private int mProgressValue = 0;
	
	/**
	 * コンストラクタ.
	 * @param context
	 * @param tag
	 * @param mode
	 * @param key
	 */
	public UtilCsv(Context context, String tag, STORE_MODE mode,
			           String key) {
		// Passes a new ContextWrapper around context to UtilFile; the store mode fixed here
		// decides in open whether fname is an app-private file name or a filesystem path.
		super(tag, context, new ContextWrapper(context), mode, key);
	}

	
	// ------------------
	// class enum
	// ------------------
	public enum HEADER_TYPE {
		/**
		 * The strings returned by toString are the values stored and compared; getArray lists them
		 * in declaration order, so an index from getIndex equals the ordinal.
		 */
		PRESENT("Present"),
		ABSENT("Absent");

		private String mField;

	    private HEADER_TYPE(String field) {
	        mField = field;
	    }
	    
	    /**
	     * toString()
	     */
	    @Override
	    public String toString() {
	        return mField;
	    }
	    
	    /**
	     * 設定値と引数が同じか？
	     * @param type
	     * @return
	     */
	    public boolean match(String type){
	    	// Exact, case-sensitive comparison; a null type gives false.
	    	return mField.equals(type);
	    }
	    
	    /**
	     * @param index
	     * @return
	     */
	    public static String getString(int index) {
	    	// The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
	    	String[] list = HEADER_TYPE.getArray();
	    	return list[index];
	    }
	    
	    /**
	     * @param value
	     * @return
	     */
	    public static int getIndex(String value) {
			// Starts at 0, so a value matching no name yields 0, the index of PRESENT; value must
			// be non-null since value.equals is called. Example: "Absent" gives 1, "absent" gives
			// 0.
			int idx = 0;
	    	String[] list = HEADER_TYPE.getArray();
	        for (int index = 0; index < list.length; index++) {
	            if (value.equals(list[index])) {
	                idx = index;
	            }
	        }
	        return idx;
	    }
	    
	    /**
	     * @return [] String
	     */
	    public static String[] getArray() {
	    	// Builds a new array on each call from values(), so it follows declaration order.
	    	List<String> rc = new ArrayList<String>();
	        for (HEADER_TYPE s: HEADER_TYPE.values()) {
	        	rc.add(s.toString());
	        }
	    	return rc.toArray(new String[]{});
	    }
	    
	}
	/**
	 * LINE列表示区分.
	 */
	public enum LINE_NUMBER_TYPE {
		/**
		 * Same name and index scheme as HEADER_TYPE; getIndex falls back to 0, which is ENABLE,
		 * for an unknown name.
		 */
		ENABLE("Enable"),
		DISABLED("Disabled");

		private String mField;

	    private LINE_NUMBER_TYPE(String field) {
	        mField = field;
	    }
	    
	    /**
	     * toString()
	     */
	    @Override
	    public String toString() {
	        return mField;
	    }
	    
	    /**
	     * 設定値と引数が同じか？
	     * @param type
	     * @return
	     */
	    public boolean match(String type){
	    	return mField.equals(type);
	    }
	    
	    /**
	     * @param index
	     * @return
	     */
	    public static String getString(int index) {
	    	String[] list = LINE_NUMBER_TYPE.getArray();
	    	return list[index];
	    }
	    
	    /**
	     * @param value
	     * @return
	     */
	    public static int getIndex(String value) {
			int idx = 0;
	    	String[] list = LINE_NUMBER_TYPE.getArray();
	        for (int index = 0; index < list.length; index++) {
	            if (value.equals(list[index])) {
	                idx = index;
	            }
	        }
	        return idx;
	    }
	    
	    /**
	     * @return [] String
	     */
	    public static String[] getArray() {
	    	List<String> rc = new ArrayList<String>();
	        for (LINE_NUMBER_TYPE s: LINE_NUMBER_TYPE.values()) {
	        	rc.add(s.toString());
	        }
	    	return rc.toArray(new String[]{});
	    }
  
	    /**
		 * 比較処理.
		 * @param data
		 * @return
		 */
	    public static boolean isEnable(String data) {
	    	// True only for the exact string "Enable"; null or any other spelling gives false.
	    	return ENABLE.toString().equals(data);
	    }

	}

	/**
	 * @return
	 */
	public static List<String> getHeaderType() {
		// Returns a new, modifiable list of the names in declaration order: Present, Absent.
		List<String> rc = new ArrayList<String>();
        for (HEADER_TYPE i: HEADER_TYPE.values()) {
			rc.add(i.toString());
		}
		return rc;
	
	}
	/**
	 *  区切り文字.
	 */
	public enum DELIMITER_TYPE {
		/**
		 * Each constant pairs a name, used in parameters and by getEnum, with one delimiter
		 * character, held as a String for writing and as a char for splitting; the writers'
		 * trailing-delimiter removal relies on it being exactly one character.
		 */
		COMMA("comma", ",", ','),
		SEMICOLON("semicolon", ";", ';'),
		SPACE("space", " ", ' '),
		TAB("tab", "\t", '\t');

		private String mField;
		private String mStrValue;
		private char mCharValue;

	    private DELIMITER_TYPE(String field, String strValue, char charValue) {
	        mField = field;
	        mStrValue = strValue;
	        mCharValue = charValue;
	    }
	    
	    /**
	     * toString()
	     */
	    @Override
	    public String toString() {
	        return mField;
	    }
	    
	    /**
	     * @return mStrValue
	     */
	    public String getStrValue() {
	    	return mStrValue;
	    }
	    
	    /**
	     * getCharValue()
	     */
	    public char getCharValue() {
	        return mCharValue;
	    }
	    
	    /**
	     * @param value
	     * @return
	     */
	    public static DELIMITER_TYPE getEnum(String value) {
	        // Matches the lowercase name exactly; a name other than comma, semicolon, space or tab
	        // returns null.
	        DELIMITER_TYPE type = null;
	        for (DELIMITER_TYPE s: values()) {
	            if (s.mField.equals(value)) {
	            	type = s;
	            	break;
	            }
	        }
	        return type;	
	    }
	}
	
	/**
	 * @return
	 */
	public static List<String> getDelimiterType() {
		// New list of names in declaration order: comma, semicolon, space, tab.
		List<String> rc = new ArrayList<String>();
        for (DELIMITER_TYPE i: DELIMITER_TYPE.values()) {
			rc.add(i.toString());
		}
		return rc;	
	}
	
	/**
	 * @param type
	 * @return
	 */
	public static boolean isHeaderPresent(String type) {
		// True only for exactly "Present"; "Absent", null or any other text gives false.
		boolean rc = false;
		if (HEADER_TYPE.PRESENT.match(type)) {
			rc = true;
		} 
		return rc;
	}
	
	/**
	 * @return
	 */
	public static List<String> getLineNumberType() {
		List<String> rc = new ArrayList<String>();
        for (LINE_NUMBER_TYPE i: LINE_NUMBER_TYPE.values()) {
			rc.add(i.toString());
		}
		return rc;
	}
	
	/**
	 * @param type
	 */
	public void setDelimiterType(DELIMITER_TYPE type) {
		// Used by the write methods; read replaces it with the delimiter name it is given.
		mDelimiterType = type;
	}
	public void setEncodeType(UtilEncode.ENCODE_TYPE type) {
		// Call before opening for reading, since the charset is bound into mBr there; the write
		// methods read mEncodeType at each call.
		mEncodeType = type;
	}

	@Override
	public RET_STATUS open(String fname, IO_MODE mode, boolean isDirectPath) {
		// The base open runs first and sets mFis and mMode; only a successful READ open gets the
		// reader, and a charset or available() failure turns the result into ERROR.
		RET_STATUS rc = super.open(fname, mode, isDirectPath);
		if (rc == RET_STATUS.SUCCESS) {
			switch(mMode) {
			case READ:
				try {
					// 進捗管理用のサイズ
					mFileSize = mFis.available();
					mBr = new BufferedReader(new InputStreamReader(mFis, mEncodeType.toString()));
				} catch (UnsupportedEncodingException e) {
					Log.e(mTAG, "open() Error!! e="+e);
					e.printStackTrace();
					rc = RET_STATUS.ERROR;
				} catch (IOException e) {
					// available() Error!!
					Log.e(mTAG, "open() Error!! e="+e);
					e.printStackTrace();
					rc = RET_STATUS.ERROR;
				}
				break;
			default:
				break;
			}
		}
		return rc;
	}

	@Override
	public RET_STATUS open(String fname, IO_MODE mode) {
		// super側をoverrideする
		return open(fname, mode, false);
	}


	/**
	 * @see jp.ne.obnonia.tools.UtilFile#close()
	 */
	@Override
	public RET_STATUS close() {
		// In READ mode the reader is closed first; super.close then closes the stream chosen by
		// mode, and its status is what is returned.
		switch(mMode) {
		case READ:
			if (mBr != null) {
				try {
					mBr.close();
				} catch (IOException e) {
					Log.e(mTAG, "mBr.close() Error!! e="+e);
					e.printStackTrace();
					// 続けてsuper側でmFisのクローズ処理を実施させる。
				}
			}
			break;
		default:
			break;
		}
		// super側をoverride
		return super.close();
	}
	
	/**
	 * @param ifs
	 * @param act
	 * @param headerOffset
	 * @param delimiter
	 * @param cnv_html
	 * @return
	 */
	public ArrayList<String> read(IfsAsyncTask ifs, IfsViewerActivity act, int headerOffset, String delimiter, boolean cnv_html) {
		// Returns one record per call, stopping once the quote state closes. It returns an empty
		// list for an empty line, and null when there is no reader, the file is empty, input has
		// ended, or an I/O or memory error occurs.
		int maxProgresVal;
		ArrayList<String> rc = null;
		
		// Replaces mDelimiterType, so the delimiter chosen here also applies to later write calls;
		// the name must be one that getEnum knows.
		mDelimiterType = DELIMITER_TYPE.getEnum(delimiter);
		if (mBr == null) {
			Log.e(mTAG, "Error!! read() mBr is null");
		} else if (mFileSize == 0) {
			// 0バイトファイルを処理しないため。
			Log.e(mTAG, "Error!! fileSize=" + mFileSize);
		} else {
			try {
				// Without a task the maximum is 0 and no progress is reported.
				if (ifs != null) {
					maxProgresVal = ifs.getMaxProgressValue();
				} else {
					maxProgresVal = 0;
				}

				String readBuffer = null;
				// One-element arrays let getRowData carry the partial record and the inside-quotes
				// flag back across loop turns; they are local, so a record never carries over into
				// the next read call.
				String pendingBuffer[] = {null};
				Boolean nowText[] = {false};
				do {
					// 1行のData取得
					//  Reader#readLine()は、改行コードを除いて返す。
					readBuffer = mBr.readLine();
					if (readBuffer == null) {
						// でーたなし
						break;
					} else {
						if (ifs != null) {
							// readLineした行のByte数を積算
							mReadSize += readBuffer.getBytes().length;
							// ProgressBarの更新を行う。
							int range = (int)(mReadSize * 100 / mFileSize);
							int value = maxProgresVal * range / 100 ;
							if (mProgressValue < value) {
								mProgressValue = value;
								ifs.notifyProgress(maxProgresVal, mProgressValue);
							}
						}
						// Returns null while a quoted field is still open; nowText then keeps the
						// loop going so the next line is joined.
						rc = UtilCsv.getRowData(mDelimiterType, pendingBuffer, readBuffer, cnv_html, nowText);
						if (nowText[0] == true) {
							// Do Nothing
						} else {
							// A complete record, or an empty list for an empty line, ends this
							// call.
							break;
						}
					}
				} while (true);
				
				// Runs after each read made with offset -1, and only when an activity is given.
				if (headerOffset == AUTO_HEADER_OFFSET) {
					// paramが無い場合、Header Presentとして設定する
					if (act != null) {
						Map<String, Object> param =
								new HashMap<String, Object>();
						param.put(UtilCsv.PRE_KEY_HEADER_OFFSET, 1);
						act.setParam(param);
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "new BufferedReader() Error!! e="+e);
				e.printStackTrace();
				rc = null;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "new BufferedReader() Error!! e="+e);
				if (act != null) {
					act.onNotifyOutOfMemory();
				}
				e.printStackTrace();
				rc = null;
			} catch (IOException e) {
				Log.e(TAG, "readLine() Error!! e="+e);
				e.printStackTrace();
				rc = null;
			}
		}
		return rc;
	}


	public ArrayList<String> read(IfsAsyncTask ifs, IfsViewerActivity act, boolean cnv_html) {
		
		// act must be non-null, and its parameters must hold an Integer under header_offset and a
		// String under delimiter; a missing offset fails when it is unboxed.
		Map<String, Object> param = act.getParam();
		int headerOffset = (Integer)param.get(UtilCsv.PRE_KEY_HEADER_OFFSET);
		String delimiter = (String)param.get(UtilCsv.PRE_KEY_DELIMITER);

		return read(ifs, act, headerOffset, delimiter, cnv_html);
	}
	
	/**
	 * 全件Line書き出し.
	 * @param all_line_list
	 * @param lb_type
	 * @param ifs
	 * @return
	 */
	public RET_STATUS writeAll(List<List<String>> all_line_list, UtilFile.LINE_BREAK_TYPE lb_type, IfsAsyncTask ifs) {
		// Writes all rows through one PrintWriter over mFos in mEncodeType; any lb_type other than
		// CRLF gives LF. A cancel seen before a row returns CANCEL at once.
		RET_STATUS rc;
		if (mFos != null) {
			PrintWriter pw = null;
			String charset = mEncodeType.toString();
			try {
				pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mFos, charset)));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return RET_STATUS.ERROR;
			}
			
			String delimiter = mDelimiterType.getStrValue();
			StringBuilder sb = new StringBuilder(512);
			for (List<String> row : all_line_list) {
				// AsyncTask側から、CANCEL発行をチェックし、書込を止める
				if (ifs != null && ifs.isCancelled()) {
					Log.w(TAG, "Cancelled!");
					return RET_STATUS.CANCEL;
				}
				sb.setLength(0);
				for (String col : row) {
					sb.append(col);
					sb.append(delimiter);
				}
				// Example with comma: ["a","b"] builds "a,b," and the delete leaves "a,b"; an
				// empty row builds nothing, so nothing is removed and only the line break is
				// written.
				if (sb.length() != 0) {
					// 最終デリミタ削除
					sb.delete(sb.length() - 1, sb.length());
				}
				if (lb_type == LINE_BREAK_TYPE.CRLF) {
					sb.append("\r\n");
				} else {
					sb.append("\n");
				}
				pw.print(sb.toString());
			}
			// Closing pw also closes mFos. PrintWriter keeps its I/O errors for checkError().
			pw.close();
			rc = pw.checkError() ? RET_STATUS.ERROR : RET_STATUS.SUCCESS;
		} else {
			Log.e(TAG, "writeAll() mFos is null.");
			rc = RET_STATUS.ERROR;
		}
		return rc;
	}
	
	/**
	 * ファイルへの書き出し処理.
	 * @param encode_type
	 * @param cols
	 * @return
	 */
	public RET_STATUS write(String encode_type, List<String> cols) {
		// Writes straight to mFos without buffering, one row per call. An unknown encode_type
		// raises UnsupportedEncodingException, which is an IOException, so the method returns
		// ERROR.
		RET_STATUS rc;
		if (mFos == null) {
			Log.e(TAG, "write() mFos is null.");
			rc = RET_STATUS.ERROR;
		} else {
			// The bytes are encoded in encode_type, and the line ends in the line break type.
			StringBuffer sb = new StringBuffer();
			for (String column : cols) {
				sb.append(column);
				sb.append(mDelimiterType.getStrValue());
			}
			// Same trim as writeAll: ["x",""] builds "x,," and becomes "x,", keeping the empty
			// last column.
			if (sb.length() != 0) {
				// 最終デリミタ削除
				sb.delete(sb.length() - 1, sb.length());
			}

			// 改行コード(mLineBreakType)を使用する。
			sb.append(mLineBreakType == UtilFile.LINE_BREAK_TYPE.CRLF ? "\r\n" : "\n");

			try {
				mFos.write(sb.toString().getBytes(encode_type));
			} catch (IOException e) {
				Log.e(TAG, "write() Error!! e=" + e);
				e.printStackTrace();
				return RET_STATUS.ERROR;
			}
			rc = RET_STATUS.SUCCESS;
		}
		return rc;
	}

	/**
	 *  WriteRecord
	 * 
	 * @param line_break_type
	 * @param cols
	 * @return RET_STATUS
	 */
	public RET_STATUS write(UtilFile.LINE_BREAK_TYPE line_break_type, List<String> cols) {
		// The line break type is stored in the object, so it also applies to later write(cols)
		// calls.
		setLineBreakType(line_break_type);
		// CharactorSetはmEncodeTypeを使用する。
		return write(mEncodeType.toString(), cols);
	}

	/**
	 *  WriteRecord
	 *  
	 * @param cols
	 * @return RET_STATUS
	 */
	public RET_STATUS write(List<String> cols) {
		// CharactorSetはmEncodeTypeを使用する。
		return write(mEncodeType.toString(), cols);
	}
	
	/**
	 * 項目リストより、最初、最後のダブルクオテーションを除く.
	 * @param lineList
	 * @return
	 */
	public static List<String> removeDoubleQuotes(List<String> lineList) {
		// Only the outermost pair is stripped, and only when the text is at least two characters
		// long and both starts and ends with a quote. A quoted ab becomes ab, two quotes alone
		// become empty, and a lone quote stays. Doubled quotes inside are left as they are.
		List<String> out = new ArrayList<String>();
		String no_quotes = "";
		for (String data : lineList) {
			int dataLength = data.length();
			// 「"」で始まり、「"」で終わりをcheck
			if ((dataLength > 1) &&
			    (data.indexOf('"') == 0) &&
			    (data.lastIndexOf('"') == (dataLength - 1))) {
				// 項目の前後のクォーテーションを削除する
				no_quotes = data.substring(1, dataLength - 1);
			} else {
				// Strings：設定項目
				no_quotes = data;
			}
			out.add(no_quotes);
		}
		
		return out;
	}
	
	/**
	 * 1行を区切り文字で項目に分割する。
	 * @param delimiter
	 * @param pending_buffer
	 * @param readBuffer
	 * @param cnv_html
	 * @param now_text
	 * @return 項目リスト。ダブルクォーテーション中の改行で次の行が必要な場合はnull
	 */
	public static ArrayList<String> getRowData(
			DELIMITER_TYPE delimiter,
			String[] pending_buffer,
			String readBuffer,
			boolean cnv_html,
			Boolean[] now_text) {
		// A null or empty line returns an empty list and leaves pending_buffer and now_text
		// unchanged, so an empty line inside a quoted field adds nothing to it.
		ArrayList<String> rc = new ArrayList<String>();
		if (readBuffer != null && readBuffer.length() > 0) {
			char charValue = delimiter.getCharValue();
			//  かたまりの項目数取得
			String[] line_list = null;
			// For a continuation, the pending text, a break marker (<br> when cnv_html, else a
			// newline) and the new line are joined before splitting again.
			if (now_text[0] == true) {
				// 1本の列で、リターンを含む場合、結合して再評価する。
				StringBuilder sb = new StringBuilder(pending_buffer[0]);
				if (cnv_html) {
					sb.append("<br>");
				} else {
					sb.append("\n");
				}
				sb.append(readBuffer);
				pending_buffer[0] = sb.toString();
			} else {
				pending_buffer[0] = readBuffer;
			}
			Boolean[] out_flag = {false};
			// The whole pending text is split again each time, and the flag rule below joins at
			// most one continuation line. Example: the line a,"b leaves the quote open, so null is
			// returned. With the next line c, the joined text is still open, but because the flag
			// was already true it is cleared, and the fields a and "b plus newline plus c are
			// returned.
			line_list = splitDoubleQuotesTextBuffer(pending_buffer[0],
					'"', charValue, out_flag);
			// ダブルクォーテーション中改行チェック
			// 前回が「true」で、今回が「true」の場合(連続挫折)、
			//  「false」扱い。
			now_text[0] = (now_text[0] == true && out_flag[0] == true) ?
					false : out_flag[0];
			if (now_text[0] == true) {
				// 次の行も見る。
				rc = null;
			} else {
				for (String cnv_out : line_list) {
					rc.add(cnv_out);
				}
			}
		}
		return rc;
	}
	
	/**
	 * ダブルクォーテーション内の区切り文字を無視して分割.
	 * @param buffer
	 * @param ch_key
	 * @param ch_delimiter_key
	 * @param out_text
	 * @return
	 */
	public static String[] splitDoubleQuotesTextBuffer(String buffer, char ch_key, char ch_delimiter_key, Boolean[] out_text) {
		// ダブルクォーテーションで囲まれたテキスト中であるか判定するflag
		//  先頭処理のためfalseにする。
		boolean now_text = false;
		
		// left marks where the current field starts, and right ends up one past each scanned
		// character; a delimiter outside quotes cuts buffer[left, right) as a field and moves left
		// past it.
		int left = 0;
		int right = 0;
		
		StringBuilder sb = new StringBuilder(buffer);
		List<String> line = new ArrayList<String>();
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			// Every quote character toggles the state and stays in the field; a doubled quote
			// toggles twice and so changes nothing. Example with comma: a,"b,c",d gives a, "b,c"
			// with its quotes, and d.
			if (ch == ch_key) {
				if (now_text == false) {
					now_text = true;
				} else {
					now_text = false;
				}
			}
			if (now_text) {
				// 文字列中は区切り文字を無視する
			} else if (ch == ch_delimiter_key) {
				// 区切り文字で区切り保存
				line.add(sb.substring(left, right));
				right++;
				left = right;
				continue;
			}
			right++;
		}
		// The last field is always added, so n cutting delimiters give n+1 fields, and an empty
		// buffer gives one empty field.
		line.add(sb.substring(left, sb.length()));

		// True when the buffer ends inside quotes, that is, when it held an odd number of quote
		// characters.
		out_text[0] = now_text;
		return line.toArray(new String[]{});
	}
}
