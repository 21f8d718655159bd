/*
 * Builds the dialog where the user picks which row, 1 to 10, holds the CSV header, and stores that
 * choice in the viewer's parameters when OK is pressed. CreateDialog saves the activity in a
 * static field and puts a spinner inside a scroll view. The spinner's listener writes the chosen
 * number to the static mHeaderOffset, and onClick, on a separate listener instance, reads both
 * static fields. Because that state is static, the most recent CreateDialog call decides which
 * activity receives the value.
 */
package jp.ne.obnonia.csv.viewer.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.UtilCsv;

public class PreferenceHeaderDialog implements android.content.DialogInterface.OnClickListener
{
	private static final String TAG = "PreferenceHeaderDialog";

	private static IfsViewerActivity mIfsActivity = null;
	/**
	 * Last number chosen in the spinner; it stays 0 until a selection event arrives.
	 */
	private static int mHeaderOffset;

	/**
	 * Private, so instances come only from CreateDialog, where one serves as the OK button
	 * listener.
	 */
	private PreferenceHeaderDialog(Context context) {
    }

	/*
	 * Dialogを生成して返す
	 */
	public static AlertDialog CreateDialog(Context context, IfsViewerActivity ifsActivity, int headerOffset) {
		AlertDialog alertDialog = null;

		// Returns null when either argument is null, so callers have to check before showing the
		// dialog.
		if (context == null || ifsActivity == null){
			Log.e(TAG, "CreateDialog() Error!! Something argument is null.");
			return alertDialog;
		}
		mIfsActivity = ifsActivity;

		// OKボタン押下時のリスナー生成
		PreferenceHeaderDialog onClickListener = new PreferenceHeaderDialog(context);

		// ヘッダのオフセット行数を表示するためのフォーム生成
		int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

		int [] headerOffsetItems = {1,2,3,4,5,6,7,8,9,10};
		String [] headAttrOffsetArray = new String[headerOffsetItems.length];
		for(int i=0; i< headerOffsetItems.length; i++){
			headAttrOffsetArray[i] = Integer.toString(headerOffsetItems[i]);
		}

		LinearLayout tableLayout = new LinearLayout( context );
		ScrollView headerDialogScroll = new ScrollView( context );
		LinearLayout simpleEditLayout = new LinearLayout( context );
		simpleEditLayout.setOrientation( LinearLayout.VERTICAL );
		tableLayout.addView( headerDialogScroll, MATCH, MATCH );
		headerDialogScroll.addView( simpleEditLayout, MATCH, MATCH );

		LinearLayout layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.HORIZONTAL );
		layout.setGravity( Gravity.CENTER );

		// ヘッダ行のオフセット値をDropDown入力とする
		ArrayAdapter<String> dropDownAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,headAttrOffsetArray);
		dropDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner dropDownSp = new Spinner(context);
		dropDownSp.setAdapter(dropDownAdapter);
		// Maps the offset to a zero-based index: offset 3 selects index 2, which shows "3", and
		// anything above 10 selects the last item.
		dropDownSp.setSelection(headerOffset>headAttrOffsetArray.length?headAttrOffsetArray.length-1:headerOffset-1);
		dropDownSp.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String selectOffset = (String)parent.getSelectedItem();
				// Every item is a string built from headerOffsetItems, so parseInt always receives
				// a plain number.
				mHeaderOffset = Integer.parseInt(selectOffset);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		dropDownSp.setPrompt(context.getString(BaseUtil.getStringIdentifier(context, "header_attr_offset")));
		layout.addView( dropDownSp );
		simpleEditLayout.addView( layout );

		String title = context.getString(BaseUtil.getStringIdentifier(context, "header_preference"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		alertDialog = builder.setTitle(title)
				.setView(tableLayout)
				.setPositiveButton("OK", onClickListener)
				.create();

		return alertDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(null == mIfsActivity){
			Log.e(TAG, "onClick() Error!! mIfsActivity is null.");
			return;
		}

		// OK押下でヘッダ列のオフセット値を登録する
		Map<String, Object> valueTbl = new HashMap<String, Object>();
		// The one-entry map carries only the header offset to setParam.
		valueTbl.put(UtilCsv.PRE_KEY_HEADER_OFFSET, mHeaderOffset);
		mIfsActivity.setParam(valueTbl);
	}
}
