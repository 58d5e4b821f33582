/*
 * Plain holder naming one sticker: integer id, package safename, sticker safename and file name.
 */
package com.pelnebex.stickertag.model;

public class Sticker {
	public int id;
	public String packagesafename;
	public String stickersafename;
	public String stickerfilename;
}
