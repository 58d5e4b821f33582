/*
 * Robolectric tests that drive the sticker editor as a user would, with the helpers at the end
 * shared statically with EditRulesTest. Each test calls begin, which starts Host and opens the
 * DbAdapter kept in the static db. It then creates an image row and opens EditScreenActivity with
 * the main screen's extras. Activities the editor starts for a result, such as the package
 * preview, the cropper and the retouch screen, are built separately from the recorded intent, and
 * their results are handed back with receiveResult. Host.run, given a condition or simply true, is
 * called after steps whose effects show up later, before views, preferences, database rows and
 * external files are checked.
 */
package com.pelnebex.stickertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.pelnebex.stickertag.customview.DrawView;
import com.pelnebex.stickertag.customview.StickerImageView;
import com.pelnebex.stickertag.util.DbAdapter;
import com.pelnebex.stickertag.util.IMyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The editor, reached as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest {
	/**
	 * Opaque blue: blue() accepts it (red 0x20 below 80, blue 0xC0 = 192 above 150) and orange()
	 * rejects it.
	 */
	static final int BLUE = 0xFF2040C0;

	/**
	 * Static so that EditRulesTest, which imports these members, shares the same application and
	 * database; begin sets both before every test.
	 */
	static Application app;
	static DbAdapter db;

	@Before
	public void setUp() throws Exception {
		begin();
	}

	@After
	public void tearDown() {
		db.close();
	}

	// No package downloaded: the sample, and the add-package row that saves and opens My packages
	@Test
	public void showsTheSampleAndTheAddPackageRowWhichSavesAndOpensMyPackages() {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		ImageView pic = e.findViewById(R.id.mainpicture);
		// The picture view keeps a 320:240 aspect; for example, a width of 640 needs a height of
		// 480.
		assertEquals(pic.getWidth() * 240 / 320, pic.getHeight());
		ViewGroup strip = e.findViewById(R.id.packageslayout);
		// With no package downloaded, the strip holds a single row.
		assertEquals(1, strip.getChildCount());

		// The add-package row writes the render, stores selected_button 1, starts the main screen
		// and finishes the editor.
		strip.findViewById(R.id.editscreen_glosspackage).performClick();
		Host.run(e::isFinishing);
		// The new image's sample renders at 320 x 240, saved as IMG_ID_<id>.jpg under Export.
		Bitmap render = BitmapFactory.decodeFile(ext("Export/IMG_ID_" + id + ".jpg").getPath());
		assertEquals(320, render.getWidth());
		assertEquals(240, render.getHeight());
		assertEquals(1, prefs().getInt("selected_button", 0));
		assertEquals(MainScreenActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
	}

	// A base image and the strip of downloaded packages
	@Test
	public void showsTheBaseImageAndTheStripOfDownloadedPackages() throws Exception {
		installAnimals();
		int id = newImage();
		// The row gets a 400 x 300 blue JPEG as its base, with orientation 0, before the editor
		// opens it as not new.
		db.updateImage(id, jpeg(ext("Import/base.jpg"), 400, 300, BLUE).getPath(), 0);
		EditScreenActivity e = open(id, false).get();

		assertEquals(400, shown(e).getWidth());
		assertEquals(300, shown(e).getHeight());
		assertEquals(1, ((ViewGroup) e.findViewById(R.id.packageslayout)).getChildCount());
		// The strip's views are reached by the ids 1000 (package name), 2000 (preview icon) and
		// 3000 (item tagged with the safe name), which openPackage taps.
		assertEquals("Animals", ((TextView) e.findViewById(1000)).getText().toString());
		assertNotNull(((ImageView) e.findViewById(2000)).getDrawable());
		assertEquals("animals", e.findViewById(3000).getTag());
	}

	@Test
	public void tappingThePictureOrTheHandleHidesAndShowsTheToolbarsAndItIsRemembered() {
		int id = newImage();
		ActivityController<EditScreenActivity> c = open(id, true);
		EditScreenActivity e = c.get();
		View top = e.findViewById(R.id.topbar);
		View bottom = e.findViewById(R.id.bottombar);

		e.findViewById(R.id.mainpicture).performClick();
		// A tap on the picture slides the top bar up by its own height and stores tabstatus false;
		// the wait ends only when both have happened.
		Host.run(() -> top.getTranslationY() == -top.getHeight() && !prefs().getBoolean("tabstatus", true));
		// The bottom bar drops by its height less the handle's, leaving the handle showing. For
		// example, a 100 px bar with a 30 px handle moves 70 px.
		assertEquals(bottom.getHeight() - e.findViewById(R.id.handle).getHeight(), bottom.getTranslationY(), 0.5f);
		assertEquals(View.INVISIBLE, e.findViewById(R.id.topbarline).getVisibility());

		// The handle brings both bars back and stores tabstatus true.
		e.findViewById(R.id.handle).performClick();
		Host.run(() -> top.getTranslationY() == 0 && prefs().getBoolean("tabstatus", false));
		assertEquals(View.VISIBLE, e.findViewById(R.id.bottombarline).getVisibility());

		e.findViewById(R.id.mainpicture).performClick();
		Host.run(() -> !prefs().getBoolean("tabstatus", true));
		// Destroying the editor after hiding the bars leaves tabstatus false for the next opening.
		c.pause().stop().destroy();
		EditScreenActivity again = open(id, false).get();
		View top2 = again.findViewById(R.id.topbar);
		// A reopened existing image restores the hidden bars, while a new image opens with them
		// shown whatever was stored.
		assertEquals(-top2.getHeight(), top2.getTranslationY(), 0.5f);
		EditScreenActivity fresh = open(newImage(), true).get();
		assertEquals(0, fresh.findViewById(R.id.topbar).getTranslationY(), 0f);
	}

	@Test
	public void aPackageInTheStripOpensItsStickersAndThePickedOneIsPlacedAndStored() throws Exception {
		installAnimals();
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		PreviewDialog p = openPackage(e);
		assertEquals("animals", p.getIntent().getStringExtra("safename"));
		// The editor opens the preview in select mode for the package that was tapped.
		assertEquals(PreviewDialog.REQUEST_SELECT, p.getIntent().getIntExtra("requesttype", -1));
		GridView gv = p.findViewById(R.id.preview_gv);
		// The animals package shows three stickers, one grid cell each.
		assertEquals(3, gv.getAdapter().getCount());
		assertNotNull(((ImageView) gv.getChildAt(1).findViewById(R.id.preview)).getDrawable());

		Button style = p.findViewById(R.id.switchstylebutton);
		assertEquals("Sticker", style.getText().toString());
		// The style button toggles its text between Sticker and Image, and the placed sticker
		// stores the text last shown.
		style.performClick();
		assertEquals("Image", style.getText().toString());
		// Flip is chosen before picking, so the sticker arrives flipped.
		p.findViewById(R.id.flipbutton).performClick();
		Host.run(() -> true);
		pick(e, p, 1);

		StickerImageView s = sticker(e, 0);
		assertTrue(s.flip);
		// 144 px is the sticker drawable's width at zoom 1; the handle test doubles it to 288.
		assertEquals(144, s.getStickerImageView().getDrawable().getIntrinsicWidth());
		// The pick is stored at once as a sticker row of the image, with package, file, style and
		// flip 1.
		Cursor c = db.fetchAllStickersOnImage(id);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("animals", c.getString(c.getColumnIndexOrThrow("packagesafename")));
		assertEquals("dog.png", c.getString(c.getColumnIndexOrThrow("filename")));
		assertEquals("Image", c.getString(c.getColumnIndexOrThrow("style")));
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("flip")));
		c.close();
	}

	@Test
	public void aStickerMovesRotatesAndScalesByItsHandleAndIsDeletedOnTheBin() throws Exception {
		installAnimals();
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		pick(e, openPackage(e), 0);
		StickerImageView s = sticker(e, 0);
		View img = s.getStickerImageView();
		// The offsets that move the sticker's position to (20, 10).
		float dx = 20 - s.x, dy = 10 - s.y;

		// dragged by the finger's offset to (20, 10), where the sticker and its handles fit the picture
		int[] at = screen(img);
		// Touching 10 px inside the image and moving by dx, dy drags by the finger's offset, not
		// to the finger's point.
		touch(img, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		touch(img, MotionEvent.ACTION_MOVE, at[0] + 10 + dx, at[1] + 10 + dy);
		touch(img, MotionEvent.ACTION_UP, at[0] + 10 + dx, at[1] + 10 + dy);
		assertEquals(20, s.x, 0.01f);
		assertEquals(10, s.y, 0.01f);
		// The layout margin follows x, so the drawn place matches the stored one.
		assertEquals(20, s.lp.leftMargin);
		Host.run(() -> true);

		// the handle of the new sticker: from 60 px right of its shown middle, by way of 45° up, to
		// 120 px above it; the middle stays put while the first step doubles the bounding box
		at = screen(img);
		// Screen centre of the sticker image, from which rotation and scaling are measured.
		float cx = at[0] + img.getWidth() / 2f, cy = at[1] + img.getHeight() / 2f;
		// Indexed by getCurrentOrientation, which selects the active corner handle; slot 0 holds
		// no id.
		int[] handles = { 0, R.id.handle_left_top, R.id.handle_right_top, R.id.handle_left_bottom, R.id.handle_right_bottom };
		View handle = s.findViewById(handles[s.getCurrentOrientation()]);
		// a tap on the handle keeps the size
		touch(handle, MotionEvent.ACTION_DOWN, cx + 60, cy);
		touch(handle, MotionEvent.ACTION_UP, cx + 60, cy);
		assertEquals(1f, s.zoom, 0.001f);
		touch(handle, MotionEvent.ACTION_DOWN, cx + 60, cy);
		// The distance from the centre grows from 60 to 120 px, so zoom ends at 120 / 60 = 2. The
		// angle goes from 0° to straight up, which is -90° because screen y grows downward. The
		// middle point lies at 45° and about 84.9 px.
		touch(handle, MotionEvent.ACTION_MOVE, cx + 60, cy - 60);
		touch(handle, MotionEvent.ACTION_MOVE, cx, cy - 120);
		touch(handle, MotionEvent.ACTION_UP, cx, cy - 120);
		assertEquals(2f, s.zoom, 0.001f);
		assertEquals(-90f, s.rotate, 0.001f);
		// The drawable is rebuilt at the new zoom: 144 × 2 = 288 px.
		assertEquals(288, ((ImageView) img).getDrawable().getIntrinsicWidth());
		Host.run(() -> true);

		// long press shows the bin; dropping the sticker there asks, then removes it
		View bin = e.findViewById(R.id.deletestickerbutton);
		at = screen(img);
		// A down without an up is held as a long press while Host.run waits for the bin to fade in
		// fully.
		touch(img, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		Host.run(() -> bin.getVisibility() == View.VISIBLE && bin.getAlpha() == 1f);
		int[] b = screen(bin);
		// The move ends over the bin's centre, which presses the bin; the up there opens a
		// confirmation dialog.
		touch(img, MotionEvent.ACTION_MOVE, b[0] + bin.getWidth() / 2, b[1] + bin.getHeight() / 2);
		assertTrue(bin.isPressed());
		touch(img, MotionEvent.ACTION_UP, b[0] + bin.getWidth() / 2, b[1] + bin.getHeight() / 2);
		// The sticker is removed only after the dialog's positive button.
		confirm();
		assertEquals(0, stickers(e).size());
		Host.run(() -> bin.getVisibility() == View.GONE);
	}

	@Test
	public void leavingSavesTheStickersAndReopeningRestoresThemScaledToTheShownSize() throws Exception {
		installAnimals();
		int id = newImage();
		ActivityController<EditScreenActivity> c = open(id, true);
		EditScreenActivity e = c.get();
		pick(e, openPackage(e), 2);
		StickerImageView s = sticker(e, 0);
		int[] at = screen(s.getStickerImageView());
		touch(s.getStickerImageView(), MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
		// Drags the sticker 20 px right and 10 px down, so its saved position differs from where
		// it was placed.
		touch(s.getStickerImageView(), MotionEvent.ACTION_MOVE, at[0] + 25, at[1] + 15);
		touch(s.getStickerImageView(), MotionEvent.ACTION_UP, at[0] + 25, at[1] + 15);
		float x = s.x, y = s.y;
		// Destroying the editor saves the stickers along with the width the picture was shown at.
		c.pause().stop().destroy();

		assertEquals("320", image(id, "width"));
		StickerImageView r = sticker(open(id, false).get(), 0);
		// Positions come back truncated to whole pixels; for example, an x of 12.7 returns as 12.
		assertEquals((int) x, r.x, 0f);
		assertEquals((int) y, r.y, 0f);
		assertEquals(1f, r.zoom, 0f);
		// The margin is the rounded x.
		assertEquals(Math.round(r.x), r.lp.leftMargin);

		// as if saved where the picture was shown half as large: position, size and zoom double;
		// the handle margin, which does not scale, is kept
		db.updateImageSize(id, 160, 120);
		StickerImageView d = sticker(open(id, false).get(), 0);
		assertEquals(2 * (int) x + d.getHandleWidth(), d.x, 0.01f);
		assertEquals(2 * (int) y + d.getHandleHeight(), d.y, 0.01f);
		assertEquals(2 * r.w, d.w, 0.01f);
		assertEquals(2f, d.zoom, 0.001f);
		assertEquals(288, d.getStickerImageView().getDrawable().getIntrinsicWidth());
	}

	@Test
	public void theCameraAndTheGallerySetANewBaseImage() throws Exception {
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		Intent camera = chooseNewPicture(e, 0);
		// Item 0 starts the system camera with an output file, and item 1 starts content picking.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The photo is written to that output file before the result is delivered.
		jpeg(shot, 400, 300, BLUE);
		shadowOf(e).receiveResult(camera, EditScreenActivity.RESULT_OK, null);
		// The stored size is the shown size: 400 x 300 fitted to a 320-wide view is 320 x 240,
		// while the shown bitmap keeps its 400 px.
		Host.run(() -> image(id, "width").equals("320"));
		assertEquals(shot.getPath(), image(id, "filename"));
		assertEquals("0", image(id, "orientation"));
		assertEquals("240", image(id, "height"));
		assertEquals(400, shown(e).getWidth());

		Intent gallery = chooseNewPicture(e, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Gallery.path = jpeg(ext("Pictures/beach.jpg"), 300, 400, BLUE).getPath();
		shadowOf(e).receiveResult(gallery, EditScreenActivity.RESULT_OK, new Intent().setData(Gallery.uri()));
		// A portrait 300 x 400 picture at width 320 gets height 400 × 320 / 300 = 426.67, stored
		// as 426.
		Host.run(() -> Gallery.path.equals(image(id, "filename")) && "426".equals(image(id, "height")));
		assertEquals(300, shown(e).getWidth());
	}

	@Test
	public void shareRendersTheImageWithItsStickersAndAThumbnailAndOffersTheJpeg() throws Exception {
		installAnimals();
		int id = newImage();
		// A 640 x 480 base shown in a 320-wide view, so the render scales every shown coordinate
		// by 2.
		db.updateImage(id, jpeg(ext("Import/big.jpg"), 640, 480, BLUE).getPath(), 0);
		EditScreenActivity e = open(id, false).get();
		pick(e, openPackage(e), 0);
		StickerImageView s = sticker(e, 0);
		assertEquals(320, e.findViewById(R.id.mainpicture).getWidth());
		e.findViewById(R.id.topbar_action_share).performClick();
		// Waits until the thumbnail path has been stored.
		Host.run(() -> image(id, "thumb") != null);

		File out = ext("Export/IMG_ID_" + id + ".jpg");
		assertEquals(out.getPath(), image(id, "render"));
		assertEquals(ext("Export/IMG_ID_" + id + "_THUMB.jpg").getPath(), image(id, "thumb"));
		Intent chooser = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// the share app reads the picture it was handed: the base image at its own size, the
		// 144 px disc drawn twice as large where the sticker image sat inside its frame
		Bitmap shared;
		// Reads through the content resolver, as a receiving app would, since the stream extra is
		// a URI.
		try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			shared = BitmapFactory.decodeStream(in);
		}
		assertEquals(640, shared.getWidth());
		assertEquals(480, shared.getHeight());
		// left is the sticker image's left edge in the 640-wide render, (x + handle width) × 2. cy
		// adds 144, half of the doubled 288 px disc, to its top to reach the disc's middle row.
		// left + 144 is the disc's centre, left + 8 lies just inside it and left - 8 just outside
		// on the base.
		int left = Math.round((s.x + s.getHandleWidth()) * 2), cy = Math.round((s.y + s.getHandleHeight()) * 2) + 144;
		assertTrue(orange(shared.getPixel(left + 144, cy)));
		assertTrue(orange(shared.getPixel(left + 8, cy)));
		assertTrue(blue(shared.getPixel(left - 8, cy)));
		// The far corner stays base blue, so nothing besides the sticker is drawn over it.
		assertTrue(blue(shared.getPixel(639, 479)));
		// the thumbnail's shorter side is 500
		Bitmap thumb = BitmapFactory.decodeFile(image(id, "thumb"));
		// Scaled so that the shorter side is 500: 640 x 480 becomes 500 × 640 / 480 = 666.7,
		// rounded to 667 x 500.
		assertEquals(667, thumb.getWidth());
		assertEquals(500, thumb.getHeight());
		// Sharing leaves the editor open, unlike back or the add-package row.
		assertFalse(e.isFinishing());
	}

	@Test
	public void moreClearsAllStickersAfterAYesAndRetouchesTheBaseImage() throws Exception {
		installAnimals();
		int id = newImage();
		File base = jpeg(ext("Import/base.jpg"), 400, 300, BLUE);
		db.updateImage(id, base.getPath(), 0);
		EditScreenActivity e = open(id, false).get();
		pick(e, openPackage(e), 0);
		pick(e, openPackage(e), 1);
		assertEquals(2, stickers(e).size());

		// More item 0 clears every sticker, but only after the confirmation.
		more(e, 0);
		confirm();
		assertEquals(0, stickers(e).size());
		Cursor c = db.fetchAllStickersOnImage(id);
		assertEquals(0, c.getCount());
		c.close();

		// Item 1 starts the retouch activity with the base image's file URI and an output URI; its
		// result makes the output file the new base.
		more(e, 1);
		Intent edit = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(base), edit.getData());
		// The retouch activity is actually run, and its own result code and intent are handed
		// back.
		FeatherActivity f = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
		shadowOf(e).receiveResult(edit, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		String edited = ((Uri) edit.getParcelableExtra("output")).getPath();
		Host.run(() -> edited.equals(image(id, "filename")));
		assertEquals(400, BitmapFactory.decodeFile(edited).getWidth());
		assertEquals(400, shown(e).getWidth());
	}

	@Test
	public void backRendersSavesAndClosesAndTheMainGridShowsTheThumbnail() throws Exception {
		installAnimals();
		int id = newImage();
		EditScreenActivity e = open(id, true).get();
		pick(e, openPackage(e), 0);
		// the sticker's package deleted meanwhile: the render leaves it out
		FileUtils.deleteDirectory(ext("animals"));
		e.onBackPressed();
		Host.run(e::isFinishing);
		assertTrue(ext("Export/IMG_ID_" + id + ".jpg").isFile());

		Robolectric.buildActivity(MainScreenActivity.class).setup();
		// The main screen's service is bound directly, and its image adapter lists the one image
		// with its _THUMB file.
		IMyService svc = (IMyService) Host.service.onBind(null);
		Host.run(() -> svc.getAdapterImages().getCount() == 1);
		assertEquals(ext("Export/IMG_ID_" + id + "_THUMB.jpg").getPath(), svc.getAdapterImages().mItems.get(0).thumb);
	}

	// More > Crop opens CropImage, whose dragged box crops the base image; the crop becomes the base
	@Test
	public void moreCropsTheBaseImageToTheDraggedBoxAndTheEditorKeepsTheCrop() throws Exception {
		int id = newImage();
		File base = jpeg(ext("Import/base.jpg"), 400, 300, BLUE);
		db.updateImage(id, base.getPath(), 0);
		ActivityController<EditScreenActivity> c = open(id, false);
		EditScreenActivity e = c.get();
		more(e, 2);
		Intent request = shadowOf(e).getNextStartedActivityForResult().intent;
		// The cropper gets the base image as a plain path extra, not a URI.
		assertEquals(base.getPath(), request.getStringExtra("filePath"));
		CropImage crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
		Host.run(() -> true);

		// the box starts on the whole picture as shown
		DrawView box = crop.findViewById(R.id.drawView1);
		Bundle b = box.getSize();
		float left = b.getFloat("left"), right = b.getFloat("right"), top = b.getFloat("top"), bottom = b.getFloat("bottom");
		// The box's aspect equals the picture's 400:300, about 1.33, so it covers the whole shown
		// image.
		assertEquals(400f / 300f, (right - left) / (bottom - top), 0.01f);
		// the right edge's handle dragged to the middle keeps the left half
		float midY = (top + bottom) / 2;
		// Pressing 5 px inside the right edge grabs that edge's handle, and moving it to the box's
		// middle halves the width.
		touch(box, MotionEvent.ACTION_DOWN, right - 5, midY);
		touch(box, MotionEvent.ACTION_MOVE, (left + right) / 2, midY);
		touch(box, MotionEvent.ACTION_UP, (left + right) / 2, midY);
		crop.findViewById(R.id.save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		Bitmap cut = BitmapFactory.decodeFile(result.getStringExtra("bitmapurl"));
		// Half of 400 is 200, with 1 px of tolerance for rounding between shown and file
		// coordinates; the height stays 300.
		assertEquals(200, cut.getWidth(), 1);
		assertEquals(300, cut.getHeight());
		shadowOf(e).receiveResult(request, Activity.RESULT_OK, result);
		// as on the device, the editor resumes after the result
		c.pause().resume();
		Host.run(() -> true);
		assertEquals(result.getStringExtra("bitmapurl"), image(id, "filename"));
		assertEquals(cut.getWidth(), shown(e).getWidth());

		CropImage cancelled = Robolectric.buildActivity(CropImage.class, request).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	// --- helpers, shared with EditRulesTest: the user's and the device's part

	static void begin() throws Exception {
		// Host.start runs before any activity or the database is used. db is opened here and
		// closed in each test's tearDown.
		Host.start();
		app = RuntimeEnvironment.getApplication();
		db = new DbAdapter(app).open();
	}

	/** A new image row, as the main screen's add button makes it. */
	static int newImage() {
		return (int) db.createNewImage();
	}

	/** The editor with the extras the main screen gives it, laid out and its stickers drawn. */
	static ActivityController<EditScreenActivity> open(int id, boolean isNew) {
		// NEW_IMAGE is true for a row just made by newImage and false when reopening one.
		Intent i = new Intent(app, EditScreenActivity.class).putExtra("IMAGE_ID", id).putExtra("NEW_IMAGE", isNew);
		// setup takes the activity through create, start, resume and visible, so its views are
		// laid out before the checks.
		ActivityController<EditScreenActivity> c = Robolectric.buildActivity(EditScreenActivity.class, i).setup();
		Host.run(() -> true);
		return c;
	}


	/** The animals package as the service leaves it once downloaded: rows, unzipped files, preview. */
	static void installAnimals() throws Exception {
		// The package description JSON under stubs/data supplies the name, files, icons and styles
		// for the package and sticker rows.
		String data = "stubs/data/www.packages-host.example/api/2.0/packages/animals";
		JSONObject jo = new JSONObject(new String(Files.readAllBytes(new File(data).toPath()), StandardCharsets.UTF_8));
		db.createPackageItem("animals", jo.getString("name"), jo.getString("filename"), jo.getInt("size"),
				jo.getString("sizeFormatted"), jo.getInt("date"), jo.getJSONArray("styles").toString());
		JSONArray files = jo.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			db.createStickerItem(files.getString(i), "animals", DbAdapter.TYPE_FILE);
		}
		db.createStickerItem(jo.getJSONArray("icons").getString(0), "animals", DbAdapter.TYPE_ICON);
		// Each zip entry is copied under animals/ in the external files dir, creating parent
		// folders and replacing existing files.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(data + ".zip").toPath()))) {
			for (ZipEntry en; (en = zip.getNextEntry()) != null;) {
				File f = ext("animals/" + en.getName());
				f.getParentFile().mkdirs();
				Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File preview = ext("packagespreview/animals-s.png");
		preview.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/www.appserver.example/api/2.0/packages/animals/animals-s.png").toPath(),
				preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
		db.updatePackageState("animals", 2);
	}

	/** Taps the first package of the strip and starts the PreviewDialog the editor asked for. */
	static PreviewDialog openPackage(EditScreenActivity e) {
		// 3000 is the strip item whose tag the strip test checks as the package's safe name.
		e.findViewById(3000).performClick();
		// The editor starts PreviewDialog for a result, and the test builds that activity from the
		// recorded intent.
		Intent i = shadowOf(e).getNextStartedActivityForResult().intent;
		PreviewDialog p = Robolectric.buildActivity(PreviewDialog.class, i).setup().get();
		Host.run(() -> true);
		return p;
	}

	/** Taps a sticker in the preview and hands its result back to the editor. */
	static void pick(EditScreenActivity e, PreviewDialog p, int position) {
		int before = stickers(e).size();
		GridView gv = p.findViewById(R.id.preview_gv);
		// Clicks the cell at position, with position also as its id; the preview finishes with the
		// choice as its result.
		gv.performItemClick(gv.getChildAt(position), position, position);
		assertTrue(p.isFinishing());
		shadowOf(e).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// Waits until the new sticker view exists and is visible; stickers are counted in child
		// order, so the new one sits at index before.
		Host.run(() -> stickers(e).size() == before + 1 && sticker(e, before).getVisibility() == View.VISIBLE);
	}

	static List<StickerImageView> stickers(EditScreenActivity e) {
		ViewGroup w = e.findViewById(R.id.mainpicturewrapper);
		List<StickerImageView> l = new ArrayList<>();
		for (int i = 0; i < w.getChildCount(); i++) {
			// Only StickerImageView children count.
			if (w.getChildAt(i) instanceof StickerImageView) {
				l.add((StickerImageView) w.getChildAt(i));
			}
		}
		return l;
	}

	static StickerImageView sticker(EditScreenActivity e, int n) {
		return stickers(e).get(n);
	}

	/** The camera item (0) or the gallery item (1) of the camera button's dialog: the intent it starts. */
	static Intent chooseNewPicture(EditScreenActivity e, int item) {
		e.findViewById(R.id.topbar_action_camera).performClick();
		// clickOnItem picks by list position in the dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		return shadowOf(e).getNextStartedActivityForResult().intent;
	}

	static void more(EditScreenActivity e, int item) {
		e.findViewById(R.id.topbar_action_more).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Host.run(() -> true);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(() -> true);
	}

	static void touch(View v, int action, float rawX, float rawY) {
		long t = SystemClock.uptimeMillis();
		// The event is dispatched straight to v with no offset applied, so its x, y and raw x, y
		// all equal the screen coordinates given.
		MotionEvent ev = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	static int[] screen(View v) {
		int[] at = new int[2];
		// Top-left of the view on screen, the base the tests add touch offsets to.
		v.getLocationOnScreen(at);
		return at;
	}

	/** The image row's column as text (null when unset). */
	static String image(int id, String column) {
		Cursor c = db.fetchOneImage(id);
		// The row must exist: for a missing id moveToFirst returns false and getString throws.
		c.moveToFirst();
		String v = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return v;
	}

	static Bitmap shown(EditScreenActivity e) {
		return ((BitmapDrawable) ((ImageView) e.findViewById(R.id.mainpicture)).getDrawable()).getBitmap();
	}

	static File ext(String path) {
		// Every test file lives in the app's external files dir, where the editor reads and writes
		// them.
		return new File(app.getExternalFilesDir(null), path);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static boolean orange(int c) {
		// Loose thresholds absorb JPEG colour drift; for example, 0xFF8F00 after compression still
		// has red near 255 and blue near 0.
		return Color.red(c) > 200 && Color.blue(c) < 80;
	}

	static boolean blue(int c) {
		return Color.red(c) < 80 && Color.blue(c) > 150;
	}

	static File jpeg(File f, int w, int h, int color) throws IOException {
		// Creates the parent folders, writes a solid w x h JPEG at quality 95, and returns f so
		// that callers can take its path.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		return f;
	}

	/** The device's media store as the gallery answers it: one picture, whose file is path. */
	public static class Gallery extends ContentProvider {
		static String path;

		static Uri uri() {
			// Registers the provider under the media authority on each call. The number in the
			// returned URI is never read, since query ignores its arguments.
			Robolectric.buildContentProvider(Gallery.class).create("media");
			return Uri.parse("content://media/external/images/media/7");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row holding only the DATA column with the current path,
			// whatever projection or selection was asked for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Reports every URI as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert returns null, and delete and update change 0 rows; nothing is written.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
