package com.pelnebex.stickertag.facebook;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.model.FacebookAlbum;

import java.util.List;

/**
 * The chosen user's albums (Data.mItemsFacebookAlbums): cover, name, date and location. A tap
 * opens the album's photos.
 */
public class AlbumFragment extends FacebookListFragment<AlbumFragment.Callback, FacebookAlbum> {

	public interface Callback extends FacebookListFragment.Host {
		public void showAlbumPhotos(int position);

		public void stopAsyncTaskAlbum();
	}

	public AlbumFragment() {
		super(R.layout.albumfragment, R.id.listView1, R.layout.fb_album_item);
	}

	@Override
	List<FacebookAlbum> items() {
		return Data.mItemsFacebookAlbums;
	}

	@Override
	void bindItem(FacebookAlbum album, View view) {
		((TextView) view.findViewById(R.id.textView1)).setText(album.Name);
		((TextView) view.findViewById(R.id.textView2)).setText(album.Date);
		((TextView) view.findViewById(R.id.textView3)).setText(album.Location);
		// Cover "0": the album has no cover photo, so only the stub image shows.
		imageLoader.DisplayImage("0".equals(album.Cover) ? null : Facebook.GRAPH_BASE_URL + album.Cover
				+ "/picture?type=album&access_token=" + accessToken,
				(ImageView) view.findViewById(R.id.image));
	}

	@Override
	void itemClicked(int position) {
		mCallback.showAlbumPhotos(position);
	}

	@Override
	void stopTask() {
		mCallback.stopAsyncTaskAlbum();
	}
}
