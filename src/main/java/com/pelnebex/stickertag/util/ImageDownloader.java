/*
 * Shows a local image and fetches it first when needed. download first checks the memory cache
 * under a key that includes the flip flag. Next it decodes the file on the calling thread if it
 * exists; otherwise it clears the view and starts a task that saves the remote file and decodes
 * it. wanted holds the last key asked for each view: a finished task always fills the cache, but
 * sets its bitmap only if the view still wants that key.
 */
package com.pelnebex.stickertag.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Shows the image localFolder + filename in an ImageView. A file not there yet is fetched from
 * url + filename in the background and saved there first. Decoded bitmaps are kept in memory until
 * clearCache().
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	// which file each view should show now, so a recycled view is not filled by an older request
	private final WeakHashMap<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public void download(String url, String filename, String localFolder, boolean flip, ImageView imageView) {
		String local = localFolder + filename;
		// Flipped and plain versions of one file are cached apart, for example "a/b.png" and
		// "a/b.png#flip".
		String key = local + (flip ? "#flip" : "");
		wanted.put(imageView, key);

		// A SoftReference can be cleared under memory pressure. An entry whose get() returns null
		// falls through to the disk check.
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref != null && ref.get() != null) {
			imageView.setImageBitmap(ref.get());
			return;
		}
		if (new File(local).exists()) {
			Bitmap bitmap = decode(local, flip);
			if (bitmap != null) {
				cache.put(key, new SoftReference<Bitmap>(bitmap));
			}
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The view is cleared so a recycled view does not show its old picture while the new one
		// loads.
		imageView.setImageBitmap(null);
		new BitmapDownloaderTask(imageView, key, local, flip).execute(url + filename);
	}

	public void clearCache() {
		cache.clear();
	}

	private static Bitmap decode(String path, boolean flip) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null && flip) {
			Matrix m = new Matrix();
			// preScale(-1, 1) mirrors the image horizontally. createBitmap moves the mirrored
			// result back into the 0..width range.
			m.preScale(-1, 1);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		}
		return bitmap;
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private final String key;
		private final String local;
		private final boolean flip;

		BitmapDownloaderTask(ImageView imageView, String key, String local, boolean flip) {
			this.imageView = imageView;
			this.key = key;
			this.local = local;
			this.flip = flip;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(params[0]).openConnection();
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					MyLog.w(TAG, "Could not fetch " + params[0] + ": " + con.getResponseCode());
					return null;
				}
				// The file is written to the local path before decoding, so later calls find it on
				// disk and skip the network.
				FileUtils.copyInputStreamToFile(con.getInputStream(), new File(local));
				return decode(local, flip);
			} catch (IOException e) {
				MyLog.w(TAG, "Could not fetch " + params[0] + ": " + e);
				return null;
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			cache.put(key, new SoftReference<Bitmap>(bitmap));
			if (key.equals(wanted.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
