/*
 * Shared helpers for the Robolectric tests. They build and set up activities with launcher or
 * ACTION_VIEW intents, and pump the main looper and the background work until a condition holds.
 * They also read the viewer's page from disk, write test files, pick items in list dialogs, count
 * substrings and dump the file list rows. MAIN and VIEWER pair by index, so index i names the main
 * screen and the viewer of one app.
 */
package jp.ne.obnonia.csv.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the apps' activities as the launcher and ACTION_VIEW do, and runs them. */
public class Apps {
	/**
	 * Index 0 is the csv.viewer app and index 1 the core app; tests rely on the same index meaning
	 * the same app in both arrays.
	 */
	public static final Class<?>[] MAIN = {CsvViewerMainActivity.class,
			jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class};
	public static final Class<?>[] VIEWER = {CsvViewerActivity.class,
			jp.ne.obnonia.csv.viewer.core.CsvViewerActivity.class};

	public static <T extends Activity> ActivityController<T> launch(Class<T> main) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() carries the activity through create, start and resume, so the returned
		// controller holds a visible activity.
		return Robolectric.buildActivity(main, intent).setup();
	}

	public static <T extends Activity> ActivityController<T> view(Class<T> activity, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main thread and the loading tasks until done, or 20 s. */
	public static void runUntil(BooleanSupplier done) {
		// At most 400 rounds of 50 ms of looper time plus 20 ms of real sleep. The sleep lets real
		// background threads progress; the looper time adds up to the 20 s in the comment.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the viewer until its next pass ends with the settings toast; the page loaded last. */
	public static String load(Activity viewer) {
		int toasts = ShadowToast.shownToastCount();
		// The toast count is taken before the wait, so toasts shown earlier never end it; a
		// finishing viewer ends it as well.
		runUntil(() -> viewer.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return shadowOf((WebView) viewer.findViewById(R.id.viewerWebView)).getLastLoadedUrl();
	}

	/** The page that the viewer loaded last. */
	public static String page(Activity viewer) throws IOException {
		String url = shadowOf((WebView) viewer.findViewById(R.id.viewerWebView)).getLastLoadedUrl();
		// The loaded URL is a file URI, so its path is read back from disk as UTF-8.
		return new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), StandardCharsets.UTF_8);
	}

	public static File write(File file, String text, String charset) throws IOException {
		// Encodes with the named charset, which lets tests write Shift_JIS files.
		Files.write(file.toPath(), text.getBytes(charset));
		return file;
	}

	/** Chooses item of the list dialog that menu opens, then OK. */
	public static void choose(Activity activity, int menu, int item) {
		shadowOf(activity).clickMenuItem(menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem only selects the item; the positive button applies it.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	public static int count(String text, String part) {
		// Pattern.quote makes the part literal, and the -1 limit keeps trailing empty strings, so
		// a match at the end counts: "a,b," split on "," gives ["a","b",""], hence 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	public static String rows(Activity main) {
		StringBuilder sb = new StringBuilder();
		ListView list = main.findViewById(R.id.fileNamesListView);
		// Each row view is built fresh from the adapter with no convert view. Name, size and time
		// are joined by tabs, one line per row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.fileName)).getText()).append('\t')
				.append(((TextView) row.findViewById(R.id.fileSize)).getText()).append('\t')
				.append(((TextView) row.findViewById(R.id.fileTime)).getText()).append('\n');
		}
		return sb.toString();
	}
}
