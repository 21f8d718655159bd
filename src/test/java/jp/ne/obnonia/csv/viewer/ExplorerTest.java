/*
 * Tests the file browser of both main screens on a temporary folder holding a subfolder, four
 * plain files and a ZIP with one entry. It checks listing order and row details, navigation, which
 * activity or toast each click gives, ZIP browsing, the file-filter setting and the my-root button
 * and menus. names() reduces Apps.rows to the first column, and click() finds a row by that name
 * and returns the intent it started.
 */
package jp.ne.obnonia.csv.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.ne.obnonia.tools.BaseUtil;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	/**
	 * The expected listing with no filter: "..", then folders, then files in name order.
	 */
	private static final String[] ALL = {"..", "sub", "a.csv", "b.txt", "c.html", "d.zip", "f.bin"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void folder() throws Exception {
		// A subfolder of the temporary root, so going up to its parent stays inside the temporary
		// tree.
		dir = tmp.newFolder("data");
		new File(dir, "sub").mkdir();
		// The files are created in reverse name order, so the sorted listing cannot come from
		// creation order.
		for (String name : new String[] {"f.bin", "c.html", "b.txt", "a.csv"}) {
			Apps.write(new File(dir, name), "x,y\n", "UTF-8");
		}
		// "d.zip" holds one entry, e.csv, which the ZIP test expects as the only row after "..".
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, "d.zip")))) {
			zos.putNextEntry(new ZipEntry("e.csv"));
			zos.write("k,v\n".getBytes("UTF-8"));
		}
	}

	/**
	 * commit() writes at once, so an activity built or resumed right after reads the new value;
	 * the values used are "Enable" and "Disabled".
	 */
	private static void setFileFilter(String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("pref_file_filter_key", value).commit();
	}

	private static String[] names(Activity main) {
		// The first tab-separated field of each row is the file name.
		String[] rows = Apps.rows(main).split("\n");
		String[] names = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			names[i] = rows[i].split("\t")[0];
		}
		return names;
	}

	private static String path(Activity main) {
		return ((TextView) main.findViewById(R.id.pathLabel)).getText().toString();
	}

	/** Clicks (or long-clicks) the row of name; the activity it started, or null. */
	private static Intent click(Activity main, String name, boolean longClick) {
		ListView list = main.findViewById(R.id.fileNamesListView);
		int position = java.util.Arrays.asList(names(main)).indexOf(name);
		if (longClick) {
			// The long-click listener is called directly with a null view, which the tested code
			// must accept.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		} else {
			list.performItemClick(null, position, 0);
		}
		// Takes the next started intent off the shadow's queue; null when the click only navigated
		// or showed a toast.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void listsFoldersThenFilesWithIconSizeTimeAndGoesUp() throws Exception {
		Activity main = Apps.view(CsvViewerMainActivity.class, dir).get();
		// ACTION_VIEW on a folder opens the browser there, and the path label shows that folder.
		assertEquals(dir.getPath(), path(main));
		assertArrayEquals(ALL, names(main));
		ListView list = main.findViewById(R.id.fileNamesListView);
		// Row 2 is a.csv: its content "x,y\n" is 4 bytes, so the size reads "4 B", and the time
		// must match yyyy/MM/dd HH:mm.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(R.drawable.ic_csv_file_48,
				shadowOf(((ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId());
		assertEquals("4 B", ((TextView) row.findViewById(R.id.fileSize)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.fileTime)).getText().toString()
				.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

		click(main, "sub", false);
		assertEquals(new File(dir, "sub").getPath(), path(main));
		click(main, "..", false);
		assertEquals(dir.getPath(), path(main));
		// Back in a folder goes up to its parent instead of finishing the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(dir.getParent(), path(main));
	}

	@Test
	public void fileTypeComesFromTheEndOfTheNameInAnyCase() {
		// The type comes from the last extension in any letter case: ".CSV" is CSV, ".htm" is
		// HTML, "a.csv.txt" is text, and "csv" without a dot is unknown.
		assertEquals(BaseUtil.FILE_TYPE.E_CSV_FILE, BaseUtil.FILE_TYPE.getFileType("A.CSV"));
		assertEquals(BaseUtil.FILE_TYPE.E_HTML_FILE, BaseUtil.FILE_TYPE.getFileType("index.htm"));
		assertEquals(BaseUtil.FILE_TYPE.E_TEXT_FILE, BaseUtil.FILE_TYPE.getFileType("a.csv.txt"));
		assertEquals(BaseUtil.FILE_TYPE.E_UNKNOWN_FILE, BaseUtil.FILE_TYPE.getFileType("csv"));
	}

	@Test
	public void clicksStartTheViewerTextOrHtmlViewerOrToast() throws Exception {
		// The filter is turned off so the .txt, .html and .bin rows are listed and can be clicked.
		setFileFilter("Disabled");
		for (int i = 0; i < Apps.MAIN.length; i++) {
			Activity main = Apps.view(Apps.MAIN[i].asSubclass(Activity.class), dir).get();
			// A click on a CSV in app i starts VIEWER[i] with the file URI; a long click instead
			// starts a text/plain view.
			Intent viewer = click(main, "a.csv", false);
			assertEquals(Apps.VIEWER[i].getName(), viewer.getComponent().getClassName());
			assertEquals(Uri.fromFile(new File(dir, "a.csv")), viewer.getData());
			assertEquals("text/plain", click(main, "a.csv", true).getType());
			// HTML goes to an outside ACTION_VIEW handler as text/html, or as text/plain on a long
			// click.
			Intent html = click(main, "c.html", false);
			assertEquals(Intent.ACTION_VIEW, html.getAction());
			assertEquals("text/html", html.getType());
			assertEquals("text/plain", click(main, "c.html", true).getType());
			assertEquals("text/plain", click(main, "b.txt", false).getType());
			// An unsupported file starts nothing and shows the not_supported_file toast.
			assertNull(click(main, "f.bin", false));
			assertEquals(main.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void zipListsItsEntriesAndAnEntryOpensInTheViewer() throws Exception {
		Activity main = Apps.view(jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class, dir).get();
		// Clicking a ZIP lists its entries under "..". An entry click passes the path
		// "<folder>/d.zip/e.csv", the combined form that UtilZip splits.
		click(main, "d.zip", false);
		assertArrayEquals(new String[] {"..", "e.csv"}, names(main));
		Intent viewer = click(main, "e.csv", false);
		assertEquals(new File(dir, "d.zip/e.csv").getPath(), viewer.getData().getPath());

		// Opening the ZIP itself by ACTION_VIEW lists its entries too.
		Activity zip = Apps.view(CsvViewerMainActivity.class, new File(dir, "d.zip")).get();
		assertArrayEquals(new String[] {"..", "e.csv"}, names(zip));
	}

	@Test
	public void fileFilterSettingHidesAllButCsvAndZipAndIsReadOnReturn() throws Exception {
		String[] filtered = {"..", "sub", "a.csv", "d.zip"};
		// With no stored setting the core app hides all but folders, CSV and ZIP files, while the
		// csv.viewer app lists every file.
		ActivityController<?> core = Apps.view(jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class, dir);
		assertArrayEquals(filtered, names(core.get()));
		ActivityController<?> csv = Apps.view(CsvViewerMainActivity.class, dir);
		assertArrayEquals(ALL, names(csv.get()));

		setFileFilter("Disabled");
		// Each screen rereads the setting when it resumes, so a pause and resume is enough to
		// apply a change.
		core.pause().resume();
		assertArrayEquals(ALL, names(core.get()));
		setFileFilter("Enable");
		csv.pause().resume();
		assertArrayEquals(filtered, names(csv.get()));
	}

	@Test
	public void myRootButtonAndMenus() throws Exception {
		Activity main = Apps.view(jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class, dir).get();
		// btnMyrootSet stores the current folder as my root, and a later launcher start opens in
		// it.
		main.findViewById(R.id.btnMyrootSet).performClick();
		main = Apps.launch(jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class).get();
		assertEquals(dir.getPath(), path(main));
		click(main, "sub", false);
		// menu_myroot jumps back from the subfolder to the stored root.
		shadowOf(main).clickMenuItem(R.id.menu_myroot);
		assertEquals(dir.getPath(), path(main));

		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		// Each app opens its own preference activity class.
		assertEquals(jp.ne.obnonia.csv.viewer.core.CsvPreferenceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_about_app);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about dialog shows the app title and its version text.
		assertEquals("CSV Viewer Core", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
		shadowOf(main).clickMenuItem(R.id.menu_finish);
		assertTrue(main.isFinishing());

		Activity csv = Apps.launch(CsvViewerMainActivity.class).get();
		shadowOf(csv).clickMenuItem(R.id.menu_preferences);
		assertEquals(CsvPreferenceActivity.class.getName(),
				shadowOf(csv).getNextStartedActivity().getComponent().getClassName());
	}
}
