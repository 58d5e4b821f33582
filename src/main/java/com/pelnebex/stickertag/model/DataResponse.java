/*
 * Plain holder for a response: text content, numeric code, input stream and last-modified string.
 */
package com.pelnebex.stickertag.model;

import java.io.InputStream;

public class DataResponse{
	public String content;
	public int responseCode;
	public InputStream is;
	public String lastModified;
	
}
