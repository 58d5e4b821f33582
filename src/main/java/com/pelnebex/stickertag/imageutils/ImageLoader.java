package com.pelnebex.stickertag.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Shows web images in ImageViews: fetched in the background, kept in memory and as files in the
 * app's cache folder, shared by every ImageLoader until clearCache().
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static final HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();
	// which URL each view should show now, so a recycled view is not filled by an older request
	private final WeakHashMap<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final File cacheDir;
	private final int stub_id = R.drawable.st_fb_avatar;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "imageloader");
		cacheDir.mkdirs();
	}

	/** Shows url in imageView, the stub image until it is loaded; a null url shows the stub only. */
	public void DisplayImage(String url, ImageView imageView) {
		wanted.put(imageView, url);
		SoftReference<Bitmap> ref = url == null ? null : memoryCache.get(url);
		if (ref != null && ref.get() != null) {
			imageView.setImageBitmap(ref.get());
			return;
		}
		imageView.setImageResource(stub_id);
		if (url != null) {
			new LoadTask(imageView, url).execute();
		}
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView imageView;
		private final String url;

		LoadTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File file = new File(cacheDir, String.valueOf(url.hashCode()));
			if (!file.exists()) {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					FileUtils.copyInputStreamToFile(con.getInputStream(), file);
					con.disconnect();
				} catch (IOException e) {
					MyLog.w(TAG, "Could not fetch " + url + ": " + e);
					file.delete();
					return null;
				}
			}
			return BitmapFactory.decodeFile(file.getPath());
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
			if (url.equals(wanted.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
