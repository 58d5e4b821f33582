/*
 * Holds four static, shared lists of Facebook albums, tagged photos, photos and users. None are
 * initialised here, so each stays null until other code assigns it.
 */
package com.pelnebex.stickertag.facebook;

import com.pelnebex.stickertag.model.FacebookAlbum;
import com.pelnebex.stickertag.model.FacebookPhoto;
import com.pelnebex.stickertag.model.FacebookTagPhoto;
import com.pelnebex.stickertag.model.FacebookUser;

import java.util.ArrayList;

/**
 * Class for Data Store
 */
public class Data {

	public static ArrayList<FacebookAlbum> mItemsFacebookAlbums;
	public static ArrayList<FacebookTagPhoto> mItemsFacebookTagPhotos;
	public static ArrayList<FacebookPhoto> mItemsFacebookPhotos;
	public static ArrayList<FacebookUser> mItemsFacebookUsers;
}
