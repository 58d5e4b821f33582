/*
 * Exercises the main screen's two pages, the image grid and the package catalog, with Robolectric
 * against the stub server's catalog under PACKAGES. Each test resets Host and the static delete
 * and add modes, then opens the screen with open. It then acts as the user would: it taps grid
 * rows, swipes the pager, presses buttons and answers dialogs, letting Host.run drive the service
 * and the loopers after each step. Both grids' adapters belong to SimpleIntentService and are
 * reached through its binder. Checks therefore read adapter items, the database through db, and
 * files under the external files dir. Package previews are started for a result, which returnFrom
 * hands back by hand.
 */
package com.pelnebex.stickertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnebex.stickertag.custom.CustomListAdapter;
import com.pelnebex.stickertag.customview.CustomViewPager;
import com.pelnebex.stickertag.util.Const;
import com.pelnebex.stickertag.util.DbAdapter;
import com.pelnebex.stickertag.util.IMyService;
import com.pelnebex.stickertag.util.SimpleIntentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the rules it rests on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Path prefix of the catalog on the stub server; override and noLength keys are built on it.
	 */
	private static final String PACKAGES = "www.packages-host.example/api/2.0/";

	private Application app;
	private DbAdapter db;
	private ActivityController<MainScreenActivity> controller;
	private MainScreenActivity main;
	private Intent previewIntent;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// DELETE_MODE and ADD_MODE are static and would otherwise carry an earlier test's mode
		// into this one.
		Const.DELETE_MODE = Const.DELETE_OFF;
		Const.ADD_MODE = 1;
		app = RuntimeEnvironment.getApplication();
		// The test's own connection for setup and reads, closed in tearDown.
		db = new DbAdapter(app).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void openShowsBothPagesFillsImagesAndFetchesTheCatalog() {
		assertNull(db.getPackageThumb("shapes"));
		long id = db.createNewImage();
		open();
		// The catalog and its preview images come in the background; both preview files present
		// means the fetch has finished.
		Host.run(() -> ext("packagespreview/animals-s.png").isFile() && ext("packagespreview/shapes-s.png").isFile());

		assertEquals(app.getString(R.string.myimages), title());
		assertEquals(2, pager().getAdapter().getCount());
		assertNotNull(main.findViewById(R.id.pageindicator));
		assertEquals(SimpleIntentService.MSG_CODE_PLAY, svc().getStatusCode());
		// assertSame holds only if each grid is bound to the service's own adapter.
		assertSame(images(), grid(R.id.gridView1).getAdapter());
		assertSame(packages(), grid(R.id.gridView2).getAdapter());
		assertEquals(1, images().getCount());
		assertEquals(String.valueOf(id), images().mItems.get(0).id);
		assertEquals("Animals", packages().mItems.get(0).title);
		assertEquals("Shapes", packages().mItems.get(1).title);
		assertEquals(2, db.getDataCount(DbAdapter.DATABASE_TABLE_PACKAGES));
		Cursor c = db.fetchAllStickers("shapes");
		// shapes has three stickers and circle.png as its thumbnail, all read from the catalog.
		assertEquals(3, c.getCount());
		c.close();
		assertEquals("circle.png", db.getPackageThumb("shapes"));
	}

	@Test
	public void swipingChangesThePageAndItIsRememberedForTheNextStart() {
		open();
		swipeLeft(pager());
		Host.run(() -> pager().getCurrentItem() == 1);
		assertEquals(app.getString(R.string.mypackages), title());
		// The page is stored as selected_button in the default preferences, and the next open
		// reads it back.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("selected_button", -1));

		controller.pause().stop().destroy();
		open();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(app.getString(R.string.mypackages), title());
	}

	@Test
	public void addButtonCreatesAnImageShowsItFirstAndOpensTheEditor() {
		db.createNewImage();
		open();
		main.findViewById(R.id.addButton).performClick();
		// The first row of fetchAllImages is the new image, and the adapter must show it first
		// too.
		Cursor c = db.fetchAllImages();
		c.moveToFirst();
		int id = c.getInt(c.getColumnIndexOrThrow("_id"));
		assertEquals(2, c.getCount());
		c.close();
		assertEquals(String.valueOf(id), images().mItems.get(0).id);

		// The editor starts after the click has been handled, so wait for it.
		Host.run(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(EditScreenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("IMAGE_ID", -1));
		assertTrue(i.getBooleanExtra("NEW_IMAGE", false));
	}

	@Test
	public void tappingAnImageOpensTheEditorOnIt() {
		db.createNewImage();
		db.createNewImage();
		open();
		tap(R.id.gridView1, 1);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(EditScreenActivity.class.getName(), i.getComponent().getClassName());
		// The intent carries the tapped row's id as an int, while the adapter holds it as a
		// string.
		assertEquals(Integer.parseInt(images().mItems.get(1).id), i.getIntExtra("IMAGE_ID", -1));
		assertFalse(i.getBooleanExtra("NEW_IMAGE", false));
	}

	@Test
	public void deleteModeDeletesOneAtOnceAndSeveralAfterYes() throws Exception {
		File[] files = new File[3];
		for (int n = 0; n < 3; n++) {
			int id = (int) db.createNewImage();
			// Each image gets a real thumbnail file so that deletion can be checked on disk.
			files[n] = new File(app.getFilesDir(), "thumb" + id + ".png");
			Files.copy(new File("stubs/data/www.appserver.example/api/2.0/packages/shapes/shapes-s.png").toPath(), files[n].toPath());
			db.updateImageRender(id, null, files[n].getPath());
		}
		open();
		main.findViewById(R.id.deleteButton).performClick();
		assertEquals(Const.DELETE_ON, Const.DELETE_MODE);
		assertEquals(app.getString(R.string.deletehint), title());
		// In delete mode a tap marks the image and the title counts the marks: one mark gives "
		// (1)".
		tap(R.id.gridView1, 0);
		assertEquals(app.getString(R.string.deletehint) + " (1)", title());
		// In delete mode the add button deletes the marks, and a single mark goes at once, without
		// a dialog.
		main.findViewById(R.id.addButton).performClick();
		Host.run(() -> images().getCount() == 2);
		// Position 0 holds the newest image, the third created, so its file is the one removed.
		assertFalse(files[2].exists());
		assertEquals(2, db.getDataCount(DbAdapter.DATABASE_TABLE_IMAGES));
		assertEquals(Const.DELETE_OFF, Const.DELETE_MODE);

		main.findViewById(R.id.deleteButton).performClick();
		tap(R.id.gridView1, 0);
		tap(R.id.gridView1, 1);
		assertEquals(app.getString(R.string.deletehint) + " (2)", title());
		main.findViewById(R.id.addButton).performClick();
		// With two marks nothing is deleted until the dialog is confirmed.
		Host.run(() -> true);
		assertEquals(2, images().getCount());
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		Host.run(() -> images().getCount() == 0);
		assertEquals(0, db.getDataCount(DbAdapter.DATABASE_TABLE_IMAGES));
		assertFalse(files[0].exists() || files[1].exists());
	}

	@Test
	public void theFirstPackageIsPreviewedAndDownloadedWithProgress() {
		open();
		final List<Integer> progress = new ArrayList<>();
		// Records item 0's progress on every change, so the test can see that 100 was reached and
		// not only the final state.
		packages().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				progress.add(packages().mItems.isEmpty() ? 0 : packages().mItems.get(0).progress);
			}
		});
		PreviewDialog p = preview(0);
		// Opening a preview logs an analytics event that names the package.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains("previewImage {packageName=animals}")));
		assertEquals("Animals", ((TextView) p.findViewById(R.id.supertitle)).getText().toString());
		assertEquals(3, ((GridView) p.findViewById(R.id.preview_gv)).getAdapter().getCount());
		assertEquals(app.getString(R.string.downloadpackage), ((TextView) p.findViewById(R.id.previewbutton)).getText().toString());
		Host.run(() -> ext("packagespreview-animals-Sticker/cat.png").isFile());

		p.findViewById(R.id.previewbutton).performClick();
		// The download button closes the preview with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		returnFrom(p);
		Host.run(() -> packages().mItems.get(0).state == CustomListAdapter.PACKAGE_STATE_DOWNLOADED);
		assertTrue(progress.contains(100));
		assertTrue(ext("animals/Sticker/72/dog.png").isFile());
		assertTrue(ext("animals/Image/fish.png").isFile());
		// After unpacking, the zip is removed and the table holds status 2 for the package.
		assertFalse(ext("animals.zip").exists());
		assertEquals(2, dbStatus("animals"));
		// The other package stays in state 0.
		assertEquals(0, packages().mItems.get(1).state);

		// a server that sends no Content-Length
		Host.server.noLength.add(PACKAGES + "packages/shapes.zip");
		download(1);
		assertTrue(ext("shapes/Sticker/72/circle.png").isFile());
	}

	@Test
	public void aDownloadedPackageIsDeletedFromItsPreviewAfterConfirmation() {
		open();
		download(0);
		// Links animals to image 1 so that the deletion must also clear that image's sticker rows.
		db.mDb.execSQL("insert into imagestickers (imageid, packagesafename) values (?, ?)", new Object[] { 1, "animals" });
		PreviewDialog p = preview(0);
		assertEquals(app.getString(R.string.deletepackage), ((TextView) p.findViewById(R.id.previewbutton)).getText().toString());
		p.findViewById(R.id.previewbutton).performClick();
		// The preview stays open until the confirmation dialog is answered.
		assertFalse(p.isFinishing());
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		Host.service.forceDownload = true;
		returnFrom(p);
		Host.run(() -> packages().getCount() == 2 && packages().mItems.get(0).state == 0);
		assertFalse(ext("animals").exists());
		assertEquals(0, dbStatus("animals"));
		assertEquals(0, db.fetchAllStickersOnImage(1).getCount());
		// the catalog check that follows shows its progress over the screen (a dialog needs an activity)
		Context c = ShadowDialog.getLatestDialog().getContext();
		// Unwraps ContextWrappers until an Activity, or a context that is not a wrapper, is
		// reached.
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		assertSame(main, c);
	}

	@Test
	public void severalDownloadedPackagesAreDeletedInDeleteMode() {
		open();
		download(0);
		download(1);
		pager().setCurrentItem(1);
		Host.run(() -> true);
		main.findViewById(R.id.deleteButton).performClick();
		tap(R.id.gridView2, 0);
		tap(R.id.gridView2, 1);
		assertEquals(app.getString(R.string.deletehint) + " (2)", title());
		main.findViewById(R.id.addButton).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// Waits until the catalog is back to two rows and both statuses are reset.
		Host.run(() -> packages().getCount() == 2 && dbStatus("animals") == 0 && dbStatus("shapes") == 0);
		assertFalse(ext("animals").exists() || ext("shapes").exists());
		assertEquals(0, packages().mItems.get(0).state + packages().mItems.get(1).state);
		// Leaving delete mode restores the page's own title.
		assertEquals(app.getString(R.string.mypackages), title());
	}

	@Test
	public void retryChecksPackagesAndImagesAgainAndBackLeavesDeleteModeThenCloses() {
		// A null override for order.txt leaves the catalog empty, which shows the no-packages
		// layout and its retry button.
		Host.server.overrides.put(PACKAGES + "order.txt", null);
		open();
		assertEquals(0, packages().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.noPackagesAvailableLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.retrybutton).getVisibility());
		Host.server.overrides.clear();
		// Added after opening, so only the retry's image check can bring it into the grid.
		db.createNewImage();
		main.findViewById(R.id.retrybutton).performClick();
		Host.run(() -> packages().getCount() == 2 && images().getCount() == 1);

		main.findViewById(R.id.deleteButton).performClick();
		assertEquals(Const.DELETE_ON, Const.DELETE_MODE);
		// The first back only leaves delete mode; the second closes the screen.
		main.onBackPressed();
		assertEquals(Const.DELETE_OFF, Const.DELETE_MODE);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theCatalogIsReadAgainOnlyWhenOrderTxtIsModified() {
		open();
		// The package's data now carries a new title, but order.txt is unchanged.
		Host.server.overrides.put(PACKAGES + "packages/animals",
				readData(PACKAGES + "packages/animals").replace("\"Animals\"", "\"Wild animals\"").getBytes(StandardCharsets.UTF_8));
		Host.service.forceDownload = true;
		main.findViewById(R.id.retrybutton).performClick();
		Host.run(() -> true);
		// The title stays, since the package data is not read again while order.txt is unmodified.
		assertEquals("Animals", db.getPackageName("animals"));

		// same list, new Last-Modified
		Host.server.overrides.put(PACKAGES + "order.txt", readData(PACKAGES + "order.txt").getBytes(StandardCharsets.UTF_8));
		main.findViewById(R.id.retrybutton).performClick();
		Host.run(() -> "Wild animals".equals(db.getPackageName("animals")));
		assertEquals("Wild animals", packages().mItems.get(0).title);
	}

	@Test
	public void aFailedOrShortDownloadResetsThePackage() {
		open();
		// With no zip available the download fails with the not-connected toast, and the row
		// returns to state 0.
		Host.server.overrides.put(PACKAGES + "packages/animals.zip", null);
		requestDownload(0);
		Host.run(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.notconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, packages().mItems.get(0).state);

		// the zip cannot be written
		Host.server.overrides.clear();
		// A directory where the zip is written makes the write fail.
		ext("animals.zip").mkdirs();
		requestDownload(0);
		// Waits for this test's second toast.
		Host.run(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(0, packages().mItems.get(0).state);

		// a zip that cannot be unpacked
		Host.server.overrides.put(PACKAGES + "packages/shapes.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
		requestDownload(1);
		Host.run(() -> app.getString(R.string.connectionfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, packages().mItems.get(1).state);
		// A failed unpack also resets the table status, not only the row.
		assertEquals(0, dbStatus("shapes"));
	}

	@Test
	public void onlyDownloadedPackagesCanBeMarkedAndDeleteModeHoldsThePage() {
		open();
		pager().setCurrentItem(1);
		Host.run(() -> true);
		// Nothing is downloaded yet, so there is nothing to delete and the button is hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.deleteButton).getVisibility());

		download(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.deleteButton).getVisibility());
		main.findViewById(R.id.deleteButton).performClick();
		assertEquals(Const.DELETE_ON, Const.DELETE_MODE);
		tap(R.id.gridView2, 0);
		// Tapping a package that is not downloaded leaves it unmarked.
		assertEquals(0, packages().mItems.get(0).selected);
		// as the grid scrolls in delete mode: the ready package's row, disabled, then recycled for the downloaded one
		View readyRow = packages().getView(0, null, grid(R.id.gridView2));
		assertFalse(readyRow.findViewById(R.id.btndownload).isEnabled());
		// Reusing the disabled row for a downloaded package must enable its button again.
		assertTrue(packages().getView(1, readyRow, grid(R.id.gridView2)).findViewById(R.id.btndownload).isEnabled());
		assertEquals(app.getString(R.string.deletehint), title());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.addButton).getVisibility());
		swipeRight(pager());
		Host.run(() -> true);
		// The swipe is ignored, because delete mode keeps the pager on the packages page.
		assertEquals(1, pager().getCurrentItem());
	}

	// --- helpers: the user's and the device's part

	private void open() {
		controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
		main = controller.get();
		// With an always-true condition, Host.run just lets the service and the loopers go quiet
		// after setup.
		Host.run(() -> true);
	}


	private IMyService svc() {
		// The service's binder implements IMyService, and both grids' adapters come from it.
		return (IMyService) Host.service.onBind(null);
	}

	private CustomListAdapter images() {
		return svc().getAdapterImages();
	}

	private CustomListAdapter packages() {
		return svc().getAdapterPackages();
	}

	private CustomViewPager pager() {
		return (CustomViewPager) main.findViewById(R.id.pager);
	}

	private GridView grid(int id) {
		return (GridView) main.findViewById(id);
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.supertitle)).getText().toString();
	}

	private File ext(String path) {
		return new File(app.getExternalFilesDir(null), path);
	}

	private int dbStatus(String safename) {
		Cursor c = db.fetchPackage(safename);
		c.moveToFirst();
		// Reads the status column from the package's first row.
		int status = c.getInt(c.getColumnIndexOrThrow("status"));
		c.close();
		return status;
	}

	private static String readData(String key) {
		try {
			return new String(Files.readAllBytes(new File("stubs/data/" + key).toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private void tap(int gridId, int position) {
		GridView gv = grid(gridId);
		// Needs the row laid out: only visible rows are children, indexed from the first visible
		// position.
		View item = gv.getChildAt(position - gv.getFirstVisiblePosition());
		assertNotNull("grid item " + position + " not laid out", item);
		gv.performItemClick(item, position, position);
	}

	private void swipe(View v, boolean left) {
		long t = SystemClock.uptimeMillis();
		float w = v.getWidth(), y = v.getHeight() / 2f;
		// Starts 10 px from the edge the swipe leaves and makes 5 steps of (w - 20) / 5; for w =
		// 480 a left swipe goes 470, 378, … 10.
		float from = left ? w - 10 : 10, step = (left ? -1 : 1) * (w - 20) / 5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int n = 1; n <= 5; n++) {
			// Moves are 10 ms apart, and the up comes 60 ms after the down.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, MotionEvent.ACTION_MOVE, from + n * step, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, from + 5 * step, y, 0));
	}

	private void swipeLeft(View v) {
		swipe(v, true);
	}

	private void swipeRight(View v) {
		swipe(v, false);
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(() -> true);
	}

	/** Taps a package and starts the PreviewDialog the main screen asked for. */
	private PreviewDialog preview(int position) {
		tap(R.id.gridView2, position);
		// The screen asks for the preview for a result and the shadow only records it, so the test
		// builds the PreviewDialog from that intent and keeps it for returnFrom.
		previewIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PreviewDialog.class.getName(), previewIntent.getComponent().getClassName());
		assertEquals(position, previewIntent.getIntExtra("position", -1));
		return Robolectric.buildActivity(PreviewDialog.class, previewIntent).setup().get();
	}

	private void returnFrom(Activity p) {
		// Passes the preview's recorded result code and intent back to the main screen, as
		// finishing the preview would on a device.
		shadowOf(main).receiveResult(previewIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		Host.run(() -> true);
	}

	/** The preview's download button, as the user presses it, without waiting for the result. */
	private void requestDownload(int position) {
		PreviewDialog p = preview(position);
		p.findViewById(R.id.previewbutton).performClick();
		returnFrom(p);
	}

	private void download(int position) {
		requestDownload(position);
		// Waits until the row reports PACKAGE_STATE_DOWNLOADED, unlike requestDownload.
		Host.run(() -> packages().mItems.get(position).state == CustomListAdapter.PACKAGE_STATE_DOWNLOADED);
	}
}
