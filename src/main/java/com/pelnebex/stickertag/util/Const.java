/*
 * Shared constants: status codes, key strings, alpha levels, fragment tags, delete and add modes,
 * and render types.
 */
package com.pelnebex.stickertag.util;

public class Const {
	/**
	 * Status codes kept in the status columns; DbAdapter defaults new package and image rows to
	 * ADD_NEW (0), and fetchAllDownloadedPackages selects rows equal to NO_PACKAGE (2).
	 */
	public static final int ADD_NEW = 0;
	public static final int ADDED = 1;
	public static final int NO_PACKAGE = 2;

	public static final String PACKAGES_ORDER = "order.txt";
	public static final String API_ROOT_URL = "http://www.api-host.example/api/2.0/";

	public static final String KEY_LASTMODIFIED = "packageslastmodified";
	public static final String KEY_LASTCHECK = "packagestimestamp";
	public static final String KEY_DBVERSION = "dbversion";

	public static final int ALPHA_FULL = 255;
	public static final int ALPHA_ACTIVE = 128;
	public static final int ALPHA_NULL = 0;

	public static final int DELETE_OFF = 0;
	public static final int DELETE_ON = 1;
	/**
	 * DELETE_MODE and ADD_MODE are not final, so they are mutable static state shared across the
	 * process; DELETE_MODE starts at DELETE_OFF.
	 */
	public static int DELETE_MODE = DELETE_OFF;
	public static int ADD_MODE = 1;

	public static final String FRAGMENT_ALBUM = "fragment-album";
	public static final String FRAGMENT_PHOTO = "fragment-photo";
	public static final String FRAGMENT_TAG_PHOTO = "fragment-tag-photo";
	public static final String FRAGMENT_USER = "fragment-user";

	public static final String KEY_SELECTED_BUTTON = "selected_button";

	public static final int RENDERTYPE_SAVE = 0;
	public static final int RENDERTYPE_SHARE = 1;
}
