/*
 * Preference subclass that only adds the two-argument constructor used when it is inflated from
 * XML.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class CsvPreference extends Preference {

	public CsvPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
