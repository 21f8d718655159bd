package jp.ne.obnonia.csv.viewer.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.UtilHtml;

/**
 * Default Sort Attribute Dialog.
 * 
 */
public class PreferenceSortDialog implements DialogInterface.OnClickListener
{
	private static final String TAG = "PreferenceSortDialog";

	/**
	 * State is static and shared by all instances, so only the most recently created dialog has
	 * consistent state. The OK callback reads these fields, not the instance.
	 */
	private static Map<String,UtilCsv2Html.SORT_ATTR> mHeaderMap = null;	// Header Map(key:Header Text, value:Sort Attr(Enum))

	private static List<Spinner> mSpinnerArray	= null;	// Array of Spinners between header attribute.
	private static boolean mBulkChecked			= false;
	private static IfsViewerActivity mIfsActivity	= null;

	/**
	 * Constructor
	 * <p>Block outside from new().
	 * @param context	Context
	 */
	private PreferenceSortDialog(Context context)
	{
		// Nop
	}

	/**
	 * Create Dialog.
	 * @param context			ALL of the mActivity states.
	 * @param ifsActivity		Ifs ScriptViewer's MainActivity.
	 * @param htmlHdl			UtilHtml handle(Extends Class UtilCsv2Html)
	 * @return AlertDialog		The created Dialog.(Fail is null)
	 */
	static public AlertDialog CreateDialog(Context context, IfsViewerActivity ifsActivity, UtilHtml htmlHdl)
	{
		AlertDialog retDialog = null;

		// Check Argument
		if (context == null || ifsActivity == null || htmlHdl == null)
		{
			Log.e(TAG, "CreateDialog() Error!! Something argument is null.");
			return retDialog;
		}

		// Layout Parameter(used sort attr Spinner)
		LinearLayout.LayoutParams llp_S = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_S.weight = 1f;
		LinearLayout.LayoutParams llp_M = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_M.weight = 2f;
		LinearLayout.LayoutParams llp_L = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_L.weight = 5f;

		// Reset on every CreateDialog call so leftovers from a previous dialog never reach the
		// activity.
		mBulkChecked		= false;
		// Starts empty rather than as a copy of the current header map. It only gains an entry
		// when a spinner reports a selection.
		mHeaderMap			= new HashMap<String,UtilCsv2Html.SORT_ATTR>();
		mSpinnerArray		= new ArrayList<Spinner>();
		mIfsActivity		= ifsActivity;

		// Create Basic Dialog
		UtilCsv2Html localHtmlHdl	= (UtilCsv2Html)htmlHdl;
		Map<String,UtilCsv2Html.SORT_ATTR> headerMap	= localHtmlHdl.getHeaderMap();		// Current Header Map
		String[] headerColumnArray	= localHtmlHdl.getHeaderColumnArray();	// Current Header Column Array
		PreferenceSortDialog impl	= new PreferenceSortDialog(context);

		// Spinner List
		UtilCsv2Html.SORT_ATTR[] sortAttrs	= UtilCsv2Html.SORT_ATTR.values();
		// Position i in every spinner shows the label of SORT_ATTR.values()[i], so spinner
		// positions follow enum declaration order.
		String[] items							= new String[sortAttrs.length];
		for ( int i=0; i < sortAttrs.length; i++ )
		{
			items[i] = getResourceString(context, sortAttrs[i]);
		}

		// Create Layout
		LinearLayout layout		= new LinearLayout(context);
		ScrollView view			= new ScrollView(context);
		LinearLayout baseLayout	= new LinearLayout(context);

		// Base Layout
		baseLayout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		view.addView(baseLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// Bulk set Spinner
		LinearLayout bulkSetLayout	= new LinearLayout(context);
		bulkSetLayout.setOrientation(LinearLayout.HORIZONTAL);	// LinearLayout
		bulkSetLayout.setBackgroundColor(Color.rgb(255, 255, 255));	// Background
		TextView bulkTv				= new TextView(context);	// display "Bulk"
		bulkTv.setText(context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_bulk")));
		bulkTv.setPadding(20, 0, 10, 0);
		bulkTv.setWidth(200);
		bulkTv.setGravity(android.view.Gravity.CENTER);
		bulkSetLayout.addView(bulkTv);
		CheckBox bulkCheckBox		= new CheckBox(context);
		bulkCheckBox.setChecked(false);
		// Set Listener
		bulkCheckBox.setOnClickListener( new CheckBox.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				CheckBox checkBox = (CheckBox) v;
				mBulkChecked = checkBox.isChecked();

				Log.i(TAG, "bulkCheckBox#onClick() mBulkChecked=" + mBulkChecked);
			}
		});
		bulkSetLayout.addView(bulkCheckBox);

		LinearLayout lineLayout	= new LinearLayout(context);
		lineLayout.setOrientation(LinearLayout.VERTICAL);
		lineLayout.addView(bulkSetLayout);
		// The 2-pixel bottom padding over a gray background draws a gray separator line under the
		// bulk row.
		lineLayout.setPadding(0, 0, 0, 2);
		lineLayout.setBackgroundColor(Color.GRAY);
		baseLayout.addView(lineLayout);

		// Get "No." column flag Parameter
		Map<String, Object> paramMap = mIfsActivity.getParam();
		// The param map must hold a Boolean under "lineNumber". A missing key throws
		// NullPointerException on unboxing.
		boolean lineNumber = (Boolean)paramMap.get(BaseCsvViewerActivity.PRE_KEY_LINE_NUMBER);

		// View Sort Attribute(Spinners)
		for ( String field : headerColumnArray )
		{
			// If added "No." Column, don't display "No." on attr change dialog.
			if ( lineNumber && field.equals("No.") )
			{
				continue;	// Skip this loop
			}

			// Layout
			LinearLayout subLayout	= new LinearLayout(context);
			subLayout.setOrientation(LinearLayout.HORIZONTAL);	// LinearLayout
			subLayout.setPadding(20, 0, 20, 0);

			// Header Column Name
			TextView tv	= new TextView(context);
			tv.setText(field);
			tv.setPadding(20, 0, 10, 0);
			tv.setWidth(200);
			tv.setGravity(android.view.Gravity.CENTER);
			subLayout.addView(tv, llp_M);

			// Sort Attribute(List of ATTR_TEXT, ATTR_NUM, ATTR_DATE)
			ArrayAdapter<String> adapter	= new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, items);	// Prepare Adapter
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	// Set Dropdown view
			Spinner spinner	= new Spinner(context);
			spinner.setAdapter(adapter);

			UtilCsv2Html.SORT_ATTR attr	= headerMap.get(field);	// Get Now Sort Attr
			// Columns with no current attribute start at position 0.
			spinner.setSelection((attr != null) ? UtilCsv2Html.SORT_ATTR.getIndex(attr.toString()) : 0 );
			// Set Listener
			spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						android.view.View view, int position, long id)
				{
					Spinner spinner = (Spinner) parent;
					String item	= (String)spinner.getSelectedItem();
					// The attribute is recovered from the displayed text, so the labels must stay
					// distinct from each other.
					UtilCsv2Html.SORT_ATTR attr	= getReverseSortAttr(context, item);

					// The bulk flag is read at selection time, so ticking the box only affects
					// later selections.
					if (mBulkChecked)
					{
						setBulkHeaderMap(attr);	// Bulk Change
					}
					else
					{
						// The prompt carries the column name for this spinner, so the map key
						// depends on setPrompt(field) below.
						String prompt = spinner.getPrompt().toString();
						mHeaderMap.put(prompt, attr);	// Set new sort Attr.
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Nothing Action
				}
			});
			spinner.setPadding(5, 0, 10, 0);
			spinner.setMinimumWidth(200);
			// Must stay equal to the header text, because the selection listener uses the prompt
			// as the key into mHeaderMap.
			spinner.setPrompt(field);	// Set PROMPT(field(:Header Column Name))
			// Only displayed columns are added, so a skipped "No." column is never touched by bulk
			// changes.
			mSpinnerArray.add(spinner);	// Add Spinner
			subLayout.addView(spinner, llp_M);
			baseLayout.addView(subLayout);
		}

		String title	= context.getString(BaseUtil.getStringIdentifier(context, "sort_preference"));
		retDialog	= new AlertDialog.Builder(context)
		.setTitle(title)
		.setView(layout)
		.setPositiveButton("OK", impl)
		.create();	// Success

		return retDialog;
	}

	// Callback(Button Action)
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Guards against a click arriving with no activity set.
		if ( mIfsActivity == null )
		{
			Log.e(TAG, "onClick() Error!! mIfsActivity is null.");
			return;
		}

		Map<String,Object> map = new HashMap<String,Object>();
		// Hands over the live static map, not a copy, containing only entries set through the
		// spinners.
		map.put(BaseCsvViewerActivity.PRE_KEY_HEADER_MAP, mHeaderMap);	// Set new Header Map

		mIfsActivity.setParam(map);	// Set Map to MainActivity
	}

	/**
	 * Get Resource String
	 * @param context			Context
	 * @param sortAttr			Sort Attribute
	 * @return String			Resource String
	 */
	static private String getResourceString(Context context, UtilCsv2Html.SORT_ATTR sortAttr)
	{
		String retString = null;

		switch ( sortAttr )
		{
		case ATTR_TEXT:
			retString =	context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_text"));
			break;
		case ATTR_NUM:
			retString =	context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_numeric"));
			break;
		case ATTR_DATE:
			retString =	context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_date"));
			break;
		case OFF:
		default:
			retString =	context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_off"));
			break;
		}

		return retString;
	}

	/**
	 * Get Reverse Sort Attribute
	 * @param context			Context
	 * @param resString			Resource String
	 * @return SORT_ATTR		Sort Attribute
	 */
	static private UtilCsv2Html.SORT_ATTR getReverseSortAttr(Context context, String resString)
	{
		UtilCsv2Html.SORT_ATTR retSortAttr		= null;

		// Compares against the localized label text. If two labels were identical, the earlier
		// branch would win.
		if ( context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_text")).equals(resString) )
		{
			retSortAttr = UtilCsv2Html.SORT_ATTR.ATTR_TEXT;
		}
		else if ( context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_numeric")).equals(resString) )
		{
			retSortAttr = UtilCsv2Html.SORT_ATTR.ATTR_NUM;
		}
		else if ( context.getString(BaseUtil.getStringIdentifier(context, "sort_attr_date")).equals(resString) )
		{
			retSortAttr = UtilCsv2Html.SORT_ATTR.ATTR_DATE;
		}
		else
		{
			// Any unrecognized text, including null, maps to OFF.
			retSortAttr = UtilCsv2Html.SORT_ATTR.OFF;
		}

		return retSortAttr;
	}

	/**
	 * Set New Header Map from Bulk Spinner
	 * @param sortAttr			Sort Attribute
	 */
	static private void setBulkHeaderMap(UtilCsv2Html.SORT_ATTR sortAttr)
	{
		int pos;
		if (sortAttr != null)
		{
			pos = UtilCsv2Html.SORT_ATTR.getIndex(sortAttr.toString());
		}
		else
		{
			// A null attribute moves the spinners to position 0 but is still stored as null in the
			// map.
			pos = 0;
		}
		// Change All Spinners
		for ( Spinner sp : mSpinnerArray )
		{
			// Each setSelection can fire that spinner's own listener, which may write to
			// mHeaderMap again.
			sp.setSelection(pos);
		}

		// Change All HeaderMap
		// Only headers already present in mHeaderMap are overwritten. No new keys are added here.
		for( Map.Entry<String,UtilCsv2Html.SORT_ATTR> set: mHeaderMap.entrySet() )
		{
			String header			= set.getKey();
			mHeaderMap.put(header, sortAttr);	// Put New Sort Attr
		}
	}
}
