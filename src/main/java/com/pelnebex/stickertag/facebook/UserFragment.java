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
import com.pelnebex.stickertag.model.FacebookUser;

/**
 * The signed-in user and the friends (Data.mItemsFacebookUsers), each with the profile picture.
 * A tap opens that person's albums.
 */
public class UserFragment extends Fragment {

	private Callback mCallback;
	private UserAdapter adapter;
	private ImageLoader imageLoader;
	private String accessToken;

	public interface Callback {
		public void showAlbum(int position);

		public void getTag(Fragment tag);

		public void stopAsyncTaskUser();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.userfragment, container, false);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adapter = new UserAdapter();
		ListView list = (ListView) v.findViewById(R.id.listView1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCallback.showAlbum(position);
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
		mCallback.stopAsyncTaskUser();
		super.onDestroy();
	}

	/** The user list has changed; pictures are fetched with the session's token. */
	public void refreshAdapter(String token) {
		accessToken = token;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private class UserAdapter extends BaseAdapter {

		public int getCount() {
			return Data.mItemsFacebookUsers.size();
		}

		public FacebookUser getItem(int position) {
			return Data.mItemsFacebookUsers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fb_user_item, parent, false);
			}
			FacebookUser user = getItem(position);
			((TextView) convertView.findViewById(R.id.textView1)).setText(user.Name);
			imageLoader.DisplayImage(Facebook.GRAPH_BASE_URL + user.Id + "/picture?access_token=" + accessToken,
					(ImageView) convertView.findViewById(R.id.image));
			return convertView;
		}
	}
}
