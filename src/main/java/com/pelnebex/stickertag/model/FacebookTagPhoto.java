/*
 * Plain holder pairing a tagged photo's image string with its thumbnail string.
 */
package com.pelnebex.stickertag.model;

public class FacebookTagPhoto {
	public String Image;
	public String Thumbnail;
}
