/*
 * Keeps the sticker package and user image lists for bound activities, refreshes the package
 * catalogue from a remote order list, and downloads and unpacks package zips into the app's
 * external files folder. onCreate opens the database and creates the two adapters, which the
 * activities reach through MyServiceBinder. checkPackages may run CheckPackagesTask, which writes
 * package and sticker rows and then calls fillPackages to reload the adapter. A MSG_CODE_DOWNLOAD
 * start command or buttonhandler starts DownloadFilesTask with a list position, so fillPackages
 * must have filled the adapter first. Its onPostExecute starts UnZipTask, which stores the final
 * state in the adapter and database and broadcasts ACTION_REFRESH.
 */
package com.pelnebex.stickertag.util;

import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.custom.CustomListAdapter;
import com.pelnebex.stickertag.model.DataResponse;
import com.pelnebex.stickertag.model.Package;
import com.synovia.apptracker.SynoviaAppTrackerTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleIntentService extends IntentService {

	// these represent the events (vars)
	private int statusCode;
	/**
	 * Message codes read from the PARAM_IN_MSG extra: PLAY only logs, STOP broadcasts and stops
	 * the service, and DOWNLOAD fetches the package at the "position" extra.
	 */
	public static final int MSG_CODE_PLAY = 1;
	public static final int MSG_CODE_STOP = 2;
	public static final int MSG_CODE_DOWNLOAD = 3;

	/**
	 * Extra key holding one of the MSG_CODE values; a missing extra reads as 0, which matches no
	 * case.
	 */
	public static final String PARAM_IN_MSG = "imsg";
	public static final String PARAM_OUT_MSG = "omsg";
	/**
	 * Broadcast action sent with RESPONSE 2 after a STOP and after every unzip, whether it
	 * succeeded or failed.
	 */
	public static final String ACTION_REFRESH = "com.pelnebex.stickertag.ACTION_REFRESH";

	/**
	 * Opened in onCreate and closed in onDestroy; the tasks and the fill methods all share this
	 * one connection.
	 */
	private DbAdapter mDbHelper;
	// SharedPreferences for "timestamp" "last modified" and more stuff
	private SharedPreferences prefs = null;
	/**
	 * When true, checkPackagesService refreshes even if the stored timestamp equals today's.
	 */
	public boolean forceDownload = false;

	/**
	 * Created once in onCreate, handed to bound activities by the binder, and set to null in
	 * onDestroy; download tasks use positions in mAdapterPackages as indices.
	 */
	private CustomListAdapter mAdapterImages;
	private CustomListAdapter mAdapterPackages;
	// values for download progress
	static int CHUNKS = 100; // Number of chunks into which you want to split
								// the full download
	static int PERCENT_DIVIDER = 100 / CHUNKS;

	public static final String TAG = "SimpleIntentService";

	/**
	 * Built in checkPackagesService with the caller's context and dismissed in
	 * CheckPackagesTask.onPostExecute.
	 */
	private ProgressDialog dialog;

	public SimpleIntentService() {
		super("SimpleIntentService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.i(TAG, "Received start id " + startId + ": " + intent);
		Integer MSG_CODE = 0;
		if (intent != null)
			MSG_CODE = intent.getIntExtra(PARAM_IN_MSG, 0);

		Intent backcall = new Intent();

		switch (MSG_CODE) {
		case MSG_CODE_PLAY:
			MyLog.v(TAG, "PLAY");
			break;
		case MSG_CODE_STOP:
			statusCode = 2;
			MyLog.v(TAG, "STOP");
			backcall.putExtra("RESPONSE", 2);
			backcall.setAction(ACTION_REFRESH);
			sendBroadcast(backcall);
			// The broadcast goes out before the service stops, so receivers learn of the stop.
			this.stopSelf();
			break;
		case MSG_CODE_DOWNLOAD:
			MyLog.v(TAG, "DOWNLOAD");
			// Defaults to 0 when the extra is absent, so a bare DOWNLOAD request targets the first
			// package.
			Integer position = intent.getIntExtra("position", 0);
			Package what = (Package) mAdapterPackages.getItem(position);
			// check if we are already downloading "this" package before
			// downloading it...
			if (what.state == CustomListAdapter.PACKAGE_STATE_READY) {
				if (position >= 0) {
					// The four arguments match paths[0..3] in doInBackground: the URL (base plus
					// zip filename), the position as text, the zip filename, and the package id,
					// which becomes the unzip folder.
					new DownloadFilesTask()
							.execute("http://www.packages-host.example/api/2.0/packages/"
									+ mAdapterPackages.mItems.get(position).files,
									position.toString(),
									mAdapterPackages.mItems.get(position).files,
									mAdapterPackages.mItems.get(position).id);
					// sending stats
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("packageName",
							mAdapterPackages.mItems.get(position).id);
					// Records the download under the package id, sent to both trackers by
					// TrackingHelper.
					TrackingHelper.trackEvent(
							SynoviaAppTrackerTracker.getTracker(getApplicationContext(), 261),
							TrackingHelper.KEY_INT_EVENT_DOWNLOADPACKAGE,
							parameters);
				}
			} else {
				// Any state other than READY means the package is already downloading, unzipping
				// or downloaded.
				MyLog.e(TAG, "Say NO to duplicate downloads!");
			}
			break;
		}
		statusCode = MSG_CODE;
		return START_STICKY;
	}

	private void updateTitleTask() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.v(TAG, "onCreateINIT");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The helper is opened before the adapters are created, so fill calls made through the
		// binder have a working database.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		// The null checks keep existing adapters if onCreate runs again on the same instance.
		if (mAdapterImages == null)
			mAdapterImages = new CustomListAdapter(this);
		if (mAdapterPackages == null)
			mAdapterPackages = new CustomListAdapter(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.v(TAG, "onDestroy");
		// mDbHelper is null only if onCreate never reached its assignment.
		if (mDbHelper != null) {
			mDbHelper.close();
		}

		mAdapterImages = null;
		mAdapterPackages = null;
	}

	/**
	 * Downloads a package zip and reports the download progress
	 */
	private class DownloadFilesTask extends
			AsyncTask<String, Integer, Bundle> {

		/**
		 * Returns null on an early failure, after resetting the item to READY; otherwise returns a
		 * Bundle with lenght, position, filename and safename for onPostExecute.
		 */
		@Override
		protected Bundle doInBackground(String... paths) {
			URL url = null;
			try {
				url = new URL(paths[0]);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			Integer position = Integer.parseInt(paths[1]);
			// The item is marked DOWNLOADING before any check, which is why each early return puts
			// it back to READY.
			mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_DOWNLOADING);
			String filename = paths[2];
			File baseDir = getExternalFilesDir(null);
			// Both the zip name and the unzip folder name must resolve inside the external files
			// folder; for example "../x.zip" is rejected.
			if (!isInsideFolder(baseDir, filename)
					|| !isInsideFolder(baseDir, paths[3])) {
				MyLog.w(TAG, "Skipping package outside files dir: " + filename);
				mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_READY);
				return null;
			}
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// this will be useful to to display download percentage might be
			// -1: server did not report the length
			int lenght = con.getContentLength();

			// A length of -1 means the server sent no size, and onPostExecute then skips the size
			// check.
			Bundle output = new Bundle();
			output.putInt("lenght", lenght);

			InputStream is = null;
			try {
				is = (InputStream) url.getContent();
			} catch (IOException e) {
				e.printStackTrace();
				MyLog.w(TAG, "not-connected");
				mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_READY);
				con.disconnect();
				return null;
			}
			// The zip is written straight under the external files folder, replacing any file of
			// the same name.
			File f = new File(baseDir, filename);
			OutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
			} catch (IOException e) {
				MyLog.e("ExternalStorage", "Error writing " + f);
				mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_READY);
				IOUtils.closeQuietly(is);
				con.disconnect();
				return null;
			}

			byte[] buffer = new byte[2048];

			int bufferLength = 0; // used to store a temporary size of the
			// buffer
			long total = 0;

			if (is != null) {
				// now, read through the input buffer and write the contents to
				// the file
				try {
					// Each chunk adds to total for the percentage; for example 512000 of 1024000
					// bytes gives 512000 * 100 / 1024000 = 50. Progress is published only when the
					// length is known.
					while ((bufferLength = is.read(buffer)) != -1) {
						// add the data in the buffer to the file in the file
						// output stream (the file on the sd card)

						total += bufferLength;
						// report the progress in publishProgress and specify
						// explicitly
						// which progress should be updated (in our case we
						// only have one)
						// (total * 100/lenght) returns the percentage
						if (lenght > 0)
							publishProgress((int) (total * 100 / lenght), position);
						try {
							// A failed write is logged and the loop goes on; the shorter file then
							// fails the length check in onPostExecute.
							fos.write(buffer, 0, bufferLength);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null)
				try {
					// cover case if sdcard full or not ready (storage issue?)
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			IOUtils.closeQuietly(is);
			con.disconnect();
			// Position and names are added only on the success path, so onPostExecute can rely on
			// them when the result is not null.
			output.putInt("position", position);
			output.putString("filename", filename);
			output.putString("safename", paths[3]);
			return output;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Integer percent = progress[0];
			mAdapterPackages.updateItemState(progress[1], CustomListAdapter.PACKAGE_STATE_DOWNLOADING);
			// only update the item when its shown percentage changes
			percent = percent * PERCENT_DIVIDER;
			Package temp = mAdapterPackages.mItems.get(progress[1]);
			if (temp.progress != percent) {
				mAdapterPackages.updateItemPercent(progress[1], percent);
			}
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// A null result means doInBackground stopped early and already reset the state, so
			// only the notconnected toast is shown.
			if (result != null) {
				int position = result.getInt("position");
				String filename = result.getString("filename");
				String safename = result.getString("safename"); // separate
																// folder for
																// packages
				// final zip file
				File file = new File(getExternalFilesDir(null) + "/" + filename);
				// If the file is missing, the item stays in the DOWNLOADING state with no message.
				if (file.exists()) {
					// 1 check if complete file (when its length is known) and then unzip file...
					if (result.getInt("lenght") < 0 || file.length() == result.getInt("lenght")) {
						// A complete download switches the item to UNZIPPING with percent 0 before
						// extraction starts.
						MyLog.v(TAG, "download onPostExecute filename:"
								+ filename);
						// successful downloaded so update the boolean var
						mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_UNZIPPING);
						mAdapterPackages.updateItemPercent(position, 0);
						mAdapterPackages.notifyDataSetChanged();
						// unzip
						String inputZip = getExternalFilesDir(null) + "/"
								+ filename;
						MyLog.v(TAG, "input zip:" + inputZip);
						String outputPath = getExternalFilesDir(null) + "/"
								+ safename;
						// create output directory is not exists
						File f = new File(outputPath);
						// The package gets its own folder, named after its id, next to the zip.
						f.mkdirs();
						MyLog.v(TAG, "output path:" + outputPath);
						Bundle data = new Bundle();
						data.putString("inputZip", inputZip);
						data.putString("outputPath", outputPath);
						data.putString("safename", safename);
						data.putInt("position", position);
						// The bundle carries the zip path, the target folder, the id used for the
						// database update, and the list position.
						UnZipTask unzip = new UnZipTask();
						unzip.execute(data);
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.connectionfailed),
								Toast.LENGTH_SHORT).show();
						// A size mismatch lets the user retry by putting the item back to READY.
						mAdapterPackages.updateItemState(position, CustomListAdapter.PACKAGE_STATE_READY);
						mAdapterPackages.notifyDataSetChanged();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.notconnected),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Compares canonical paths so that "..", "." and symbolic links are resolved first. The
	 * trailing separator check makes the folder itself and look-alike siblings fail: with base
	 * /a/files, "p.zip" gives /a/files/p.zip (true), while "" gives /a/files and "../files2" gives
	 * /a/files2 (both false). A null name or an IOException returns false.
	 */
	private static boolean isInsideFolder(File base, String name) {
		if (name == null) {
			return false;
		}
		try {
			String basePath = (base != null ? base : new File(""))
					.getCanonicalPath();
			File target = base != null ? new File(base, name) : new File(name);
			return target.getCanonicalPath().startsWith(
					basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * filePath is set in doInBackground and read in onPostExecute to delete the zip.
	 */
	private class UnZipTask extends AsyncTask<Bundle, Void, Bundle> {
		String filePath;

		@Override
		protected Bundle doInBackground(Bundle... params) {
			// unzip
			Bundle inputBundle = params[0];
			filePath = inputBundle.getString("inputZip");
			String destinationPath = inputBundle.getString("outputPath");

			File archive = new File(filePath);
			ZipFile zipfile = null;
			try {
				// Any exception, including the RuntimeException from createDir, ends extraction
				// and sets "failed"; entries already written stay on disk.
				zipfile = new ZipFile(archive);
				for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					unzipEntry(zipfile, entry, destinationPath);
				}
			} catch (Exception e) {
				MyLog.e(TAG, "Error while extracting file " + archive);
				inputBundle.putBoolean("failed", true);
			}
			IOUtils.closeQuietly(zipfile);
			return inputBundle;
		}

		/**
		 * Runs whether or not extraction failed: it sets READY (with a toast) or DOWNLOADED in
		 * both the adapter and the database, deletes the zip, and broadcasts ACTION_REFRESH.
		 */
		@Override
		protected void onPostExecute(Bundle result) {
			// unzip done
			Integer position = result.getInt("position");
			String safename = result.getString("safename");
			// a failed extraction leaves the package not downloaded
			int state = result.getBoolean("failed") ? CustomListAdapter.PACKAGE_STATE_READY : CustomListAdapter.PACKAGE_STATE_DOWNLOADED;
			if (state == CustomListAdapter.PACKAGE_STATE_READY)
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.connectionfailed),
						Toast.LENGTH_SHORT).show();
			mAdapterPackages.updateItemState(position, state);
			mDbHelper.updatePackageState(safename, state);
			mAdapterPackages.notifyDataSetChanged();
			// remove .zip file
			File fz = new File(filePath);
			fz.delete();
			Intent backcall = new Intent();
			backcall.putExtra("RESPONSE", 2);
			backcall.setAction(ACTION_REFRESH);
			sendBroadcast(backcall);

		}

		/**
		 * Entries whose name resolves outside outputDir are skipped; for example "../x.png" is
		 * ignored and extraction goes on.
		 */
		private void unzipEntry(ZipFile zipfile, ZipEntry entry,
				String outputDir) throws IOException {

			// skip entries that would end up outside the output directory
			File target = new File(outputDir, entry.getName());
			if (!target.getCanonicalPath().startsWith(
					new File(outputDir).getCanonicalPath() + File.separator)) {
				MyLog.w(TAG, "Skipping entry outside output dir: " + entry);
				return;
			}

			// Directory entries only create folders; they are not copied as files.
			if (entry.isDirectory()) {
				createDir(new File(outputDir, entry.getName()));
				return;
			}

			File outputFile = new File(outputDir, entry.getName());
			// Archives may list a file before its folder, so missing parent folders are created
			// here.
			if (!outputFile.getParentFile().exists()) {
				createDir(outputFile.getParentFile());
			}

			MyLog.v(TAG, "Extracting: " + entry);
			BufferedInputStream inputStream = new BufferedInputStream(
					zipfile.getInputStream(entry));
			BufferedOutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(outputFile));
			// Both streams are closed even if the copy throws; the exception still goes to
			// doInBackground.
			try {
				IOUtils.copy(inputStream, outputStream);
			} finally {
				outputStream.close();
				inputStream.close();
			}
		}

		/**
		 * An existing folder returns at once; if mkdirs fails, the RuntimeException aborts the
		 * whole archive.
		 */
		private void createDir(File dir) {
			if (dir.exists()) {
				return;
			}
			MyLog.v(TAG, "Creating dir " + dir.getName());
			if (!dir.mkdirs())
				throw new RuntimeException("Can not create dir " + dir);
		}
	}

	/**
	 * success and packagesJSONcheck carry the background results to onPostExecute, because
	 * doInBackground always returns null.
	 */
	private class CheckPackagesTask extends AsyncTask<String, Integer, Bundle> {
		private boolean success = false;
		private DataResponse packagesJSONcheck = null;

		@Override
		protected Bundle doInBackground(String... paths) {
			// in case we need to download the packages data again
			MyLog.v(TAG, "Downloading PACKAGES ORDER");
			// The stored Last-Modified value makes the order download conditional.
			String lastLastModified = prefs.getString("packageslastmodified",
					"never-modified");
			// check if packages order file has been updated
			packagesJSONcheck = Download.DownloadTextOnlyIfModified("http://www.packages-host.example/api/2.0/order.txt", lastLastModified);

			// if the order is already downloaded then there is no success
			// message but also check "packagesJSONcheck.responseCode == 200"
			if (packagesJSONcheck != null
					&& packagesJSONcheck.content != null
					&& packagesJSONcheck.content.length() > 0) {
				// Only a non-empty body counts as success; each line is one package code.
				success = true;
				// extract each folder name from the newline separated list
				String[] packages = packagesJSONcheck.content.split("\\n");

				// Each code gets its own JSON request, and the code is appended to the packages
				// URL.
				for (String packageCode : packages) {
					MyLog.v(TAG, "processing " + packageCode);
					// get package info (json file)
					String packageJSON = Download.DownloadText("http://www.packages-host.example/api/2.0/packages/" + packageCode);
					JSONObject jo;
					try {
						// All keys are read before any database write, so a missing key throws
						// JSONException, which is logged, and only that package is skipped.
						jo = new JSONObject(packageJSON);

						JSONArray files = jo.getJSONArray("files");
						JSONArray icons = jo.getJSONArray("icons");
						String filename = jo.getString("filename"); // zip
						String name = jo.getString("name"); // title
						String safename = jo.getString("safename"); // id
						int size = jo.getInt("size");
						String sizeFormatted = jo.getString("sizeFormatted");
						String styles = jo.getJSONArray("styles").toString();
						int date = jo.getInt("date");
						// After the package row is written, its old stickers are cleared before
						// the new ones go in, so repeated refreshes do not pile up duplicates.
						mDbHelper.createPackageItem(safename, name, filename,
								size, sizeFormatted, date, styles);

						// remove the package's old stickers before inserting
						// them again
						mDbHelper.clearStickers(safename);
						// insert all the files
						mDbHelper.mDb.beginTransaction();

						// Files and icons are stored as separate sticker types, all inside one
						// transaction.
						for (int ii = 0; ii < files.length(); ii++) {
							mDbHelper.createStickerItem(files.getString(ii),
									safename, DbAdapter.TYPE_FILE);
						}
						for (int ii = 0; ii < icons.length(); ii++) {
							mDbHelper.createStickerItem(icons.getString(ii),
									safename, DbAdapter.TYPE_ICON);
						}
						mDbHelper.mDb.setTransactionSuccessful();
						mDbHelper.mDb.endTransaction();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// do not update or show any controllers / loaders until you finish
			// writing the database
			// disabling waiting/progress dialog
			dialog.dismiss();
			MyLog.v("reponse:", "=" + (packagesJSONcheck != null ? packagesJSONcheck.responseCode : 0));
			// cover case 304 " not modified"
			int responseCode = 0;
			if (packagesJSONcheck != null)
				responseCode = packagesJSONcheck.responseCode;
			// On success or HTTP 200, today's date and the server's Last-Modified are saved and
			// the adapter is reloaded. Otherwise nothing is saved and the adapter is not refilled
			// here.
			if (success || responseCode == HttpURLConnection.HTTP_OK) {
				// save the timestamp for the packages
				SharedPreferences.Editor ed = prefs.edit();
				SimpleDateFormat formatter = new SimpleDateFormat(
						getString(R.string.date_format));
				String currentTimestamp = formatter.format(new Date());
				ed.putString("packagestimestamp", currentTimestamp);
				// save the packages file "last modified"
				ed.putString("packageslastmodified",
						packagesJSONcheck.lastModified);
				if (ed.commit()) {
					MyLog.v("SAVE PREFERENCES", "OK");
				}
				// reset the success flag
				success = false;
				fillPackages();
			}
		}
	}

	/**
	 * Copies every package row into the adapter, mapping columns title, safename, filename, style
	 * and status onto Package fields. With no rows the adapter is left unchanged, not cleared.
	 */
	private void fillPackages() {
		MyLog.v(TAG, "fillPackages");
		// get all packages
		Cursor temp = mDbHelper.fetchAllPackages();
		if (temp.moveToFirst()) {
			mAdapterPackages.clearItems();
			while (!temp.isAfterLast()) {
				Package tempItem = new Package();
				MyLog.v(TAG, "Adding package to adapter..." + temp.getString(temp.getColumnIndexOrThrow("title")));
				tempItem.title = temp.getString(temp.getColumnIndexOrThrow("title"));
				tempItem.id = temp.getString(temp.getColumnIndexOrThrow("safename"));
				tempItem.files = temp.getString(temp.getColumnIndexOrThrow("filename"));
				tempItem.type = CustomListAdapter.ITEM_TYPE_PACKAGE;
				tempItem.style = temp.getString(temp.getColumnIndexOrThrow("style"));
				tempItem.state = temp.getInt(temp.getColumnIndexOrThrow("status"));
				mAdapterPackages.addItem(tempItem);
				temp.moveToNext();
			}
			mAdapterPackages.notifyDataSetChanged();
		}
		temp.close();
	}

	/**
	 * Loads user images the same way, with the row _id as id and "UsersImage #" plus the id as
	 * title.
	 */
	private void fillImagesService() {
		MyLog.v(TAG, "fillImages");
		// get all images
		Cursor temp = mDbHelper.fetchAllImages();
		if (temp.moveToFirst()) {
			mAdapterImages.clearItems();
			while (!temp.isAfterLast()) {
				Package tempItem = new Package();
				Integer id = temp.getInt(temp.getColumnIndexOrThrow("_id"));
				tempItem.id = id.toString();
				tempItem.title = "UsersImage #" + id;
				MyLog.v(TAG, "Adding image to adapter..." + id);
				tempItem.state = temp.getInt(temp.getColumnIndexOrThrow("status"));
				tempItem.type = CustomListAdapter.ITEM_TYPE_IMAGE;
				tempItem.thumb = temp.getString(temp.getColumnIndexOrThrow("thumb"));
				tempItem.progress = (int) Math.round(Math.random() * 100000);
				mAdapterImages.addItem(tempItem);
				temp.moveToNext();
			}
			mAdapterImages.notifyDataSetChanged();
		}
		temp.close();
	}

	/**
	 * Refreshes when the stored date differs from today's (the default "000" always differs), when
	 * forced, or when the packages table is empty. This gives at most one automatic refresh per
	 * day. c is used only to show the progress dialog.
	 */
	private void checkPackagesService(Context c) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				getString(R.string.date_format));
		String currentTimestamp = formatter.format(new Date());
		String storedTimestamp = prefs.getString("packagestimestamp", "000");
		if (!storedTimestamp.equals(currentTimestamp) || forceDownload
				|| mDbHelper.getDataCount("packages") <= 0) {
			// setup the dialog
			dialog = new ProgressDialog(c);
			dialog.setMessage(getString(R.string.wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();
			new CheckPackagesTask().execute();
		} else {
			MyLog.v(TAG, "NO NEED TO UPDATE PACKAGES ORDER");
			// Without a refresh, the adapter is filled from the database only if it is still
			// empty.
			if (mAdapterPackages.getCount() == 0)
				fillPackages();
		}
	}

	/*
	 * Binder handed to bound activities, giving them the service status,
	 * the adapters and the package/image loading calls.
	 */
	public class MyServiceBinder extends Binder implements IMyService {

		@Override
		public int getStatusCode() {
			return statusCode;
		}

		@Override
		public void checkPackages(Context c) {
			checkPackagesService(c);
		}

		@Override
		public void fillImages() {
			fillImagesService();
		}

		@Override
		public CustomListAdapter getAdapterImages() {
			return mAdapterImages;
		}

		@Override
		public CustomListAdapter getAdapterPackages() {
			return mAdapterPackages;
		}
	}

	/**
	 * One binder instance is returned for every bind, so all clients share the same adapters.
	 */
	private MyServiceBinder myServiceBinder = new MyServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Return the binder instance
		return myServiceBinder;
	}

	/**
	 * Same download as MSG_CODE_DOWNLOAD, but without the tracking event; a view without an
	 * Integer tag is ignored.
	 */
	public void buttonhandler(View v) {
		// remember it is Integer and not int since you can not return what not
		// exists!
		Integer position = (Integer) v.getTag();
		if (position != null) {
			// avoid duplicates by double tapping
			if (mAdapterPackages.mItems.get(position).state == CustomListAdapter.PACKAGE_STATE_READY) {
				new DownloadFilesTask()
						.execute("http://www.packages-host.example/api/2.0/packages/"
								+ mAdapterPackages.mItems.get(position).files,
								position.toString(),
								mAdapterPackages.mItems.get(position).files,
								mAdapterPackages.mItems.get(position).id);
			}
		}
	}

	/**
	 * Never receives intents, because onStartCommand handles each start itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
