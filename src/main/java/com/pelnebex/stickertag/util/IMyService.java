/*
 * Declares a service contract for checking packages with a context, filling images, and exposing
 * package and image list adapters and a status code.
 */
package com.pelnebex.stickertag.util;

import android.content.Context;

import com.pelnebex.stickertag.custom.CustomListAdapter;

public interface IMyService {
    public void checkPackages(final Context ctx);
    public void fillImages();
    public CustomListAdapter getAdapterPackages();
    public CustomListAdapter getAdapterImages();
    public int getStatusCode();

}
