package com.pelnebex.stickertag.util;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's own fragments (support library Fragment).
 */
public abstract class MasterFragment extends Fragment {
}
