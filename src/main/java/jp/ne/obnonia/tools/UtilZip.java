/*
 * Lists and extracts the entries of ZIP archives with java.util.zip. getEntries reads an archive's
 * whole entry table. generateSingleFile takes a combined "<archive>.zip/<entry>" path and splits
 * it at the last ".zip/", matched in any letter case. It then copies one non-directory entry into
 * the folder given by getMyAccessDirectory(), checking the async task passed to the constructor
 * for cancellation between buffers. Failures are logged under mTAG and return null rather than
 * throwing.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/***********************************************************************
 *
 *  Utility ZIPファイルクラス
 *
 */
public class UtilZip extends BaseUtil {
	/**
	 * Searched for in the lowercased path. Its trailing slash separates the archive from the
	 * entry, so "/sd/d.zip/dir/e.csv" gives archive "/sd/d.zip" and entry "dir/e.csv".
	 */
	private static final String ZIP_SEPARATOR = ".zip/";

	/**
	 * May be null, in which case extraction is never cancelled.
	 */
	private IfsAsyncTask mIfsAsyncTask;

	public UtilZip(Context context, String tag, STORE_MODE mode, String key, IfsAsyncTask ifs) {
		super(tag, context, new ContextWrapper(context), key, false);
		mIfsAsyncTask = ifs;
	}

	/**
	 * The entries of an archive, null when it can't be read.
	 */
	public List<ZipEntry> getEntries(String archivePath) {
		// An archive with no entries returns this list empty, so null from this method always
		// means the archive could not be opened or read.
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		// try-with-resources closes the archive on success and on error; the collected ZipEntry
		// objects are only metadata and stay usable afterwards.
		try (ZipFile zip = new ZipFile(archivePath)) {
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				entries.add(e.nextElement());
			}
		} catch (IOException e) {
			Log.e(mTAG, "getEntries() Error!! path=" + archivePath + " e=" + e);
			return null;
		}
		return entries;
	}

	/**
	 * Extracts the entry that a path "<archive>.zip/<entry>" names into the working folder.
	 * @return the extracted file, null when there is no such archive or entry.
	 */
	public File generateSingleFile(String path) {
		// lastIndexOf picks the last marker, so "a.zip/b.zip/c.csv" splits into archive
		// "a.zip/b.zip" and entry "c.csv". The index found in the lowercased copy is applied to
		// the original path.
		int index = path.toLowerCase().lastIndexOf(ZIP_SEPARATOR);
		if (index < 0) {
			Log.e(mTAG, "generateSingleFile() Error!! not a zip entry. path=" + path);
			return null;
		}
		// Adding the separator length minus one keeps ".zip" but drops the slash: for
		// "/x/d.zip/e.csv" the index is 2 and the substring ends at 7, giving "/x/d.zip".
		String archivePath = path.substring(0, index + ZIP_SEPARATOR.length() - 1);
		String entryName = path.substring(index + ZIP_SEPARATOR.length());

		try (ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			// A directory entry has no content to copy, so it is treated like a missing entry.
			if (entry == null || entry.isDirectory()) {
				Log.e(mTAG, "generateSingleFile() Error!! no entry. path=" + path);
				return null;
			}
			// The output folder must exist before FileOutputStream can create the file in it.
			if (makeMyAccessDirectory() != RET_STATUS.SUCCESS) {
				return null;
			}
			// Only the last name component is kept, so "dir/e.csv" becomes "e.csv" in the working
			// folder, and an earlier file with that name is overwritten.
			File outFile = new File(getMyAccessDirectory(), new File(entryName).getName());
			byte[] buffer = new byte[8192];
			try (InputStream is = zip.getInputStream(entry);
				 FileOutputStream os = new FileOutputStream(outFile)) {
				int len;
				// read returns -1 at the end of the entry, which ends the loop.
				while ((len = is.read(buffer)) > 0) {
					// 中断指示があれば展開を止める
					if (mIfsAsyncTask != null && mIfsAsyncTask.isCancelled()) {
						// Cancellation is reported as null, like a missing entry; both streams are
						// still closed by the enclosing try blocks.
						return null;
					}
					os.write(buffer, 0, len);
				}
			}
			return outFile;
		} catch (IOException e) {
			// Covers failures to open the archive as well as read or write errors during the copy.
			Log.e(mTAG, "generateSingleFile() Error!! path=" + path + " e=" + e);
			return null;
		}
	}
}
