/*
 * Shows a sticker package's stickers as a grid of thumbnails, in one of two modes picked by the
 * request type extra in the starting intent. In download mode one button offers download or
 * delete, based on the package's stored status, and the activity returns a command with the
 * package name and list position. In select mode a tap on a cell returns the chosen sticker with
 * the current style and flip setting. onCreate reads the package name and its JSON style list from
 * the database and fills the inner adapter through fillPackages. The adapter builds each
 * thumbnail's remote and local paths from the shared packageSafeName, actualStyle, flip and
 * requestType fields. The style and flip buttons change those fields and invalidate the grid so
 * every cell is redrawn.
 */
package com.pelnebex.stickertag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnebex.stickertag.model.Sticker;
import com.pelnebex.stickertag.util.DbAdapter;
import com.pelnebex.stickertag.util.ImageDownloader;
import com.pelnebex.stickertag.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PreviewDialog extends Activity implements AdapterView.OnItemClickListener {

	static String TAG = "PreviewDialog";

	public static final String KEY_REQUEST_TYPE = "requesttype";

	public static final String KEY_REQUEST_PREVIEW_SAFENAME = "safename";
	public static final String KEY_REQUEST_PREVIEW_STYLES = "styles";
	public static final String KEY_REQUEST_PREVIEW_PACKAGENAME = "packagename";
	public static final String KEY_REQUEST_PREVIEW_POSITION = "position";

	public static final String KEY_RETURN_PREVIEW_COMMAND = "command";
	public static final String KEY_RETURN_PREVIEW_PACKAGENAME = "packagename";
	public static final String KEY_RETURN_PREVIEW_POSITION = "position";

	public static final String KEY_RETURN_SELECT_PACKAGENAME = "packagename";
	public static final String KEY_RETURN_SELECT_STICKERNAME = "stickername";
	public static final String KEY_RETURN_SELECT_STICKERFILENAME = "stickerfilename";
	public static final String KEY_RETURN_SELECT_STICKERSTYLE = "stickerstyle";
	public static final String KEY_RETURN_SELECT_STICKERFLIP = "stickerflip";

	/**
	 * Style names parsed in onCreate from the package's JSON string; actualStyle is an index into
	 * this array.
	 */
	private JSONArray Jstyle = null;
	/**
	 * Starts at index 1 and is reset to 0 in onCreate when the package has at most one style, and
	 * stylebuttonhandler only toggles it between 0 and 1.
	 */
	private int actualStyle = 1;
	private int imageId = 0;
	private boolean flip = false;
	/**
	 * Maps a style name from the JSON to the string resource shown on the style button; only the
	 * names Image and Sticker are mapped.
	 */
	Map<String, Integer> styleMap = new HashMap<String, Integer>();

	public static final int REQUEST_DOWNLOAD = 0;
	public static final int REQUEST_SELECT = 1;

	public static final int RETURN_COMMAND_DOWNLOAD = 1;
	public static final int RETURN_COMMAND_DELETE = 2;

	private DbAdapter mDbHelper;
	private PreviewListAdapter mAdapterItems;
	private String packageSafeName;
	private String packageStyles;
	/**
	 * Stored status from the package row: 0 offers download and 2 offers delete; it is read only
	 * in download mode, so it stays 0 in select mode.
	 */
	private int packageStatus;
	private int packagePosition;
	private int requestType;
	private GridView gv;
	private Matrix matrix;
	private Typeface tf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before the content view is set, which is why it
		// comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewdialog);

		TextView title = (TextView) findViewById(R.id.supertitle);
		tf = Typeface.createFromAsset(getAssets(), "Archer-Bold.otf");

		Button pb = (Button) findViewById(R.id.previewbutton);
		Button sw = (Button) findViewById(R.id.switchstylebutton);
		Button fw = (Button) findViewById(R.id.flipbutton);

		pb.setTypeface(tf);
		sw.setTypeface(tf);
		fw.setTypeface(tf);

		matrix = new Matrix();

		styleMap.put("Image", R.string.image_type);
		styleMap.put("Sticker", R.string.sticker_type);

		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		// GRIDVIEW INITIALIZATION

		gv = (GridView) findViewById(R.id.preview_gv);

		mAdapterItems = new PreviewListAdapter(this);
		gv.setAdapter(mAdapterItems);

		Intent startingIntent = getIntent();

		Bundle extras = startingIntent.getExtras();
		requestType = extras.getInt(KEY_REQUEST_TYPE);
		packageSafeName = extras.getString(KEY_REQUEST_PREVIEW_SAFENAME);

		String packageName = mDbHelper.getPackageName(packageSafeName);
		packageStyles = mDbHelper.getStylesForPackage(packageSafeName);

		try {
			Jstyle = new JSONArray(packageStyles);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With zero or one style there is nothing to switch to, so the first entry is used instead
		// of the default index 1.
		if (Jstyle.length() <= 1) {
			actualStyle = 0;
		}

		switch (requestType) {
		case REQUEST_DOWNLOAD:
			// The position is only read in download mode and is returned unchanged in the result.
			packagePosition = extras.getInt(KEY_REQUEST_PREVIEW_POSITION);
			sw.setVisibility(View.GONE);
			fw.setVisibility(View.GONE);
			// A transparent selector means cells show no press highlight while the package is only
			// being previewed.
			gv.setSelector(android.R.color.transparent);
			title.setText(packageName);
			fillPackages(packageSafeName);
			Cursor currentPackage = mDbHelper.fetchPackage(packageSafeName);
			currentPackage.moveToFirst();
			// Reads the status column of the first package row; a status other than 0 or 2 leaves
			// the button with its layout text.
			packageStatus = currentPackage.getInt(currentPackage.getColumnIndexOrThrow("status"));
			currentPackage.close();
			switch (packageStatus) {
			case 0:
				pb.setText(R.string.downloadpackage);
			break;
			case 2:
				pb.setText(R.string.deletepackage);
			break;
			}
			break;
		case REQUEST_SELECT:
			pb.setVisibility(View.GONE);
			MyLog.v(TAG, "package: " + packageSafeName + " styles: " + packageStyles);

			// Example: styles ["Image","Sticker"] keep actualStyle at 1, so the button shows the
			// sticker_type string.
			int styleRes = styleMap.get(getStyle(actualStyle));
			sw.setText(getString(styleRes));

			if (Jstyle.length() <= 1) {
				sw.setEnabled(false);
			}

			title.setText(packageName);
			fillPackages(packageSafeName);
			gv.setOnItemClickListener(this);
		break;
		}
	}

	/**
	 * Replaces the adapter's items only when the cursor has at least one row; with an empty cursor
	 * the old items stay. Each row becomes a Sticker holding the file name, safe name, id and the
	 * given package name, and the grid is notified once after the loop.
	 */
	public void fillPackages(String packageSafeName) {

		Cursor temp = mDbHelper.fetchAllStickers(packageSafeName);

		if (temp.moveToFirst()) {
			mAdapterItems.clearItems();

			while (!temp.isAfterLast()) {
				Sticker tempSticker = new Sticker();
				tempSticker.stickerfilename = temp.getString(temp.getColumnIndexOrThrow("filename"));
				tempSticker.stickersafename = temp.getString(temp.getColumnIndexOrThrow("safename"));
				tempSticker.packagesafename = packageSafeName;
				tempSticker.id = temp.getInt(temp.getColumnIndexOrThrow("_id"));

				mAdapterItems.addItem(tempSticker);
				temp.moveToNext();
			}
			mAdapterItems.notifyDataSetChanged();
		}
		// The cursor is closed whether or not it had rows.
		temp.close();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database that onCreate opened.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * Returns the style name at index, or null when the array has no such entry and getString
	 * throws.
	 */
	private String getStyle(int index) {
		String result = null;

		try {
			result = Jstyle.getString(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Toggles between style 0 and 1 only when more than one style exists, then relabels the
	 * button; notifyDataSetInvalidated makes the grid rebuild every cell, so getView builds its
	 * paths with the new style name.
	 */
	public void stylebuttonhandler(View v) {
		if (Jstyle.length() > 1) {
			if (actualStyle == 0) {
				actualStyle = 1;
			} else {
				actualStyle = 0;
			}

			MyLog.v(TAG, "actualStyle:" + getStyle(actualStyle));

			int styleRes = styleMap.get(getStyle(actualStyle));
			((Button) v).setText(getString(styleRes));
			mAdapterItems.notifyDataSetInvalidated();
		}
	}

	/**
	 * Toggles the flag passed to each thumbnail download, empties the downloader's cache and
	 * invalidates the grid, so every cell calls download again with the new flag.
	 */
	public void flipbuttonhandler(View v) {
		if (flip) {
			flip = false;
		} else {
			flip = true;
		}
		MyLog.v(TAG, "flip:" + flip);
		mAdapterItems.cleareImageDownloaderCache();
		mAdapterItems.notifyDataSetInvalidated();
	}

	/**
	 * Returns the package name and position with a command chosen by packageStatus. Status 0
	 * finishes at once with the download command. Status 2 first asks for confirmation, returning
	 * the delete command on yes or RESULT_CANCELED on no. Any other status does nothing.
	 */
	public void buttonhandler(View v) {
		Intent data = new Intent();
		data.putExtra(KEY_RETURN_PREVIEW_PACKAGENAME, packageSafeName);
		data.putExtra(KEY_RETURN_PREVIEW_POSITION, packagePosition);

		switch (packageStatus) {
		case 0:
			data.putExtra(KEY_RETURN_PREVIEW_COMMAND, RETURN_COMMAND_DOWNLOAD);
			setResult(RESULT_OK, data);
			finish();
		break;
		case 2:

			AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setTitle(R.string.deletepackage)
					.setMessage(R.string.deletepackage2)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							data.putExtra(KEY_RETURN_PREVIEW_COMMAND, RETURN_COMMAND_DELETE);
							setResult(RESULT_OK, data);
							finish();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
			alert.show();

		break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyLog.v(TAG, "User selected sticker");
		Intent data = new Intent();
		data.putExtra(KEY_RETURN_SELECT_PACKAGENAME, packageSafeName);
		data.putExtra(KEY_RETURN_SELECT_STICKERNAME, mAdapterItems.mItems.get(position).stickersafename);
		data.putExtra(KEY_RETURN_SELECT_STICKERFILENAME, mAdapterItems.mItems.get(position).stickerfilename);
		data.putExtra(KEY_RETURN_SELECT_STICKERSTYLE, getStyle(actualStyle));
		if (flip) {
			data.putExtra(KEY_RETURN_SELECT_STICKERFLIP, 1);
		} else {
			data.putExtra(KEY_RETURN_SELECT_STICKERFLIP, 0);
		}

		setResult(RESULT_OK, data);
		finish();

	}

	/**
	 * Grid adapter over the Sticker list that fillPackages fills; it reads the activity's mode,
	 * package, style and flip fields when drawing each cell.
	 */
	public class PreviewListAdapter extends BaseAdapter {

		public ArrayList<Sticker> mItems = new ArrayList<Sticker>();

		private Context mContext;

		private LayoutInflater mInflater;

		private final ImageDownloader imageDownloader = new ImageDownloader();

		public PreviewListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		public void cleareImageDownloaderCache() {
			imageDownloader.clearCache();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Reports all items enabled only in select mode, where a tap chooses a sticker.
			return requestType == REQUEST_SELECT;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			else {
				convertView = mInflater.inflate(R.layout.previewitem, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.preview);
			}

			String preview_filename = mItems.get(position).stickerfilename;
			String localStorage = null;
			switch (requestType) {
			case REQUEST_DOWNLOAD:
				// Download mode uses a folder per package and style, e.g. package cats and style
				// Sticker give packagespreview-cats-Sticker/ under the app's external files
				// folder.
				localStorage = getExternalFilesDir(null).toString() + "/packagespreview-" + packageSafeName + "-" + getStyle(actualStyle) + "/";
			break;
			case REQUEST_SELECT:
				// Select mode uses the package's style folder with a 72 subfolder, e.g.
				// cats/Sticker/72/.
				localStorage = getExternalFilesDir(null).toString() + "/" + packageSafeName + "/" + getStyle(actualStyle) + "/" + "72/";
			break;
			}
			// The remote thumbs folder for this package and style, the file name, the local folder
			// and the flip flag go to the downloader, which fills the cell's image view.
			imageDownloader.download("http://www.appserver.example/api/2.0/packages/" + packageSafeName + "/thumbs/" + getStyle(actualStyle) + "/", preview_filename, localStorage, flip, holder.thumb);
			// The holder is tagged on the view so a recycled view can reuse its image view
			// reference.
			convertView.setTag(holder);
			return convertView;

		}

		public void clearItems() {
			mItems.clear();
			notifyDataSetChanged();
		}

		public void clearLastItem() {
			// Removes the last sticker and refreshes the grid; the list must not be empty.
			mItems.remove(mItems.size() - 1);
			notifyDataSetChanged();
		}

		/**
		 * Does not notify the grid; fillPackages calls notifyDataSetChanged once after all rows
		 * are added.
		 */
		public void addItem(Sticker item) {
			mItems.add(item);
		}

	}

	static class ViewHolder {
		ImageView thumb;
	}
}
