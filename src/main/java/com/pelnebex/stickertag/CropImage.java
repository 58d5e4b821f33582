/*
 * Lets the user crop a picture file. The image is decoded and shown, and once layout is done the
 * DrawView crop box is fitted to where the picture lands in the view. On save, the box is mapped
 * back from view coordinates to bitmap pixels, clamped, cropped and written as a JPEG in the
 * Import folder of the app's external files. The caller then gets the new path or a cancel result.
 */
package com.pelnebex.stickertag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pelnebex.stickertag.customview.DrawView;
import com.pelnebex.stickertag.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the image "filePath" under a DrawView crop box. Save crops the image to the box and
 * returns the new file's path as "bitmapurl" (RESULT_OK); cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private static final String TAG = "CropImage";

	private Bitmap bitmap;
	private ImageView imageView;
	private DrawView drawView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This has to come before setContentView, because a window feature can't be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		String filePath = getIntent().getStringExtra("filePath");
		MyLog.v(TAG, "crop: " + filePath);
		bitmap = BitmapFactory.decodeFile(filePath);

		imageView = (ImageView) findViewById(R.id.imageView1);
		drawView = (DrawView) findViewById(R.id.drawView1);
		imageView.setImageBitmap(bitmap);

		// The box starts on the whole picture, which is known only after layout.
		imageView.post(new Runnable() {
			public void run() {
				RectF r = imageRect();
				drawView.setViewSize(r.left, r.right, r.top, r.bottom);
				drawView.setInitailSize(r.left, r.right, r.top, r.bottom);
			}
		});
	}

	// The picture's bounds in the view (both views cover the same area).
	private RectF imageRect() {
		// mapRect moves the bitmap's bounds into content coordinates. For example, a 1000x500
		// bitmap at scale 0.5 with no translation maps to 0,0-500,250. The offset then adds the
		// padding, giving the picture's place inside the whole view.
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		imageView.getImageMatrix().mapRect(r);
		r.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
		return r;
	}

	public void buttonhandler(View v) {
		switch (v.getId()) {
		case R.id.save:
			Bundle size = drawView.getSize();
			RectF box = new RectF(size.getFloat("left"), size.getFloat("top"), size.getFloat("right"), size.getFloat("bottom"));
			// An edge may have been dragged past its opposite one.
			box.sort();
			// This reverses imageRect: the padding is taken off, then the inverse image matrix
			// turns view coordinates into bitmap pixels. At scale 0.5, a box edge at x=200 becomes
			// pixel 400.
			box.offset(-imageView.getPaddingLeft(), -imageView.getPaddingTop());
			Matrix inverse = new Matrix();
			imageView.getImageMatrix().invert(inverse);
			inverse.mapRect(box);
			// Each edge is rounded and clamped to the bitmap, so a box that reaches past the
			// picture still gives a region inside it.
			int left = Math.max(0, Math.round(box.left));
			int top = Math.max(0, Math.round(box.top));
			int right = Math.min(bitmap.getWidth(), Math.round(box.right));
			int bottom = Math.min(bitmap.getHeight(), Math.round(box.bottom));
			MyLog.v(TAG, "crop to " + left + "," + top + " - " + right + "," + bottom);
			// Width and height are kept at 1 or more, because createBitmap rejects a size of zero.
			// With left=right=300 this still yields a one-pixel column.
			Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));

			// If the folder can't be made, opening the stream throws, and the IOException branch
			// returns RESULT_CANCELED.
			File dir = new File(getExternalFilesDir(null), "Import");
			dir.mkdirs();
			File out = new File(dir, "CROP_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
			try {
				FileOutputStream fos = new FileOutputStream(out);
				cropped.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				fos.close();
			} catch (IOException e) {
				MyLog.e(TAG, "crop not saved: " + e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// This is reached only after the file is written. The caller reads the path under the
			// key bitmapurl.
			Intent data = new Intent();
			data.putExtra("bitmapurl", out.getPath());
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
