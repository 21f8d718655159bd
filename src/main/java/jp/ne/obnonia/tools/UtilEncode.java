package jp.ne.obnonia.tools;

import android.content.Context;

/***********************************************************************
 *
 *  Utility 文字コードクラス
 *
 */
public class UtilEncode {

	/**
	 * 文字コード区分. toString() is the Java charset name.
	 */
	public enum ENCODE_TYPE {
		UTF8("UTF-8"),
		SJIS("Shift_JIS"),
		EUC_JP("EUC-JP"),
		ISO_2022_JP("ISO-2022-JP");

		private String mField;

		private ENCODE_TYPE(String field) {
			mField = field;
		}

		@Override
		public String toString() {
			return mField;
		}

		/**
		 * Returns null for a name that matches no constant.
		 */
		public static ENCODE_TYPE getEnum(String value) {
			for (ENCODE_TYPE s : values()) {
				if (s.mField.equals(value)) {
					return s;
				}
			}
			return null;
		}
	}

	public UtilEncode(Context context) {
	}

	public String[] getArray() {
		ENCODE_TYPE[] types = ENCODE_TYPE.values();
		String[] list = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			list[i] = types[i].toString();
		}
		return list;
	}

	/**
	 * A name with no match gives 0, the default encode.
	 */
	public int getIndex(String value) {
		ENCODE_TYPE type = ENCODE_TYPE.getEnum(value);
		return (type == null) ? 0 : type.ordinal();
	}

	public String getString(int index) {
		return ENCODE_TYPE.values()[index].toString();
	}

	public String getDefaultEncode() {
		return ENCODE_TYPE.UTF8.toString();
	}

	public boolean isValid(String value) {
		return ENCODE_TYPE.getEnum(value) != null;
	}
}
