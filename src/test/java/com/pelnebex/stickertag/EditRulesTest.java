/*
 * Robolectric tests of two edge cases of the editor. They use EditScreenTest's helpers and its
 * static app and db through the static import, so begin runs before each test and the database is
 * closed after it. One test delivers a landscape JPEG tagged as rotated to the camera's result,
 * then checks the stored orientation, the shown bitmap, a reopened editor and the shared render.
 * The other feeds three failing imports and checks that each gives the import_fail toast and
 * leaves the image row and the shown picture unchanged.
 */
package com.pelnebex.stickertag;

import static com.pelnebex.stickertag.EditScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnebex.stickertag.facebook.FacebookActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor rests on: the orientation fix, a failed import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRulesTest {

	@Before
	public void setUp() throws Exception {
		begin();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void aPhotoTakenSidewaysIsStoredWithItsOrientationAndShownAndRenderedUpright() throws Exception {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		// Item 0 of the camera button's dialog is the camera, and its intent carries the file URI
		// that the result is written to.
		Intent camera = chooseNewPicture(e, 0);
		// the camera app's photo: its left half orange, stored sideways with the tag "rotate 90"
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(BLUE);
		Paint paint = new Paint();
		// Opaque orange: orange() accepts it (red 255 above 200, blue 0 below 80) and blue()
		// rejects it.
		paint.setColor(0xFFFF8F00);
		new Canvas(photo).drawRect(0, 0, 200, 300, paint);
		try (FileOutputStream o = new FileOutputStream(shot)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		ExifInterface exif = new ExifInterface(shot.getPath());
		// The pixels stay 400 x 300 landscape; only the EXIF tag says to turn them a quarter
		// clockwise for display.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(e).receiveResult(camera, EditScreenActivity.RESULT_OK, null);
		// Waits until the editor has stored the photo's path as the image's file name.
		Host.run(() -> shot.getPath().equals(image(id, "filename")));
		assertEquals("-90", image(id, "orientation"));
		assertUpright(shown(e));

		EditScreenActivity again = open(id, false).get();
		assertUpright(shown(again));
		// Share writes the rendered JPEG, so checking the render shows the upright turn also
		// reaches the exported file.
		again.findViewById(R.id.topbar_action_share).performClick();
		Host.run(() -> image(id, "render") != null);
		assertUpright(BitmapFactory.decodeFile(image(id, "render")));
	}

	/** Turned a quarter clockwise: 300 x 400, the photo's left half on top. */
	private static void assertUpright(Bitmap b) {
		// A quarter turn clockwise swaps 400 x 300 to 300 x 400, and the orange columns x 0 to 199
		// become rows y 0 to 199. So (150, 100) falls in orange and (150, 300) in blue.
		assertEquals(300, b.getWidth());
		assertEquals(400, b.getHeight());
		assertTrue(orange(b.getPixel(150, 100)));
		assertTrue(blue(b.getPixel(150, 300)));
	}

	@Test
	public void aFailedImportIsReportedAndChangesNothing() throws Exception {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		Intent gallery = chooseNewPicture(e, 1);
		// A text file with a .jpg name, so only decoding can tell that it is not an image.
		File notes = ext("Download/notes.jpg");
		notes.getParentFile().mkdirs();
		Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		// Gallery's provider answers every query with this path in the DATA column.
		Gallery.path = notes.getPath();
		shadowOf(e).receiveResult(gallery, EditScreenActivity.RESULT_OK, new Intent().setData(Gallery.uri()));
		Host.run(() -> true);

		assertEquals(app.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
		assertNull(image(id, "filename"));
		// The width stays 320, as for the new image before any import.
		assertEquals(320, shown(e).getWidth());

		// a picture whose file can't be opened
		Gallery.path = ext("Download/gone.jpg").getPath();
		shadowOf(e).receiveResult(gallery, EditScreenActivity.RESULT_OK, new Intent().setData(Gallery.uri()));
		// Toasts are counted from the first failure, so this import is done once a second toast
		// has appeared.
		Host.run(() -> ShadowToast.shownToastCount() == 2);
		assertNull(image(id, "filename"));

		// a Facebook photo whose URL answers 404
		Intent facebook = chooseNewPicture(e, 2);
		// The returned image URL is expected not to deliver a picture, giving a third import_fail
		// toast.
		shadowOf(e).receiveResult(facebook, EditScreenActivity.RESULT_OK,
				new Intent().putExtra(FacebookActivity.KEY_RETURN_IMAGE_URL, "http://graph.facebook.example/images/gone.png"));
		Host.run(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(app.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
		assertNull(image(id, "filename"));
		assertEquals(320, shown(e).getWidth());
		// The failed download leaves no orientation lock on the editor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, e.getRequestedOrientation());
	}
}
