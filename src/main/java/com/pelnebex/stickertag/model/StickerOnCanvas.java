/*
 * Links a StickerImageView to its image id and sticker identity strings; firstAnim starts true.
 */
package com.pelnebex.stickertag.model;

import com.pelnebex.stickertag.customview.StickerImageView;

public class StickerOnCanvas {
	public StickerImageView iv;
	public int image_id;
	public String packagesafename;
	public String stickersafename;
	public String stickerstyle;
	public String stickerfilename;
	public boolean firstAnim = true;
}
