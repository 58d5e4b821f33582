package com.pelnebex.stickertag;

import static com.pelnebex.stickertag.EditScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;

import com.pelnebex.stickertag.customview.DrawView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: the editor's cropImage opens CropImage, whose dragged box crops the base image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	@Before
	public void setUp() throws Exception {
		begin();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void theDraggedBoxCropsTheBaseImageAndTheEditorShowsTheCrop() throws Exception {
		int id = newImage();
		File base = jpeg(ext("Import/base.jpg"), 400, 300, BLUE);
		db.updateImage(id, base.getPath(), 0);
		EditScreenActivity e = open(id, false).get();
		e.cropImage(id);
		Intent request = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(base.getPath(), request.getStringExtra("filePath"));
		CropImage crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
		run(() -> true);

		// the box starts on the whole picture as shown
		DrawView box = crop.findViewById(R.id.drawView1);
		Bundle b = box.getSize();
		float left = b.getFloat("left"), right = b.getFloat("right"), top = b.getFloat("top"), bottom = b.getFloat("bottom");
		assertEquals(400f / 300f, (right - left) / (bottom - top), 0.01f);
		// the right edge's handle dragged to the middle keeps the left half
		float midY = (top + bottom) / 2;
		touch(box, MotionEvent.ACTION_DOWN, right - 5, midY);
		touch(box, MotionEvent.ACTION_MOVE, (left + right) / 2, midY);
		touch(box, MotionEvent.ACTION_UP, (left + right) / 2, midY);
		crop.findViewById(R.id.save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		Bitmap cut = BitmapFactory.decodeFile(result.getStringExtra("bitmapurl"));
		assertEquals(200, cut.getWidth(), 1);
		assertEquals(300, cut.getHeight());
		shadowOf(e).receiveResult(request, Activity.RESULT_OK, result);
		run(() -> true);
		assertEquals(cut.getWidth(), shown(e).getWidth());

		CropImage cancelled = Robolectric.buildActivity(CropImage.class, request).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
