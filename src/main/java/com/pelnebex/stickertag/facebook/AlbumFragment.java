package com.pelnebex.stickertag.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.imageutils.ImageLoader;
import com.pelnebex.stickertag.model.FacebookAlbum;

/**
 * The chosen user's albums (Data.mItemsFacebookAlbums): cover, name, date and location. A tap
 * opens the album's photos.
 */
public class AlbumFragment extends Fragment {

	private Callback mCallback;
	private AlbumAdapter adapter;
	private ImageLoader imageLoader;
	private String accessToken;

	public interface Callback {
		public void showAlbumPhotos(int position);

		public void getTag(Fragment tag);

		public void stopAsyncTaskAlbum();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.albumfragment, container, false);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adapter = new AlbumAdapter();
		ListView list = (ListView) v.findViewById(R.id.listView1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCallback.showAlbumPhotos(position);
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
		mCallback.stopAsyncTaskAlbum();
		super.onDestroy();
	}

	/** The album list has changed; covers are fetched with the session's token. */
	public void refreshAdapter(String token) {
		accessToken = token;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private class AlbumAdapter extends BaseAdapter {

		public int getCount() {
			return Data.mItemsFacebookAlbums.size();
		}

		public FacebookAlbum getItem(int position) {
			return Data.mItemsFacebookAlbums.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fb_album_item, parent, false);
			}
			FacebookAlbum album = getItem(position);
			((TextView) convertView.findViewById(R.id.textView1)).setText(album.Name);
			((TextView) convertView.findViewById(R.id.textView2)).setText(album.Date);
			((TextView) convertView.findViewById(R.id.textView3)).setText(album.Location);
			// Cover "0": the album has no cover photo, so only the stub image shows.
			imageLoader.DisplayImage("0".equals(album.Cover) ? null : Facebook.GRAPH_BASE_URL + album.Cover
					+ "/picture?type=album&access_token=" + accessToken,
					(ImageView) convertView.findViewById(R.id.image));
			return convertView;
		}
	}
}
