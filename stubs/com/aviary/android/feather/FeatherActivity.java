// Stand-in for the Aviary photo editor (com.aviary.android.feather.FeatherActivity): it edits
// nothing, it only writes the input image to the "output" Uri in the asked "output-format" and
// "output-quality" and returns that Uri, as the editor does after "Save". Not the real SDK.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	private static final String TAG = "FeatherActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Uri output = in.getParcelableExtra("output");
		Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(in.getStringExtra("output-format"));
		int quality = in.getIntExtra("output-quality", 90);
		try {
			InputStream is = getContentResolver().openInputStream(in.getData());
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			OutputStream os = getContentResolver().openOutputStream(output);
			image.compress(format, quality, os);
			os.close();
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			Log.e(TAG, "could not save " + output + ": " + e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
