/*
 * Pairs an image id with an integer render type; Const defines RENDERTYPE_SAVE and
 * RENDERTYPE_SHARE.
 */
package com.pelnebex.stickertag.model;

public class RenderTask {
	public int imageId;
	public int renderType;
}
