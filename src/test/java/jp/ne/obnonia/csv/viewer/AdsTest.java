/*
 * Robolectric tests for the ads, review requests and analytics of both apps. They read the
 * behaviour from ShadowLog messages under the tags "AdView", "InterstitialAd" and
 * "MeasurementGAManager", and from the children of the main layout. startAndClose and answer drive
 * repeated viewer starts on one CSV file. Their expectations depend on start counts that the app
 * keeps across activity instances within one test.
 */
package jp.ne.obnonia.csv.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ne.obnonia.tools.AdmobLayout;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns only the message texts, in logging order, so tests can compare the whole call
	 * sequence with one List.of.
	 */
	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	/**
	 * The click only queues the dialog's handling on the main looper; idling runs it, so the
	 * started activity or the dismissal can then be seen.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * mainLayout's child count shows whether the release button and the banner were added.
	 */
	private static LinearLayout layout(Activity main) {
		return main.findViewById(R.id.mainLayout);
	}

	@Test
	public void csvViewerMainScreenAloneShowsTheBannerFollowingTheScreen() throws Exception {
		ActivityController<CsvViewerMainActivity> controller = Apps.launch(CsvViewerMainActivity.class);
		LinearLayout layout = layout(controller.get());
		// Started from the launcher, the csv.viewer main screen has five children: the release
		// button at index 3 and the AdmobLayout holding an AdView at index 4.
		assertEquals(5, layout.getChildCount());
		assertTrue(layout.getChildAt(3) instanceof Button);
		AdmobLayout admob = (AdmobLayout) layout.getChildAt(4);
		assertTrue(admob.getChildAt(0) instanceof AdView);
		// setup() already resumed once, so the expected log is loadAd, that resume, then pause,
		// resume, pause and destroy; stop adds no message.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("loadAd() unit=ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID", "resume()",
				"pause()", "resume()", "pause()", "destroy()"), log("AdView"));

		// Opening a folder by ACTION_VIEW, or launching the core app, gives only three children:
		// neither the button nor the banner is added.
		assertEquals(3, layout(Apps.view(CsvViewerMainActivity.class, tmp.getRoot()).get()).getChildCount());
		assertEquals(3, layout(Apps.launch(jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity.class).get()).getChildCount());
	}

	@Test
	public void releaseButtonOpensWhatsNewWithInstallationAndNotShowAds() {
		Activity main = Apps.launch(CsvViewerMainActivity.class).get();
		// Index 3 is the release button, as the first test checked.
		Button release = (Button) layout(main).getChildAt(3);
		release.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new", shadowOf(dialog).getTitle().toString());
		// The positive answer starts the market details URI of the csv.modify package.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=jp.ne.obnonia.csv.modify",
				shadowOf(main).getNextStartedActivity().getDataString());

		release.performClick();
		// After the negative answer the screen has one child fewer than the five at first launch,
		// and a fresh launch also has four, so the choice persists past this activity.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, layout(main).getChildCount());
		assertEquals(4, layout(Apps.launch(CsvViewerMainActivity.class).get()).getChildCount());
	}

	/** Starts a viewer of file and closes it; the review request it showed, or null. */
	private static DialogFragment startAndClose(Class<?> viewer, File file) {
		ActivityController<?> controller = Apps.view(viewer.asSubclass(Activity.class), file);
		Apps.load(controller.get());
		// "dialog" is the fragment tag under which the viewer shows its review request.
		DialogFragment review = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog");
		if (review != null) review.dismiss();
		// The interstitial is counted at close, so the activity is taken down through pause, stop
		// and destroy.
		controller.pause().stop().destroy();
		return review;
	}

	@Test
	public void everyThirdCsvViewerStartShowsAnInterstitialAtClose() throws Exception {
		File file = Apps.write(new File(tmp.getRoot(), "a.csv"), "a,b\n", "UTF-8");
		for (int start = 1; start <= 6; start++) {
			startAndClose(CsvViewerActivity.class, file);
			// Integer division gives the expected count: starts 1 and 2 give 0, start 3 gives 1,
			// start 6 gives 2, so one interstitial per third close.
			assertEquals(start / 3, log("InterstitialAd").size());
		}
		// A seventh start, in the core app's viewer, shows none, and the count stays at 2.
		startAndClose(jp.ne.obnonia.csv.viewer.core.CsvViewerActivity.class, file);
		assertEquals(2, log("InterstitialAd").size());
	}

	/** Starts the viewer starts times showing no review request, then answers the next one's. */
	private static Intent answer(Class<?> viewer, File file, int starts, int button) {
		// Every earlier start must close without a review request.
		for (int start = 1; start <= starts; start++) assertNull(startAndClose(viewer, file));
		ActivityController<?> controller = Apps.view(viewer.asSubclass(Activity.class), file);
		// Idling attaches the review dialog fragment; no load is needed to answer it.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment review = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog");
		press((AlertDialog) review.getDialog(), button);
		controller.pause().stop().destroy();
		// The intent that the answer started, or null when it started nothing.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Test
	public void fifthViewerStartAsksForAReviewLaterAsksAgainReviewAndNeverStop() throws Exception {
		File file = Apps.write(new File(tmp.getRoot(), "a.csv"), "a,b\n", "UTF-8");
		// Four quiet starts, then the fifth asks; the positive answer opens the market page of the
		// core package, and starts 6 to 10 never ask again.
		assertEquals("market://details?id=jp.ne.obnonia.csv.viewer.core",
				answer(Apps.VIEWER[1], file, 4, AlertDialog.BUTTON_POSITIVE).getDataString());
		for (int start = 6; start <= 10; start++) assertNull(startAndClose(Apps.VIEWER[1], file));

		// In the other viewer, the neutral answer starts nothing and asking comes back after four
		// more quiet starts; the negative answer also starts nothing and stops asking for starts
		// 11 to 15.
		assertNull(answer(Apps.VIEWER[0], file, 4, AlertDialog.BUTTON_NEUTRAL));
		assertNull(answer(Apps.VIEWER[0], file, 4, AlertDialog.BUTTON_NEGATIVE));
		for (int start = 11; start <= 15; start++) assertNull(startAndClose(Apps.VIEWER[0], file));
	}

	@Test
	public void analyticsLogsScreenHitsAndViewerMenuEvents() throws Exception {
		Apps.launch(CsvViewerMainActivity.class);
		Activity viewer = Apps.view(CsvViewerActivity.class,
				Apps.write(new File(tmp.getRoot(), "a.csv"), "a,b\n", "UTF-8")).get();
		Apps.load(viewer);
		// Each menu click must log one event whose middle field is the item's resource name.
		for (int menu : new int[] {R.id.menu_encode, R.id.menu_line_number, R.id.menu_header,
				R.id.menu_filter, R.id.menu_sort}) {
			shadowOf(viewer).clickMenuItem(menu);
		}
		// The two screen hits come first, in launch order, and every event ends with " / " and an
		// empty third field.
		assertEquals(List.of("screen: CsvViewerMainActivity", "screen: CsvViewerActivity",
				"event: option_menu / menu_encode / ", "event: option_menu / menu_line_number / ",
				"event: option_menu / menu_header / ", "event: option_menu / menu_filter / ",
				"event: option_menu / menu_sort / "), log("MeasurementGAManager"));
	}
}
