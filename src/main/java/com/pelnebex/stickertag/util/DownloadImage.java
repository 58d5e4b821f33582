/*
 * Downloads an image from a URL on a background task and saves it as a JPEG under the app's
 * external files directory, in an Import folder. runDownloadImage stores the context and listener
 * and starts the task; onPreExecute locks rotation and shows a non-cancelable dialog,
 * doInBackground fetches, decodes and saves, and onPostExecute dismisses the dialog, unlocks
 * rotation and passes the saved path to saveEnd. The context must be an Activity, since the task
 * casts it to change orientation. The storage directory and file name live in outer fields,
 * written in the background and read back on the UI thread.
 */
package com.pelnebex.stickertag.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pelnebex.stickertag.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadImage {
	private static final String TAG = "DownloadImage";
	private Callback mCallback;

	public interface Callback {
		void saveEnd(String url);	
	}

	ProgressDialog dialog;
	Context mCtx;
	int imageId;
	URL urlTmp;

	File externalStorageDirectory;
	String PATH= "/Import/";
	/**
	 * Set to a timestamped name when a bitmap is decoded and reset to null if saving fails; left
	 * unchanged when nothing is decoded.
	 */
	String FileName;



	public void runDownloadImage(String url, Context context, int imageid) {
		mCtx = context;
	    imageId = imageid; 	
		try {
			// If the context does not implement Callback, only a warning is logged and mCallback
			// keeps its earlier value, null on a first call.
			mCallback = (Callback) mCtx;
		} catch (ClassCastException e) {
			MyLog.w(TAG, "Callback not implemented");
		}		
		Log.v(TAG, "TEST DOWNLOADIMAGE RUN");		
		new DownloadImageFromURL(url).execute();
	}

	private void showDialog()
	{
		dialog = new ProgressDialog(mCtx);
		dialog.setCancelable(false);

		dialog.setMessage(mCtx.getResources().getString(R.string.downloadimage));	        
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void dismissDialog()
	{
		dialog.setCancelable(false);

		dialog.setCanceledOnTouchOutside(false);
		dialog.dismiss();
	}

	/**
	 * Returns 0 when saved, 1 for a null directory, 2 when the file cannot be opened (including
	 * when mkdirs could not create the folder) and 3 when writing or closing fails.
	 */
	public int saveBitmap(Bitmap bm, CompressFormat format, int quality, String directoryPath, String filename) {
		try {
			if (directoryPath != null) {
				File cameraproDirectory = new File(directoryPath); 
				cameraproDirectory.mkdirs();
				File outputFile = new File(cameraproDirectory, filename); 
				FileOutputStream outStream = new FileOutputStream(outputFile); 
				bm.compress(format, quality, outStream); 
				outStream.flush(); 
				outStream.close(); 
				return 0;
			} else {
				return 1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2;
		} catch (IOException e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Is the SD card mounted?
	 * @return True if SD card is mounted and writeable. False otherwise.
	 */
	public boolean isExternalStoragePresent() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false; 
		}
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			MyLog.w(TAG, "SD card not present");
		}

		// True only for MEDIA_MOUNTED; a read-only mount counts as not present.
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	/**
	 * Returns true when the path already exists or was created, and false only when mkdirs fails.
	 */
	public static boolean createDirIfNotExists(String path) { 
		boolean ret = true; 

		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				MyLog.w(TAG,"Could not create image folder");
				ret = false;
			} 
		} 
		return ret; 
	}
	
	/**
	 * Pins the current orientation so the dialog and context survive the task; any other
	 * orientation value leaves the request unchanged.
	 */
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event		
		switch (mCtx.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				((Activity) mCtx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				((Activity) mCtx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}

	

/**
 * Inner class, so it reads and writes the outer instance's fields; the URL comes from the
 * constructor and execute arguments are ignored.
 */
public class DownloadImageFromURL extends AsyncTask<String, Void, String> {
	private String url;
	public DownloadImageFromURL(String url) {
		this.url = url;

	}
	/**
	 * Before starting background thread
	 * */
	@Override
	protected void onPreExecute() {
		mLockScreenRotation();
		showDialog();
	}

	/**
	 * Downloading Image
	 * */
	protected String doInBackground(String... args) {
		try {
			urlTmp = new URL(url);
			// Null when external storage is unavailable, in which case nothing is downloaded or
			// saved.
			externalStorageDirectory = mCtx.getApplicationContext().getExternalFilesDir(null);
			if (externalStorageDirectory != null) {
				InputStream in = urlTmp.openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					MyLog.v(TAG, "Bitmap - heaight: "+bitmap.getHeight()+ "bitmap - width:"+bitmap.getWidth());
					// Second-resolution timestamp, so two saves in the same second get the same
					// name and the later one overwrites the file.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					FileName = "IMG_"+timeStamp+".jpg";
					// Appending PATH to the directory's path string gives the Import folder that
					// saveBitmap creates.
					if (saveBitmap(bitmap, CompressFormat.JPEG, 100, externalStorageDirectory+PATH, FileName) != 0)
						FileName = null;
				}
			}
		} catch (MalformedURLException e) {
			MyLog.w(TAG, "Could not save image with url: "+url);
		} catch (IOException e) {
			
			MyLog.v(TAG, "Could not save image with url: "+url);
		}
		

		// Always null; onPostExecute builds the path from the fields instead.
		return null;
	}
	
	/**
	 * After completing background task
	 * **/
	@Override
	protected void onPostExecute(String file_url) {
		dismissDialog();
		((Activity) mCtx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if (mCallback != null) {
			// Runs whether or not an image was saved. With none saved, FileName is null and
			// saveEnd reports the failed import.
			mCallback.saveEnd(externalStorageDirectory + PATH + FileName);
		}
	}
}
}
