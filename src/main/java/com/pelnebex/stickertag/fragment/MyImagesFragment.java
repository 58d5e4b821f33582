package com.pelnebex.stickertag.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.util.MasterFragment;
import com.pelnebex.stickertag.util.MyLog;

/**
 * Shows the image grid, but the activity fills it: this fragment only inflates the layout and
 * passes the grid and empty-state view to its host.
 */
public class MyImagesFragment extends MasterFragment {
	private static final String TAG = "MyImagesFragment";
	
	/**
	 * Starts as the no-op callbacks so calls before onAttach or after onDetach do nothing instead
	 * of hitting null.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an image has been selected.
		 */
		public void onImageSelected(int position);
		
		/**
		 * Receives the freshly inflated grid and the view meant for "no images". Filling the grid
		 * and toggling that view is the host's job.
		 */
		public void onInitGridViewImage(GridView gridview, View txtNoImages);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onInitGridViewImage(GridView gridview, View txtNoImages) {
		}

		@Override
		public void onImageSelected(int position) {
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.v(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.myimages_fragment, container, false);

    	// Called on every view creation, so the host is handed new views after each recreation.
    	// onAttach runs before this, so the host's callbacks are already set.
    	mCallbacks.onInitGridViewImage((GridView) v.findViewById(R.id.gridView1), v.findViewById(R.id.noImagesAvailableLayout));
		return v;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Failing at attach time exposes a host without the interface at once, not at the
			// first callback.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}
	
}
