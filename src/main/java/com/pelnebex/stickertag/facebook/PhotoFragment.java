package com.pelnebex.stickertag.facebook;

import android.view.View;
import android.widget.ImageView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.model.FacebookPhoto;

import java.util.List;

/**
 * The photos of one album (Data.mItemsFacebookPhotos) as a grid of thumbnails. A tap hands the
 * photo's full image URL to the activity.
 */
public class PhotoFragment extends FacebookListFragment<PhotoFragment.Callback, FacebookPhoto> {

	public interface Callback extends FacebookListFragment.Host {
		public void setPhoto(String url);

		public void stopAsyncTaskPhoto();
	}

	public PhotoFragment() {
		super(R.layout.photofragment, R.id.gridView1, R.layout.fb_gridview_item);
	}

	@Override
	List<FacebookPhoto> items() {
		return Data.mItemsFacebookPhotos;
	}

	@Override
	void bindItem(FacebookPhoto photo, View view) {
		imageLoader.DisplayImage(photo.Thumbnail, (ImageView) view.findViewById(R.id.image));
	}

	@Override
	void itemClicked(int position) {
		mCallback.setPhoto(items().get(position).Image);
	}

	@Override
	void stopTask() {
		mCallback.stopAsyncTaskPhoto();
	}
}
