package com.pelnebex.stickertag.facebook;

import android.view.View;
import android.widget.ImageView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.model.FacebookTagPhoto;

import java.util.List;

/**
 * The photos the chosen user is tagged in (Data.mItemsFacebookTagPhotos) as a grid of thumbnails. A
 * tap hands the photo's full image URL to the activity.
 */
public class TagPhotoFragment extends FacebookListFragment<TagPhotoFragment.Callback, FacebookTagPhoto> {

	public interface Callback extends FacebookListFragment.Host {
		public void setPhoto(String url);

		public void stopAsyncTaskTagPhoto();
	}

	public TagPhotoFragment() {
		super(R.layout.phototagfragment, R.id.gridView1, R.layout.fb_gridview_item);
	}

	@Override
	List<FacebookTagPhoto> items() {
		return Data.mItemsFacebookTagPhotos;
	}

	@Override
	void bindItem(FacebookTagPhoto photo, View view) {
		imageLoader.DisplayImage(photo.Thumbnail, (ImageView) view.findViewById(R.id.image));
	}

	@Override
	void itemClicked(int position) {
		mCallback.setPhoto(items().get(position).Image);
	}

	@Override
	void stopTask() {
		mCallback.stopAsyncTaskTagPhoto();
	}
}
