/*
 * Tests the viewers of both apps. They turn a CSV into an HTML table shown in a WebView, first a
 * shorter preload page and then complete.html, with a progress dialog that can cancel the load.
 * The tests cover the encoding, line-number, header, filter and sort menus, the warnings for
 * missing headers and large data, per-file settings, ZIP entries, CSV writing and lifecycle
 * events. Most tests open a file with open(), change a setting, wait with Apps.load and read the
 * page with Apps.page. One test runs the generated page in a headless browser.
 */
package jp.ne.obnonia.csv.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.ne.obnonia.csv.viewer.core.BaseCsvViewerActivity;
import jp.ne.obnonia.csv.viewer.core.UtilCsv2Html;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.UtilCsv;
import jp.ne.obnonia.tools.UtilEncode;
import jp.ne.obnonia.tools.UtilFile;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Test CSVs are written as UTF-8 in the temporary root.
	 */
	private File csv(String name, String text) throws Exception {
		return Apps.write(new File(tmp.getRoot(), name), text, "UTF-8");
	}

	/** h1,h2 then rows r1,1 ... r30,30 */
	private File rows30() throws Exception {
		// 31 lines: the header h1,h2 and rows r1,1 to r30,30.
		StringBuilder sb = new StringBuilder("h1,h2\n");
		for (int i = 1; i <= 30; i++) {
			sb.append("r").append(i).append(',').append(i).append('\n');
		}
		return csv("rows.csv", sb.toString());
	}

	/**
	 * Returns after the first load has finished, so the page is ready to read.
	 */
	private Activity open(Class<?> viewer, File file) {
		Activity activity = Apps.view(viewer.asSubclass(Activity.class), file).get();
		Apps.load(activity);
		return activity;
	}

	/** the spinners of a dialog's view, in order */
	private static List<View> views(View view, Class<?> type, List<View> found) {
		// Depth-first pre-order search, so matching views come back in layout order; used for both
		// spinners and checkboxes.
		if (type.isInstance(view)) found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	@Test
	public void opensCsvAsTablePreloadFirstThenAllRows() throws Exception {
		// A quoted comma and a quoted line break must stay inside one cell each, followed by 30
		// rows of x,y; the page counts 31 rows.
		File file = csv("a.csv", "name,note\n\"q,1\",\"two\nlines\"\n" + "x,y\n".repeat(30));
		for (Class<?> viewer : Apps.VIEWER) {
			Activity activity = Apps.view(viewer.asSubclass(Activity.class), file).get();
			// The progress dialog is up as soon as the viewer starts and must be closed once the
			// load ends.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			String url = Apps.load(activity);
			assertTrue(url, url.endsWith("/complete.html"));
			String page = Apps.page(activity);
			assertEquals(31, Apps.count(page, "<tr class="));
			// The embedded line break becomes <br>, and the quoted comma stays in the cell.
			assertTrue(page.contains("<td>q,1</td>\n<td>two<br>lines</td>"));
			String preload = new String(java.nio.file.Files.readAllBytes(
					new File(activity.getFilesDir(), "preload.html").toPath()), "UTF-8");
			// The preload page holds fewer rows than the complete page.
			assertEquals(19, Apps.count(preload, "<tr class="));
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Total number of lines : 31"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// paused and resumed while the first pass still runs: no second pass starts beside it
		List<Runnable> queued = new ArrayList<>();
		// The executor only collects tasks, so the count shows that pause and resume queue no
		// second load; the single task is run afterwards with the normal executor back.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<Activity> controller = Apps.view(Apps.VIEWER[1].asSubclass(Activity.class), file);
		controller.pause().resume();
		assertEquals(1, queued.size());
		ShadowPausedAsyncTask.overrideExecutor(null);
		queued.get(0).run();
		assertTrue(Apps.load(controller.get()).endsWith("/complete.html"));
	}

	@Test
	public void progressDialogCancelsTheLoad() throws Exception {
		Activity activity = Apps.view(Apps.VIEWER[1].asSubclass(Activity.class), rows30()).get();
		// Cancelling the progress dialog stops the load and shows the cancel_load_file toast.
		ShadowDialog.getLatestDialog().cancel();
		Apps.runUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(activity.getString(R.string.cancel_load_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encodingMenuReadsShiftJis() throws Exception {
		File file = Apps.write(new File(tmp.getRoot(), "sjis.csv"), "都市,人口\n東京,14\n", "Shift_JIS");
		Activity activity = open(Apps.VIEWER[0], file);
		// The default encoding does not show the Shift_JIS text; item 1 of the encoding list reads
		// it.
		assertFalse(Apps.page(activity).contains("東京"));
		Apps.choose(activity, R.id.menu_encode, 1);
		Apps.load(activity);
		assertTrue(Apps.page(activity).contains("<td>東京</td>"));
	}

	@Test
	public void lineNumberMenuRemovesAndAddsNoColumn() throws Exception {
		Activity activity = open(Apps.VIEWER[1], rows30());
		assertTrue(Apps.page(activity).contains(">No.</th>"));
		// Item 1 removes the No. column, item 0 brings it back, numbered up to 30.
		Apps.choose(activity, R.id.menu_line_number, 1);
		Apps.load(activity);
		assertFalse(Apps.page(activity).contains("No."));
		Apps.choose(activity, R.id.menu_line_number, 0);
		Apps.load(activity);
		assertTrue(Apps.page(activity).contains("<td class=\"number\">30</td>"));
	}

	@Test
	public void headerMenuAbsentThenPresentAtRowTwo() throws Exception {
		Activity activity = open(Apps.VIEWER[0], rows30());
		// Item 1 marks the file as having no header, so no thead is written.
		Apps.choose(activity, R.id.menu_header, 1);
		Apps.load(activity);
		assertFalse(Apps.page(activity).contains("<thead>"));

		shadowOf(activity).clickMenuItem(R.id.menu_header);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(0);
		// Item 0 opens a second dialog whose spinner picks the header row; selection 1 makes the
		// second line, r1,1, the header and leaves h1,h2 out of the page.
		AlertDialog offset = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = (Spinner) views(shadowOf(offset).getView(), Spinner.class, new ArrayList<>()).get(0);
		spinner.setSelection(1);
		// Idling delivers the spinner's selection to its listener before OK reads it.
		shadowOf(Looper.getMainLooper()).idle();
		offset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The inner dialog is confirmed first, then the outer list.
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Apps.load(activity);
		String page = Apps.page(activity);
		assertTrue(page.contains(">r1</th>"));
		assertFalse(page.contains("h1"));
	}

	@Test
	public void filterMenuSelectItemAndInputText() throws Exception {
		Activity activity = open(Apps.VIEWER[1], rows30());
		// Item 1 gives select-list filters with one option per value and the table-autofilter
		// class; item 2 gives text inputs.
		Apps.choose(activity, R.id.menu_filter, 1);
		Apps.load(activity);
		String page = Apps.page(activity);
		assertTrue(page.contains("<option value=\"r17\">r17</option>"));
		assertTrue(page.contains("table-autofilter"));
		Apps.choose(activity, R.id.menu_filter, 2);
		Apps.load(activity);
		// Three inputs here, where the No. column is shown by default, against two when it is
		// turned off.
		assertEquals(3, Apps.count(Apps.page(activity), "<input name=\"filter\""));

		// options of long Japanese values fill more bytes than characters: the rows after stay
		StringBuilder text = new StringBuilder("h1,h2\n");
		// 250 rows, each second value 24 "あ" (72 UTF-8 bytes) plus a number; every row must still
		// be in the page.
		for (int i = 1000; i < 1250; i++) text.append(i).append(',').append("あ".repeat(24)).append(i).append('\n');
		Activity japanese = open(Apps.VIEWER[1], csv("japanese.csv", text.toString()));
		Apps.choose(japanese, R.id.menu_filter, 1);
		Apps.load(japanese);
		page = Apps.page(japanese);
		assertEquals(250, Apps.count(page, "<tr class="));
		assertTrue(page.contains("<option value=\"1000\">1000</option>"));
	}

	/** Sort menu, Enable, then attribute pos on the given column's spinner (or all, in bulk). */
	private void sort(Activity activity, int column, int pos, boolean bulk) {
		// Item 1 of the sort list enables sorting and opens the per-column attribute dialog.
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(1);
		AlertDialog attrs = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idle();
		if (bulk) {
			// The first checkbox applies one spinner choice to every column.
			views(shadowOf(attrs).getView(), CheckBox.class, new ArrayList<>()).get(0).performClick();
		}
		((Spinner) views(shadowOf(attrs).getView(), Spinner.class, new ArrayList<>()).get(column)).setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		attrs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Apps.load(activity);
	}

	@Test
	public void sortMenuSetsColumnAttributesOneByOneAndInBulk() throws Exception {
		Activity activity = open(Apps.VIEWER[0], rows30());
		// Choice 2 on h2 makes it numeric-sortable, while h1 keeps only its filter class; then
		// choice 3 in bulk makes both headings date-sortable, hence 2.
		sort(activity, 1, 2, false);
		String page = Apps.page(activity);
		assertTrue(page.contains("class=\"example table-autosort\""));
		assertTrue(page.contains("<th class=\"filterable\" style=\"cursor:pointer\">h1</th>"));
		assertTrue(page.contains("table-sortable:numeric\" style=\"cursor:pointer\">h2</th>"));
		sort(activity, 0, 3, true);
		assertEquals(2, Apps.count(Apps.page(activity), "table-sortable:date"));

		// A header map given to setHeaderMap must come back from getHeaderMap with the changed
		// attribute.
		UtilCsv2Html html = new UtilCsv2Html(activity, "test", "edited", false);
		Map<String, UtilCsv2Html.SORT_ATTR> map = html.getHeaderMap();
		map.put("h1", UtilCsv2Html.SORT_ATTR.ATTR_NUM);
		html.setHeaderMap(map);
		assertEquals(UtilCsv2Html.SORT_ATTR.ATTR_NUM, html.getHeaderMap().get("h1"));
	}

	/** Clicks the h2 heading twice, scrolls, filters h1 on r17; the page then shows what it saw. */
	private static final String PAGE_SCRIPT = "<script>window.addEventListener('load', function () {"
			+ "var t = document.getElementById('table01'), out = [];"
			+ "function shown() { var r = t.tBodies[0].rows, v = [];"
			+ " for (var i = 0; i < r.length; i++) if (r[i].style.display != 'none') v.push(r[i].cells[1].textContent);"
			+ " return v.slice(0, 3).join(' ') + ' (' + v.length + ')'; }"
			+ "var h2 = t.tHead.rows[0].cells[2]; h2.click(); out.push(shown()); h2.click(); out.push(shown());"
			+ "var box = document.getElementById('div1'); box.scrollTop = 200; box.dispatchEvent(new Event('scroll'));"
			+ "out.push(t.tHead.rows[0].cells[1].style.top);"
			+ "var s = t.tHead.rows[1].cells[1].querySelector('select'); s.value = 'r17';"
			+ "s.dispatchEvent(new Event('change')); out.push(shown());"
			+ "var p = document.createElement('pre'); p.id = 'result'; p.textContent = out.join('|');"
			+ "document.body.appendChild(p); });</script>";

	@Test
	public void pageSortsFiltersAndKeepsItsHeadingInViewInABrowser() throws Exception {
		StringBuilder text = new StringBuilder("h1,h2\n");
		// Sixty rows, so numeric and text order of h2 differ and the box can scroll.
		for (int i = 1; i <= 60; i++) text.append("r").append(i).append(',').append(i).append('\n');
		Activity activity = open(Apps.VIEWER[1], csv("rows60.csv", text.toString()));
		// A select filter and a numeric sort on h2 are both applied before the page is taken.
		Apps.choose(activity, R.id.menu_filter, 1);
		Apps.load(activity);
		sort(activity, 1, 2, false);

		File dir = tmp.newFolder("page");
		// The page's scripts and styles sit beside it in the files folder, so all of them are
		// copied next to the edited page.
		for (File f : activity.getFilesDir().listFiles()) {
			java.nio.file.Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		File page = new File(dir, "complete.html");
		// The test script goes before </head> and registers a load handler that records what the
		// page shows.
		Apps.write(page, Apps.page(activity).replace("</head>", PAGE_SCRIPT + "</head>"), "UTF-8");
		// Runs the chromium command headless and prints the DOM after the page has loaded; the
		// test needs that command on the PATH.
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
				"--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + tmp.newFolder("profile"), "--allow-file-access-from-files",
				"--dump-dom", page.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String dom = new String(chromium.getInputStream().readAllBytes(), "UTF-8");
		chromium.waitFor();
		// The first h2 click sorts ascending (r1 r2 r3) and the second descending (r60 r59 r58);
		// scrolling 200 px moves the heading to top 200px; filtering h1 on r17 leaves one row.
		assertTrue(dom, dom.contains("<pre id=\"result\">r1 r2 r3 (60)|r60 r59 r58 (60)|200px|r17 (1)</pre>"));
	}

	@Test
	public void filterAndSortWarnWithoutHeaderOrOverOneMiB() throws Exception {
		Activity activity = open(Apps.VIEWER[1], rows30());
		// Without a header, the filter and sort menus show warning toasts instead of their
		// dialogs.
		Apps.choose(activity, R.id.menu_header, 1);
		Apps.load(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_filter);
		assertEquals(activity.getString(R.string.warning_need_header_of_filter), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		assertEquals(activity.getString(R.string.warning_need_header_of_sort), ShadowToast.getTextOfLatestToast());

		String row = "0123456789,0123456789,0123456789,0123456789,0123456789\n";
		// Each row is 55 characters, so 1048576 / 55 + 1 = 19066 rows give 1048630 bytes, just
		// over 1 MiB.
		Activity large = open(Apps.VIEWER[1], csv("large.csv", row.repeat(1048576 / row.length() + 1)));
		shadowOf(large).clickMenuItem(R.id.menu_filter);
		assertEquals(large.getString(R.string.warning_filter_data_over), ShadowToast.getTextOfLatestToast());
		shadowOf(large).clickMenuItem(R.id.menu_sort);
		assertEquals(large.getString(R.string.warning_sort_data_over), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOfAFileComeBackWhenItIsOpenedAgain() throws Exception {
		File file = rows30();
		Activity first = open(Apps.VIEWER[0], file);
		Apps.choose(first, R.id.menu_line_number, 1);
		Apps.load(first);
		// The viewer is finished after the change, so reopening shows whether the setting was kept
		// for this file.
		first.finish();
		Activity again = open(Apps.VIEWER[0], file);
		assertFalse(Apps.page(again).contains("No."));
		// A different file still opens without the viewer finishing.
		assertTrue(open(Apps.VIEWER[0], csv("other.csv", "a,b\n1,2\n")).isFinishing() == false);
	}

	@Test
	public void zipEntryIsExtractedAndShownAndAMissingFileEndsTheViewer() throws Exception {
		File zip = new File(tmp.getRoot(), "d.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("dir/e.csv"));
			zos.write("k,v\nzipped,1\n".getBytes("UTF-8"));
		}
		// The entry is named through the ZIP as "<zip>/dir/e.csv"; the title shows only the
		// entry's file name.
		Activity activity = open(Apps.VIEWER[1], new File(zip, "dir/e.csv"));
		assertTrue(Apps.page(activity).contains("<td>zipped</td>"));
		assertEquals("e.csv", activity.getTitle());

		// A missing entry in an existing ZIP and a missing plain file both end the viewer with the
		// can_not_be_opened_file toast.
		for (File path : new File[] {new File(zip, "none.csv"), new File(tmp.getRoot(), "none.csv")}) {
			Activity missing = Apps.view(Apps.VIEWER[1].asSubclass(Activity.class), path).get();
			assertTrue(missing.isFinishing());
			assertEquals(missing.getString(R.string.can_not_be_opened_file), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void csvIsWrittenInItsEncodingAndAFullDiskIsAnError() throws Exception {
		Activity activity = open(Apps.VIEWER[1], rows30());
		File file = new File(tmp.getRoot(), "out.csv");
		UtilCsv csv = new UtilCsv(activity, "test", BaseUtil.STORE_MODE.SD_CARD, "out");
		csv.setEncodeType(UtilEncode.ENCODE_TYPE.SJIS);
		csv.open(file.getPath(), BaseUtil.IO_MODE.WRITE, true);
		// Written in Shift_JIS, one comma-joined line ending in LF.
		assertEquals(BaseUtil.RET_STATUS.SUCCESS, csv.write(Arrays.asList("都市", "東京")));
		assertEquals("都市,東京\n", new String(java.nio.file.Files.readAllBytes(file.toPath()), "Shift_JIS"));

		UtilCsv full = new UtilCsv(activity, "test", BaseUtil.STORE_MODE.SD_CARD, "full");
		// On Linux /dev/full opens, but every write fails for lack of space, so writeAll must
		// return ERROR.
		full.open("/dev/full", BaseUtil.IO_MODE.WRITE, true);
		assertEquals(BaseUtil.RET_STATUS.ERROR,
				full.writeAll(Arrays.asList(Arrays.asList("a", "b")), UtilFile.LINE_BREAK_TYPE.LF, null));
	}

	@Test
	public void rotationReloadsBackLeavesOutOfMemoryEnds() throws Exception {
		Activity activity = open(Apps.VIEWER[0], rows30());
		WebView web = activity.findViewById(R.id.viewerWebView);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		// Flips the orientation, whichever it is now, so the change is real.
		config.orientation = (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(config);
		// 600 ms of looper time lets the posted reload run, and exactly one reload must happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, shadowOf(web).getReloadInvocations());

		((BaseCsvViewerActivity) activity).onNotifyOutOfMemory();
		// Idling runs the posted toast and finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.out_of_memory), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		Activity other = open(Apps.VIEWER[1], rows30());
		// A full back press, down then up, finishes the viewer.
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}
}
