/*
 * Converts CSV rows, handed in one at a time, into an HTML table page written to a file in the
 * app's files directory, with optional line numbers, column sorting and a filter row for the page
 * scripts. Callers configure it through setCsvFormat, setFilterType and setSortType, then call
 * writeBegin once, writeData for each parsed row and writeEnd once. HTML collects in a shared
 * StringBuilder and is flushed into one RandomAccessFile. Heading names and each heading's sort
 * attribute persist in preferences, and are reloaded into a name-to-attribute map that picks each
 * heading cell's sort class. For drop-down filters, a padded placeholder is written for each
 * column and its byte offset recorded, and writeEnd seeks back to overwrite it with the distinct
 * values collected from the data rows.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsAsyncTask;
import jp.ne.obnonia.tools.UtilCsv;
import jp.ne.obnonia.tools.UtilHtml;

public class UtilCsv2Html extends UtilHtml {
    private static final String TAG = "UtilCsv2Html";

    // プリファレンスのキー情報
    private static final String PRE_KEY_HEADER_BUFFER = "HeaderBuffer";
    /**
     * Per-heading sort attributes are stored under this prefix plus "." plus the heading name, as
     * in "SortPreference.Price".
     */
    private static final String PRE_KEY_SORT_PREFERENCE = "SortPreference";

    // HTMLのCSS定義
    private static final String DEFAULT_CSV_CSS = "csv.css";

    // バッファサイズ
    private static final int STRING_BUFFER_SIZE = 1024;
    /**
     * Equals -1,047,552; writeData compares the buffer length against it before building each row.
     */
    private static final int FLUSH_BUFFER_SIZE = -(1024 * 1024 - 1024);

    /**
     * Sort attribute of one heading column; the label is what gets persisted and what getEnum,
     * match and getIndex compare against, case-sensitively.
     */
    public static enum SORT_ATTR {
        OFF("OFF"),
        ATTR_TEXT("TEXT"),
        ATTR_NUM("NUMERIC"),
        ATTR_DATE("DATE"),
        ;
        private String mField;

        private SORT_ATTR(String val) {
            mField = val;
        }

        @Override
        public String toString() {
            return mField;
        }

        /**
         * Returns null when no label matches, null input included, since each test is
         * e.mField.equals(val).
         */
        public static SORT_ATTR getEnum(String val){
            for(SORT_ATTR e: SORT_ATTR.values()){
                if(e.mField.equals(val))
                    return e;
            }
            return null;
        }

        public boolean match(String val) {
            return (mField.equals(val));
        }

        /**
         * The index follows declaration order, as in getArray; an index outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String getString(int index) {
            String[] strArray = getArray();
            return strArray[index];
        }

        /**
         * Scans every label and keeps the last match; a value matching nothing yields 0, the first
         * constant (OFF), and a null val throws NullPointerException.
         */
        public static int getIndex(String val) {
            int index = 0;
            String[] strArray = getArray();
            for (int i=0; i<strArray.length; i++) {
                if (val.equals(strArray[i])) {
                    index = i;
                }
            }
            return index;
        }

        /**
         * Labels in declaration order, {"OFF","TEXT","NUMERIC","DATE"}, so positions line up with
         * getIndex and getString.
         */
        public static String[] getArray() {
            List<String> itemArray = new ArrayList<String>();
            for (SORT_ATTR attr: SORT_ATTR.values()) {
                itemArray.add(attr.toString());
            }
            String[] strArray = new String[0];
            return itemArray.toArray(strArray);
        }
    };

    /**
     * Whole-table sort switch; writeBegin adds the sort class only when this is ENABLE and the
     * source file passes isEnableSort.
     */
    public static enum SORT_TYPE {
        DISABLED("Disabled"),
        ENABLE("Enable"),
        ;

        private String mField;

        private SORT_TYPE(String val) {
            mField = val;
        }

        @Override
        public String toString() {
            return mField;
        }

        public static SORT_TYPE getEnum(String val){
            for(SORT_TYPE e: SORT_TYPE.values()){
                if(e.mField.equals(val))
                    return e;
            }
            return null;
        }

        public boolean match(String val) {
            return (mField.equals(val));
        }

        public static String getString(int index) {
            String[] strArray = getArray();
            return strArray[index];
        }

        /**
         * As in SORT_ATTR.getIndex, an unmatched label maps to 0, here DISABLED.
         */
        public static int getIndex(String val) {
            int index = 0;
            String[] strArray = getArray();
            for (int i=0; i<strArray.length; i++) {
                if (val.equals(strArray[i])) {
                    index = i;
                }
            }
            return index;
        }

        public static String[] getArray() {
            List<String> itemArray = new ArrayList<String>();
            for (SORT_TYPE type: SORT_TYPE.values()) {
                itemArray.add(type.toString());
            }
            String[] strArray = new String[0];
            return itemArray.toArray(strArray);
        }
    }

    /**
     * Same labels as SORT_TYPE.getArray, in the same order, returned as a list.
     */
    public static List<String> getSortType() {
        List<String> itemArray = new ArrayList<String>();
        for (SORT_TYPE type: SORT_TYPE.values()) {
            itemArray.add(type.toString());
        }
        return itemArray;
    }

    /**
     * Files of at most 1,048,576 bytes (1 MiB) allow sorting; 1,048,577 bytes and up log a warning
     * and return false, and writeBegin then leaves out the table-autosort class whatever SORT_TYPE
     * says.
     */
    public static boolean isEnableSort(long fileSize) {
        Log.d(TAG, "isEnableSort() fileSize=" + fileSize);
        boolean ret = false;
        if (fileSize <= 1048576L) {
            ret = true;
        } else {
            Log.w(TAG, "Disabling the sort function. " +
                    "fileSize(" + fileSize + ") > MAX_SORT_FILE_SIZE(1048576)");
            ret = false;
        }
        return ret;
    }

    /**
     * Each constant pairs a label with the HTML of one filter cell: null for DISABLED, a select
     * whose %s receives option elements for SELECT_ITEM, and a text box for INPUT_TEXT that is
     * repeated once per column.
     */
    public static enum FILTER_TYPE {
        DISABLED("Disabled",
                null),
        SELECT_ITEM("Select Item",
                "<th><select onchange=\"Table.filter(this,this)\">" +
                "<option value=\"\">All</option> %s </th>"),
        INPUT_TEXT("Input Text",
                "<th><input name=\"filter\" size=\"8\" onkeyup=\"Table.filter(this,this)\"></th>"),
        ;

        private String mField;
        private String mKeyScript;

        private FILTER_TYPE(String val, String key) {
            mField = val;
            mKeyScript = key;
        }

        @Override
        public String toString() {
            return mField;
        }

        public String getKeyScript() {
            return mKeyScript;
        }

        public static FILTER_TYPE getEnum(String val){
            for(FILTER_TYPE e: FILTER_TYPE.values()){
                if(e.mField.equals(val))
                    return e;
            }
            return null;
        }

        public boolean match(String val) {
            return (mField.equals(val));
        }

        public static String getString(int index) {
            String[] strArray = getArray();
            return strArray[index];
        }

        public static int getIndex(String val) {
            int index = 0;
            String[] strArray = getArray();
            for (int i=0; i<strArray.length; i++) {
                if (val.equals(strArray[i])) {
                    index = i;
                }
            }
            return index;
        }

        public static String[] getArray() {
            List<String> itemArray = new ArrayList<String>();
            for (FILTER_TYPE type: FILTER_TYPE.values()) {
                itemArray.add(type.toString());
            }
            String[] strArray = new String[0];
            return itemArray.toArray(strArray);
        }
    }

    /**
     * Same 1 MiB limit as isEnableSort; over it, writeBegin leaves mEnableFilter false, so no
     * table-autofilter class is emitted.
     */
    public static boolean isEnableFilter(long fileSize) {
        Log.d(TAG, "isEnableFilter() fileSize=" + fileSize);
        boolean ret = false;
        if (fileSize <= 1048576L) {
            ret = true;
        } else {
            Log.w(TAG, "Disabling the filter function. " +
                    "fileSize(" + fileSize + ") > MAX_SORT_FILE_SIZE(1048576)");
            ret = false;
        }
        return ret;
    }

    public static List<String> getFilterType() {
        List<String> itemArray = new ArrayList<String>();
        for (FILTER_TYPE type: FILTER_TYPE.values()) {
            itemArray.add(type.toString());
        }
        return itemArray;
    }

    // メンバ変数
    private Map<String, SORT_ATTR> mHeaderMap = new HashMap<String, SORT_ATTR>();
    /**
     * Decides which filter row, if any, writeData puts under the heading row.
     */
    private FILTER_TYPE mFilterType;
    private SORT_TYPE mSortType;
    /**
     * Whether a heading row is expected at all; copied into mNeedHeading at each writeBegin.
     */
    private boolean mCsvTableHeading;
    /**
     * Compared with the 1-based row count: rows counted before it are dropped, the row reaching it
     * becomes the heading, and data row numbers count from it.
     */
    private int mCsvHeaderOffset;
    private File mWriteFile; // 出力ファイルのパス
    private String mFileName; // 出力ファイル名
    private boolean mLineNumber; // 行番号の挿入
    private boolean mNeedHeading; // 見出しの要否
    private long mSrcFileSize; // 入力CSVファイルのバイトサイズ
    /**
     * Counts every writeData call, heading and dropped rows included, and drives both row striping
     * and line numbers.
     */
    private long mWriteDataCnt; // 書き込んだデータ数
    private RandomAccessFile mRaf; // 書き込み用RandomAccessFileオブジェクト
    private StringBuilder mSb; // HTMLデータのバッファ
    /**
     * Created only when the heading row is written with SELECT_ITEM and null otherwise, which
     * writeData and writeEnd both check.
     */
    private FilterItemHelper mFilterItemHelper; // 列ごとのフィルタ項目を管理する
    private boolean mEnableFilter; // フィルタが有効か

    /**
     * Field initializers have already created mHeaderMap when this body runs, so
     * loadPreferenceSortAttr can fill it from the saved heading buffer before the other defaults
     * are set.
     */
    public UtilCsv2Html(Context context, String tag, String key, boolean debug) {
        super(context, tag, key, debug);
        // ヘッダーバッファをメンバ変数へ退避
        loadPreferenceSortAttr();
        mFilterType = FILTER_TYPE.DISABLED; // UIから受け取るまでは、フィルタを無効にする
        mSortType = SORT_TYPE.DISABLED; // UIから受け取るまでは、ソートを無効にする
        mCsvTableHeading = false; // 1行目を見出しとして扱う
        mCsvHeaderOffset = 0;
        mFileName = null;
        mLineNumber = false;
        mNeedHeading = false;
        mSrcFileSize = 0;
        mWriteDataCnt = 0;
        mSb = new StringBuilder(STRING_BUFFER_SIZE);
        mFilterItemHelper = null;
        mEnableFilter = false;
    }

    /**
     * With offset 1 the first row is the heading; with offset 3 rows 1 and 2 are dropped and row 3
     * is the heading.
     */
    public void setCsvFormat(boolean tableHeading, int offset) {
        mCsvTableHeading = tableHeading;
        mCsvHeaderOffset = offset;
    }

    public void setFilterType(FILTER_TYPE type) {
        mFilterType = type;
    }

    public void setSortType(SORT_TYPE type) {
        mSortType = type;
    }

    /**
     * Swaps in a fresh map instead of clearing, so a map handed out earlier by getHeaderMap keeps
     * its entries; the new one stays empty if no heading buffer is saved.
     */
    public void refreshSortType() {
        mHeaderMap = new HashMap<String, SORT_ATTR>();
        loadPreferenceSortAttr();
    }

    /**
     * Returns the live map, not a copy; writeBegin and writeData add entries to it.
     */
    public Map<String, SORT_ATTR> getHeaderMap() {
        return mHeaderMap;
    }

    /**
     * A previous, other map is emptied in place, so a reference obtained earlier from getHeaderMap
     * will see it empty. Each attribute is saved under "SortPreference." followed by the heading
     * name.
     */
    public void setHeaderMap(Map<String, SORT_ATTR> map) {
        // Every value in map must be non-null, since each is converted with toString to be saved.
        // Entries are saved but none removed, so attributes of headings absent from map stay in
        // preferences.
        if (map != mHeaderMap) {
            mHeaderMap.clear();
        }
        mHeaderMap = map;
        // プリファレンスに保存
        Set<String> keys = mHeaderMap.keySet();
        for (String key: keys) {
            StringBuffer sb = new StringBuffer(PRE_KEY_SORT_PREFERENCE);
            sb.append(".");
            sb.append(key);
            savePreferences(sb.toString(), mHeaderMap.get(key).toString());
        }
    }


    /**
     * ヘッダーバッファをクリアするメソッド
     */
    public void clearHeaderBuffer() {
        // ヘッダーバッファをクリア
        removePreferences(PRE_KEY_HEADER_BUFFER);
    }

    /**
     * ヘッダーカラムの情報を文字列配列で返すメソッド
     * @return 失敗時NULL、それ以外は、コンマで区切った文字列配列を返す
     */
    public String[] getHeaderColumnArray() {
        // ヘッダーバッファを読み出す
        String headerBuffer = loadStringPreferences(PRE_KEY_HEADER_BUFFER);
        // Null means no heading buffer is stored; callers get null rather than an empty array.
        if (headerBuffer == null) {
            Log.d(TAG, " headerBuffer is empty.");
            return null;
        }
        // コンマで分割する
        return headerBuffer.split(",");
    }

    /**
     * Encodes the whole buffer with the platform default charset and writes it at the current file
     * pointer; the buffer is emptied only after a successful write, so on IOException it keeps its
     * content and false is returned.
     */
    private boolean writeToFile(RandomAccessFile raf, StringBuilder sb) {
        boolean ret = false;
        try {
            raf.write(sb.toString().getBytes());
            sb.setLength(0);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** A failed write ends the page: the file is closed, as writeEnd does when it succeeds. */
    private void closeOnError() {
        try {
            mRaf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before writeData: resets the row count, copies mCsvTableHeading into mNeedHeading,
     * replaces any earlier output file and writes the page head and opening table tag. fileSize is
     * the source CSV's size and only feeds the 1 MiB sort and filter checks.
     */
    public BaseUtil.RET_STATUS writeBegin(IfsAsyncTask task, String fileName, boolean lineNumber, long fileSize) {
        boolean result = false;
        // 変数の初期化
        mFileName = fileName; // 出力ファイル
        mWriteDataCnt = 0;
        mLineNumber = lineNumber; // 行番号の挿入
        mNeedHeading = mCsvTableHeading;
        mSrcFileSize = fileSize;
        if (mLineNumber) {
            // The line-number heading is registered as numeric so the inserted "No." column sorts
            // by value.
            mHeaderMap.put("No.", SORT_ATTR.ATTR_NUM);
        }

        StringBuilder sbFile = new StringBuilder(256);
        // For fileName "out.html" the output is <filesDir>/out.html; writeEnd builds mUri from the
        // same directory and name.
        sbFile.append(mWrapper.getFilesDir()).append("/").append(mFileName);
        mWriteFile = new File(sbFile.toString());
        // 前回出力した書き込みバッファを削除
        mWriteFile.delete();
        try {
            mRaf = new RandomAccessFile(mWriteFile, "rw");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        }

        // Sorting needs both the size check and SORT_TYPE.ENABLE; the result only picks the
        // table's class below.
        boolean enableSort = false;
        if (isEnableSort(mSrcFileSize)) {
            switch(mSortType) {
            case ENABLE:
                enableSort = true;
                break;
            case DISABLED:
            default:
                // nothing
                break;
            }
        }

        // フィルタが有効か判定
        mEnableFilter = false;
        if (isEnableFilter(mSrcFileSize)) {
            switch (mFilterType) {
            case SELECT_ITEM:
            case INPUT_TEXT:
                mEnableFilter = true;
                break;

            default:
            case DISABLED:
                // nothing....
                break;
            }
        }

        // HTMLファイルを作成(バッファに保持)
        // HTML5のヘッダー
        mSb.setLength(0);
        mSb.append("<!DOCTYPE html>\n\n");
        mSb.append("<html>\n");
        mSb.append("<head>\n");
        mSb.append("<meta charset=\"").append("UTF-8").append("\">\n");
        mSb.append("<script src=\"jquery-1.8.3.min.js\"></script>\n");
        mSb.append("<script src=\"table.js\"></script>\n");
        mSb.append("<script src=\"fixed_midashi.js\"></script>\n");
        mSb.append("<link rel=\"stylesheet\" href=\"").append(DEFAULT_CSV_CSS).append("\">\n");
        mSb.append("<title>").append(mTitle).append("</title>\n");
        mSb.append("</head>\n\n");
        mSb.append("<body>\n");
        mSb.append("<body onLoad=\"FixedMidashi.create();\">\n");
        mSb.append("<div id=\"div1\" class=\"scroll_div\">\n");
        mSb.append("<table id=\"table01\" ");
        // _fixedhead tells the page script how many top rows and left columns to freeze: the
        // heading row, plus the filter row when filtering is on, and the line-number column;
        // heading, filter and line numbers together give rows:2; cols:1.
        if (mNeedHeading) {
            if (mEnableFilter) {
                if (mLineNumber) {
                    mSb.append("_fixedhead=\"rows:2; cols:1\" ");
                } else {
                    mSb.append("_fixedhead=\"rows:2; cols:0\" ");
                }
            } else {
                if (mLineNumber) {
                    mSb.append("_fixedhead=\"rows:1; cols:1\" ");
                } else {
                    mSb.append("_fixedhead=\"rows:1; cols:0\" ");
                }
            }
        } else {
            if (mLineNumber) {
                mSb.append("_fixedhead=\"rows:0; cols:1\" ");
            } else {
                mSb.append("_fixedhead=\"rows:0; cols:0\" ");
            }
        }
        // ソート機能が有効な場合は、table-sortにする
        if (enableSort && mEnableFilter == true) {
            mSb.append("class=\"example table-autofilter table-autosort\">\n");
        } else if (enableSort) {
            mSb.append("class=\"example table-autosort\">\n");
        } else if (mEnableFilter) {
            mSb.append("class=\"example table-autofilter\">\n");
        } else {
            mSb.append("class=\"example\">\n");
        }

        // Only the page head is written here; body rows follow from writeData into the same file.
        result = writeToFile(mRaf, mSb);
        if (!result) {
            closeOnError();
            return BaseUtil.RET_STATUS.ERROR;
        }
        return BaseUtil.RET_STATUS.SUCCESS;
    }

    /**
     * Takes one parsed CSV row: rows before the configured offset produce nothing, the offset row
     * becomes the thead, and later rows become striped tbody rows. Quotes are stripped by
     * UtilCsv.removeDoubleQuotes, and any line number is inserted into the list it returns.
     */
    public BaseUtil.RET_STATUS writeData(ArrayList<String> dataArray) {
        boolean interlace = false; // BGカラーの交換用フラグ
        // Parity is taken before the increment below: with offset 1, the first data row sees count
        // 1 and gets class "even", the next sees 2 and gets "odd".
        if ((mWriteDataCnt % 2) != 0) {
            interlace = true;
        } else {
            interlace = false;
        }

        boolean emptyFlg = false;
        // An empty map means no sort attributes were loaded; the heading pass then registers each
        // heading as OFF.
        if (mHeaderMap.size() == 0) {
            emptyFlg = true;
        }

        List<String> removed = UtilCsv.removeDoubleQuotes(dataArray);
        BaseUtil.RET_STATUS result = BaseUtil.RET_STATUS.SUCCESS;

        // Because the bound is negative, any length passes, so whatever the previous call left in
        // mSb is written out before this row is built.
        if (mSb.length() > FLUSH_BUFFER_SIZE) {
            boolean ret = writeToFile(mRaf, mSb);
            if (!ret) {
                return BaseUtil.RET_STATUS.ERROR;
            }
        }

        // Counting happens before the heading check, so the offset is compared with a 1-based row
        // number.
        mWriteDataCnt++;
        if (mNeedHeading) {
            if (mWriteDataCnt >= mCsvHeaderOffset) {
                if (mLineNumber) {
                    // 行番号を挿入
                    removed.add(0, "No.");
                }

                mNeedHeading = false;
                mSb.append("<thead>\n");
                mSb.append("<tr id=\"table01HeadR\" onclick=\"FixedMidashi.create();\">");
                // ソートタイプが有効な場合は、属性を付与
                StringBuilder sbHeaderBuffer = new StringBuilder();
                for (String data: removed) {
                    // A heading missing from the map, or mapped to null because its saved value
                    // matched no label, falls back to a plain filterable cell with no sort class.
                    SORT_ATTR sortAttr = mHeaderMap.get(data);
                    if (sortAttr != null) {
                        switch (sortAttr) {
                        case OFF:
                            mSb.append("<th class=\"filterable");
                            mSb.append("\" style=\"cursor:pointer\">");
                            break;
                        case ATTR_TEXT:
                            mSb.append("<th class=\"filterable table-sortable:default");
                            mSb.append("\" style=\"cursor:pointer\">");
                            break;
                        case ATTR_DATE:
                            mSb.append("<th class=\"filterable table-sortable:date");
                            mSb.append("\" style=\"cursor:pointer\">");
                            break;
                        case ATTR_NUM:
                            mSb.append("<th class=\"filterable table-sortable:numeric");
                            mSb.append("\" style=\"cursor:pointer\">");
                            break;
                        default:
                            break;
                        }
                    } else {
                        mSb.append("<th class=\"filterable");
                        mSb.append("\" style=\"cursor:pointer\">");
                    }
                    // Heading text is HTML-escaped for display, but the raw name is what is saved
                    // in the header buffer and used as map and preference key.
                    mSb.append(TextUtils.htmlEncode(data)).append("</th>\n");
                    // ヘッダー情報を記録
                    sbHeaderBuffer.append(data).append(",");
                    // ヘッダーが空の場合、加える
                    if (emptyFlg) {
                        mHeaderMap.put(data, SORT_ATTR.OFF);
                    }
                }
                // 最後のコンマを削除
                if (sbHeaderBuffer.length() != 0) {
                    sbHeaderBuffer.delete(sbHeaderBuffer.length()-1, sbHeaderBuffer.length());
                }
                // The saved names let a later instance, or refreshSortType, rebuild the map before
                // any data is read; "No." is saved too when line numbers are on.
                saveHeaderBuffer(sbHeaderBuffer.toString());

                mSb.append("</tr>\n");
                // データフィルタの記述
                switch (mFilterType) {
                case SELECT_ITEM:
                    mSb.append("<tr>\n");
                    // colNum counts CSV columns only; the line-number column gets an empty heading
                    // cell and no filter.
                    int colNum = 0;
                    if (mLineNumber) {
                        colNum = removed.size() - 1;
                    } else {
                        colNum = removed.size();
                    }
                    if (mLineNumber) {
                        mSb.append("<th></th>\n");
                    }
                    mFilterItemHelper = new FilterItemHelper(colNum, mFilterType.getKeyScript());

                    for (int i=0; i<colNum; i++) {
                        // ダミーの書き込み位置を正しく取得するため、
                        // 今までの内容をファイルに書き出す
                        boolean ret = writeToFile(mRaf, mSb);
                        if (!ret) {
                            return BaseUtil.RET_STATUS.ERROR;
                        }
                        // If getFilePointer fails, that column keeps offset 0 and writeEnd leaves
                        // its placeholder alone.
                        try {
                            String data = mFilterItemHelper.getSelectOnChangeOptionDummy(i, mRaf.getFilePointer());
                            mSb.append(data).append("\n");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    mSb.append("</tr>\n");
                    break;

                case INPUT_TEXT:
                    mSb.append("<tr>\n");
                    // 入力エリア×N
                    for (int i=0; i<removed.size(); i++) {
                        // One text box per list element, the "No." column included when present.
                        mSb.append(mFilterType.getKeyScript()).append("\n");
                    }
                    mSb.append("</tr>\n");
                    break;

                default:
                case DISABLED:
                    break;
                }
                mSb.append("</thead>\n");
                mSb.append("<tbody id=\"table01Body\">\n");
            }
        } else {
            if (!interlace) {
                mSb.append("<tr class=\"odd\">\n");
            } else {
                mSb.append("<tr class=\"even\">\n");
            }

            boolean lineNumberInsert = false;
            if (mLineNumber) {
                // 任意のヘッダーオフセットを設定した、かつ、ヘッダーを使う場合のみ
                // 行番号を挿入しない
                if ((mWriteDataCnt <= mCsvHeaderOffset) && mCsvTableHeading) {
                    lineNumberInsert = false;
                } else {
                    int lineNum;
                    if (mCsvTableHeading) {
                        lineNum = (int)(mWriteDataCnt - mCsvHeaderOffset);
                    } else {
                        lineNum = (int)mWriteDataCnt;
                    }
                    removed.add(0, Integer.toString(lineNum));
                    lineNumberInsert = true;
                }
            }

            int filterHelperArrayNum = 0;
            // lineNumberInsert is still true for the first element when a number was inserted, so
            // the filter skips it and filterHelperArrayNum stays aligned with CSV column indexes.
            for (String data: removed) {
                if (lineNumberInsert == false) {
                    switch (mFilterType) {
                    case SELECT_ITEM:
                        if (mFilterItemHelper != null) {
                            // putData rejects empty and long values and ignores columns beyond the
                            // heading's count.
                            mFilterItemHelper.putData(filterHelperArrayNum, data);
                            filterHelperArrayNum++;
                        }
                        break;

                    case INPUT_TEXT:
                        break;

                    default:
                    case DISABLED:
                        break;
                    }
                }

                if (lineNumberInsert) {
                    mSb.append("<td class=\"number\">");
                    lineNumberInsert = false;
                } else {
                    mSb.append("<td>");
                }
                // A quoted line break, read as "<br>", stays a line break.
                mSb.append(TextUtils.htmlEncode(data).replace("&lt;br&gt;", "<br>")).append("</td>\n");
            }
            mSb.append("</tr>\n");
        }


        return result;
    }

    public BaseUtil.RET_STATUS writeEnd(HTML_STATE htmlState) {

        // Hands the count to the base class field mDataCnt; it counts every writeData call,
        // heading and dropped rows included.
        mDataCnt = mWriteDataCnt;
        // テーブルの終わりに付加するデータ
        mSb.append("</table>\n");
        mSb.append("</div>\n");
        if (htmlState != HTML_STATE.NORMAL) {
            mSb.append("<em class=\"notice\">");

            switch (htmlState) {
            case PRE_LOAD:
                // The notice text comes from a string resource looked up by name at run time.
                mSb.append(mContext.getString(BaseUtil.getStringIdentifier(mContext,"comment_pre_load")));
                break;
            case WAIT_INFO:
                mSb.append(mContext.getString(BaseUtil.getStringIdentifier(mContext, "comment_complete_load")));
                break;
            default:
                break;
            }

            mSb.append("</em><br>").append("\n");
        }

        // HTMLの終わりに付加するデータ
        mSb.append("</body>").append("\n");
        mSb.append("</html>").append("\n");

        // Flushed before any seek, because writes after a seek land at the seek position; the tail
        // must already sit at the end of the file.
        boolean ret = writeToFile(mRaf, mSb);
        if (!ret) {
            closeOnError();
            return BaseUtil.RET_STATUS.ERROR;
        }

        // ダミー領域をフィルタの選択肢で上書きする
        switch (htmlState) {
        // Only a NORMAL page gets real options; for other states each placeholder stays blank
        // padding and the select offers only "All".
        case NORMAL:
            if (mFilterItemHelper != null) {
                // Rejected values are only logged; the page still lists the values that were
                // accepted.
                if (mFilterItemHelper.getErrFlag()) {
                    Log.w(TAG, "mFilterItemHelper.getErrFlag() = " + mFilterItemHelper.getErrFlag());
                }
                final int colMax = mFilterItemHelper.size();
                for (int i=0; i<colMax; i++) {
                    long offset = mFilterItemHelper.getOffset(i);
                    // Offset 0 marks a column with no recorded placeholder; a real one always
                    // follows the page head, so it never starts at byte 0.
                    if (offset != 0) {
                        try {
                            mRaf.seek(offset);
                            // The replacement is shorter than the placeholder, so it overwrites
                            // only its prefix and padding, leaving the placeholder's closing "
                            // </th>" and the rest of the file in place; an IOException skips just
                            // that column.
                            byte[] dataBytes =  mFilterItemHelper.getSelectOnChangeOptionValues(i).getBytes();
                            mRaf.write(dataBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
        default:
            break;
        }

        // RandomAccessFileオブジェクトを閉じる
        try {
            mRaf.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        }

        // Points at the file just closed, built from the same files directory and name as
        // writeBegin.
        mUri = Uri.parse("file://" + mWrapper.getFilesDir().getPath() + "/" + mFileName);

        return BaseUtil.RET_STATUS.SUCCESS;
    }

    /**
     * ヘッダーバッファに情報を記録するメソッド
     * @param headerStr ヘッダーバッファに書き込む情報
     */
    private void saveHeaderBuffer(String headerStr) {
        // ヘッダーバッファを保存
        savePreferences(PRE_KEY_HEADER_BUFFER, headerStr);
    }

    /**
     * Rebuilds the map only when a heading buffer is saved; otherwise the current map is left as
     * is. Each name gets its saved attribute, OFF when none is saved, or null when the saved text
     * matches no label.
     */
    private void loadPreferenceSortAttr() {
        // ヘッダーバッファの項目を取り出す
        String[] fields = getHeaderColumnArray();

        if (fields != null) {
            // ヘッダーマップを再構築
            mHeaderMap.clear();
            for (String field: fields) {
                SORT_ATTR sortAttr = getSortAttr(field);
                mHeaderMap.put(field, sortAttr);
            }
        }
    }

    private SORT_ATTR getSortAttr(String key) {
        SORT_ATTR sortAttr = SORT_ATTR.OFF;
        StringBuffer sb = new StringBuffer(PRE_KEY_SORT_PREFERENCE);
        sb.append(".");
        sb.append(key);

        String sortAttrStr= loadStringPreferences(sb.toString());
        if (sortAttrStr != null) {
            sortAttr = SORT_ATTR.getEnum(sortAttrStr);
        }

        return sortAttr;
    }

    /**
     * Holds, per column, a sorted set of distinct cell values and the file offset of that column's
     * placeholder; writeData fills both and writeEnd reads them back.
     */
    private class FilterItemHelper {
        private static final String TAG = "FilterItemHelper";
        /**
         * Values of 30 or more characters are rejected by putData.
         */
        private static final int MAX_STR_LEN = 30;
        /**
         * Padding reserved per column, in spaces: 30,720 bytes.
         */
        private static final int MAX_BYTE_SIZE = 30 * 1024; // 30KByte分のデータを保持

        // 実際に使う
        private static final int MARGIN_SIZE = 512;  // セレクトオプション挿入時のバッファ余裕
        /**
         * The replacement heading cell; its onchange also rebuilds the fixed heading after
         * filtering, and it has no closing tag because the placeholder's own " </th>" stays in the
         * file after it.
         */
        private static final String SCRIPT_FORMAT = "<th><select onchange=\"Table.filter(this,this); FixedMidashi.create()\"><option value=\"\">All</option> %s";
        private String mEncode;
        private int mColMax;
        private String mScriptFormat;
        private List<Set<String>> mArrayItems;
        private Map<Integer, Long> mItemsOffset;
        private boolean mErrFlag;

        public FilterItemHelper(int itemSize, String format) {
            mColMax = itemSize;
            mScriptFormat = format;
            mArrayItems = new ArrayList<Set<String>>();
            mItemsOffset = new HashMap<Integer, Long>();
            // Order is String natural order by code unit, so "10" sorts before "9".
            for (int i=0; i<mColMax; i++){
                // 常に昇順に整列され、重複を防ぐ
                mArrayItems.add(new TreeSet<String>());
                // 0 means no placeholder has been recorded for the column yet.
                mItemsOffset.put(i, (long)0);
            }
            mErrFlag = false;
        }

        /**
         * Out-of-range columns return SUCCESS without storing anything; a rejected value sets
         * mErrFlag, which never resets for this helper.
         */
        public BaseUtil.RET_STATUS putData(int col, String data) {
            // 値が入力範囲内か
            if (col >= 0 && col < mColMax) {
                // 値が空文字以外か
                if (data.isEmpty()) {
                    mErrFlag = true;
                    return BaseUtil.RET_STATUS.ERROR;
                }

                // 値がMAX未満の文字数か
                if (data.length() >= MAX_STR_LEN) {
                    mErrFlag = true;
                    return BaseUtil.RET_STATUS.ERROR;
                }
                // 列カラムに項目を登録する
                Set<String> items = mArrayItems.get(col);
                items.add(data);
            }

            return BaseUtil.RET_STATUS.SUCCESS;
        }

        /**
         * Spaces are one byte each in Android's default UTF-8, so the placeholder reserves exactly
         * 30,720 bytes of padding after its prefix.
         */
        public String getSelectOnChangeOptionDummy(int col, long offset) {
            // オフセット位置退避
            mItemsOffset.put(col, offset);
            // 指定の長さでダミーを作成
            char[] array = new char[MAX_BYTE_SIZE];
            Arrays.fill(array, ' ');
            return String.format(mScriptFormat, new String(array));
        }

        /**
         * Builds option elements in set order, each value HTML-escaped; an out-of-range column
         * yields the cell with no options beyond "All".
         */
        public String getSelectOnChangeOptionValues(int col) {
            StringBuilder option = new StringBuilder(MAX_BYTE_SIZE);
            if (col >= 0 && col < mColMax) {
                StringBuilder sbItem = new StringBuilder();
                int optionBytes = 0;
                // 登録されている項目のデータを文字列にする
                Set<String> items = mArrayItems.get(col);
                for (String selected: items) {
                    sbItem.setLength(0);
                    String encoded = TextUtils.htmlEncode(selected);
                    sbItem.append("<option value=\"").append(encoded).append("\">");
                    sbItem.append(encoded).append("</option>");
                    int strLen = sbItem.toString().getBytes().length;
                    // Doubling the length caps the options at 15,616 bytes ((30,720 + 512) / 2),
                    // counted as written, well inside the 30,720 reserved spaces. The first item
                    // that would cross the cap is dropped, along with every item after it.
                    if ((optionBytes + strLen) * 2 > (MAX_BYTE_SIZE + MARGIN_SIZE)) {
                        Log.w(TAG, "Warning!! reached the maximum length(" + (MAX_BYTE_SIZE + MARGIN_SIZE) + "). col=" + col);
                        break;
                    }
                    option.append(sbItem);
                    optionBytes += strLen;
                }
            }
            return String.format(SCRIPT_FORMAT, option.toString());
        }

        /**
         * Columns outside 0..mColMax-1 report 0, which writeEnd treats as nothing to overwrite.
         */
        public long getOffset(int col) {
            long offset = 0;

            if (col >= 0 && col < mColMax) {
                offset = mItemsOffset.get(col);
            }

            return offset;
        }

        public int size() {
            return mColMax;
        }

        public boolean getErrFlag() {
            return mErrFlag;
        }

    }
}
