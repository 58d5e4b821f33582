/*
 * Runs a Facebook photo picker. It restores or starts a Facebook session, downloads the friend
 * list, and lets the user browse one person's albums, an album's photos or the photos of that
 * person, then returns the chosen image URL to the caller. Each screen is a fragment swapped into
 * one container. The four AsyncTask classes make the Graph requests off the main thread and fill
 * the static lists in Data; in onPostExecute each one finds its fragment by tag and asks it to
 * refresh. The lists are created in onCreate and nulled in onDestroy, so every task must run
 * between those two calls.
 */
package com.pelnebex.stickertag.facebook;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.imageutils.ImageLoader;
import com.pelnebex.stickertag.model.FacebookAlbum;
import com.pelnebex.stickertag.model.FacebookPhoto;
import com.pelnebex.stickertag.model.FacebookTagPhoto;
import com.pelnebex.stickertag.model.FacebookUser;
import com.pelnebex.stickertag.util.MyFacebookComparable;
import com.pelnebex.stickertag.util.MyLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookActivity extends FragmentActivity implements
		AlbumFragment.Callback, PhotoFragment.Callback,
		UserFragment.Callback, TagPhotoFragment.Callback {

	private static final String TAG = "FacebookActivity";

	// Your Facebook Application ID must be set before running this example
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Extra key under which setPhoto puts the chosen image URL into the result Intent.
	 */
	public static final String KEY_RETURN_IMAGE_URL = "imageurl";
	public static final int DOWNLOAD_IMAGE = 10;

	/**
	 * Each field holds the latest task of its kind, so the matching stopAsyncTask method can
	 * cancel it; starting a new task overwrites the reference without cancelling the old one.
	 */
	private downloadUserData dUserData;
	private downloadGalleryData dGalleryData;
	private downloadPhotoData dPhotoData;
	private downloadTagPhoto dTagPhoto;

	/**
	 * Static and public, so code outside this activity can reach the same session object; the
	 * background tasks also use it from worker threads.
	 */
	public static Facebook mFacebook;
	private LoginButton mLoginButton1;
	/**
	 * Created on the main thread in onCreate, so LogoutRequestListener can post its work back to
	 * that thread.
	 */
	private Handler mHandler;
	
	private ImageLoader imageLoader;
	
	/**
	 * Index into Data.mItemsFacebookUsers of the person last opened through showAlbum; the tab
	 * buttons reload for this index. Before any showAlbum call it is 0, which is the logged-in
	 * user, because downloadUserData inserts that user at index 0.
	 */
	private int userPosition;
	
	/**
	 * Preferences key under which downloadUserData stores the logged-in name, onLogoutFinish
	 * blanks it and showLogoutDialog reads it.
	 */
	private static String USERNAME = "";
	private SharedPreferences prefs = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling, so a spinner started for the screen being left
		// does not stay on the screen shown next; the running task itself is not cancelled.
		progressBarHide();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only one of the two grid fragments is normally present, so each lookup may return null.
		// Landscape gives 4 columns; any other orientation gives 2.
		PhotoFragment f = (PhotoFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment-photo");
		TagPhotoFragment t = (TagPhotoFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment-tag-photo");

		if (f != null) {
			f.setNumberColumnGrid(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4
					: 2);
		}
		if (t != null) {
			t.setNumberColumnGrid(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4
					: 2);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebookactivity);
		
        // Makes the window fill the screen in both directions, whatever size its theme would give
        // it.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		imageLoader = new ImageLoader(getApplicationContext());
		mLoginButton1 = (LoginButton) findViewById(R.id.login1);
		ImageView fb_logout = (ImageView) findViewById(R.id.fb_logout);
		fb_logout.setOnClickListener(ButtonHandler);

		// The lists are created before any task starts, because the tasks and fragments all read
		// and write these shared lists.
		Data.mItemsFacebookUsers = new ArrayList<FacebookUser>();
		Data.mItemsFacebookAlbums = new ArrayList<FacebookAlbum>();
		Data.mItemsFacebookPhotos = new ArrayList<FacebookPhoto>();
		Data.mItemsFacebookTagPhotos = new ArrayList<FacebookTagPhoto>();

		if (APP_ID == null) {
			Util.showAlert(
					this,
					"Warning",
					"Facebook Applicaton ID must be "
							+ "specified before running this example: see Example.java");
		}
		mFacebook = new Facebook(APP_ID);
		// The saved session is restored before isSessionValid is checked below, so a stored token
		// avoids a new login.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(new SampleAuthListener());
		SessionEvents.addLogoutListener(new SampleLogoutListener());
		// The permissions are passed as a single array element, the same way as in the authorize
		// call below.
		mLoginButton1.init(this, mFacebook,
				new String[] { "user_photos, friends_photos, user_about_me" });

		mHandler = new Handler();

		UserFragment userFragment = new UserFragment();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// The user list is added without a back-stack entry, so pressing back on it leaves the
		// activity.
		ft.replace(R.id.fragment_container, userFragment, "fragment-user");

		ft.commit();

		// With a valid session the friend list loads at once; otherwise authorize shows the login
		// flow, and LoginDialogListener.onComplete starts the same download.
		if (mFacebook.isSessionValid()) {
			MyLog.v(TAG, "SESSION IS VALID");
			if (Data.mItemsFacebookUsers.size() <= 0) {
				dUserData = new downloadUserData();
				dUserData.execute();
			}
		} else {
			MyLog.v(TAG, "SESSION IS INVALID");
			mFacebook
					.authorize(this,
							new String[] { "user_photos, friends_photos, user_about_me" },
							new LoginDialogListener());
		}
		
		Button albums = (Button) findViewById(R.id.button1);
		Button photos = (Button) findViewById(R.id.button2);
		albums.setOnClickListener(ButtonHandler);
		photos.setOnClickListener(ButtonHandler);
	}
	
	private void progressBarVisible() {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
		bar.setVisibility(View.VISIBLE);
	}
	
	private void progressBarHide() {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
		bar.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Nulling the shared lists here means any task still running after this point fails with
		// an exception, which its own catch block swallows.
		Data.mItemsFacebookUsers = null;
		Data.mItemsFacebookAlbums = null;
		Data.mItemsFacebookPhotos = null;
		Data.mItemsFacebookTagPhotos = null;
		imageLoader.clearCache();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every activity result goes to the SDK so it can finish the authorize flow started in
		// onCreate; no other request code is handled here.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * On success it announces the login and loads the friend list; a Facebook error, a dialog
	 * error and a cancel are all reported through SessionEvents.onLoginError.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();

			dUserData = new downloadUserData();
			dUserData.execute();

			if (!mFacebook.isSessionValid()) {
				MyLog.v(TAG, "SESSION IS INVALID");
			}
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * The logout response arrives on the AsyncFacebookRunner worker thread. onLogoutFinish reaches
	 * SampleLogoutListener, registered in onCreate, which touches the shared lists and calls
	 * finish.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();

				}
			});
		}
	}

	public void showAlbum(int position) {
		// execute() runs onPreExecute on this thread at once, but the task keeps its own position,
		// so setting userPosition afterwards does not change what it loads.
		dGalleryData = new downloadGalleryData(position, true);
		dGalleryData.execute();
		// Saved so the album and tag-photo tabs load for the same person later.
		userPosition = position;
	}

	/**
	 * Returns the URL with RESULT_OK and closes the activity; onDestroy then clears the shared
	 * lists and the image cache.
	 */
	public void setPhoto(String url) {
		Intent data = new Intent();
		data.putExtra(KEY_RETURN_IMAGE_URL, url);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The position is an index into Data.mItemsFacebookAlbums as filled by the last album
	 * download.
	 */
	public void showAlbumPhotos(int position) {
		dPhotoData = new downloadPhotoData(position);
		dPhotoData.execute();
	}

	/**
	 * Requests "me" with id, name and friends, saves the user's name, builds the friend list
	 * sorted by MyFacebookComparable and puts the user in front. An exception at any step stops
	 * parsing, leaving whatever was added so far.
	 */
	public class downloadUserData extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			progressBarVisible();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Bundle b = new Bundle();
				b.putString("fields", "id,name,friends");
				String response = mFacebook.request("me", b);

				// Cleared only after the request returns, so an exception thrown by request leaves
				// the previous entries in place.
				Data.mItemsFacebookUsers.clear();

				JSONObject json = Util.parseJson(response);
				
				SharedPreferences.Editor ed = prefs.edit();
				// The name is saved before the friends are parsed, so it is kept even when parsing
				// the friend list fails.
				ed.putString(USERNAME, json.getString("name"));
				ed.commit();

				FacebookUser newFacebookUser = new FacebookUser();
				JSONObject object = json.getJSONObject("friends");
				JSONArray data = object.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject friend = data.getJSONObject(i);
					newFacebookUser = new FacebookUser();

					newFacebookUser.Id = friend.getString("id");
					newFacebookUser.Name = friend.getString("name");

					Data.mItemsFacebookUsers.add(newFacebookUser);

				}
				Collections.sort(Data.mItemsFacebookUsers,
						new MyFacebookComparable());
				// the logged-in user goes first, ahead of the sorted friends
				newFacebookUser = new FacebookUser();
				newFacebookUser.Id = json.getString("id");
				newFacebookUser.Name = json.getString("name");
				Data.mItemsFacebookUsers.add(0, newFacebookUser);

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			MyLog.v(TAG, "title size: " + Data.mItemsFacebookAlbums.size());

			UserFragment f = (UserFragment) getSupportFragmentManager()
					.findFragmentByTag("fragment-user");
			// The adapter refreshes only when the user fragment is attached and a token exists;
			// the token is passed on to the adapter.
			if (f != null && mFacebook.getAccessToken() != null)
				f.refreshAdapter(mFacebook.getAccessToken());
			
			progressBarHide();

		}
	}

	/**
	 * onPreExecute swaps in an empty AlbumFragment at once on the calling thread, so the new
	 * screen and the spinner appear while the albums load.
	 */
	public class downloadGalleryData extends AsyncTask<String, Integer, String> {

		int position;
		boolean addToBackStack;

		public downloadGalleryData(int position, boolean addToBackStack) {
			this.position = position;
			this.addToBackStack = addToBackStack;
		}
		
		public downloadGalleryData() {
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressBarVisible();
			Data.mItemsFacebookAlbums.clear();

			AlbumFragment albumFragment = new AlbumFragment();

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// true comes from showAlbum, a forward step from the user list; false comes from the
			// album tab, which uses the reverse slide animations.
			if (addToBackStack) {
				ft.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left, R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			} else {
				ft.setCustomAnimations(R.anim.slide_in_left,
						android.R.anim.slide_out_right,
						R.anim.slide_in_right, R.anim.slide_out_left);
			}

			ft.replace(R.id.fragment_container, albumFragment,
					"fragment-album");
			if (addToBackStack) {
				ft.addToBackStack("fragment-album");
			} else {
				// The pop is queued before this commit, so it runs first. Example: with [album] on
				// the stack, pressing the tag tab pops album and pushes tag, leaving [tag];
				// switching tabs repeatedly therefore never deepens the stack, and back returns to
				// the user list.
				ft.addToBackStack(null);
				FragmentManager fm = getSupportFragmentManager();
				fm.popBackStack();
			}
			ft.commit();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Bundle b = new Bundle();
				b.putString("fields", "id,name,cover_photo,updated_time,location");
				// An out-of-range position throws, and the outer catch swallows it, leaving the
				// album list empty.
				String response = mFacebook.request(
						Data.mItemsFacebookUsers.get(position).Id + "/albums",
						b);

				JSONObject json = Util.parseJson(response);

				FacebookAlbum newFacebookAlbum = new FacebookAlbum();
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject album = data.getJSONObject(i);
					newFacebookAlbum = new FacebookAlbum();

					newFacebookAlbum.Name = album.getString("name");
					
					try {
						// Albums without a cover get "0" instead of skipping the album.
						newFacebookAlbum.Cover = album.getString("cover_photo");
					} catch (Exception e) {
						newFacebookAlbum.Cover = "0";
					}
					
					newFacebookAlbum.Id = album.getString("id");

					String datet = album.getString("updated_time");
					// The display form is day, short month name and four-digit year; on a parse
					// failure the album shows the current date, because parsed starts as new
					// Date().
					SimpleDateFormat inputFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss+SSSS");
					DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");

					Date parsed = new Date();
					try {
						parsed = inputFormat.parse(datet);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					newFacebookAlbum.Date = outputFormat.format(parsed);
					
					try {
						// Location is optional, so a missing field gets placeholder text rather
						// than dropping the album.
						newFacebookAlbum.Location = album.getString("location");
					} catch (Exception e) {
						newFacebookAlbum.Location = "Unknown location";
					}
					
					// Albums keep the order of the response; an exception partway through leaves
					// only the albums parsed before it.
					Data.mItemsFacebookAlbums.add(newFacebookAlbum);

				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			AlbumFragment f = (AlbumFragment) getSupportFragmentManager()
					.findFragmentByTag("fragment-album");
			if (f != null)
				f.refreshAdapter(mFacebook.getAccessToken());
			progressBarHide();

		}
	}

	/**
	 * Always pushes a named back-stack entry, so back from the photo grid returns to the album
	 * list.
	 */
	public class downloadPhotoData extends AsyncTask<String, Integer, String> {

		int position;

		public downloadPhotoData(int position) {
			this.position = position;
		}
		
		public downloadPhotoData() {
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressBarVisible();
			Data.mItemsFacebookPhotos.clear();

			PhotoFragment photoFragment = new PhotoFragment();

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			ft.replace(R.id.fragment_container, photoFragment,
					"fragment-photo");
			ft.addToBackStack("fragment-photo");
			ft.commit();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Bundle b = new Bundle();
				// source is kept as the full image and picture as the thumbnail of each entry.
				b.putString("fields", "id,picture,source");
				String response = mFacebook.request(
						Data.mItemsFacebookAlbums.get(position).Id + "/photos",
						b);

				JSONObject json = Util.parseJson(response);

				FacebookPhoto newFacebookPhoto = new FacebookPhoto();
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject photo = data.getJSONObject(i);
					newFacebookPhoto = new FacebookPhoto();
					newFacebookPhoto.Image = photo.getString("source");
					newFacebookPhoto.Thumbnail = photo.getString("picture");
					Data.mItemsFacebookPhotos.add(newFacebookPhoto);

				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			PhotoFragment f = (PhotoFragment) getSupportFragmentManager()
					.findFragmentByTag("fragment-photo");
			if (f != null)
				f.refreshAdapter();
			progressBarHide();
		}
	}

	/**
	 * Loads photos of the person at the given user index. Its back-stack handling matches
	 * downloadGalleryData, so the two tabs replace each other instead of stacking.
	 */
	public class downloadTagPhoto extends AsyncTask<String, Integer, String> {

		int position;
		boolean addToBackStack;
		
		public downloadTagPhoto(int position, boolean addToBackStack) {
			this.position = position;
			this.addToBackStack = addToBackStack;
		}

		public downloadTagPhoto() {

		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressBarVisible();
			Data.mItemsFacebookTagPhotos.clear();

			TagPhotoFragment tagPhotoFragment = new TagPhotoFragment();

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			ft.replace(R.id.fragment_container, tagPhotoFragment,
					"fragment-tag-photo");
			if (addToBackStack) {
				ft.addToBackStack("fragment-tag-photo");
			} else {
				ft.addToBackStack(null);
				FragmentManager fm = getSupportFragmentManager();
				fm.popBackStack();
			}
			ft.commit();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Bundle b = new Bundle();
				b.putString("fields", "source,picture");
				// At most 100 photos come back in one response, and no further pages are
				// requested.
				b.putString("limit", "100");
				String response = mFacebook.request(
						Data.mItemsFacebookUsers.get(position).Id + "/photos",
						b);

				JSONObject json = Util.parseJson(response);

				FacebookTagPhoto newFacebookTagPhoto = new FacebookTagPhoto();
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject photo = data.getJSONObject(i);
					newFacebookTagPhoto = new FacebookTagPhoto();
					newFacebookTagPhoto.Image = photo.getString("source");
					newFacebookTagPhoto.Thumbnail = photo.getString("picture");

					Data.mItemsFacebookTagPhotos.add(newFacebookTagPhoto);

				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			TagPhotoFragment f = (TagPhotoFragment) getSupportFragmentManager()
					.findFragmentByTag("fragment-tag-photo");
			if (f != null)
				f.refreshAdapter();
			progressBarHide();
		}
	}

	/**
	 * Fragments pass themselves in. The tab bar is shown only on the album and tag-photo screens,
	 * where the current tab is marked pressed and disabled so it cannot be reloaded; the user and
	 * photo screens hide the bar, and other tags leave it unchanged.
	 */
	public void getTag(Fragment fragment) {
		LinearLayout buttons = (LinearLayout) findViewById(R.id.tabs);
		if (fragment.getTag().equalsIgnoreCase("fragment-user")) {
			buttons.setVisibility(View.GONE);
		}
		if (fragment.getTag().equalsIgnoreCase("fragment-album")) {
			findViewById(R.id.button1).setPressed(true);
			findViewById(R.id.button1).setEnabled(false);
			findViewById(R.id.button2).setPressed(false);
			findViewById(R.id.button2).setEnabled(true);
			buttons.setVisibility(View.VISIBLE);
		}
		if (fragment.getTag().equalsIgnoreCase("fragment-photo")) {
			buttons.setVisibility(View.GONE);
		}
		if (fragment.getTag().equalsIgnoreCase("fragment-tag-photo")) {
			findViewById(R.id.button1).setPressed(false);
			findViewById(R.id.button1).setEnabled(true);
			findViewById(R.id.button2).setPressed(true);
			findViewById(R.id.button2).setEnabled(false);
			buttons.setVisibility(View.VISIBLE);
		}
	}

	public void stopAsyncTaskUser() {
		// cancel(true) may interrupt the worker thread; a cancelled task runs onCancelled instead
		// of onPostExecute, so its fragment is not refreshed.
		if (dUserData != null)
			dUserData.cancel(true);
	}

	public void stopAsyncTaskPhoto() {
		if (dPhotoData != null)
			dPhotoData.cancel(true);
	}

	public void stopAsyncTaskAlbum() {
		if (dGalleryData != null)
			dGalleryData.cancel(true);
	}
	
	public void stopAsyncTaskTagPhoto() {
		if (dTagPhoto != null)
			dTagPhoto.cancel(true);
	}

	/**
	 * Only logs authentication results; the friend list load is started by LoginDialogListener.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			MyLog.v(TAG, "You have logged in! ");

		}

		public void onAuthFail(String error) {
			MyLog.v(TAG, "Login Failed: " + error);
		}
	}

	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
			MyLog.v(TAG, "Logging out...");
		}

		public void onLogoutFinish() {
			MyLog.v(TAG, "You have logged out! ");
			// Every list is emptied and the saved name is blanked, so a later login starts from
			// nothing.
			Data.mItemsFacebookUsers.clear();
			Data.mItemsFacebookAlbums.clear();
			Data.mItemsFacebookPhotos.clear();
			Data.mItemsFacebookTagPhotos.clear();
			
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(USERNAME, "");
			ed.commit();
			
			// No result is set, so the caller receives RESULT_CANCELED.
			finish();
		}
	}
	
	/**
	 * Shows the saved name in bold under the youareloggedas text. Tapping the logout area starts
	 * an asynchronous logout and dismisses the dialog at once; the activity closes later, when
	 * LogoutRequestListener reports completion.
	 */
	public void showLogoutDialog() {
		final Dialog dialog = new Dialog(FacebookActivity.this,
				R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.logout_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(Html.fromHtml((getResources()
				.getString(R.string.youareloggedas)
				+ "<br /><b>" + prefs.getString(USERNAME, "") + "</b>")));

		RelativeLayout Logout = (RelativeLayout) dialog
				.findViewById(R.id.logoutttt);
		Logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
						mFacebook);
				asyncRunner.logout(getApplicationContext(),
						new LogoutRequestListener());
				dialog.dismiss();

			}

		});
	}

	/**
	 * A field initializer, so it is already set before onCreate attaches it to the logout view and
	 * the tab buttons. The tabs reload for userPosition with addToBackStack false, replacing the
	 * current tab's back-stack entry instead of adding one.
	 */
	public View.OnClickListener ButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fb_logout:
				showLogoutDialog();
				break;
			case R.id.button1:
				dGalleryData = new downloadGalleryData(userPosition, false);
				dGalleryData.execute();
				break;
			case R.id.button2:
				dTagPhoto = new downloadTagPhoto(userPosition, false);
				dTagPhoto.execute();
				break;
			}
		}
	};

}
