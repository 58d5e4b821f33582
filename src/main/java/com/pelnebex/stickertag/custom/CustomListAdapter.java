/*
 * Adapter for a list that mixes image rows and package rows, both backed by Package objects whose
 * type field picks the layout and how the row is drawn. getView inflates or recycles a row, then
 * sets visibility, download button state and progress from the item's state. It also starts
 * thumbnail loads through a shared downloader and marks selection. clearItems, clearLastItem and
 * updateItemPercent notify the list, while addItem, insertItem and updateItemState do not, so
 * their callers must call notifyDataSetChanged. The shared Const.ADD_MODE and Const.DELETE_MODE
 * flags also change how rows are drawn.
 */
package com.pelnebex.stickertag.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnebex.stickertag.R;
import com.pelnebex.stickertag.customview.CustomProgressBarView;
import com.pelnebex.stickertag.customview.MaskedImageView;
import com.pelnebex.stickertag.model.Package;
import com.pelnebex.stickertag.util.Const;
import com.pelnebex.stickertag.util.ImageDownloader;
import com.pelnebex.stickertag.util.MyLog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

	private static final String TAG = "CustomListAdapter";

	public final static int ITEM_TYPE_IMAGE = 1;
	public final static int ITEM_TYPE_PACKAGE = 2;

	public final static int PACKAGE_STATE_READY = 0;
	public final static int PACKAGE_STATE_DOWNLOADING = 1;
	public final static int PACKAGE_STATE_DOWNLOADED = 2;
	public final static int PACKAGE_STATE_UNZIPPING = 3;
	
	public ArrayList<Package> mItems = new ArrayList<Package>();

	public final ImageDownloader imageDownloader = new ImageDownloader();

	private LayoutInflater mInflater;

	private Context mContext;

	public CustomListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// Images and packages use different layouts, so a row is only recycled for an item of its type.
	@Override
	public int getItemViewType(int position) {
		// Type 1 maps to view type 0 and type 2 to view type 1, within the count of 2 from
		// getViewTypeCount.
		return mItems.get(position).type - ITEM_TYPE_IMAGE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Package item = mItems.get(position);
		ViewHolder holder;
		
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// A new row's layout follows the item's type; recycled rows already match because
			// getItemViewType keeps the two kinds apart.
			switch (item.type) {
			case ITEM_TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.itemimage, null);
				break;
			case ITEM_TYPE_PACKAGE:
				convertView = mInflater.inflate(R.layout.itempackage, null);
				break;
			}
			
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.btntitle);
			holder.download = (ImageView) convertView.findViewById(R.id.btndownload);
			holder.cpbv = (CustomProgressBarView) convertView.findViewById(R.id.progressbaritem);
			holder.thumb = (MaskedImageView) convertView.findViewById(R.id.preview);
			holder.selector = (ImageView) convertView.findViewById(R.id.selector);
		}

		switch (item.type) {
		case ITEM_TYPE_IMAGE:
			holder.title.setVisibility(View.INVISIBLE);
			holder.download.setVisibility(View.INVISIBLE);
			// The top image row slides down from 250 pixels above over 400 ms while ADD_MODE is 0;
			// the end listener sets ADD_MODE to 1, so later redraws no longer animate.
			if ((Const.ADD_MODE == 0) && ((position == 0))) {
				AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(convertView, "translationY", -250, 0));
				Animator.AnimatorListener myAnimationListener = new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						Const.ADD_MODE = 1;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
				};

				set.addListener(myAnimationListener);
				set.setInterpolator(new DecelerateInterpolator());
				set.setDuration(400).start();
			}
			break;

		case ITEM_TYPE_PACKAGE:
			holder.title.setVisibility(View.VISIBLE);
			holder.download.setVisibility(View.VISIBLE);
			break;
		}

		switch (item.type) {
		case ITEM_TYPE_IMAGE:
			MyLog.v(TAG, "attemp download: " + item.thumb);
			// A null or empty thumb path clears the image so a recycled row does not keep the
			// previous picture; otherwise the path is loaded with empty remote and local folders.
			if (item.thumb == null) {
				holder.thumb.setImageBitmap(null);
			} else if (item.thumb.length() > 0) {
				imageDownloader.download("", item.thumb, "", false, holder.thumb);
			} else {
				holder.thumb.setImageBitmap(null);
			}
			break;
		case ITEM_TYPE_PACKAGE:
			// The row position is written onto the download button each time, since recycled rows
			// carry the tag of their last item.
			holder.download.setTag(position);

			switch (item.state) {
			case PACKAGE_STATE_READY:

				// With delete mode on, the download button of a package in the ready state is
				// disabled.
				switch (Const.DELETE_MODE) {
				case Const.DELETE_OFF:
					holder.download.setEnabled(true);
					break;
				case Const.DELETE_ON:
					holder.download.setEnabled(false);
					break;
				}

				holder.thumb.setAlpha(Const.ALPHA_FULL);
				holder.download.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.INVISIBLE);
				holder.cpbv.setPercent(0);
				break;
			case PACKAGE_STATE_DOWNLOADED:
			case PACKAGE_STATE_UNZIPPING:
				holder.download.setEnabled(true);
				holder.thumb.setAlpha(Const.ALPHA_FULL);
				holder.download.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.INVISIBLE);
				holder.cpbv.setPercent(0);
				break;
			// While downloading, the progress bar and the label show item.progress, e.g. 42 shows
			// as 42%, and the thumbnail is dimmed to ALPHA_ACTIVE.
			case PACKAGE_STATE_DOWNLOADING:
				holder.download.setVisibility(View.INVISIBLE);
				holder.thumb.setAlpha(Const.ALPHA_ACTIVE);
				holder.cpbv.setPercent(item.progress);
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(item.progress + "%");
				break;
			}

			// pick the preview size suffix from the screen density
			float density = mContext.getResources().getDisplayMetrics().density;
			String densityletter = "s";

			// Example: density 1.0 keeps s, 1.5 gives l, and 2.0 or more gives xl, so item id 7 at
			// density 1.5 loads 7-l.png.
			if (density > 1.4) {
				densityletter = "l";
			}
			if (density >= 2) {
				densityletter = "xl";
			}

			String preview_filename = item.id + "-" + densityletter + ".png";

			File file = mContext.getExternalFilesDir(null);
			// getExternalFilesDir returns null when shared storage is unavailable; the package
			// thumbnail is then not requested.
			if (file != null) {
				imageDownloader.download("http://www.appserver.example/api/2.0/packages/" + item.id + "/",
						preview_filename, file.toString() + "/packagespreview/", false, holder.thumb);
			}
			break;
		}

		convertView.setTag(holder);

		switch (item.type) {
		case ITEM_TYPE_IMAGE:
			if (item.selected == 0) {
				holder.selector.setSelected(false);
			} else {
				holder.selector.setSelected(true);
			}
			break;

		case ITEM_TYPE_PACKAGE:

			if (item.selected == 0) {
				holder.selector.setSelected(false);
			} else {
				holder.selector.setSelected(true);
			}

			// Ready packages show the download icon; downloading, downloaded and unzipping ones
			// show the downloaded icon.
			switch (item.state) {
			case PACKAGE_STATE_READY:
				holder.download.setBackgroundResource(R.drawable.download);
				break;
			case PACKAGE_STATE_DOWNLOADING:
			case PACKAGE_STATE_DOWNLOADED:
			case PACKAGE_STATE_UNZIPPING:
				holder.download.setBackgroundResource(R.drawable.downloaded);
				break;
			}
			break;
		}

		return convertView;

	}

	public void clearItems() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public void addItem(Package item) {
		mItems.add(item);
	}

	/**
	 * Adds at the front, at position 0, the row that gets the slide-in animation while ADD_MODE is
	 * 0.
	 */
	public void insertItem(Package item) {
		mItems.add(0, item);
	}

	/**
	 * Removes the item at index id, which need not be the last one, and refreshes the list.
	 */
	public void clearLastItem(int id) {
		mItems.remove(id);
		notifyDataSetChanged();
	}

	/**
	 * Changes the state without notifying the list, so the row keeps its old look until a later
	 * notify call.
	 */
	public void updateItemState(int which, int new_state) {
		Package temp = mItems.get(which);
		temp.state = new_state;
		mItems.set(which, temp);
	}

	/**
	 * Stores new_state as the progress percentage and redraws the list.
	 */
	public void updateItemPercent(int which, int new_state) {
		Package temp = mItems.get(which);
		temp.progress = new_state;
		mItems.set(which, temp);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView download, selector;
		CustomProgressBarView cpbv;
		MaskedImageView thumb;
		TextView title;
	}
}
