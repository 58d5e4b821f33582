/*
 * Wraps one SQLite database holding four tables: packages, stickers, images and the stickers
 * placed on images. A caller builds the adapter with a Context, calls open() before any query
 * because mDb is only set there, and calls close() when done. Package rows are addressed by
 * safename: createPackageItem and updatePackageState first call existsPackageItem, then look the
 * row up again through getPackageId. Placed stickers point at an image through the imageid column,
 * so deleteImage removes them along with the image. Every fetch method hands back an open Cursor
 * that the caller must close.
 */
package com.pelnebex.stickertag.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelnebex.stickertag.model.StickerOnCanvas;

public class DbAdapter {

	public static final String KEY_PACKAGES_NAME = "title";
	public static final String KEY_PACKAGES_FILENAME = "filename";
	public static final String KEY_PACKAGES_SAFENAME = "safename";
	public static final String KEY_PACKAGES_STATUS = "status";
	public static final String KEY_PACKAGES_SIZE = "size";
	public static final String KEY_PACKAGES_SIZE2 = "size2";
	public static final String KEY_PACKAGES_COUNT = "count";
	public static final String KEY_PACKAGES_TIMESTAMP = "timestamp";
	public static final String KEY_PACKAGES_TYPE = "typ";
	public static final String KEY_PACKAGES_STYLE = "style";
	public static final String KEY_PACKAGES_ROWID = "_id";

	public static final String KEY_STICKERS_TYPE = "typ";
	public static final String KEY_STICKERS_FILENAME = "filename";
	public static final String KEY_STICKERS_SAFENAME = "safename";
	public static final String KEY_STICKERS_ROWID = "_id";

	public static final String KEY_IMAGES_STATUS = "status";
	public static final String KEY_IMAGES_FILENAME = "filename";
	public static final String KEY_IMAGES_RENDERFILENAME = "render";
	public static final String KEY_IMAGES_THUMBFILENAME = "thumb";
	public static final String KEY_IMAGES_ORIENTATION = "orientation";
	public static final String KEY_IMAGES_W = "width";
	public static final String KEY_IMAGES_H = "height";
	public static final String KEY_IMAGES_ROWID = "_id";

	public static final String KEY_IMAGESTICKERS_ROWID = "_id";
	public static final String KEY_IMAGESTICKERS_IMAGE_ID = "imageid";
	public static final String KEY_IMAGESTICKERS_X = "x";
	public static final String KEY_IMAGESTICKERS_Y = "y";
	public static final String KEY_IMAGESTICKERS_W = "w";
	public static final String KEY_IMAGESTICKERS_H = "h";
	public static final String KEY_IMAGESTICKERS_ROTATION = "rotation";
	public static final String KEY_IMAGESTICKERS_MAGNIFICATION = "magnification";
	public static final String KEY_IMAGESTICKERS_FLIP = "flip";
	public static final String KEY_IMAGESTICKERS_PACKAGESAFENAME = "packagesafename";
	public static final String KEY_IMAGESTICKERS_STICKERSAFENAME = "stickersafename";
	public static final String KEY_IMAGESTICKERS_FILENAME = "filename";
	public static final String KEY_IMAGESTICKERS_STYLE = "style";
	public static final int TYPE_FILE = 0;
	public static final int TYPE_ICON = 1;
	private static final String TAG = "DbAdapter";

	/**
	 * Created anew by each open(); close() goes through it, so close() only works after open().
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Public handle set by open(); it stays null on a fresh adapter until getWritableDatabase
	 * succeeds.
	 */
	public SQLiteDatabase mDb;
	/**
	 * Static, so every constructor call replaces the Context used by all instances, including the
	 * one open() and getPackageThumb read.
	 */
	private static Context mCtx = null;

	public static final String DATABASE_TABLE_PACKAGES = "packages";
	public static final String DATABASE_TABLE_STICKERS = "stickers";
	public static final String DATABASE_TABLE_IMAGES = "images";
	public static final String DATABASE_TABLE_IMAGESTICKERS = "imagestickers";

	private static final String DATABASE_NAME = "stickertag.db";
	/**
	 * Any change to this number runs onUpgrade on existing installs, which drops every table.
	 */
	private static final Integer DATABASE_VERSION = 26;

	/**
	 * status defaults to Const.ADD_NEW; createPackageItem never sets count, so that column stays
	 * null on rows it inserts.
	 */
	private static final String DATABASE_CREATE_PACKAGES = "create table "
			+ DATABASE_TABLE_PACKAGES
			+ " (_id integer primary key autoincrement, " + KEY_PACKAGES_NAME
			+ " text," + KEY_PACKAGES_FILENAME + " text,"
			+ KEY_PACKAGES_SAFENAME + " text," + KEY_PACKAGES_TIMESTAMP
			+ " integer," + KEY_PACKAGES_COUNT + " integer,"
			+ KEY_PACKAGES_SIZE + " integer," + KEY_PACKAGES_STYLE + " text,"
			+ KEY_PACKAGES_SIZE2 + " text," + KEY_PACKAGES_STATUS
			+ " integer default " + Const.ADD_NEW + ");";

	private static final String DATABASE_TRUNCATE_PACKAGES = "delete from "
			+ DATABASE_TABLE_PACKAGES + ";";
	private static final String DATABASE_TRUNCATE_STICKERS = "delete from "
			+ DATABASE_TABLE_STICKERS + ";";
	private static final String DATABASE_TRUNCATE_IMAGES = "delete from "
			+ DATABASE_TABLE_IMAGES + ";";
	private static final String DATABASE_TRUNCATE_IMAGESTICKERS = "delete from "
			+ DATABASE_TABLE_IMAGESTICKERS + ";";

	/**
	 * The safename column holds the owning package's safename, which createStickerItem fills from
	 * its packagename argument; typ defaults to TYPE_FILE, while TYPE_ICON rows are the ones
	 * getPackageThumb reads.
	 */
	private static final String DATABASE_CREATE_STICKERS = "create table "
			+ DATABASE_TABLE_STICKERS + " (_id integer primary key autoincrement, "
			+ KEY_STICKERS_SAFENAME + " text," + KEY_STICKERS_TYPE
			+ " integer default " + TYPE_FILE + "," + KEY_STICKERS_FILENAME
			+ " text" + ");";

	/**
	 * status starts at ADD_NEW, and orientation, width and height start at 0 until updateImage and
	 * updateImageSize set them.
	 */
	private static final String DATABASE_CREATE_IMAGES = "create table "
			+ DATABASE_TABLE_IMAGES + " (_id integer primary key autoincrement, "
			+ KEY_IMAGES_STATUS + " integer default " + Const.ADD_NEW + ","
			+ KEY_IMAGES_ORIENTATION + " integer default " + 0 + ","
			+ KEY_IMAGES_W + " integer default " + 0 + "," + KEY_IMAGES_H
			+ " integer default " + 0 + "," + KEY_IMAGES_RENDERFILENAME
			+ " text," + KEY_IMAGES_THUMBFILENAME + " text,"
			+ KEY_IMAGES_FILENAME + " text" + ");";

	/**
	 * The table declares x, y and rotation as integer columns and w, h and magnification as real;
	 * flip holds 0 or 1. imageid is a plain integer with no foreign-key clause, so nothing removes
	 * these rows when an image row goes; deleteImage does it explicitly.
	 */
	private static final String DATABASE_CREATE_IMAGESTICKERS = "create table "
			+ DATABASE_TABLE_IMAGESTICKERS + " (_id integer primary key autoincrement, "
			+ KEY_IMAGESTICKERS_IMAGE_ID + " integer," + KEY_IMAGESTICKERS_X
			+ " integer," + KEY_IMAGESTICKERS_Y + " integer,"
			+ KEY_IMAGESTICKERS_H + " real," + KEY_IMAGESTICKERS_W + " real,"
			+ KEY_IMAGESTICKERS_ROTATION + " integer,"
			+ KEY_IMAGESTICKERS_MAGNIFICATION + " real,"
			+ KEY_IMAGESTICKERS_FLIP + " integer,"
			+ KEY_IMAGESTICKERS_PACKAGESAFENAME + " text,"
			+ KEY_IMAGESTICKERS_STICKERSAFENAME + " text,"
			+ KEY_IMAGESTICKERS_STYLE + " text," + KEY_IMAGESTICKERS_FILENAME
			+ " text" + ");";

	/**
	 * SQLiteOpenHelper creates the schema on first open and rebuilds it when DATABASE_VERSION is
	 * raised.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The four tables have no references to each other, so the creation order does not
			// matter.
			db.execSQL(DATABASE_CREATE_PACKAGES);
			db.execSQL(DATABASE_CREATE_STICKERS);
			db.execSQL(DATABASE_CREATE_IMAGES);
			db.execSQL(DATABASE_CREATE_IMAGESTICKERS);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// this is called when a database is created, as well as when it is
			// opened
		}
		
		/**
		 * oldVersion is only logged: each upgrade drops all four tables and recreates them empty,
		 * losing stored packages, images and sticker placements.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// Drop old tables and recreate fresh ones
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PACKAGES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_STICKERS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_IMAGES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_IMAGESTICKERS);
			onCreate(db);
		}
	}

	public DbAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * If getWritableDatabase throws, the exception is only printed and mDb keeps its earlier value
	 * (null on a new adapter); either way this adapter is returned, which allows new
	 * DbAdapter(ctx).open() chaining.
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		try {
			mDb = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * The table name is concatenated into the SQL without checks, so it must be one of the
	 * DATABASE_TABLE_ constants; the result is always true, and a failure surfaces only as an
	 * exception from execSQL.
	 */
	public boolean truncateTable(String which_db) {
		mDb.execSQL("delete from " + which_db);
		return true;
	}

	/**
	 * Returns the _id of the first matching row, or 0 when none matches; autoincrement ids start
	 * at 1, so 0 can only mean absent. String.valueOf on a null safename binds the text "null".
	 */
	public int getPackageId(String safename) {
		Cursor c = mDb.query(DATABASE_TABLE_PACKAGES,
				new String[] { KEY_PACKAGES_ROWID }, KEY_PACKAGES_SAFENAME
						+ " = ?", new String[] { String.valueOf(safename) }, null, null, null);

		int vysledek = 0;
		if (c.moveToFirst())
			vysledek = c.getInt(c.getColumnIndexOrThrow(KEY_PACKAGES_ROWID));

		c.close();
		c = null;
		return vysledek;
	}

	/**
	 * COUNT(*) of rows with this safename; duplicates also give true.
	 */
	public boolean existsPackageItem(String safename) {
		String SQL = "SELECT COUNT(*) FROM " + DATABASE_TABLE_PACKAGES
				+ " WHERE " + KEY_PACKAGES_SAFENAME + " = ?";
		SQLiteStatement s = mDb.compileStatement(SQL);
		s.bindString(1, String.valueOf(safename));
		long count = s.simpleQueryForLong();
		s.close();

		return count > 0;
	}

	/**
	 * Upsert keyed by safename; status is left out of the values, so an update keeps the row's
	 * status and an insert gets ADD_NEW. The result mixes meanings: an update returns the number
	 * of changed rows (1), and an insert returns the new rowid or -1. Example: inserting into an
	 * empty table returns rowid 1, the same value as updating an existing row.
	 */
	public long createPackageItem(String safename, String name,
			String filename, int size, String size2, int timestamp, String style) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PACKAGES_SAFENAME, safename);
		initialValues.put(KEY_PACKAGES_NAME, name);
		initialValues.put(KEY_PACKAGES_FILENAME, filename);
		initialValues.put(KEY_PACKAGES_SIZE, size);
		initialValues.put(KEY_PACKAGES_SIZE2, size2);
		initialValues.put(KEY_PACKAGES_TIMESTAMP, timestamp);
		initialValues.put(KEY_PACKAGES_STYLE, style);

		// UPDATE
		if (existsPackageItem(safename)) {
			// The update goes by the _id from getPackageId, so if several rows share the safename
			// only the first one is changed.
			return mDb.update(DATABASE_TABLE_PACKAGES, initialValues,
					KEY_PACKAGES_ROWID + " = " + getPackageId(safename), null);

		} else { // INSERT

			return mDb.insert(DATABASE_TABLE_PACKAGES, null, initialValues);
		}
	}

	/**
	 * Changes only status and never inserts: returns the number of updated rows, or 0 when no
	 * package has this safename.
	 */
	public long updatePackageState(String safename, int status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PACKAGES_STATUS, status);

		// UPDATE
		if (existsPackageItem(safename)) {
			return mDb.update(DATABASE_TABLE_PACKAGES, initialValues,
					KEY_PACKAGES_ROWID + " = " + getPackageId(safename), null);
		}
		return 0;
	}

	/**
	 * Always inserts, so repeating a call adds duplicate rows; clearStickers is the way to empty a
	 * package's sticker list before filling it again.
	 */
	public long createStickerItem(String filename, String packagename, int type) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_STICKERS_FILENAME, filename);
		initialValues.put(KEY_STICKERS_SAFENAME, packagename);
		initialValues.put(KEY_STICKERS_TYPE, type);

		return mDb.insert(DATABASE_TABLE_STICKERS, null, initialValues);
	}

	/**
	 * Returns the new row's _id (or -1 on failure); the update methods below take this id to fill
	 * in file name, size and render fields.
	 */
	public long createNewImage() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGES_STATUS, Const.ADD_NEW);

		return mDb.insert(DATABASE_TABLE_IMAGES, null, initialValues);
	}

	/**
	 * The id is concatenated into the where clause; the result is the number of rows changed, 0
	 * when no image has that id.
	 */
	public long updateImageSize(int id, int w, int h) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGES_W, w);
		initialValues.put(KEY_IMAGES_H, h);
		return mDb.update(DATABASE_TABLE_IMAGES, initialValues, KEY_IMAGES_ROWID + " = " + id, null);
	}

	public long updateImage(int id, String filename, int orientation) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGES_FILENAME, filename);
		initialValues.put(KEY_IMAGES_ORIENTATION, orientation);
		return mDb.update(DATABASE_TABLE_IMAGES, initialValues, KEY_IMAGES_ROWID + " = " + id, null);
	}

	public long updateImageRender(int id, String renderFilename,
			String thumbFilename) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGES_RENDERFILENAME, renderFilename);
		initialValues.put(KEY_IMAGES_THUMBFILENAME, thumbFilename);
		return mDb.update(DATABASE_TABLE_IMAGES, initialValues,
				KEY_IMAGES_ROWID + " = " + id, null);
	}

	/**
	 * Deletes the placed stickers first, then the image row, so no imagestickers rows are left
	 * pointing at the removed id.
	 */
	public void deleteImage(int id) {
		// delete all stickers placed on image
		mDb.delete(DATABASE_TABLE_IMAGESTICKERS, KEY_IMAGESTICKERS_IMAGE_ID + " = " + id, null);
		mDb.delete(DATABASE_TABLE_IMAGES, KEY_IMAGES_ROWID + " = " + id, null);
	}

	/**
	 * Removes all of the package's rows in the stickers table, both TYPE_FILE and TYPE_ICON.
	 */
	public void clearStickers(String safename) {
		mDb.delete(DATABASE_TABLE_STICKERS, KEY_STICKERS_SAFENAME + " = ?",
				new String[] { String.valueOf(safename) });
	}

	/**
	 * Every package row ordered by _id ascending, that is insertion order.
	 */
	public Cursor fetchAllPackages() {
		return mDb.query(DATABASE_TABLE_PACKAGES, new String[] {
				KEY_PACKAGES_ROWID, KEY_PACKAGES_NAME, KEY_PACKAGES_SAFENAME,
				KEY_PACKAGES_STATUS, KEY_PACKAGES_SIZE, KEY_PACKAGES_SIZE2,
				KEY_PACKAGES_FILENAME, KEY_PACKAGES_COUNT,
				KEY_PACKAGES_TIMESTAMP, KEY_PACKAGES_STYLE }, null, null, null,
				null, KEY_PACKAGES_ROWID);
	}

	public Cursor fetchPackage(String packageSafename) {
		return mDb.query(DATABASE_TABLE_PACKAGES, new String[] {
				KEY_PACKAGES_ROWID, KEY_PACKAGES_NAME, KEY_PACKAGES_SAFENAME,
				KEY_PACKAGES_STATUS, KEY_PACKAGES_SIZE, KEY_PACKAGES_SIZE2,
				KEY_PACKAGES_FILENAME, KEY_PACKAGES_COUNT,
				KEY_PACKAGES_TIMESTAMP, KEY_PACKAGES_STYLE },
				KEY_PACKAGES_SAFENAME + " = ?",
				new String[] { String.valueOf(packageSafename) },
				null, null, KEY_PACKAGES_ROWID);
	}

	/**
	 * Selects only rows whose status equals Const.NO_PACKAGE (2), a value set through
	 * updatePackageState.
	 */
	public Cursor fetchAllDownloadedPackages() {
		return mDb.query(DATABASE_TABLE_PACKAGES, new String[] {
				KEY_PACKAGES_ROWID, KEY_PACKAGES_NAME, KEY_PACKAGES_SAFENAME,
				KEY_PACKAGES_STATUS, KEY_PACKAGES_SIZE, KEY_PACKAGES_SIZE2,
				KEY_PACKAGES_FILENAME, KEY_PACKAGES_COUNT,
				KEY_PACKAGES_TIMESTAMP, KEY_PACKAGES_STYLE },
				KEY_PACKAGES_STATUS + " = " + Const.NO_PACKAGE, null, null,
				null, KEY_PACKAGES_ROWID);
	}

	/**
	 * Ordered by _id descending, so the most recently created image comes first.
	 */
	public Cursor fetchAllImages() {
		return mDb.query(DATABASE_TABLE_IMAGES, new String[] { KEY_IMAGES_ROWID,
				KEY_IMAGES_STATUS, KEY_IMAGES_FILENAME, KEY_IMAGES_RENDERFILENAME,
				KEY_IMAGES_THUMBFILENAME, KEY_IMAGES_ORIENTATION, KEY_IMAGES_W,
				KEY_IMAGES_H }, null, null, null, null, KEY_IMAGES_ROWID
				+ " DESC");
	}

	/**
	 * _id is the primary key, so the cursor holds at most one row; it is empty when the id does
	 * not exist.
	 */
	public Cursor fetchOneImage(int id) {
		return mDb.query(DATABASE_TABLE_IMAGES, new String[] { KEY_IMAGES_ROWID,
				KEY_IMAGES_STATUS, KEY_IMAGES_FILENAME, KEY_IMAGES_RENDERFILENAME,
				KEY_IMAGES_THUMBFILENAME, KEY_IMAGES_ORIENTATION, KEY_IMAGES_W,
				KEY_IMAGES_H }, KEY_IMAGES_ROWID + "= " + id, null, null, null,
				KEY_IMAGES_ROWID);
	}

	/**
	 * Only TYPE_FILE rows are returned, so the package's icon row stays out of the sticker list.
	 */
	public Cursor fetchAllStickers(String packageSafeName) {
		return mDb.query(DATABASE_TABLE_STICKERS, new String[] {
				KEY_STICKERS_ROWID, KEY_STICKERS_SAFENAME, KEY_STICKERS_TYPE,
				KEY_STICKERS_FILENAME }, KEY_STICKERS_SAFENAME + "= ? AND "
				+ KEY_STICKERS_TYPE + " = " + TYPE_FILE,
				new String[] { String.valueOf(packageSafeName) }, null, null,
				KEY_STICKERS_ROWID);
	}

	/**
	 * Placed stickers for one image in insertion order; the projection lists h before w, so read
	 * columns by name, not position.
	 */
	public Cursor fetchAllStickersOnImage(int id) {
		return mDb.query(DATABASE_TABLE_IMAGESTICKERS, new String[] {
				KEY_IMAGESTICKERS_ROWID, KEY_IMAGESTICKERS_IMAGE_ID,
				KEY_IMAGESTICKERS_X, KEY_IMAGESTICKERS_Y, KEY_IMAGESTICKERS_H,
				KEY_IMAGESTICKERS_W, KEY_IMAGESTICKERS_ROTATION,
				KEY_IMAGESTICKERS_MAGNIFICATION, KEY_IMAGESTICKERS_FLIP,
				KEY_IMAGESTICKERS_PACKAGESAFENAME,
				KEY_IMAGESTICKERS_STICKERSAFENAME, KEY_IMAGESTICKERS_STYLE,
				KEY_IMAGESTICKERS_FILENAME }, KEY_IMAGESTICKERS_IMAGE_ID + "= "
				+ id, null, null, null, KEY_IMAGESTICKERS_ROWID);
	}

	/**
	 * True only when at least one placed sticker was deleted, so an image with none gives false.
	 */
	public boolean clearAllStickersOnImage(int id) {

		return mDb.delete(DATABASE_TABLE_IMAGESTICKERS, KEY_IMAGESTICKERS_IMAGE_ID
				+ "=" + id, null) > 0;
	}

	/**
	 * Removes this package's placed stickers from every image at once.
	 */
	public boolean clearAllStickers(String safename) {
		return mDb.delete(DATABASE_TABLE_IMAGESTICKERS, KEY_IMAGESTICKERS_PACKAGESAFENAME
				+ "= ?", new String[] { String.valueOf(safename) }) > 0;
	}

	/**
	 * s.iv must be set, since every position, size, rotation, zoom and flip value comes from it;
	 * flip is stored as 1 for true and 0 for false. Returns the new row id or -1.
	 */
	public long createStickerOnImage(StickerOnCanvas s) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGESTICKERS_IMAGE_ID, s.image_id);
		initialValues.put(KEY_IMAGESTICKERS_X, s.iv.x);
		initialValues.put(KEY_IMAGESTICKERS_Y, s.iv.y);
		initialValues.put(KEY_IMAGESTICKERS_W, s.iv.w);
		initialValues.put(KEY_IMAGESTICKERS_H, s.iv.h);
		initialValues.put(KEY_IMAGESTICKERS_ROTATION, s.iv.rotate);
		MyLog.v("DbAdapter", "putting zoom:" + s.iv.zoom);
		initialValues.put(KEY_IMAGESTICKERS_MAGNIFICATION, s.iv.zoom);
		int value = 0;
		if (s.iv.flip)
			value = 1;
		initialValues.put(KEY_IMAGESTICKERS_FLIP, value);
		initialValues.put(KEY_IMAGESTICKERS_PACKAGESAFENAME, s.packagesafename);
		initialValues.put(KEY_IMAGESTICKERS_STICKERSAFENAME, s.stickersafename);
		initialValues.put(KEY_IMAGESTICKERS_STYLE, s.stickerstyle);
		initialValues.put(KEY_IMAGESTICKERS_FILENAME, s.stickerfilename);

		return mDb.insert(DATABASE_TABLE_IMAGESTICKERS, null, initialValues);
	}

	/**
	 * Returns the filename of the package's icon row with the lowest _id, or null when it has none.
	 */
	public String getPackageThumb(String safename) {
		final float scale = mCtx.getResources().getDisplayMetrics().density;

		// Ordering by _id makes the first row the earliest inserted icon; any later icon rows are
		// ignored.
		Cursor temp = mDb.query(DATABASE_TABLE_STICKERS, new String[] {
				KEY_STICKERS_ROWID, KEY_STICKERS_FILENAME }, KEY_STICKERS_SAFENAME + "= ? AND "
				+ KEY_STICKERS_TYPE + " = " + TYPE_ICON,
				new String[] { String.valueOf(safename) }, null, null, KEY_STICKERS_ROWID);
		String result = null;
		if (temp.moveToFirst())
			result = temp
					.getString(temp.getColumnIndexOrThrow(KEY_STICKERS_FILENAME));
		temp.close();
		return result;
	}

	/**
	 * The table name is concatenated unchecked; an empty table gives 0.
	 */
	public long getDataCount(String dbtable) {
		String sql = "SELECT COUNT(*) FROM " + dbtable;
		SQLiteStatement statement = mDb.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		statement.close();
		sql = null;
		statement = null;
		return count;
	}

	/**
	 * Uses the first package row with this safename; returns null both when no row exists and when
	 * its style column is null.
	 */
	public String getStylesForPackage(String packageSafeName) {
		String result = null;

		Cursor temp = fetchPackage(packageSafeName);

		if (temp.getCount() > 0) {
			temp.moveToFirst();
			result = temp.getString(temp
					.getColumnIndexOrThrow(KEY_PACKAGES_STYLE));
		}
		temp.close();
		temp = null;
		return result;
	}

	/**
	 * Same lookup as getStylesForPackage but reads the title column; null when the package is
	 * missing.
	 */
	public String getPackageName(String packageSafeName) {
		String result = null;

		Cursor temp = fetchPackage(packageSafeName);

		if (temp.getCount() > 0) {
			temp.moveToFirst();
			result = temp.getString(temp
					.getColumnIndexOrThrow(KEY_PACKAGES_NAME));
		}
		temp.close();
		temp = null;
		return result;
	}
}
