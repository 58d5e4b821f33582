package com.pelnebex.stickertag.facebook;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.imageutils.ImageLoader;
import com.pelnebex.stickertag.model.FacebookTagPhoto;

/**
 * The photos the chosen user is tagged in (Data.mItemsFacebookTagPhotos) as a grid of thumbnails. A
 * tap hands the photo's full image URL to the activity.
 */
public class TagPhotoFragment extends Fragment {

	private Callback mCallback;
	private TagPhotoAdapter adapter;
	private GridView grid;
	private ImageLoader imageLoader;

	public interface Callback {
		public void setPhoto(String url);

		public void getTag(Fragment tag);

		public void stopAsyncTaskTagPhoto();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.phototagfragment, container, false);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adapter = new TagPhotoAdapter();
		grid = (GridView) v.findViewById(R.id.gridView1);
		setNumberColumnGrid(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCallback.setPhoto(Data.mItemsFacebookTagPhotos.get(position).Image);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mCallback.getTag(this);
	}

	@Override
	public void onDestroy() {
		mCallback.stopAsyncTaskTagPhoto();
		super.onDestroy();
	}

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setNumberColumnGrid(int columns) {
		if (grid != null) {
			grid.setNumColumns(columns);
		}
	}

	private class TagPhotoAdapter extends BaseAdapter {

		public int getCount() {
			return Data.mItemsFacebookTagPhotos.size();
		}

		public FacebookTagPhoto getItem(int position) {
			return Data.mItemsFacebookTagPhotos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fb_gridview_item, parent, false);
			}
			imageLoader.DisplayImage(getItem(position).Thumbnail, (ImageView) convertView.findViewById(R.id.image));
			return convertView;
		}
	}
}
