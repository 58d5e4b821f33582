/*
 * Plain public-field holder for a user's id and name strings.
 */
package com.pelnebex.stickertag.model;

public class FacebookUser {
	public String Id;
	public String Name;
}
