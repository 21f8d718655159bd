/*
 * Browses device folders and the entries of ZIP files in one list, and hands a chosen file to an
 * activity that the subclass picks. A subclass calls onCreateCommon after its layout is set and
 * passes resource ids by name; every view, row, icon and menu lookup goes through that map.
 * mCurrentDir is the single navigation state: clicks, the back key, the my-root menu and an
 * ACTION_VIEW start all change it. showList() then rebuilds mItems from it and refreshes the
 * adapter, and onResume does the same each time the screen returns.
 */
package jp.ne.obnonia.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * ファイルエクスプローラーの共通処理: lists a folder or a ZIP's entries and hands a file to the
 * activity that the subclass names for it.
 */
public abstract class BaseExplorerActivity extends Activity {
	private static final String TAG = "BaseExplorerActivity";
	private static final String PRE_KEY_MYROOT = "myroot";

	public enum EVENT_TYPE {
		ON_ITEM_CLICK,
		ON_ITEM_LONG_CLICK
	}

	/** One row of the list. */
	private static class Item {
		String name;
		File file;
		BaseUtil.FILE_TYPE type;
		long size;
		/**
		 * A time of 0 shows no date; the .. row uses this.
		 */
		long time;

		Item(String name, File file, BaseUtil.FILE_TYPE type, long size, long time) {
			this.name = name;
			this.file = file;
			this.type = type;
			this.size = size;
			this.time = time;
		}
	}

	/**
	 * This is a copy of the caller's map. A name missing from it gives null, which fails when
	 * unboxed to an int id.
	 */
	private Map<String, Integer> mResourceMap;
	private UtilPkgManager mPkgMgr;
	private UtilZip mZipHdl;
	/** The folder or ZIP shown. */
	private File mCurrentDir;
	private TextView mPathLabel;
	/**
	 * showList() clears and refills this list, then calls notifyDataSetChanged() on the adapter
	 * that wraps it.
	 */
	private final List<Item> mItems = new ArrayList<Item>();
	private ArrayAdapter<Item> mAdapter;

	protected abstract UtilPkgManager.MY_PKG_ENTRY getStartTargetPkgEntry(BaseUtil.FILE_TYPE fileType, EVENT_TYPE eventType);

	protected abstract Intent getPreferenceActivityIntent(UtilPkgManager pkgMgr);

	protected abstract boolean isHideFile(BaseUtil.FILE_TYPE fileType);

	/**
	 * onCreateCommon関数.
	 * @param resRid the ids of the views, the row layout, the icons and the menu, by name
	 */
	protected void onCreateCommon(Map<String, Integer> resRid, UtilPkgManager pkgMgr) {
		// Must run after the content view is set, because it looks views up. It must also run
		// before onResume, whose showList() needs the label, adapter and mCurrentDir set here.
		mResourceMap = new HashMap<String, Integer>(resRid);
		mPkgMgr = pkgMgr;
		mZipHdl = new UtilZip(this, TAG, BaseUtil.STORE_MODE.SD_CARD, TAG, null);
		mPathLabel = (TextView) findViewById(mResourceMap.get("pathLabel"));

		// Resource 0 is passed because getView inflates list_row itself, reusing convertView when
		// one is given.
		mAdapter = new ArrayAdapter<Item>(this, 0, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					row = getLayoutInflater().inflate(mResourceMap.get("list_row"), parent, false);
				}
				Item item = getItem(position);
				((ImageView) row.findViewById(mResourceMap.get("iconImage"))).setImageResource(getIconId(item.type));
				((TextView) row.findViewById(mResourceMap.get("fileName"))).setText(item.name);
				String size = "";
				// Folders, including the .. row, show no size.
				if (item.type != BaseUtil.FILE_TYPE.E_FOLDER) {
					size = Formatter.formatFileSize(getContext(), item.size);
				}
				((TextView) row.findViewById(mResourceMap.get("fileSize"))).setText(size);
				CharSequence time = (item.time == 0) ? "" : DateFormat.format("yyyy/MM/dd HH:mm", item.time);
				((TextView) row.findViewById(mResourceMap.get("fileTime"))).setText(time);
				return row;
			}
		};
		ListView listView = (ListView) findViewById(mResourceMap.get("fileNamesListView"));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position indexes mItems directly because the adapter shows that list in the
				// same order.
				openItem(mItems.get(position), EVENT_TYPE.ON_ITEM_CLICK);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no plain click follows it.
				openItem(mItems.get(position), EVENT_TYPE.ON_ITEM_LONG_CLICK);
				return true;
			}
		});

		// 表示中のフォルダをマイルートに設定
		findViewById(mResourceMap.get("btnMyrootSet")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved path may be a ZIP file; getMyRoot() then returns it and showList()
				// lists it as a ZIP.
				getPrefs().edit().putString(PRE_KEY_MYROOT, mCurrentDir.getPath()).apply();
				Toast.makeText(BaseExplorerActivity.this, getResString("myroot_saved") + "\n" + mCurrentDir.getPath(),
						Toast.LENGTH_SHORT).show();
			}
		});

		// ACTION_VIEWで起動された場合は指定のフォルダ・ZIPを表示
		Intent intent = getIntent();
		// The Uri's path becomes the start place whether it names a folder or a ZIP. Any other
		// start uses my root.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			mCurrentDir = new File(intent.getData().getPath());
		} else {
			mCurrentDir = getMyRoot();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 設定変更を反映するため再読み込み
		showList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(mResourceMap.get("explorer"), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids are compared after the map's Integers are unboxed. An item that matches no name is
		// still reported as handled.
		if (id == mResourceMap.get("menu_myroot")) {
			mCurrentDir = getMyRoot();
			showList();
		} else if (id == mResourceMap.get("menu_preferences")) {
			startActivity(getPreferenceActivityIntent(mPkgMgr));
		} else if (id == mResourceMap.get("menu_about_app")) {
			showAboutDialog();
		} else if (id == mResourceMap.get("menu_finish")) {
			finish();
		}
		return true;
	}

	/**
	 * 戻るキー: up to the parent folder while there is one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At a root with no parent, the key falls through to the default handling, which ends the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentDir.getParentFile() != null) {
			mCurrentDir = mCurrentDir.getParentFile();
			showList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private String getResString(String name) {
		return getString(BaseUtil.getStringIdentifier(this, name));
	}

	/**
	 * The saved "my root", else external storage.
	 */
	private File getMyRoot() {
		// A saved path that no longer exists falls back to external storage.
		String path = getPrefs().getString(PRE_KEY_MYROOT, null);
		if (path != null && new File(path).exists()) {
			return new File(path);
		}
		return Environment.getExternalStorageDirectory();
	}

	private boolean isZip(File file) {
		// This needs an existing regular file. So a folder named like x.zip lists as a folder, and
		// a path made from a ZIP entry is not treated as a ZIP.
		return file.isFile() && BaseUtil.FILE_TYPE.getFileType(file.getName()) == BaseUtil.FILE_TYPE.E_ZIP_FILE;
	}

	/**
	 * A folder's folders then files, or a ZIP's entries, after ".." to the parent.
	 */
	private void showList() {
		mItems.clear();
		File parent = mCurrentDir.getParentFile();
		if (parent != null) {
			// Every place except a root starts with .. to its parent; from inside a ZIP, that is
			// the folder holding it.
			mItems.add(new Item("..", parent, BaseUtil.FILE_TYPE.E_FOLDER, 0, 0));
		}
		if (isZip(mCurrentDir)) {
			// A null entry list leaves only the .. row.
			List<ZipEntry> entries = mZipHdl.getEntries(mCurrentDir.getPath());
			if (entries != null) {
				for (ZipEntry entry : entries) {
					BaseUtil.FILE_TYPE type = BaseUtil.FILE_TYPE.getFileType(entry.getName());
					// ZIP directory entries are dropped, so nested entries show their full inner
					// path as the name, for example data/a.csv.
					if (!entry.isDirectory() && !isHideFile(type)) {
						// The File joins the ZIP's path and the entry name. That path can't exist
						// on disk, since a file has no children, and it is what the opening
						// activity receives.
						mItems.add(new Item(entry.getName(), new File(mCurrentDir, entry.getName()), type,
								entry.getSize(), entry.getTime()));
					}
				}
			}
		} else {
			// listFiles() gives null for an unreadable folder, which then lists as empty.
			File[] files = mCurrentDir.listFiles();
			if (files == null) {
				files = new File[0];
			}
			// Folders come first, then names ignoring case; a folder zeta with files B.csv and
			// a.txt sorts as zeta, a.txt, B.csv.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File file : files) {
				BaseUtil.FILE_TYPE type = file.isDirectory() ? BaseUtil.FILE_TYPE.E_FOLDER
						: BaseUtil.FILE_TYPE.getFileType(file.getName());
				// フォルダは常に表示
				if (type == BaseUtil.FILE_TYPE.E_FOLDER || !isHideFile(type)) {
					mItems.add(new Item(file.getName(), file, type, file.length(), file.lastModified()));
				}
			}
		}
		mPathLabel.setText(mCurrentDir.getPath());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A folder or ZIP opens in place; a file starts the activity the subclass names for it.
	 */
	private void openItem(Item item, EVENT_TYPE eventType) {
		// The .. row has type E_FOLDER, so it lands here too, and both kinds of click navigate the
		// same way.
		if (item.type == BaseUtil.FILE_TYPE.E_FOLDER || isZip(item.file)) {
			mCurrentDir = item.file;
			showList();
			return;
		}
		// The event type lets the subclass pick a different activity for a long press.
		UtilPkgManager.MY_PKG_ENTRY entry = getStartTargetPkgEntry(item.type, eventType);
		if (entry != null) {
			try {
				// If nothing handles the intent, the error is logged and the same not-supported
				// toast as for a null entry is shown.
				startActivity(mPkgMgr.getStartActivityIntent(entry, Uri.fromFile(item.file), null));
				return;
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "openItem() Error!! e=" + e);
			}
		}
		Toast.makeText(this, getResString("not_supported_file"), Toast.LENGTH_SHORT).show();
	}

	private int getIconId(BaseUtil.FILE_TYPE type) {
		// E_UNKNOWN_FILE, and any type without its own case, gets the unknown icon.
		switch (type) {
		case E_FOLDER:
			return mResourceMap.get("ic_folder_48");
		case E_CSV_FILE:
			return mResourceMap.get("ic_csv_file_48");
		case E_HTML_FILE:
			return mResourceMap.get("ic_html_file_48");
		case E_TEXT_FILE:
			return mResourceMap.get("ic_text_file_48");
		case E_ZIP_FILE:
			return mResourceMap.get("ic_zip_file_48");
		default:
			return mResourceMap.get("ic_unknown_file_48");
		}
	}

	private void showAboutDialog() {
		String version = "";
		try {
			// If the package info can't be read, the dialog shows the label with an empty version.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "showAboutDialog() Error!! e=" + e);
		}
		new AlertDialog.Builder(this)
			.setTitle(getTitle())
			.setMessage(getResString("version") + " " + version)
			.setPositiveButton("OK", null)
			.show();
	}
}
