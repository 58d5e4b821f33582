package com.pelnebex.stickertag.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelnebex.stickertag.R;

/**
 * Extends the support Fragment directly, unlike MyImagesFragment, which extends MasterFragment.
 */
public class MyPackagesFragment extends Fragment {
	private static final String TAG = "MyPackagesFragment";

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
		 * Callback for when an item has been selected.
		 */
		public void onPackageSelected(String safename, int position, int type);

		/**
		 * Receives the inflated package grid and its "no packages" view. The host fills the grid
		 * and manages that view.
		 */
		public void onInitGridViewPackage(GridView gridview, View txtNoImages);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onInitGridViewPackage(GridView gridview, View txtNoImages) {
		}

		@Override
		public void onPackageSelected(String safename, int position, int type) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mypackages_fragment,
				container, false);

		// The retry button is shown on every view creation, whatever the loading state.
		v.findViewById(R.id.retrybutton).setVisibility(View.VISIBLE);

		// onAttach has already replaced the dummy callbacks by now, so the host receives these
		// views.
		mCallbacks.onInitGridViewPackage((GridView) v
				.findViewById(R.id.gridView2), v
				.findViewById(R.id.noPackagesAvailableLayout));
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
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
