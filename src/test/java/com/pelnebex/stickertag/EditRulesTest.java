package com.pelnebex.stickertag;

import static com.pelnebex.stickertag.EditScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnebex.stickertag.customview.StickerImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor's jobs rest on: restore through the ratio, the render, the orientation fix, a failed import. */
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
	public void stickersSavedOnAPictureOfAnotherSizeComeBackScaledByTheRatio() throws Exception {
		installAnimals();
		int id = newImage();
		ActivityController<EditScreenActivity> c = open(id, true);
		pick(c.get(), openPackage(c.get()), 0);
		c.pause().stop().destroy();
		assertEquals("320", image(id, "width"));
		Cursor r = db.fetchAllStickersOnImage(id);
		r.moveToFirst();
		int x = r.getInt(r.getColumnIndexOrThrow("x")), y = r.getInt(r.getColumnIndexOrThrow("y"));
		float w = r.getFloat(r.getColumnIndexOrThrow("w"));
		r.close();

		// as if saved where the picture was shown half as large
		db.updateImageSize(id, 160, 120);
		StickerImageView s = sticker(open(id, false).get(), 0);
		// position, size and zoom double; the handle margin, which does not scale, is kept
		assertEquals(2 * x + s.getHandleWidth(), s.x, 0.01f);
		assertEquals(2 * y + s.getHandleHeight(), s.y, 0.01f);
		assertEquals(2 * w, s.w, 0.01f);
		assertEquals(2f, s.zoom, 0.001f);
		assertEquals(288, s.getStickerImageView().getDrawable().getIntrinsicWidth());
	}

	@Test
	public void theRenderPlacesStickersScaledToTheImageAndTheThumbnailsShorterSideIs500() throws Exception {
		installAnimals();
		int id = newImage();
		db.updateImage(id, jpeg(ext("Import/big.jpg"), 640, 480, BLUE).getPath(), 0);
		EditScreenActivity e = open(id, false).get();
		pick(e, openPackage(e), 0);
		StickerImageView s = sticker(e, 0);
		assertEquals(320, e.findViewById(R.id.mainpicture).getWidth());
		e.findViewById(R.id.topbar_action_share).performClick();
		Host.run(() -> image(id, "thumb") != null);

		Bitmap out = BitmapFactory.decodeFile(image(id, "render"));
		assertEquals(640, out.getWidth());
		assertEquals(480, out.getHeight());
		// the 144 px disc is drawn twice as large where the sticker image sat inside its frame
		int left = Math.round((s.x + s.getHandleWidth()) * 2), cy = Math.round((s.y + s.getHandleHeight()) * 2) + 144;
		assertTrue(orange(out.getPixel(left + 144, cy)));
		assertTrue(orange(out.getPixel(left + 8, cy)));
		assertTrue(blue(out.getPixel(left - 8, cy)));
		assertTrue(blue(out.getPixel(639, 479)));

		Bitmap thumb = BitmapFactory.decodeFile(image(id, "thumb"));
		assertEquals(667, thumb.getWidth());
		assertEquals(500, thumb.getHeight());
	}

	@Test
	public void aPhotoTakenSidewaysIsStoredWithItsOrientationAndShownAndRenderedUpright() throws Exception {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		Intent camera = chooseNewPicture(e, 0);
		// the camera app's photo: its left half orange, stored sideways with the tag "rotate 90"
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(BLUE);
		Paint paint = new Paint();
		paint.setColor(0xFFFF8F00);
		new Canvas(photo).drawRect(0, 0, 200, 300, paint);
		try (FileOutputStream o = new FileOutputStream(shot)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		ExifInterface exif = new ExifInterface(shot.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(e).receiveResult(camera, EditScreenActivity.RESULT_OK, null);
		Host.run(() -> shot.getPath().equals(image(id, "filename")));
		assertEquals("-90", image(id, "orientation"));
		assertUpright(shown(e));

		EditScreenActivity again = open(id, false).get();
		assertUpright(shown(again));
		again.findViewById(R.id.topbar_action_share).performClick();
		Host.run(() -> image(id, "render") != null);
		assertUpright(BitmapFactory.decodeFile(image(id, "render")));
	}

	/** Turned a quarter clockwise: 300 x 400, the photo's left half on top. */
	private static void assertUpright(Bitmap b) {
		assertEquals(300, b.getWidth());
		assertEquals(400, b.getHeight());
		assertTrue(orange(b.getPixel(150, 100)));
		assertTrue(blue(b.getPixel(150, 300)));
	}

	@Test
	public void aGalleryItemThatIsNoPictureIsReportedAndChangesNothing() throws Exception {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		Intent gallery = chooseNewPicture(e, 1);
		File notes = ext("Download/notes.jpg");
		notes.getParentFile().mkdirs();
		Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		Gallery.path = notes.getPath();
		shadowOf(e).receiveResult(gallery, EditScreenActivity.RESULT_OK, new Intent().setData(Gallery.uri()));
		Host.run(() -> true);

		assertEquals(app.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
		assertNull(image(id, "filename"));
		assertEquals(320, shown(e).getWidth());
	}

	private static boolean orange(int c) {
		return Color.red(c) > 200 && Color.blue(c) < 80;
	}

	private static boolean blue(int c) {
		return Color.red(c) < 80 && Color.blue(c) > 150;
	}
}
