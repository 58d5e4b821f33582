/*
 * Plain holder pairing a photo's full-image string with its thumbnail string.
 */
package com.pelnebex.stickertag.model;

public class FacebookPhoto {
	public String Image;
	public String Thumbnail;
}
