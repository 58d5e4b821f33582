/*
 * Plain mutable record for one package: text fields plus integer selected, type, progress and
 * state values.
 */
package com.pelnebex.stickertag.model;

public class Package {
	public String id;
	public String title;
	public String style;
	public String files;
	public String thumb;
	public int selected;
	
	public int type;
	public int progress;
	public int state;
}
