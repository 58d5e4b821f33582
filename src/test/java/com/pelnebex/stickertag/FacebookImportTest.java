/*
 * Drives the Facebook picker screen with Robolectric against the stub server's Graph data, and
 * each test starts from Host.start. Tests open the screen with open, which waits until the user
 * list has rows. They then walk through the user, albums, tagged photos and album photos by
 * clicking rows, and read the screen through list, text and image. The screen keeps its lists in
 * Data's static fields and its session in the static FacebookActivity.mFacebook, so tests read
 * those directly. The first test also checks the editor side, where the returned URL is fetched
 * into the image's Import file.
 */
package com.pelnebex.stickertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnebex.stickertag.facebook.Data;
import com.pelnebex.stickertag.facebook.FacebookActivity;
import com.pelnebex.stickertag.util.DbAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Facebook import (the Facebook item of the picture dialog) and its rules, on the stub server's Graph data. */
@RunWith(RobolectricTestRunner.class)
public class FacebookImportTest {
	private static final String GRAPH = "graph.facebook.example/";

	private Application app;
	private ActivityController<FacebookActivity> controller;
	private FacebookActivity fb;

	@Before
	public void setUp() throws Exception {
		// Resets the stub server's overrides and rebinds SimpleIntentService before every test,
		// since the server and the statics outlive a test.
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void picksAPhotoFromAnAlbumAndTheEditorImportsIt() {
		DbAdapter db = new DbAdapter(app).open();
		int id = (int) db.createNewImage();
		EditScreenActivity editor = Robolectric.buildActivity(EditScreenActivity.class,
				new Intent(app, EditScreenActivity.class).putExtra(EditScreenActivity.KEY_IMAGE_ID, id)).setup().get();
		Host.settle();
		editor.findViewById(R.id.topbar_action_camera).performClick();
		// Item 2 of the picture dialog is the Facebook source; the shadow only records the started
		// intent, so the test opens the screen itself with it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

		open(started.intent);
		assertEquals("Zora Quinn", text(list(), 0, R.id.textView1));
		// The Albums/Photos tabs are hidden on the user list and appear once a user's albums are
		// shown.
		assertEquals(View.GONE, fb.findViewById(R.id.tabs).getVisibility());

		click(0); // the user: albums
		Host.settle(() -> list().getCount() == 2);
		assertEquals("Holidays", text(list(), 0, R.id.textView1));
		assertEquals("15 Jul 2012", text(list(), 0, R.id.textView2));
		assertEquals("Lisbon", text(list(), 0, R.id.textView3));
		// The cover arrives after the row text, so waiting until the image is no longer the stub
		// shows it was fetched.
		Host.settle(() -> !stub(image(list(), 0))); // the cover
		assertEquals(View.VISIBLE, fb.findViewById(R.id.tabs).getVisibility());
		// The current tab's button is disabled, so button1 disabled means Albums is showing.
		assertFalse(fb.findViewById(R.id.button1).isEnabled());

		fb.findViewById(R.id.button2).performClick(); // Photos tab: tagged photos
		// The album list also has two rows, so the count alone does not show the switch;
		// Data.mItemsFacebookTagPhotos reaching two does.
		Host.settle(() -> list().getCount() == 2 && Data.mItemsFacebookTagPhotos.size() == 2);
		assertEquals("http://" + GRAPH + "images/t2.png", Data.mItemsFacebookTagPhotos.get(1).Image);
		assertFalse(fb.findViewById(R.id.button2).isEnabled());
		fb.findViewById(R.id.button1).performClick(); // back to Albums
		// The tagged photos also number two, so the wait checks that row 0 is the very album
		// object again.
		Host.settle(() -> list().getCount() == 2 && list().getAdapter().getItem(0) == Data.mItemsFacebookAlbums.get(0));

		click(0); // the album: its photos
		Host.settle(() -> list().getCount() == 2 && Data.mItemsFacebookPhotos.size() == 2);
		assertEquals(View.GONE, fb.findViewById(R.id.tabs).getVisibility());
		click(1);
		assertTrue(fb.isFinishing());
		Intent result = shadowOf(fb).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		assertEquals("http://" + GRAPH + "images/p2.png", result.getStringExtra(FacebookActivity.KEY_RETURN_IMAGE_URL));
		controller.pause().stop().destroy();

		// Robolectric does not pass the result between the two activities, so it is handed to the
		// editor by hand.
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
		File imports = new File(editor.getExternalFilesDir(null), "Import");
		// filename gives "" while there is no row, so the wait repeats until the editor has stored
		// a file under Import whose name starts with IMG_.
		Host.settle(() -> filename(db, id).startsWith(imports.getPath() + "/IMG_"));
		assertTrue(new File(filename(db, id)).length() > 0);
		db.close();
	}

	@Test
	public void listsTheUserFirstThenFriendsByNameIgnoringCase() {
		// Friends come out of order and in mixed case: a case-sensitive sort would give Anna, Zed,
		// bob, while the expected order puts bob before Zed and the signed-in user first.
		Host.server.overrides.put(GRAPH + "me", ("{\"id\":\"100001\",\"name\":\"Mia\",\"friends\":{\"data\":["
				+ "{\"id\":\"7\",\"name\":\"Zed\"},{\"id\":\"8\",\"name\":\"Anna\"},{\"id\":\"9\",\"name\":\"bob\"}]}}")
				.getBytes(StandardCharsets.UTF_8));
		open(new Intent(app, FacebookActivity.class));
		String[] names = { "Mia", "Anna", "bob", "Zed" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(list(), i, R.id.textView1));
		}
	}

	@Test
	public void anAlbumWithoutCoverOrLocationShowsTheStubAndUnknownLocation() {
		open(new Intent(app, FacebookActivity.class));
		click(0);
		// Row 0's cover must have loaded first, so row 1 still showing the stub means it has no
		// cover.
		Host.settle(() -> list().getCount() == 2 && !stub(image(list(), 0)));
		assertEquals("Mobile Uploads", text(list(), 1, R.id.textView1));
		assertEquals("02 Mar 2012", text(list(), 1, R.id.textView2));
		assertEquals("Unknown location", text(list(), 1, R.id.textView3));
		assertTrue(stub(image(list(), 1)));
	}

	@Test
	public void aGraphErrorAnswerLeavesTheListEmptyAndHidesTheProgress() {
		Host.server.overrides.put(GRAPH + "me",
				"{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}"
						.getBytes(StandardCharsets.UTF_8));
		// Built directly instead of through open, which would wait 20 s for rows that never come
		// and then fail.
		controller = Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class)).setup();
		fb = controller.get();
		Host.settle();
		assertEquals(0, list().getCount());
		assertEquals(View.GONE, fb.findViewById(R.id.progressBar1).getVisibility());
		assertFalse(fb.isFinishing());
	}

	@Test
	public void aStoredSessionSkipsSignInAndLogoutClearsItAndCloses() {
		open(new Intent(app, FacebookActivity.class));
		// mFacebook is static, so the token read here survives destroying the activity.
		String token = FacebookActivity.mFacebook.getAccessToken();
		controller.pause().stop().destroy();

		open(new Intent(app, FacebookActivity.class));
		assertEquals(token, FacebookActivity.mFacebook.getAccessToken()); // restored, not signed in again
		fb.findViewById(R.id.fb_logout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("You are logged in as\nZora Quinn",
				((TextView) dialog.findViewById(R.id.text)).getText().toString());
		dialog.findViewById(R.id.logoutttt).performClick();
		Host.settle(() -> fb.isFinishing());
		assertFalse(dialog.isShowing());
		assertEquals(0, Data.mItemsFacebookUsers.size());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		controller.pause().stop().destroy();

		open(new Intent(app, FacebookActivity.class));
		// After logout, the next open signs in again and gets a different token.
		assertNotEquals(token, FacebookActivity.mFacebook.getAccessToken()); // signed in anew
	}

	/** Opens FacebookActivity and waits for the user list. */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(FacebookActivity.class, intent).setup();
		fb = controller.get();
		// list() returns null until a list or grid is inflated, so the null check comes first.
		Host.settle(() -> list() != null && list().getCount() > 0);
	}

	/** The list or grid of the screen shown now. */
	private AdapterView<?> list() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // lets the slide animations end
		View v = fb.findViewById(R.id.listView1);
		// listView1 is taken when present, otherwise gridView1.
		return (AdapterView<?>) (v != null ? v : fb.findViewById(R.id.gridView1));
	}

	private void click(int position) {
		AdapterView<?> l = list();
		// Builds a fresh row from the adapter so the row need not be laid out; the position is
		// passed as the id too.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	private static View item(AdapterView<?> l, int position) {
		// Only laid-out rows are children, so the index is the position minus the first visible
		// one; a row off screen gives null.
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	private static String text(AdapterView<?> l, int position, int id) {
		// Reads a freshly bound row, so the text reflects the adapter's data whatever the scroll.
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	private static ImageView image(AdapterView<?> l, int position) {
		// Uses the laid-out row rather than a fresh one, so it sees an image set on that row after
		// binding.
		return (ImageView) item(l, position).findViewById(R.id.image);
	}

	/** Shows the loader's stub image, not a fetched one. */
	private static boolean stub(ImageView v) {
		// A drawable not created from st_fb_avatar, such as a fetched bitmap, does not match.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.st_fb_avatar;
	}

	private static String filename(DbAdapter db, int id) {
		Cursor c = db.fetchOneImage(id);
		try {
			// String.valueOf turns a null filename into "null", so a caller's startsWith check
			// fails instead of throwing; no row gives "".
			return c.moveToFirst() ? String.valueOf(c.getString(c.getColumnIndexOrThrow(DbAdapter.KEY_IMAGES_FILENAME))) : "";
		} finally {
			c.close();
		}
	}
}
