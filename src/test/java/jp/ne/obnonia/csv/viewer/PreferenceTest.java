/*
 * Checks the preference screens of both apps. The first six entries must be ListPreferences with
 * fixed keys whose entry values equal, in order, the enum names that the code parses, with
 * "Enable" and "Disabled" for the file filter; the seventh is a CsvPreference. It also checks how
 * summaries follow the chosen value. A new CSV opened in the core viewer must take its
 * line-number, filter, delimiter and encoding settings from these keys.
 */
package jp.ne.obnonia.csv.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jp.ne.obnonia.csv.viewer.core.CsvPreference;
import jp.ne.obnonia.csv.viewer.core.UtilCsv2Html;
import jp.ne.obnonia.tools.UtilCsv;
import jp.ne.obnonia.tools.UtilEncode;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
	/**
	 * Both apps' screens must have the same layout.
	 */
	private static final Class<?>[] SCREENS = {CsvPreferenceActivity.class,
			jp.ne.obnonia.csv.viewer.core.CsvPreferenceActivity.class};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * commit() writes at once, so a screen or viewer built next reads the value.
	 */
	private static void put(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(key, value).commit();
	}

	/**
	 * Converts enum constants and CharSequence entry values to plain strings so the arrays can be
	 * compared.
	 */
	private static String[] names(Object[] values) {
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) names[i] = values[i].toString();
		return names;
	}

	@Test
	public void screenListsEachSettingWithTheValuesTheCodeReads() {
		// assertArrayEquals compares order, so each list's entry values must follow its enum's
		// declaration order.
		Object[][] values = {{"Enable", "Disabled"}, UtilCsv.LINE_NUMBER_TYPE.values(),
				UtilCsv.HEADER_TYPE.values(), UtilCsv2Html.FILTER_TYPE.values(),
				UtilCsv.DELIMITER_TYPE.values(), UtilEncode.ENCODE_TYPE.values()};
		String[] keys = {"pref_file_filter_key", "pref_line_number_key", "pref_header_key",
				"pref_filter_key", "pref_delimiter_key", "pref_encode_key"};
		for (Class<?> screen : SCREENS) {
			PreferenceScreen prefs = ((PreferenceActivity) Robolectric
					.buildActivity(screen.asSubclass(PreferenceActivity.class)).setup().get()).getPreferenceScreen();
			// Seven entries: the six lists checked below and the CsvPreference at index 6.
			assertEquals(7, prefs.getPreferenceCount());
			for (int i = 0; i < keys.length; i++) {
				ListPreference list = (ListPreference) prefs.getPreference(i);
				assertEquals(keys[i], list.getKey());
				assertArrayEquals(names(values[i]), names(list.getEntryValues()));
			}
			assertTrue(prefs.getPreference(6) instanceof CsvPreference);
		}
	}

	@Test
	public void summaryShowsTheChosenEntryAndFollowsChangesWhileShown() {
		// Stored before the screen is built, so the summary shows it from the start.
		put("pref_header_key", "Absent");
		ActivityController<?> controller = Robolectric.buildActivity(CsvPreferenceActivity.class).setup();
		PreferenceActivity screen = (PreferenceActivity) controller.get();
		assertEquals("Absent", screen.findPreference("pref_header_key").getSummary().toString());
		// The file-filter list shows no summary.
		assertNull(screen.findPreference("pref_file_filter_key").getSummary());

		ListPreference delimiter = (ListPreference) screen.findPreference("pref_delimiter_key");
		// The stored value "semicolon" is shown by its entry text "Semicolon". After pause the
		// summary stops following changes, so "tab" leaves it unchanged.
		delimiter.setValue("semicolon");
		assertEquals("Semicolon", delimiter.getSummary().toString());
		controller.pause();
		delimiter.setValue("tab");
		assertEquals("Semicolon", delimiter.getSummary().toString());
	}

	@Test
	public void aNewCsvTakesItsSettingsFromHere() throws Exception {
		put("pref_line_number_key", "Disabled");
		put("pref_filter_key", "Input Text");
		put("pref_delimiter_key", "semicolon");
		put("pref_encode_key", "Shift_JIS");
		// Semicolons delimit here, so the comma in "1,5" stays inside one cell; the file is
		// Shift_JIS, matching the stored encoding.
		File file = Apps.write(new File(tmp.getRoot(), "s.csv"), "名前;値\n東京;1,5\n", "Shift_JIS");
		android.app.Activity viewer = Apps.view(jp.ne.obnonia.csv.viewer.core.CsvViewerActivity.class, file).get();
		Apps.load(viewer);
		String page = Apps.page(viewer);
		assertTrue(page.contains("<td>東京</td>\n<td>1,5</td>"));
		assertFalse(page.contains("No."));
		// Input Text mode gives one filter input per column: two here, where the line-number
		// column is turned off.
		assertEquals(2, Apps.count(page, "<input name=\"filter\""));
	}
}
