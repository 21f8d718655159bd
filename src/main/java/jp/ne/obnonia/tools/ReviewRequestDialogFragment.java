/*
 * Shows the review request and records the user's answer, keyed by the activity's class name,
 * through UtilPkgManager.setReviewRequestAnswer(). newInstance() keeps the store URL in the
 * arguments, where it survives the fragment being recreated.
 */
package jp.ne.obnonia.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * レビュー依頼ダイアログ: review opens the store page, later asks again some starts on, never
 * stops asking. UtilPkgManager.isShowReviewRequestDialog() reads the answer.
 */
public class ReviewRequestDialogFragment extends DialogFragment {
	private static final String KEY_URL = "url";

	public static ReviewRequestDialogFragment newInstance(String url) {
		ReviewRequestDialogFragment fragment = new ReviewRequestDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// This key matches UtilPkgManager's counters only when the name equals the class name of
		// the entry that manager was built with.
		final String activityName = activity.getClass().getName();
		return new AlertDialog.Builder(activity)
			.setTitle(getResString(activity, "review_request_title"))
			.setMessage(getResString(activity, "review_request_message"))
			.setPositiveButton(getResString(activity, "review"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores -1, which no start count from 1 upward equals, so
					// isShowReviewRequestDialog() stays false. The store opens after the answer is
					// saved.
					UtilPkgManager.setReviewRequestAnswer(activity, activityName, false);
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(getArguments().getString(KEY_URL))));
				}
			})
			.setNeutralButton(getResString(activity, "later"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores this activity's saved start count plus 5; for example, 7 becomes 12,
					// so the dialog is due again on the 12th start.
					UtilPkgManager.setReviewRequestAnswer(activity, activityName, true);
				}
			})
			.setNegativeButton(getResString(activity, "never"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the same -1 as the review button, but does not open the store.
					UtilPkgManager.setReviewRequestAnswer(activity, activityName, false);
				}
			})
			.create();
	}

	private static String getResString(Activity activity, String name) {
		return activity.getString(BaseUtil.getStringIdentifier(activity, name));
	}
}
