/*
 * Plain public-field holder for one album's id, name, cover, date and location strings.
 */
package com.pelnebex.stickertag.model;

public class FacebookAlbum {
	public String Id;
	public String Name;
	public String Cover;
	public String Date;
	public String Location;
}
