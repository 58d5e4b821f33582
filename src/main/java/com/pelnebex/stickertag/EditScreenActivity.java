/*
 * Runs the sticker editor. It shows one stored photo with movable sticker views over it, and it
 * saves the finished picture. The Stickers list is the shared state. onResume or a drawing pass
 * fills it from DbAdapter once layout has given the picture's size w and h. Touches then change
 * it, and saveStickers writes it back on pause and after each added sticker. Dialogs and activity
 * results can swap the base photo, which is then decoded, sampled down and rotated with the same
 * helpers. Back, share and the no-package button all run getRender. It draws the photo and
 * stickers into a full-size bitmap off the UI thread, writes a JPEG and a thumbnail, and then
 * finishes, shares or goes to MainScreenActivity.
 */
package com.pelnebex.stickertag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.pelnebex.stickertag.customview.AspectRatioImageView;
import com.pelnebex.stickertag.customview.MaskedImageView;
import com.pelnebex.stickertag.customview.StickerImageView;
import com.pelnebex.stickertag.facebook.FacebookActivity;
import com.pelnebex.stickertag.model.RenderTask;
import com.pelnebex.stickertag.model.StickerOnCanvas;
import com.pelnebex.stickertag.util.Const;
import com.pelnebex.stickertag.util.DbAdapter;
import com.pelnebex.stickertag.util.DownloadImage;
import com.pelnebex.stickertag.util.MasterActivity;
import com.pelnebex.stickertag.util.MyLog;
import com.pelnebex.stickertag.util.TrackingHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EditScreenActivity extends MasterActivity implements DownloadImage.Callback {

	/**
	 * Preference key for the path of the file most recently handed to the camera or editor as an
	 * output target; the result handlers read the path back from here.
	 */
	private static final 	String						PREF_FILE_PATH = "filepath";
	/**
	 * Preference key for whether the top and bottom toolbars were last left shown, so the state
	 * survives into the next session.
	 */
	private static final 	String						PREF_TAB_STATUS = "tabstatus";
	/**
	 * Request code for the FeatherActivity retouch editor; onActivityResult matches it to load the
	 * edited file.
	 */
	protected static final  int							ACTION_REQUEST_FEATHER = 666;
	
	public static final String 	KEY_IMAGE_ID 			= "IMAGE_ID";
	public static final String 	KEY_IMAGE_NEW 			= "NEW_IMAGE";	// Defines if the image is new
	/**
	 * Item positions in the pick-photo dialog list; position 2 starts FacebookActivity.
	 */
	private static final int 	SELECTED_CAMERA		= 0;
	private static final int 	SELECTED_GALLERY 		= 1;
	private Context 			mCtx;
	/**
	 * Database id of the image being edited. It is read from the start Intent and defaults to 0
	 * when the extra is missing.
	 */
	private int					imageId;
	/**
	 * Index into Stickers of the sticker under the finger, set from the touched view's tag on
	 * every touch event.
	 */
	private int					movingElement;
	/**
	 * Last raw screen position of the finger. ACTION_MOVE adds only the change since the previous
	 * event and then resets these, and ACTION_UP uses them for the delete-button hit test.
	 */
	private float 				startX;
	private float 				startY;
	private DbAdapter 			mDbHelper;
	private boolean 			toolBarsVisible 		= true;
	private boolean 			animationInProgress 	= false;
	private Cursor 				mCursor 				= null;
	/**
	 * Status bar height taken on ACTION_DOWN, used to turn raw screen Y into wrapper-relative Y.
	 */
	private int 				StatusBarHeight;
	/**
	 * Every sticker currently on the picture. A list index is also the tag on its views, so
	 * removing an entry means redrawing to renumber the tags.
	 */
	private ArrayList<StickerOnCanvas> Stickers			= new ArrayList<StickerOnCanvas>();	// Stickers on this Image
	private boolean 			imageNew 				= false;							// if true, toolbars are shown regardless of the saved state
	/**
	 * On-screen size of the main picture view in pixels, read after layout. It is the reference
	 * size for saved sticker positions and for the render scale.
	 */
	private int 				w;
	private int 				h;
	/**
	 * Current picture width divided by the width stored with the image, used to scale restored
	 * sticker positions, sizes and zoom.
	 */
	private float 				modifyRatio;
	private SharedPreferences 	prefs 					= null;
	/**
	 * Set after a sticker is added or removed. It tells the next drawing pass not to apply the
	 * orientation correction again to stickers already in place, and that pass clears it.
	 */
	private boolean				addNewSticker			= false;
	private GestureDetector 	mDetector;
	/**
	 * True while the delete button shown by a long press is up. ACTION_UP then checks whether the
	 * finger was released over it.
	 */
	private boolean 			deleteStickerButtonActive = false;
	/**
	 * Rotation in degrees stored with the image. It is 0, -90, -180 or -270, and decoding rotates
	 * by its negation.
	 */
	private int					orientationFix			= 0;

	// Camera
	public static final int MEDIA_TYPE_IMAGE				= 1;
	/**
	 * Output target handed to the camera, gallery or editor. It is kept as a field only because
	 * each launch rebuilds it.
	 */
	private Uri 				fileUri;
	private String 				filePath; 
	private static final int 	CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	// Image
	private static final int 	IMPORT_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int 	THUMB_SIZE = 500;
	private final int 			SAMPLESIZEONLOAD = 1;		// how smaller is sampled image compared to one on screen. Example 2=samplesize 2,4,8,16... 
	
	private static final String TAG = "EditScreenActivity";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences are fetched before super.onCreate, so they are already set while the
		// superclass runs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		
		MyLog.v(TAG, "onCreate");
		setContentView(R.layout.activity_edit);
		mCtx = this;

		Intent startIntent = getIntent();
		// Missing extras fall back to image id 0 and to a not-new image.
		imageId = startIntent.getIntExtra(KEY_IMAGE_ID, 0);		// Set default image
		imageNew = startIntent.getBooleanExtra(KEY_IMAGE_NEW, false);
		
		// The helper stays open for the activity's whole life and is closed in onDestroy.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		
		generatePackagesLayout();
		
		// A new image always starts with the toolbars shown; otherwise the last saved state is
		// restored.
		toolBarsVisible = prefs.getBoolean(PREF_TAB_STATUS, true);
		if(imageNew) toolBarsVisible = true;
		initToolBarsVisibility();
		
		// The detector gets every sticker touch event, so a long press on a sticker can bring up
		// the delete button.
		mDetector = new GestureDetector(this, new MyGestureDetector());
		
	}

	@Override
	public void onDestroy() {
		MyLog.v(TAG, "onDestroy");
		super.onDestroy();

		// The cursor belongs to the package row list and is replaced on each rebuild, so only the
		// last one needs closing here.
		if (mCursor != null) mCursor.close();
		if (mDbHelper != null) mDbHelper.close();

	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.v(TAG, "onPause");
		
		// Sticker placement is written on every pause, including trips to the pickers and editors,
		// so a recreated activity can restore it.
		saveStickers(imageId);
	}



	/**
	 * Hides the toolbars at once when the saved state says so. The 10 ms delay lets layout give
	 * the bars real heights before their translation is computed.
	 */
	private void initToolBarsVisibility(){
		MyLog.v(TAG, "initToolBarsVisibility");
		// hide toolbars 
		final View content = findViewById(R.id.mainpicture).getRootView();
		content.postDelayed(new Runnable() {
			public void run() {
				if(!toolBarsVisible){
					AnimatorSet set = new AnimatorSet();
					// The bottom bar moves down by its height minus the handle height, so the
					// handle stays on screen. For example, a 120 px bar with a 30 px handle moves
					// 90 px.
					set.playTogether(	ObjectAnimator.ofFloat(findViewById(R.id.topbar), "translationY", new float[] {0,-findViewById(R.id.topbar).getHeight()  }),
										ObjectAnimator.ofFloat(findViewById(R.id.bottombar), "translationY", new float[] { 0, findViewById(R.id.bottombar).getHeight() - findViewById(R.id.handle).getHeight()} ) 
									  );
					set.setInterpolator(new DecelerateInterpolator());
					// A zero duration jumps straight to the end position without visible
					// animation.
					set.setDuration(0).start();
					
					findViewById(R.id.bottombarline).setVisibility(View.INVISIBLE);
					findViewById(R.id.topbarline).setVisibility(View.INVISIBLE);
					
					toolBarsVisible = false;
					animationInProgress = false;
				}
				
			}
		}, 10);		
		
	}

	
	/**
	 * The top of the window's visible frame is the status bar height. The title bar height is only
	 * logged.
	 */
	private int getStatusBarHeight(){
		Rect rectgle= new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int SH = rectgle.top;
		
		int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int TitleBarHeight= contentViewTop - SH;
		 
		MyLog.i(TAG,"StatusBar Height= " + SH + " , TitleBar Height = " + TitleBarHeight);
		return SH;
	}
	


	// Restore stickerets from database and place them back on canvas
	private void loadUpStickers(int id){
		MyLog.v(TAG, "loadUpStickers id:" + id);

		// Reopens the helper if it is missing or its database was closed, so a late call after a
		// pause still finds open tables.
		if(mDbHelper == null){
			mDbHelper = new DbAdapter(this);
			mDbHelper.open();
		}else{
			if(!mDbHelper.mDb.isOpen()) mDbHelper.open();
		}
		int iw = 0;
		int ih = 0;
		// Check Image dimensions
		Cursor tempImage = mDbHelper.fetchOneImage(id);
		// When the image row is missing, iw and ih stay 0.
		if(tempImage.getCount() > 0){
			tempImage.moveToFirst();
			MyLog.v(TAG, "Restore original image width and height");
			iw = tempImage.getInt(tempImage.getColumnIndexOrThrow("width"));
			ih = tempImage.getInt(tempImage.getColumnIndexOrThrow("height"));		
		}
		tempImage.close();
		// Draw the main image on screen
		findViewById(R.id.mainpicture).setVisibility(View.VISIBLE);
		
		// Compute Modify modifyRatio
		MyLog.v(TAG, "Compute modifyRatio...");
		// The ratio is used only when both stored dimensions differ from the current ones. For
		// example, stored 480x640 now shown at 720x960 gives 720/480 = 1.5. If only one dimension
		// matches, the ratio stays 1. A stored width of 0 makes the ratio infinite, which the
		// later position correction checks for.
		if(iw != w && ih != h){
			MyLog.v(TAG, "original width and height are different...");
			modifyRatio = (float)w/(float)iw;
		}else{
			MyLog.v(TAG, "original width and height are SAME");
			modifyRatio = 1;
		}
		MyLog.v(TAG, "modifyRatio: " + modifyRatio);


		Cursor tempStickers = mDbHelper.fetchAllStickersOnImage(id);
		if(tempStickers.getCount() > 0){
			MyLog.v(TAG, "Restoring stickersOnCanvas...");
			tempStickers.moveToFirst();
			while(!tempStickers.isAfterLast()){
				StickerOnCanvas oneSticker = new StickerOnCanvas();

				oneSticker.image_id = tempStickers.getInt(tempStickers.getColumnIndexOrThrow("imageid"));
				oneSticker.packagesafename = tempStickers.getString(tempStickers.getColumnIndexOrThrow("packagesafename"));
				oneSticker.stickerfilename = tempStickers.getString(tempStickers.getColumnIndexOrThrow("filename"));
				oneSticker.stickersafename = tempStickers.getString(tempStickers.getColumnIndexOrThrow("stickersafename"));
				oneSticker.stickerstyle = tempStickers.getString(tempStickers.getColumnIndexOrThrow("style"));

				oneSticker.iv = new StickerImageView(this, null);
				// Position, frame size and zoom are all multiplied by the same ratio, so a sticker
				// keeps its place and size relative to the photo.
				oneSticker.iv.x = (float)tempStickers.getInt(tempStickers.getColumnIndexOrThrow("x")) * modifyRatio;
				oneSticker.iv.y = (float)tempStickers.getInt(tempStickers.getColumnIndexOrThrow("y")) * modifyRatio;
				oneSticker.iv.w = tempStickers.getFloat(tempStickers.getColumnIndexOrThrow("w")) * modifyRatio;
				oneSticker.iv.h = tempStickers.getFloat(tempStickers.getColumnIndexOrThrow("h")) * modifyRatio;

				// The scaled size also becomes the starting old size.
				oneSticker.iv.old_w = oneSticker.iv.w;
				oneSticker.iv.old_h = oneSticker.iv.h;

				oneSticker.iv.rotate =   tempStickers.getInt(tempStickers.getColumnIndexOrThrow("rotation"));
				oneSticker.iv.zoom =     tempStickers.getFloat(tempStickers.getColumnIndexOrThrow("magnification"));
				oneSticker.iv.zoom = oneSticker.iv.zoom * modifyRatio;
				// The flip column stores 1 for a mirrored sticker and 0 otherwise.
				oneSticker.iv.flip = tempStickers.getInt(tempStickers.getColumnIndexOrThrow("flip")) == 1;

				MyLog.v(TAG, "Adding..." + oneSticker.stickersafename + " x:" + oneSticker.iv.x + " y:" + oneSticker.iv.y + " zoom:" + oneSticker.iv.zoom);
				Stickers.add(oneSticker);
				
				tempStickers.moveToNext();
			}
		}
		tempStickers.close();
		// Draw stickers
		drawStickersOnCanvas();
	}

	// Save stickers on current image to database (call when you save or quit edit window):
	private void saveStickers(int id){
		MyLog.v(TAG, "saveStickers; count: " + Stickers.size());
		// Save Image dimensions for future render of the image
		mDbHelper.updateImageSize(id, w, h);
		// First delete all stickers on current image
		mDbHelper.clearAllStickersOnImage(id);
		// Add stickers on image to Database again
		for(int i=0; i<Stickers.size(); i++){
			MyLog.v(TAG, "Saving sticker: " + i);
			mDbHelper.createStickerOnImage(Stickers.get(i));
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		MyLog.v(TAG, "onResume");
		// We MUST set current (changed) value of MainImage for Render
		MyLog.v(TAG, "imageId:" + imageId);
		int zx = 0,zy = 0;
		// Reloads the base photo on each resume, because a picker or editor may have changed the
		// stored file while this activity was paused.
		Cursor tempImage = mDbHelper.fetchOneImage(imageId);
		Bitmap temp = null;
		boolean defaultImage = false;
		if(tempImage.getCount() > 0){
			tempImage.moveToFirst();
			orientationFix = tempImage.getInt(tempImage.getColumnIndexOrThrow("orientation")   );
			filePath = tempImage.getString(tempImage.getColumnIndexOrThrow("filename"));
			// A null path, an empty path, a missing file or a missing row all fall back to the
			// bundled sample image.
			if(filePath != null){
				if(filePath.length() > 0){
					File file = new File(filePath);
					MyLog.v(TAG, "CHECKING and LOADING FILE:" + filePath);
					Boolean fileCheck = file.exists();
					if(fileCheck){
						MyLog.v(TAG, "file exists!");
						temp = decodeBitmapWisely(filePath);
						// Negating the stored fix turns the EXIF offset into a forward rotation;
						// for example, -90 stored rotates the bitmap by 90 degrees.
						temp = fixOrientation(temp, -orientationFix);
						zx = temp.getWidth();
						zy = temp.getHeight();
					}else{
						defaultImage = true;
					}
				}else{
					defaultImage = true;
				}
				
			}else{
				defaultImage = true;				
			}
		}else{
			defaultImage = true;
		}

		if(defaultImage){
			MyLog.v(TAG, "file doesn NOT exists! default image");
			// For the sample only the bounds are decoded, to log its size. The view keeps whatever
			// drawable the layout gave it.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.sample, o);
			zx = o.outWidth;
			zy = o.outHeight;
		}else{
			ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);
			temp2.setImageBitmap( temp );		
		}

		
		tempImage.close();
		
		MyLog.v(TAG, "zx=" + zx + " zy=" + zy);
		boolean LANDSCAPE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		MyLog.v(TAG, "LANDSCAPE=" + LANDSCAPE);
		
		AspectRatioImageView picture = (AspectRatioImageView)findViewById(R.id.mainpicture); 
		// The custom view is told the orientation before it measures, which sets the w and h read
		// below.
		picture.setSwitch(LANDSCAPE);
		
		final View content = findViewById(R.id.mainpicture).getRootView();	// für PostDelayed = Timeout wichtig weil wir hier erst die Masse vom Layout bekommen
		content.postDelayed(new Runnable() {
			public void run() {
				MyLog.v(TAG, "onPostDelayed");
				// Resizes the wrapper to exactly the picture's measured size and centres it inside
				// the root. Stickers are laid out in the wrapper, so their margins are relative to
				// the picture. For example, a 720 px picture in an 800 px root gets a 40 px left
				// margin.
				w = findViewById(R.id.mainpicture).getWidth(); 
				h = findViewById(R.id.mainpicture).getHeight();
				
				RelativeLayout rl =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper);
				RelativeLayout root =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.rootelement);
				RelativeLayout.LayoutParams lp  =  new RelativeLayout.LayoutParams(w, h);
				int screen_width = root.getWidth();
				int screen_height = root.getHeight();
				lp.setMargins( (screen_width-w)/2, (screen_height-h)/2, 0, 0);
			    rl.setLayoutParams(lp);
			    // Stickers are loaded only when the list is empty. A resume after a picker returns
			    // keeps the views already on screen instead of adding copies.
			    if(Stickers.size() <= 0) loadUpStickers(imageId);
				MyLog.v(TAG, "NEW: w:" + w + " h:" + h);
				
			}
		}, 10);		
		
	}



	/**
	 * Rebuilds the sticker-package strip from the downloaded packages in the database. With no
	 * packages it shows one add-package tile. Otherwise it shows one row per package with its
	 * title, preview and a clickable overlay.
	 */
	private void generatePackagesLayout(){
		if(mCursor != null) mCursor.close();
		mCursor = mDbHelper.fetchAllDownloadedPackages();

		if(mCursor != null){

			LinearLayout root = (LinearLayout)findViewById(R.id.packageslayout);		
			if(mCursor.getCount() == 0){
				root.removeAllViews();
				// Tapping the add-package tile renders and saves with render type 2. getRender
				// then opens MainScreenActivity.
				View line = View.inflate(getApplicationContext(), R.layout.editscreen_addpackage, root );
				ImageView glossImage = (ImageView)line.findViewById(R.id.editscreen_glosspackage);
				glossImage.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						RenderTask newRenderTask = new RenderTask();
						newRenderTask.imageId = imageId;
						newRenderTask.renderType = 2;
						new getRender().execute(newRenderTask);
					}
				});
					
				
			}

			if( mCursor.getCount() > 0){
				root.removeAllViews();
				mCursor.moveToFirst();
				for(int i=0;!mCursor.isAfterLast(); i++){
					View line = View.inflate(getApplicationContext(), R.layout.editscreen_itempackage, root );
					TextView name = (TextView)line.findViewById(R.id.editscreen_packagetitle);
					// Each row gets distinct ids in three ranges offset by 1000, so views from
					// different inflated rows do not share an id. For example, the third row's
					// title, preview and overlay become 1002, 2002 and 3002.
					name.setId(i+1000);
					name.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
	
					MaskedImageView previewImage = (MaskedImageView)line.findViewById(R.id.editscreen_preview);
					previewImage.setAdjustment(3);
					previewImage.setId(i+2000);
					
					ImageView glossImage = (ImageView)line.findViewById(R.id.editscreen_glosspackage);
					glossImage.setId(i+3000);
					// The package safe name rides on the view's tag, so the shared click listener
					// knows which package was tapped.
					glossImage.setTag(mCursor.getString(mCursor.getColumnIndexOrThrow("safename")));
					glossImage.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							String packageName = (String) v.getTag();
							MyLog.v(TAG, "Click: " + packageName);
	
							Intent i = new Intent(EditScreenActivity.this, PreviewDialog.class);
							i.putExtra("safename", packageName);
							i.putExtra("requesttype", PreviewDialog.REQUEST_SELECT);
							
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("packageName", packageName);
							TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_PREVIEWPACKAGEEDIT, parameters);

							// Request code 1 brings the chosen sticker back to onActivityResult,
							// which adds it to the canvas.
							startActivityForResult(i,1);
							
						}
					});

	
			        // Picks the preview file by screen density. Below about 1.4 it uses the "s"
			        // file, up to 2 the "l" file, and at 2 or more "xl"; for example, density 1.5
			        // loads name-l.png.
			        Float density = getApplicationContext().getResources().getDisplayMetrics().density;
			        String densityletter = "s";
			        if(density > 1.4) densityletter = "l";
			        if(density >= 2) densityletter = "xl";
					String filename = mCursor.getString(mCursor.getColumnIndexOrThrow("safename")) 
									  + "-" + densityletter + ".png";					
					File file = new File(this.getExternalFilesDir(null)+ "/" + "packagespreview/", filename);
					Uri uri = Uri.fromFile(file);
					previewImage.setImageURI(uri);
				
					mCursor.moveToNext();
					}
				}
		}
	}
	

	
	// Show/Hide toolbars
	private void switchAnim(){
		MyLog.v(TAG, "switchAnim");
		if(!animationInProgress){
			MyLog.v(TAG, "NOT animationInProgress");
			if(toolBarsVisible){
				MyLog.v(TAG, "hideToolbars");
				AnimatorSet set = new AnimatorSet();
				set.playTogether(	ObjectAnimator.ofFloat(findViewById(R.id.topbar), "translationY", new float[] {0,-findViewById(R.id.topbar).getHeight()  }),
									ObjectAnimator.ofFloat(findViewById(R.id.bottombar), "translationY", new float[] { 0, findViewById(R.id.bottombar).getHeight() - findViewById(R.id.handle).getHeight()} ) 
								  );
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new Animator.AnimatorListener() {
				    @Override
				    public void onAnimationCancel(Animator animation) {
						toolBarsVisible = false;
						animationInProgress = false;
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(PREF_TAB_STATUS, false);
						ed.commit();
				    }
				 
				    @Override
				    public void onAnimationEnd(Animator animation) {
						toolBarsVisible = false;
						animationInProgress = false;
						MyLog.v(TAG, "hiding top & bottombar");
						findViewById(R.id.bottombarline).setVisibility(View.INVISIBLE);
						findViewById(R.id.topbarline).setVisibility(View.INVISIBLE);
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(PREF_TAB_STATUS, false);
						ed.commit();
				    }
				 
				    @Override
				    public void onAnimationRepeat(Animator animation) {
				 
				    }
				 
				    @Override
				    public void onAnimationStart(Animator animation) {
						animationInProgress = true;
				    }
				});
				set.setDuration(300).start();
			}else{
				MyLog.v(TAG, "showToolbars");
				// The divider lines are shown before the slide in starts, and they are hidden only
				// after the slide out ends.
				findViewById(R.id.bottombarline).setVisibility(View.VISIBLE);
				findViewById(R.id.topbarline).setVisibility(View.VISIBLE);
				AnimatorSet set = new AnimatorSet();
				set.playTogether(	ObjectAnimator.ofFloat(findViewById(R.id.topbar), "translationY", new float[] { -findViewById(R.id.topbar).getHeight(),0  }),
									ObjectAnimator.ofFloat(findViewById(R.id.bottombar), "translationY", new float[] {findViewById(R.id.bottombar).getHeight() - findViewById(R.id.handle).getHeight(),0	} ) 
								  );
				set.addListener(new Animator.AnimatorListener() {
				    @Override
				    public void onAnimationCancel(Animator animation) {
						toolBarsVisible = true;
						animationInProgress = false;
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(PREF_TAB_STATUS, true);
						ed.commit();
				    }
				 
				    @Override
				    public void onAnimationEnd(Animator animation) {
						toolBarsVisible = true;
						animationInProgress = false;
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(PREF_TAB_STATUS, true);
						ed.commit();
				    }
				 
				    @Override
				    public void onAnimationRepeat(Animator animation) {
				 
				    }
				 
				    @Override
				    public void onAnimationStart(Animator animation) {
						animationInProgress = true;
						MyLog.v(TAG, "bottombarline visibility VISIBLE");
				    }
				});
				set.setDuration(300).start();
			}
		}
	}
	
	// Button handlers
	public void buttonhandler(View v){
		switch(v.getId()){

			case R.id.rootelement:
			case R.id.mainpicture:
			case R.id.handle:
				switchAnim();
			break;

			case R.id.topbar_action_camera:
				// Dialog id 0 is built by onCreateDialog as the pick-photo list.
				showDialog(0);
			break;

			case R.id.topbar_action_share:
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_SHARE);
				RenderTask newRenderTask = new RenderTask();
				newRenderTask.imageId = imageId;
				newRenderTask.renderType = Const.RENDERTYPE_SHARE;
				new getRender().execute(newRenderTask);
			break;

			case R.id.topbar_action_more:
				moreDialog(imageId).show();
				MyLog.v(TAG,"top bar button pressed");

			break;

		}
	}

	/**
	 * Back does not call super: it starts a save render, and only that render's completion calls
	 * finish.
	 */
	@Override
	public void onBackPressed() {
		MyLog.v(TAG, "onBackPressed");
		RenderTask newRenderTask = new RenderTask();
		newRenderTask.imageId = imageId;
		newRenderTask.renderType = Const.RENDERTYPE_SAVE;
		new getRender().execute(newRenderTask);
	}
	
	
	
	
	
	/**
	 * Chooses which corner of the sticker's frame carries the handle, so the handle stays inside
	 * the picture. A sticker past the top edge gets a bottom handle, one past the bottom gets a
	 * top handle, and one past the left or right edge moves its handle to the other side. The
	 * frame width is the sticker width plus two handle widths, so a sticker at x 650 with a 100 px
	 * image and 20 px handles on a 720 px picture is past the right limit of 580.
	 */
	private void updateStickerHandle(int which){		

		//		Draw frame in correct position if it is out of display limits
		boolean noLeft = false;
		boolean noRight = false;
		boolean noTop = false;
		boolean noBottom = false;
		MyLog.v(TAG,"updating frame and handle for: " + which);
		MyLog.v(TAG, "sticker-x:"  + Stickers.get(which).iv.x  + " sticker-y:"  +  Stickers.get(which).iv.y);
		MyLog.v(TAG, "handle width:" + Stickers.get(which).iv.getHandleWidth() + " handle height:" + Stickers.get(which).iv.getHandleHeight());
		
		if(Stickers.get(which).iv.x < 0) {noLeft = true; MyLog.v(TAG,"noLeft");}
		if(Stickers.get(which).iv.x > findViewById(R.id.mainpicture).getWidth() - ((Stickers.get(which).iv.getHandleWidth() * 2) + Stickers.get(which).iv.getStickerImageView().getWidth())){
			noRight = true;
			MyLog.v(TAG,"noRight");
		}
		if(Stickers.get(which).iv.y > findViewById(R.id.mainpicture).getHeight() - ((Stickers.get(which).iv.getHandleHeight() * 2) + Stickers.get(which).iv.getStickerImageView().getHeight() )){
			noBottom = true;
			MyLog.v(TAG,"noBottom");
		}
		if(Stickers.get(which).iv.y < 0){ noTop = true; MyLog.v(TAG,"noTop");}
		
		// Starts from the current corner and flips only the axes that hit a limit; a corner that
		// already fits is kept.
		int result = Stickers.get(which).iv.getCurrentOrientation();
		if(noTop){
			if(result == StickerImageView.CORNER_MODE_LEFT_TOP) result = StickerImageView.CORNER_MODE_LEFT_BOTTOM;
			if(result == StickerImageView.CORNER_MODE_RIGHT_TOP) result = StickerImageView.CORNER_MODE_RIGHT_BOTTOM;
		}
		if(noBottom){
			if(result == StickerImageView.CORNER_MODE_LEFT_BOTTOM) result = StickerImageView.CORNER_MODE_LEFT_TOP;
			if(result == StickerImageView.CORNER_MODE_RIGHT_BOTTOM) result = StickerImageView.CORNER_MODE_RIGHT_TOP;
		}
		if(noLeft){
			if(result == StickerImageView.CORNER_MODE_LEFT_TOP) result = StickerImageView.CORNER_MODE_RIGHT_TOP;
			if(result == StickerImageView.CORNER_MODE_LEFT_BOTTOM) result = StickerImageView.CORNER_MODE_RIGHT_BOTTOM;
		}
		if(noRight){
			if(result == StickerImageView.CORNER_MODE_RIGHT_TOP) result = StickerImageView.CORNER_MODE_LEFT_TOP;
			if(result == StickerImageView.CORNER_MODE_RIGHT_BOTTOM) result = StickerImageView.CORNER_MODE_LEFT_BOTTOM;
		}
		
		Stickers.get(which).iv.setCornerMode(result);		
		
	}
	
	
	/**
	 * Creates or updates the view of every sticker in the list. It decodes the sticker file,
	 * applies zoom, mirror and rotation, and places the view by margins inside the wrapper. It
	 * also wires each sticker's touch handling. A second pass, delayed until layout has measured
	 * the new views, fills in missing sizes, places new stickers at random and fades in first-time
	 * stickers. It is called after any add, delete or clear to renumber the view tags.
	 */
	private void drawStickersOnCanvas(){
		MyLog.v(TAG, "drawStickersOnCanvas; count:" + Stickers.size());

		RelativeLayout root = (RelativeLayout) findViewById(R.id.mainpicturewrapper);
		root.setClipChildren(true);

		for(int ii=0; ii<Stickers.size(); ii++){
			
			if(Stickers.get(ii).iv.lp == null){
				Stickers.get(ii).iv.lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			MyLog.v(TAG, "adding Sticker on canvas: " + ii);
			if(Stickers.get(ii).iv == null) Stickers.get(ii).iv = new StickerImageView(this, null);
	
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Sticker files are read from the app's external files dir under package, style and
			// file name.
			o.inSampleSize = SAMPLESIZEONLOAD;
			Bitmap b = BitmapFactory.decodeFile(this.getExternalFilesDir(null)+ "/" 
											+ Stickers.get(ii).packagesafename  + "/" 
											+ Stickers.get(ii).stickerstyle 	+ "/" 
											+ Stickers.get(ii).stickerfilename, o );
			MyLog.v("TEST","STICKER PATH: "+this.getExternalFilesDir(null)+ "/" 
											+ Stickers.get(ii).packagesafename + "/" 
											+ Stickers.get(ii).stickerstyle + "/" 
											+ Stickers.get(ii).stickerfilename);
			if(b != null){
				Stickers.get(ii).iv.setOriginalBitmap(b);
				Stickers.get(ii).iv.m.reset();
	
				MyLog.v(TAG, "zoom level=" +  Stickers.get(ii).iv.zoom);
				MyLog.v(TAG, "modifyratio="+ modifyRatio);
				
				float actualZoom = Stickers.get(ii).iv.zoom;
				// A negative x scale mirrors the sticker horizontally about its centre while the y
				// scale stays positive.
				if(Stickers.get(ii).iv.flip) actualZoom = -actualZoom;
				
				Stickers.get(ii).iv.m.postScale( actualZoom, Stickers.get(ii).iv.zoom, Stickers.get(ii).iv.w/2, Stickers.get(ii).iv.h/2);
				Stickers.get(ii).iv.m.postRotate(Stickers.get(ii).iv.rotate, Stickers.get(ii).iv.w/2, Stickers.get(ii).iv.h/2);
				MyLog.v(TAG, "postRotate:" + Stickers.get(ii).iv.rotate);
	
				Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0,
						b.getWidth(), b.getHeight(), Stickers.get(ii).iv.m, true);
				
				Stickers.get(ii).iv.getStickerImageView().setImageBitmap( resizedBitmap );
				Stickers.get(ii).iv.getStickerImageView().setScaleType(ImageView.ScaleType.MATRIX);
	
			/*
			 * Set tag to id of the sticker in array
			 */
				Stickers.get(ii).iv.setTag(ii);			// frame
				Stickers.get(ii).iv.getStickerImageView().setTag(ii);		// sticker
				
			/*
			 * Move
			 */
				Stickers.get(ii).iv.lp.setMargins( Math.round(Stickers.get(ii).iv.x), Math.round(Stickers.get(ii).iv.y), 0, 0);
				Stickers.get(ii).iv.setLayoutParams( Stickers.get(ii).iv.lp );
			
			/*
			 * we have to hide frame until all elements are NOT rendered...
			 */
			 	if(Stickers.get(ii).iv.getParent() == null){
					Stickers.get(ii).iv.setVisibility(View.INVISIBLE);
					root.addView( Stickers.get(ii).iv );

				}
	
			/*
			 * AttachTouchListener to sticker
			 */
				Stickers.get(ii).iv.getStickerImageView().setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
							// The detector sees every event first, so a long press can raise the
							// delete button while a drag is going on.
							movingElement = (Integer)v.getTag();
	
							mDetector.onTouchEvent(event);
							final int action = event.getAction();
							switch (action & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN: {
								MyLog.v(TAG, "EditScreenActivity.ACTION_DOWN");
								startX = event.getRawX();
								startY = event.getRawY();
								//  Visual feedback (drawing frame & handle)
								Stickers.get(movingElement).iv.showHandle();
								updateStickerHandle(movingElement);
								Stickers.get(movingElement).iv.hideHandle(StickerImageView.IDLE_TIMEOUT);
								Stickers.get(movingElement).iv.getStickerImageView().setAlpha(Const.ALPHA_ACTIVE);
								// The status bar height is read on each press, because the hit
								// tests against the delete button use it.
								StatusBarHeight = getStatusBarHeight();
								break;
							}
							case MotionEvent.ACTION_UP: {		
								// Hide helper frame
								Stickers.get(movingElement).iv.hideHandle(StickerImageView.IDLE_TIMEOUT);
								Stickers.get(movingElement).iv.getStickerImageView().setAlpha(Const.ALPHA_FULL);
								// On release over the delete button, a confirmation removes the
								// sticker's view and list entry. The redraw then gives the
								// remaining stickers new index tags. The button fades out whether
								// or not the finger was over it.
								if(deleteStickerButtonActive){
									int correctY = findViewById(R.id.deletestickerbutton).getRootView().findViewById(R.id.mainpicturewrapper).getTop();
							 		correctY += StatusBarHeight;
							 		int correctX = findViewById(R.id.deletestickerbutton).getRootView().findViewById(R.id.mainpicturewrapper).getLeft();
							 		MyLog.v(TAG, "correctX:" +correctX + " correctY:" + correctY);
							 		if(	startX - correctX > findViewById(R.id.deletestickerbutton).getLeft() &&
							 			startX - correctX < findViewById(R.id.deletestickerbutton).getLeft() + findViewById(R.id.deletestickerbutton).getWidth() && 
							 			startY - correctY > findViewById(R.id.deletestickerbutton).getTop() &&
							 			startY - correctY < findViewById(R.id.deletestickerbutton).getTop() + findViewById(R.id.deletestickerbutton).getHeight()){
							 			
							 			 	AlertDialog.Builder alert = new AlertDialog.Builder(mCtx)
							 			 		.setTitle(R.string.removesticker)
							 			 	    .setMessage(R.string.removesticker2)
							 				 	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							 				 	        public void onClick(DialogInterface dialog, int whichButton) {
							 				 	        	// We should delete sticker
							 		 						((ViewGroup) (findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper))).removeView(Stickers.get(movingElement).iv);
							 		 						Stickers.remove(movingElement);
							 		 						addNewSticker = true;		// signalizes that we add/delete item
							 		 						drawStickersOnCanvas();
	
							 				 	        }
							 				 	    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							 				 	        public void onClick(DialogInterface dialog, int whichButton) {
							 				 	        // Canceled.
							 				 	        }
							 				 	    });
							 			 	    alert.show();
							 			}
	
						 				AnimatorSet set = new AnimatorSet();
		 				 				set.playTogether(	ObjectAnimator.ofFloat(findViewById(R.id.deletestickerbutton), "alpha", new float[] {1,0 }));
									 	set.addListener(new Animator.AnimatorListener() {
										    @Override
										    public void onAnimationCancel(Animator animation) {
									    	   deleteStickerButtonActive = false;
									    	   findViewById(R.id.deletestickerbutton).setVisibility(View.GONE);
										    }
								 
										    @Override
										    public void onAnimationEnd(Animator animation) {
									    	   deleteStickerButtonActive = false;
									    	   findViewById(R.id.deletestickerbutton).setVisibility(View.GONE);
										    }
								 
									    @Override
									    public void onAnimationRepeat(Animator animation) {}
									 
									    @Override
									    public void onAnimationStart(Animator animation) {}
										});
						 				set.setDuration(300).start();
								}
								break;
							}
							case MotionEvent.ACTION_MOVE: {
								
								// Moves by the change since the last event, then takes the current
								// point as the new base. For example, raw X 300 to 310 adds 10 to
								// x, and the next move is measured from 310.
								float dx = event.getRawX() - startX;
								float dy = event.getRawY() - startY;
								
								Stickers.get(movingElement).iv.x += dx;
								Stickers.get(movingElement).iv.y += dy;
								
								startX = event.getRawX();
								startY = event.getRawY();
	
								updateStickerHandle(movingElement);
	
								Stickers.get(movingElement).iv.lp.setMargins( Math.round(Stickers.get(movingElement).iv.x), Math.round(Stickers.get(movingElement).iv.y), 0, 0);


								
								// Converts the raw finger position to wrapper-relative
								// coordinates: it subtracts the wrapper's offset and, vertically,
								// the status bar height. The pressed look then shows whether a
								// release here would delete.
								int correctY = findViewById(R.id.deletestickerbutton).getRootView().findViewById(R.id.mainpicturewrapper).getTop();
						 		correctY += StatusBarHeight;
						 		int correctX = findViewById(R.id.deletestickerbutton).getRootView().findViewById(R.id.mainpicturewrapper).getLeft();
						 		MyLog.v(TAG, "correctX:" +correctX + " correctY:" + correctY);
						 		if(	startX - correctX > findViewById(R.id.deletestickerbutton).getLeft() &&
						 			startX - correctX < findViewById(R.id.deletestickerbutton).getLeft() + findViewById(R.id.deletestickerbutton).getWidth() && 
						 			startY - correctY > findViewById(R.id.deletestickerbutton).getTop() &&
						 			startY - correctY < findViewById(R.id.deletestickerbutton).getTop() + findViewById(R.id.deletestickerbutton).getHeight()){
						 				findViewById(R.id.deletestickerbutton).setPressed(true);
						 		}else{
						 				findViewById(R.id.deletestickerbutton).setPressed(false);
						 		}	
						 		
							 	Stickers.get(movingElement).iv.setLayoutParams( Stickers.get(movingElement).iv.lp );
								break;
							}
							}
							return true;// indicate event was handled
					}
				});
			}else{
				// A sticker whose file cannot be decoded gets no view; it stays in the list and is
				// still saved.
				Toast.makeText(this, "add sticker failed", Toast.LENGTH_LONG).show();
			}
		}

		final View content = findViewById(R.id.mainpicture).getRootView();
		// Runs after layout, so the sticker views have measured widths and heights to place them
		// by.
		content.postDelayed(new Runnable() {
			public void run() {
				
	for(int ii=0; ii<Stickers.size(); ii++){

			updateStickerHandle(ii);

			float ww = Stickers.get(ii).iv.w;
			float hh = Stickers.get(ii).iv.h;

			// A sticker that has no stored frame size yet takes the measured size of its image
			// view, rounded up.
			if(! (ww > 0 && hh > 0)){
				MyLog.v(TAG, "setting sticker dimensions from ImageView");
				ww = (float)Math.ceil(Stickers.get(ii).iv.getStickerImageView().getWidth());
				hh = (float)Math.ceil(Stickers.get(ii).iv.getStickerImageView().getHeight());
				Stickers.get(ii).iv.w = ww;	
				Stickers.get(ii).iv.h = hh;	
			}


			// New stickers get their zoomed size and a position near the centre, with a random
			// offset of up to a quarter of the picture each way. For example, on a 720 px wide
			// picture with a 100 px image and 20 px handles, the centred x is 360 - 70 = 290,
			// shifted by -180 to +180.
			if(Stickers.get(ii).iv.x == -1000 && Stickers.get(ii).iv.y == -1000){	// -1000 marks a new sticker to be placed randomly on screen
				Stickers.get(ii).iv.w = Stickers.get(ii).iv.getStickerImageView().getWidth() * Stickers.get(ii).iv.zoom;
				Stickers.get(ii).iv.h = Stickers.get(ii).iv.getStickerImageView().getHeight() * Stickers.get(ii).iv.zoom;
				Stickers.get(ii).iv.old_w = Stickers.get(ii).iv.w;
				Stickers.get(ii).iv.old_h = Stickers.get(ii).iv.h;
				Stickers.get(ii).iv.x =   ((findViewById(R.id.mainpicture).getWidth() /2) - (((Stickers.get(ii).iv.getHandleWidth() * 2) + Stickers.get(ii).iv.getStickerImageView().getWidth()) /2)) + ((float)((Math.random() - 0.5) *  (findViewById(R.id.mainpicture).getWidth()/2)) );
				Stickers.get(ii).iv.y =   ((findViewById(R.id.mainpicture).getHeight() /2) - (((Stickers.get(ii).iv.getHandleWidth() * 2) + Stickers.get(ii).iv.getStickerImageView().getHeight()) /2)) + ((float)((Math.random() - 0.5) *  (findViewById(R.id.mainpicture).getHeight()/2)) );
			}
			
			// correct Position on different screen orientations
			MyLog.v(TAG, "modifyRatio:" + modifyRatio);
			float correctX = 0;
			float correctY = 0;
			
			// With an infinite ratio, from a stored width of 0, no correction is applied.
			if(!Float.isInfinite(modifyRatio)){
				// Makes up for the handle offset having been scaled along with the position. For
				// example, a 20 px handle at ratio 1.5 gives -10, so x 150 becomes 160.
				correctX = Stickers.get(ii).iv.getHandleWidth() - ( Stickers.get(ii).iv.getHandleWidth() * modifyRatio ) ;
				correctY = Stickers.get(ii).iv.getHandleHeight() - ( Stickers.get(ii).iv.getHandleHeight() * modifyRatio ) ;
			}
			MyLog.v(TAG, "modifyRatio correctX:" + correctX + " modifyRatio correctY:" + correctY);
	
			// Stickers that are only being added or deleted are already placed, so the correction
			// would move them again on each redraw.
			if(!addNewSticker){
				Stickers.get(ii).iv.x  -= correctX;
				Stickers.get(ii).iv.y  -= correctY;
			}
	
			Stickers.get(ii).iv.lp.setMargins( Math.round(Stickers.get(ii).iv.x), Math.round(Stickers.get(ii).iv.y), 0, 0);
	
	
			Stickers.get(ii).iv.setLayoutParams( Stickers.get(ii).iv.lp );

		 	// A sticker with firstAnim set fades in over 300 ms, and the flag is cleared as the
		 	// fade starts; all others simply become visible.
		 	if(Stickers.get(ii).firstAnim){
		 				final StickerOnCanvas what = Stickers.get(ii);
		 				AnimatorSet set = new AnimatorSet();
		 				set.playTogether(	ObjectAnimator.ofFloat(Stickers.get(ii).iv.getStickerImageView(), "alpha", new float[] {0,1 }));
				    	set.addListener(new Animator.AnimatorListener() {
						    @Override
						    public void onAnimationCancel(Animator animation) {}
				 
						    @Override
						    public void onAnimationEnd(Animator animation) {}
				 
						    @Override
						    public void onAnimationRepeat(Animator animation) {}
						 
						    @Override
						    public void onAnimationStart(Animator animation) {
						    	what.iv.setVisibility(View.VISIBLE);
						    	what.firstAnim = false;
						    }
			    		});
				    	set.setDuration(300).start();
		 			}else{
		 				Stickers.get(ii).iv.setVisibility(View.VISIBLE);
		 			}

		 			}
				// Clearing the flag here means the next redraw, for example after a rotation,
				// applies the correction again.
				addNewSticker = false; 
			}
		}, 10);

	 		

	}



	
	
	/**
	 * Returns a new bitmap rotated by the given degrees. Bitmap.createBitmap swaps the width and
	 * height for 90 and 270 degrees.
	 */
	private Bitmap fixOrientation(Bitmap mBitmap, int extra) {
		MyLog.e(TAG, "extraOrientation:" + extra);
		Matrix matrix = new Matrix();
		matrix.postRotate(extra);
		return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
	}	

	/**
	 * Maps the EXIF orientation tag to a negative rotation. The cases fall through on purpose,
	 * each adding another -90: ROTATE_90 gives -90, ROTATE_180 gives -180 and ROTATE_270 gives
	 * -270. An unreadable file or any other tag value gives 0.
	 */
	private int getOrientationFix(String fp){

 
		File imageFile = new File(fp);
		ExifInterface exif = null;
		try
		{
		    exif = new ExifInterface(imageFile.getAbsolutePath());
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		    return 0;
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION , ExifInterface.ORIENTATION_NORMAL);
		
		int rotate = 0;
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_270:
		        rotate -= 90;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		    	rotate -= 90;
		    case ExifInterface.ORIENTATION_ROTATE_90:
		    	rotate -= 90;
		    	break;
		    default:
		    	break;
		}
		return rotate;	
	}

	/**
	 * Decodes the file at a power-of-two reduction based on how many pixels it has compared with
	 * the screen. The first pass reads only the size. An image no larger than four screens keeps
	 * inSampleSize at 1, or leaves it unset when it fits within one screen; both decode at full
	 * size.
	 */
	private Bitmap decodeBitmapWisely(String fp){
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		MyLog.v("EXTERNAL",fp);
		BitmapFactory.decodeFile(fp, o );
		Integer w = o.outWidth;
		Integer h = o.outHeight;
		MyLog.v("IMAGEWIDTH:", w.toString());
		MyLog.v("IMAGEHEIGHT", h.toString());
		Integer screen_width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		Integer screen_height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		Integer screen_capacity = screen_width * screen_height;
		Integer image_capacity = w * h; 
		MyLog.v("SCREEN_CAPACITY", screen_capacity.toString());
		MyLog.v("IMAGE_CAPACITY", image_capacity.toString());
		// Later checks overwrite earlier ones, so the largest threshold exceeded wins. Example: a
		// 480x800 screen (384000 px) and a 3264x2448 photo (about 7.99 M px) exceed 16x but not
		// 32x, which sets inSampleSize 8.
		if(screen_capacity * 1 < image_capacity ) { o.inSampleSize = 1; MyLog.v("SAMPLESIZE","1"); }
		if(screen_capacity * 4 < image_capacity ) { o.inSampleSize = 2; MyLog.v("SAMPLESIZE","2"); }
		if(screen_capacity * 8 < image_capacity ) { o.inSampleSize = 4; MyLog.v("SAMPLESIZE","4"); }
		if(screen_capacity * 16 < image_capacity ) { o.inSampleSize = 8; MyLog.v("SAMPLESIZE","8"); }
		if(screen_capacity * 32 < image_capacity ) { o.inSampleSize = 16; MyLog.v("SAMPLESIZE","16"); }
		
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fp, o);
	}

	/**
	 * Turns a picked content URI into a file path. It asks the media store for the data column and
	 * falls back to the URI's own path when the query gives no cursor or a null value.
	 */
	private String getPath(Uri uri) {
	    // try to retrieve the image from the media store first
	    // this will only work for images selected from gallery
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null , null, null);
	    String path = null;
	    if( cursor != null ){
	        int column_index = cursor
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        path = cursor.getString(column_index);
	    }
	    // this is our fallback here
	    if( path == null ) {
	        path = uri.getPath();
	    }
	    return path;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.v(TAG, "onActivityResult");
        MyLog.v(TAG, "requestCode:" + requestCode);
        MyLog.v(TAG, "resultCode:" + resultCode);
        
		// Request codes: 1 is a sticker picked in PreviewDialog, 100 the camera, 200 the gallery,
		// 11 CropImage, DOWNLOAD_IMAGE the FacebookActivity picker, and ACTION_REQUEST_FEATHER the
		// retouch editor.
		switch (requestCode) {
		case 1:
			if (data != null && resultCode == RESULT_OK) {
				StickerOnCanvas tempSticker = new StickerOnCanvas();
				tempSticker.packagesafename = data.getStringExtra("packagename");
				tempSticker.stickersafename = data.getStringExtra("stickername");
				tempSticker.stickerfilename = data.getStringExtra("stickerfilename");
				tempSticker.stickerstyle = data.getStringExtra("stickerstyle");
				
				if(tempSticker.iv == null) tempSticker.iv = new StickerImageView(this, null);
				
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("packageName", tempSticker.packagesafename);
				parameters.put("stickerName", tempSticker.stickerfilename);
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_SELECTIMAGE, parameters);
				
				// The preview screen passes the flip as an int, with 1 meaning mirrored.
				boolean flip = data.getIntExtra("stickerflip", 0) == 1;
				MyLog.v(TAG, "StickerFLIP:" + flip);

				tempSticker.iv.flip = flip;
				
				// The -1000 marker survives this save; the delayed pass in drawStickersOnCanvas
				// replaces it with a real position, which the next save stores.
				tempSticker.iv.x =  -1000;		// -1000 signalizes that we have to place sticker randomly on canvas
				tempSticker.iv.y =  -1000;		// -1000 signalizes that we have to place sticker randomly on canvas
				// The resource holds the zoom times ten; for example, 10 gives a zoom of 1.0.
				tempSticker.iv.zoom = getResources().getInteger(R.integer.initialZoom)/10.0F;
				tempSticker.image_id = imageId;
	
				MyLog.v(TAG, "addSticker");
				Stickers.add(tempSticker);
				saveStickers(imageId);
				
				addNewSticker = true;		// signalizes that we add/delete item
				drawStickersOnCanvas();				
			}
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Image captured and saved to fileUri specified in the Intent
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("source", "camera");
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_IMPORT, parameters);
				
				// The camera result carries no path, so the path comes from preferences, where
				// getOutputMediaFile stored it before launch.
				filePath = prefs.getString(PREF_FILE_PATH, "none");
				MyLog.v(TAG, "Setting: " + filePath);
				orientationFix = getOrientationFix(filePath);
				MyLog.v(TAG, "orientationFix:" + orientationFix);
				Bitmap temp = decodeBitmapWisely(filePath);
				temp = fixOrientation(temp, -orientationFix);
				
					ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);
	
					temp2.setImageBitmap( temp );
					
					// The size is read 100 ms later, once the picture view has been measured with
					// the new bitmap. It is then stored, so saved sticker positions match this
					// picture.
					findViewById(R.id.mainpicture).getRootView().postDelayed(new Runnable() {
						public void run() {
							MyLog.v(TAG, "onPostDelayed");
							w = findViewById(R.id.mainpicture).getWidth(); 
							h = findViewById(R.id.mainpicture).getHeight();
							MyLog.v(TAG, "captured-w:" + w + " captured-h:" + h);
							
							RelativeLayout rl =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper);
							RelativeLayout root =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.rootelement);
							RelativeLayout.LayoutParams lp  =  new RelativeLayout.LayoutParams(w, h);
							int screen_width = root.getWidth();
							int screen_height = root.getHeight();
							lp.setMargins( (screen_width-w)/2, (screen_height-h)/2, 0, 0);
						    rl.setLayoutParams(lp); 
							((ImageView) findViewById(R.id.mainpicture)).invalidate();
							MyLog.v(TAG, "NEW: w:" + w + " h:" + h);
							mDbHelper.updateImageSize(imageId, w, h);
							
						}
					}, 100);
					
						
				
					// The new path and its rotation are stored right away, so onResume and renders
					// load the new photo.
					mDbHelper.updateImage(imageId, filePath, orientationFix);

			}
			break;
		case IMPORT_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Image selection succesfull
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("source", "gallery");
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_IMPORT, parameters);
				
				// The path saved for the requested output file is used only when the result has no
				// URI; otherwise the picked image's path wins.
				filePath = prefs.getString(PREF_FILE_PATH, "none");
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
				    filePath = getPath(selectedImageUri);
				}
					
				MyLog.v(TAG, "Setting: " + filePath);
				orientationFix = getOrientationFix(filePath);
				MyLog.v(TAG, "orientationFix:" + orientationFix);
				// Decoding or rotating a file that cannot be read throws here and shows the import
				// failure message; the previous photo stays.
				try{
					Bitmap temp = decodeBitmapWisely(filePath);	
					temp = fixOrientation(temp, -orientationFix);
					
					ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);
	
					temp2.setImageBitmap( temp );
					
					findViewById(R.id.mainpicture).getRootView().postDelayed(new Runnable() {
						public void run() {
							MyLog.v(TAG, "onPostDelayed");
							w = findViewById(R.id.mainpicture).getWidth(); 
							h = findViewById(R.id.mainpicture).getHeight();
							MyLog.v(TAG, "imported-w:" + w + " imported-h:" + h);
							
							RelativeLayout rl =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper);
							RelativeLayout root =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.rootelement);
							RelativeLayout.LayoutParams lp  =  new RelativeLayout.LayoutParams(w, h);
							int screen_width = root.getWidth();
							int screen_height = root.getHeight();
							lp.setMargins( (screen_width-w)/2, (screen_height-h)/2, 0, 0);
						    rl.setLayoutParams(lp); 
							
							((ImageView) findViewById(R.id.mainpicture)).invalidate();
							MyLog.v(TAG, "NEW: w:" + w + " h:" + h);
							mDbHelper.updateImageSize(imageId, w, h);
						}
					}, 100);
					
					mDbHelper.updateImage(imageId, filePath, orientationFix);

				}catch(Exception ex){
					Toast.makeText(this, getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
				}

				
			}
			break;
			
		// Result of CropImage started by cropImage: the cropped file becomes the base image. The
		// stored orientation fix is applied to it too.
		case 11:
			if (data != null && resultCode == RESULT_OK) {
				filePath = data.getStringExtra("bitmapurl");
				Bitmap temp = decodeBitmapWisely(filePath);	
				// The crop result reuses the rotation stored for the source photo.
				temp = fixOrientation(temp, -orientationFix);
				
				ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);

				temp2.setImageBitmap( temp );
				mDbHelper.updateImage(imageId, filePath, orientationFix);
			}
		break;
			
		case FacebookActivity.DOWNLOAD_IMAGE:
			if (data != null && resultCode == RESULT_OK) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("source", "facebook");
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_IMPORT, parameters);
				
				DownloadImage dImg = new DownloadImage();	
				// trigger loading and resizing in background.
				dImg.runDownloadImage(data.getStringExtra("imageurl"), this, imageId);				
			}
		break;
		
		case ACTION_REQUEST_FEATHER:
			if (data != null && resultCode == RESULT_OK) {
				TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_EDIT);
				Uri mImageUri = data.getData();
				MyLog.v(TAG, "from Aviary:" + mImageUri.getPath());

		        // The edited file is decoded and shown here, and saveEnd then decodes it again to
		        // store its path, EXIF rotation and new size.
		        Bitmap temp = decodeBitmapWisely( mImageUri.getPath() );	
		        temp = fixOrientation(temp, -orientationFix);

		        ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);
		        temp2.setImageBitmap( temp );
		        saveEnd( mImageUri.getPath() );
	          }
	          break;
		}
	}


	
	
	/**
	 * Makes a timestamped JPEG path under the app's Import folder. It stores that path in filePath
	 * and in preferences, because the camera result handler reads it back from preferences. It
	 * returns null when the folder cannot be created; any type other than MEDIA_TYPE_IMAGE also
	 * returns null, after the folder is made.
	 */
	private File getOutputMediaFile(int type){
		
		File mediaFile = null;
		File mediaStorageDir = new File(this.getExternalFilesDir(null), "Import");
	
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            MyLog.d(TAG, "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == MEDIA_TYPE_IMAGE){
	        filePath = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(PREF_FILE_PATH, filePath);
			ed.commit();
	        
        	mediaFile = new File(filePath);        
        	MyLog.v(TAG, "mediaFile:" + mediaFile);

	    }
		
		return mediaFile;
	}    


	private Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}



	/*
	 * Handling "Add Image" Dialogs
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.pick_photo)
	        .setItems(R.array.select_dialog_items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
		            switch (which) {
		            	case SELECTED_CAMERA:
		            		{	// Camera
			            		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
			            		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); 
			            		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	
			            		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		            		}
		            	break;
		            	
		            	case SELECTED_GALLERY:
		            		{	// GET Image (from Gallery)
		                		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		                		photoPickerIntent.setType("image/*");
		            			photoPickerIntent.putExtra("crop", false);
		                    	photoPickerIntent.putExtra("return-data", false);
		                    	// The gallery intent also gets a fresh output file. Its path
		                    	// becomes the fallback when the result has no URI.
		                    	fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); 
		                    	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		                    	photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	
		                		startActivityForResult(photoPickerIntent, IMPORT_IMAGE_ACTIVITY_REQUEST_CODE);
		            		}
		        		break;
		          		case 2:
		          		{	// Facebook
			        	    Intent importFromFacebook = new Intent(EditScreenActivity.this, FacebookActivity.class);
			      	      	startActivityForResult(importFromFacebook, FacebookActivity.DOWNLOAD_IMAGE);
		          		}
	          		break;
	            }
	        }
	        
	        })
	        .create();
	}
	
	/**
	 * Builds the more menu for the given image: clear all stickers, retouch the current photo in
	 * FeatherActivity, or crop it.
	 */
	protected Dialog moreDialog(final int id) {
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.more)
	        .setItems(R.array.select_dialog_more_items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
			           switch (which) {
			          	case 0:
			          	{		// Clear
			          		clearDialogConfirm(id);
			          	}
			      		break;
			      		
			          	case 1:
			          	{
			          		// Retouch
			                MyLog.v(TAG,"checking: "+filePath);
							// Retouch starts only when the current photo exists as a file; with
							// the sample image, the choice does nothing.
							if(filePath != null){
								File file = new File(filePath);
								Boolean fileCheck = file.exists();
								if(fileCheck){
							        Intent newIntent = new Intent(EditScreenActivity.this, FeatherActivity.class );

							        MyLog.v(TAG,"aviari-call-from:"+Uri.fromFile(file).toString());
							        newIntent.setData(Uri.fromFile(file));
							        
							        newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
							        // The editor writes to a new timestamped file in the Import
							        // folder, and its result is loaded through
							        // ACTION_REQUEST_FEATHER.
							        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
							        MyLog.v(TAG, "aviari-call-to:" + fileUri.toString());
							        
							        newIntent.putExtra("output", fileUri);										  
							        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
							        newIntent.putExtra("output-quality", 85);	
							        
							        newIntent.putExtra("tools-list", new String[]{ "SHARPNESS", "BRIGHTNESS", "CONTRAST", "SATURATION", "EFFECTS", "CROP", "ADJUST", "ENHANCE", "COLORTEMP" });

							        newIntent.putExtra("effect-enable-fast-preview", true); // enable fast rendering preview 
							        newIntent.putExtra("effect-enable-external-pack", false);	
							        newIntent.putExtra("tools-vibration-disabled", false);	
							        
							        startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
								}
							}
						}
			      		
			          	break;
			          	
			          	case 2:
			          		// Crop
			          		cropImage(id);
			          	break;
			          
			           
			           }
	            }
	        
	        })
	        .create();
	}

	/**
	 * Asks before removing every sticker. Yes removes each view from the wrapper, deletes the rows
	 * for this image and empties the list, and the redraw then handles the empty list. No only
	 * dismisses the dialog.
	 */
	private void clearDialogConfirm( final int id ){
	 	
 		AlertDialog.Builder alert = new AlertDialog.Builder(this)
 			 	.setTitle(R.string.removesticker);
	 	
		alert.setCancelable(true);
		alert.setMessage( getResources().getString(R.string.clear_items_text1));

	 	alert.setNegativeButton( getResources().getString(R.string.no),
	 			new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
				 	       dialog.dismiss();
				 	}
				 	});
		 	//END SetNegativeButton

		 	alert.setPositiveButton(getResources().getString(R.string.yes),
			 		new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int whichButton) {
				 		// Clear All
 					for(int i=0; i<Stickers.size(); i++){
 						((ViewGroup) (findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper))).removeView(Stickers.get(i).iv);
 					}
					TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_CLEARSTICKERS);						
 					mDbHelper.clearAllStickersOnImage(id);
 					Stickers.clear();
 					addNewSticker = true;		// signalizes that we add/delete item
 					drawStickersOnCanvas();

 					dialog.dismiss();
				 	}
			 		});
		 	alert.show();
	}



	@Override
	public void onServiceReady() {}

	/**
	 * A broadcast rebuilds the package strip, so packages that arrive while this screen is open
	 * show up.
	 */
	@Override
	public void onReceiveBroadcast(Intent i) {
		generatePackagesLayout();
	}
	
	@Override
	public void saveEnd(String filePath1){		
		
		try{
				orientationFix = getOrientationFix(filePath1);
				MyLog.v(TAG, "orientationFix:" + orientationFix);
				// A missing file (a failed download) decodes to null and throws here; it is reported
				// below and the base image stays.
				Bitmap temp = decodeBitmapWisely(filePath1);	
				temp = fixOrientation(temp, -orientationFix);
				filePath = filePath1;
				
				ImageView temp2 = (ImageView)findViewById(R.id.mainpicture);

				temp2.setImageBitmap( temp );
				
				findViewById(R.id.mainpicture).getRootView().postDelayed(new Runnable() {
					public void run() {
						MyLog.v(TAG, "onPostDelayed");
						w = findViewById(R.id.mainpicture).getWidth(); 
						h = findViewById(R.id.mainpicture).getHeight();
						MyLog.v(TAG, "imported-w:" + w + " imported-h:" + h);
						
						RelativeLayout rl =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.mainpicturewrapper);
						RelativeLayout root =  (RelativeLayout)  findViewById(R.id.mainpicture).getRootView().findViewById(R.id.rootelement);
						RelativeLayout.LayoutParams lp  =  new RelativeLayout.LayoutParams(w, h);
						int screen_width = root.getWidth();
						int screen_height = root.getHeight();
						lp.setMargins( (screen_width-w)/2, (screen_height-h)/2, 0, 0);
					    rl.setLayoutParams(lp); 
						
						((ImageView) findViewById(R.id.mainpicture)).invalidate();
						MyLog.v(TAG, "NEW: w:" + w + " h:" + h);
						mDbHelper.updateImageSize(imageId, w, h);
					}
				}, 10);
				
				mDbHelper.updateImage(imageId, filePath, orientationFix);

				// Polls every 10 ms until the database helper exists, then lifts the orientation
				// lock; while it stays null, polling goes on.
				final Handler hh = new Handler();
				final Runnable r = new Runnable() {
				    @Override
				    public void run() {
				        if(mDbHelper == null){
				            hh.postDelayed(this, 10);
							MyLog.v(TAG, "db = null");
				        }else{
				            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							MyLog.v(TAG, "db != null");
				        }
				    }
				};
				hh.postDelayed(r, 10);
				
			}catch(Exception ex){
				Toast.makeText(this, getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
			}        
	}
	
	/**
	 * Opens CropImage on the current photo with request code 11, only when the file exists.
	 */
	public void cropImage( int id ){
		File file = new File(filePath);
		Boolean fileCheck = file.exists();
		if(fileCheck){
			Intent i = new Intent(EditScreenActivity.this, CropImage.class);
			i.putExtra("filePath", filePath);		
            startActivityForResult(i, 11);
		}
	}
		
	/**
	 * Locks the screen to the orientation it has now, so a rotation cannot recreate the activity
	 * while a render is running. Any other orientation value leaves the request unchanged.
	 */
	private void mLockScreenRotation() {

	      // Stop the screen orientation changing during an event
	      switch (this.getResources().getConfiguration().orientation) {
	      case Configuration.ORIENTATION_PORTRAIT:
	      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	      break;
	      case Configuration.ORIENTATION_LANDSCAPE:
	      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	      break;
	      }
    }
	
	/**
	 * Receives every event that the sticker touch listener passes on. A long press starts the
	 * delete-button fade-in, and double taps are consumed without any action.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {



	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
	 	MyLog.i("MyGestureDetector","onDoubleTapEvent");
	 	return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	 	MyLog.i("MyGestureDetector","onLongPress");

	 	findViewById(R.id.deletestickerbutton).bringToFront(); 
	 	
	 	// show deletestickerbutton
	 	AnimatorSet set = new AnimatorSet();
		// The flag is set before the fade starts, so a release during the fade already counts as a
		// delete attempt.
		deleteStickerButtonActive = true;
	 	set.playTogether(	ObjectAnimator.ofFloat(findViewById(R.id.deletestickerbutton), "alpha", new float[] {0,1 }));
	 	set.addListener(new Animator.AnimatorListener() {
		    @Override
		    public void onAnimationCancel(Animator animation) {
		    }
 
		    @Override
		    public void onAnimationEnd(Animator animation) {
		    }
 
	    @Override
	    public void onAnimationRepeat(Animator animation) {
	    }
	 
	    @Override
	    public void onAnimationStart(Animator animation) {
		   	findViewById(R.id.deletestickerbutton).setVisibility(View.VISIBLE);
	    }
		});
		set.setDuration(300).start();
	}


	}

    /**
     * Renders the final picture off the UI thread. It decodes the base photo, or the sample when
     * no file loads, copies it to a mutable bitmap and draws each sticker scaled from screen to
     * full size. onPostExecute writes the JPEG and a thumbnail to the Export folder, records them
     * in the database and then acts on the task's render type.
     */
    private class getRender extends AsyncTask <RenderTask, Void, Bitmap> {

        File mediaStorageDir = new File(getExternalFilesDir(null), "Export");
       	private RenderTask localRenderTask; 
    	private ProgressDialog dialog;

        @Override
        protected Bitmap doInBackground(RenderTask... params) {
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    MyLog.d(TAG, "failed to create directory");
                    return null;
                }
            }
        	
        	// The render reads the shared Stickers list, w and filePath as they are when it runs.
        	localRenderTask = params[0];
			MyLog.v(TAG, "RENDER id:" + imageId);
	
			Bitmap background = null;
	
			if(filePath != null){
				if( filePath.length() > 0 ){
					File file = new File(filePath);
					MyLog.v(TAG, "CHECKING and LOADING FILE:" + filePath);
					Boolean fileCheck = file.exists();
					
					if(fileCheck){
						MyLog.v(TAG, "file exists!");
						background = decodeBitmapWisely(filePath);
						background = fixOrientation(background, -orientationFix);
					}
				}
			}
	
	    	if(background == null){
				background = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.sample);
	    	}		
			
			// Create a new bitmap we can edit
			Bitmap newMapBitmap =  background.copy(Bitmap.Config.ARGB_8888, true);
			
			int bw = newMapBitmap.getWidth();
			int bh = newMapBitmap.getHeight();
			// Scale from screen to full size. For example, a 1440 px wide bitmap under a 720 px
			// picture gives 2.0, so a sticker at x 150 is drawn at 300 plus the scaled handle
			// width.
			float renderRatio = (float)bw/(float)w;
			MyLog.v(TAG, "w:" + w + " h:" + h + " bw:" + bw + " bh:" + bh + " renderRatio:" + renderRatio);

			//Set new Canvas
			Canvas canvas = new Canvas(newMapBitmap);
			Matrix m = new Matrix();
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = SAMPLESIZEONLOAD;
			
			for(int ii=0; ii<Stickers.size(); ii++){
				Bitmap b= BitmapFactory.decodeFile(getExternalFilesDir(null)+ "/" 
						+ Stickers.get(ii).packagesafename  + "/" 
						+ Stickers.get(ii).stickerstyle 	+ "/" 
						+ Stickers.get(ii).stickerfilename, o );
				// A sticker whose file is gone is left out, as drawStickersOnCanvas leaves it off the screen.
				if(b == null) continue;
	
				m.reset();
				
				// The sticker image sits one handle width inside its frame, so the scaled handle
				// size is added to the frame position.
				int correctX = Math.round(Stickers.get(ii).iv.getHandleWidth()  * renderRatio);
				int correctY = Math.round(Stickers.get(ii).iv.getHandleHeight() * renderRatio);
				
				float actualZoom = Stickers.get(ii).iv.zoom * renderRatio;
				if(Stickers.get(ii).iv.flip) actualZoom = -actualZoom;
				
				MyLog.v(TAG,"render Sticker " + ii + " zoom:"+actualZoom+" x:"+(Stickers.get(ii).iv.x*renderRatio)+" y:"+(Stickers.get(ii).iv.y*renderRatio));
				
				// The zoom is multiplied by the same ratio, and the pivot is the sticker bitmap's
				// own centre, as drawStickersOnCanvas does for the screen.
				m.postScale(actualZoom, Stickers.get(ii).iv.zoom * renderRatio, b.getWidth()/2, b.getHeight()/2);
				m.postRotate(Stickers.get(ii).iv.rotate, b.getWidth()/2, b.getHeight()/2);
				
				Bitmap scaledBitmap =  Bitmap.createBitmap (b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	
				canvas.drawBitmap(scaledBitmap, correctX + (Stickers.get(ii).iv.x*renderRatio), correctY +  (Stickers.get(ii).iv.y * renderRatio) , null);
			}
			
	        return newMapBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
			// Each image has one fixed output name, so a new render overwrites the earlier file
			// and thumbnail.
			String output = mediaStorageDir.getPath() + File.separator + "IMG_ID_" + imageId + ".jpg";
			String outputThumb = mediaStorageDir.getPath() + File.separator + "IMG_ID_" + imageId + "_THUMB.jpg";
			File mediaFile = new File(output);
			File mediaFileThumb = new File(outputThumb);
			MyLog.v(TAG, "outputFile:" + mediaFile);
			Bitmap outputBitmap = null;
			
			// A null result, when the Export folder cannot be made, skips writing but still closes
			// the dialog and runs the follow-up action.
			if(result!= null){
			outputBitmap = result;
				
			/*
			 * SAVE OUTPUT
			 */
			        FileOutputStream out;
			        try {
			            out = new FileOutputStream(mediaFile);
			            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			            out.flush();
			            out.close();

						int sw = outputBitmap.getWidth();
						int sh = outputBitmap.getHeight();
						// Scales so that the shorter side becomes THUMB_SIZE. For example,
						// 2000x1000 gives ratios 0.25 and 0.5; the larger one, 0.5, makes a
						// 1000x500 thumbnail.
						float swr = (float)THUMB_SIZE /(float)sw;  
						float shr = (float)THUMB_SIZE /(float)sh;
						float thumbRatio =  (swr > shr) ? swr : shr;
				 
						Bitmap thumb = Bitmap.createScaledBitmap(outputBitmap, Math.round(sw * thumbRatio), Math.round(sh * thumbRatio), true);
			            out = new FileOutputStream(mediaFileThumb);

			            thumb.compress(Bitmap.CompressFormat.JPEG, 95, out);
			            out.flush();
			            out.close();
			            
			            MyLog.v(TAG, "output SAVED to:" + output);
						// The paths are recorded only after both files are written; a write
						// failure skips this and is only logged.
						mDbHelper.updateImageRender(imageId, output, outputThumb);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			}
			dialog.dismiss();
	
			if(localRenderTask != null){
				switch(localRenderTask.renderType){
				// Save closes the editor; share opens the system chooser with the written JPEG and
				// unlocks rotation; type 2 sets the main screen's selected button to 1 and leaves
				// for MainScreenActivity.
				case Const.RENDERTYPE_SAVE:
					finish();
				break;
				case Const.RENDERTYPE_SHARE:
					//	create a new Intent, set it to ACTION_SEND and show the chooser
			        Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(output)));
			        i.setType("image/jpeg");
			        startActivity(Intent.createChooser(i, getString(R.string.share)));
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			        
				break;
				case 2:
					
					Intent ip = new Intent(EditScreenActivity.this, MainScreenActivity.class);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("selected_button", 1);
					ed.commit();
					startActivity(ip);
					finish();
				break;
				
				}
			}
	
        }


        @Override
        protected void onPreExecute() {
        	// Rotation is locked while rendering. Share and saveEnd set it back to unspecified.
        	mLockScreenRotation();
			// The wait dialog cannot be cancelled, so back presses cannot start another render
			// while this one runs.
			dialog = new ProgressDialog(mCtx);
			dialog.setMessage(getString(R.string.wait2));

			// disabling dialog to prevent
			// dialog.onBackpressed to go further
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

        }

    }
	


}
