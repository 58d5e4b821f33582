/*
 * A Facebook list fragment for people. Its rows come from Data.mItemsFacebookUsers, each showing a
 * name and a profile picture loaded from the Graph API. A tap passes the row's position to the
 * activity's showAlbum. The activity must implement Callback, because the base class casts it on
 * attach.
 */
package com.pelnebex.stickertag.facebook;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.model.FacebookUser;

import java.util.List;

/**
 * The signed-in user and the friends (Data.mItemsFacebookUsers), each with the profile picture.
 * A tap opens that person's albums.
 */
public class UserFragment extends FacebookListFragment<UserFragment.Callback, FacebookUser> {

	public interface Callback extends FacebookListFragment.Host {
		public void showAlbum(int position);

		public void stopAsyncTaskUser();
	}

	public UserFragment() {
		super(R.layout.userfragment, R.id.listView1, R.layout.fb_user_item);
	}

	@Override
	List<FacebookUser> items() {
		return Data.mItemsFacebookUsers;
	}

	@Override
	void bindItem(FacebookUser user, View view) {
		((TextView) view.findViewById(R.id.textView1)).setText(user.Name);
		// accessToken is set by refreshAdapter(String). Before that call, string concatenation
		// puts the text "null" in the URL's token.
		imageLoader.DisplayImage(Facebook.GRAPH_BASE_URL + user.Id + "/picture?access_token=" + accessToken,
				(ImageView) view.findViewById(R.id.image));
	}

	@Override
	void itemClicked(int position) {
		mCallback.showAlbum(position);
	}

	@Override
	void stopTask() {
		mCallback.stopAsyncTaskUser();
	}
}
