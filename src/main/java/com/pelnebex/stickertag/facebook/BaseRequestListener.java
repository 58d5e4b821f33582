package com.pelnebex.stickertag.facebook;

import com.facebook.android.AsyncFacebookRunner;

/**
 * Base of the app's request listeners: subclasses handle the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
