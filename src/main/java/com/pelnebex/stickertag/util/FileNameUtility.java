/*
 * Both methods return the text after a URL's last slash, or an empty string when it has none; for
 * example "a/b/c.png" gives "c.png".
 */
package com.pelnebex.stickertag.util;

public final class FileNameUtility {
	public static String getFileNameFromUrl(String url) {
	    String filename = "";
	    int index = url.lastIndexOf('/');
		if (index >= 0){
	      filename = url.substring( index+1 );
		}
		return filename;
	}
	public static String getFileNameFromUrlOrRandom(String url, int maxLength) {
	    String filename = "";
	    int index = url.lastIndexOf('/');
		if (index >= 0){
	      filename = url.substring( index+1 );
		}
		return filename;
	}
}
