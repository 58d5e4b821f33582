/*
 * Sends each app event to two analytics trackers: FlurryAgent, keyed by an event name, and the
 * SynoviaTracker passed in, keyed by an integer id. The shorter trackEvent overloads pass down to
 * the four-argument one, filling the name from getFlurryEventString and leaving params null. With
 * params, both trackers get the key/value pairs; without them, only the event itself is logged.
 */
package com.pelnebex.stickertag.util;

import com.flurry.android.FlurryAgent;
import com.synovia.apptracker.SynoviaTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackingHelper {
	/**
	 * Event ids, sent as-is to the SynoviaTracker and mapped to Flurry names by
	 * getFlurryEventString.
	 */
	public static final int KEY_INT_EVENT_DELETEPACKAGE = 100;
	public static final int KEY_INT_EVENT_ADDIMAGE = 101;
	public static final int KEY_INT_EVENT_PREVIEWPACKAGE = 102;
	public static final int KEY_INT_EVENT_PREVIEWPACKAGEEDIT = 103;
	public static final int KEY_INT_EVENT_SHARE = 104;
	public static final int KEY_INT_EVENT_IMPORT = 105;
	public static final int KEY_INT_EVENT_SELECTIMAGE = 106; // Not to confuse with PREVIEW_PACKAGE_EDIT
	public static final int KEY_INT_EVENT_EDIT = 107;
	public static final int KEY_INT_EVENT_CLEARSTICKERS = 108;
	public static final int KEY_INT_EVENT_DOWNLOADPACKAGE = 109;
	
	
	public static void trackEvent(SynoviaTracker lTracker, int lEventId, String fEvent, HashMap<String, String> params) { 
	  if(params!=null) {
	      // The tracker takes Object values, so the pairs are copied into a new map; Flurry gets
	      // the original String map.
	      HashMap<String, Object> lLythientParams = new HashMap<String, Object>();          
		  Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		    while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
		        lLythientParams.put(pairs.getKey(), pairs.getValue());
		    }
	      FlurryAgent.logEvent(fEvent, params); // Flurry tracker. 
	      lTracker.track(lEventId, lLythientParams); // Lythient tracker
	  }
	  else {
		  FlurryAgent.logEvent(fEvent);
		  lTracker.track(lEventId);
	  }
	}
	/**
	 * Unmapped ids return "unknown"; for example 109 gives "downloadPackage" and 999 gives
	 * "unknown".
	 */
	public static String getFlurryEventString(int keyEventId) {
		String retval = "unknown"; // never return null
		switch (keyEventId) {
		case KEY_INT_EVENT_DELETEPACKAGE:
            retval = "deletePackage";
            break;
		case KEY_INT_EVENT_CLEARSTICKERS:
			retval = "clearStickers";
			break;
		case KEY_INT_EVENT_DOWNLOADPACKAGE:
			retval = "downloadPackage";
			break;
		case KEY_INT_EVENT_ADDIMAGE:
			retval = "addImage";
			break;
		case KEY_INT_EVENT_PREVIEWPACKAGE: //yep  is previewPackage.. dont worry about the funky name
			retval = "previewImage";
			break;
		case KEY_INT_EVENT_PREVIEWPACKAGEEDIT:
			retval = "previewPackageEdit";
			break;
		case KEY_INT_EVENT_SHARE:
			retval = "share";
			break;
		case KEY_INT_EVENT_IMPORT:
			retval = "import";
			break;
		case KEY_INT_EVENT_SELECTIMAGE:
			retval = "selectImage";
			break;
		case KEY_INT_EVENT_EDIT:
			retval = "edit";
			break;
			
		default:
			break;
		}
		return retval;
	}
	public static void trackEvent(SynoviaTracker lTracker, int lEventId, HashMap<String, String> params) {
		trackEvent(lTracker, lEventId, getFlurryEventString(lEventId), params);
	}
	public static void trackEvent(SynoviaTracker lTracker, int lEventId) {
		// Passes null params, so both trackers log the bare event.
		trackEvent(lTracker, lEventId, null);
	}
}
