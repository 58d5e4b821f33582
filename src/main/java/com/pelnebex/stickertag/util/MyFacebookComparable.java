package com.pelnebex.stickertag.util;

import com.pelnebex.stickertag.model.FacebookUser;

import java.util.Comparator;

/**
 * Orders Facebook users by name, ignoring case.
 */
public class MyFacebookComparable implements Comparator<FacebookUser> {

	@Override
	public int compare(FacebookUser o1, FacebookUser o2) {
		return o1.Name.compareToIgnoreCase(o2.Name);
	}
}
