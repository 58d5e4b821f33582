/*
 * Runs the two-page main screen: page 0 lists the user's own images and page 1 lists sticker
 * packages, and the shown page is kept in shared preferences under "selected_button". Both grids
 * take their adapters from myService, which this class reads but never assigns. Grids passed in
 * through the fragment callbacks before onServiceReady are parked in fields and wired once it
 * fires. The static Const.DELETE_MODE switches grid taps from opening an item to toggling its
 * selected flag. In that mode the add button becomes a confirm button that hands the selected ids
 * to background tasks, which remove files and database rows; setIcon rebuilds the top bar from the
 * mode, the current page and the selections after most state changes.
 */
package com.pelnebex.stickertag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelnebex.stickertag.custom.CustomFragmentPagerAdapter;
import com.pelnebex.stickertag.custom.CustomListAdapter;
import com.pelnebex.stickertag.customview.CustomViewPager;
import com.pelnebex.stickertag.customview.TextViewPlus;
import com.pelnebex.stickertag.fragment.MyImagesFragment;
import com.pelnebex.stickertag.fragment.MyPackagesFragment;
import com.pelnebex.stickertag.util.Const;
import com.pelnebex.stickertag.util.DbAdapter;
import com.pelnebex.stickertag.util.FixedSpeedScroller;
import com.pelnebex.stickertag.util.MasterActivity;
import com.pelnebex.stickertag.util.MyLog;
import com.pelnebex.stickertag.util.SimpleIntentService;
import com.pelnebex.stickertag.util.TrackingHelper;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MainScreenActivity extends MasterActivity implements MyPackagesFragment.Callbacks, MyImagesFragment.Callbacks{
    /**
     * Log tag for most messages here; a few calls pass their own tags instead.
     */
    private static String TAG = "StickerTag";
    /**
     * Pager positions of the two pages; SELECTED_BUTTON holds one of these, and every
     * page-dependent switch tests against them.
     */
    private static final int SELECTED_MYIMAGES = 0;
    private static final int SELECTED_MYPACKAGES = 1;
    /**
     * Values of a list item's selected flag; only items set to SELECTED_ON are gathered for
     * deletion or counted.
     */
    private static final int SELECTED_ON = 1;
    private static final int SELECTED_OFF = 0;
    /**
     * Page currently shown. The initial 1 is replaced in onCreate by the stored preference, which
     * defaults to 0 (images), and initPosition rewrites it on each page change.
     */
    private int SELECTED_BUTTON = 1;
    /**
     * Opened in onCreate and closed in onDestroy; the delete tasks also call it from their
     * background threads.
     */
    private DbAdapter mDbHelper;

    private int statusCode;
    /**
     * SDK level read once in onCreate; the add button's alpha fades run only at Honeycomb or
     * newer.
     */
    int build;
    private SharedPreferences prefs = null;

    /**
     * Replaced by a new adapter every time initializePaging runs, which is once per
     * onServiceReady.
     */
    private CustomFragmentPagerAdapter mAdapter = null;
    private CustomViewPager pager = null;
    /**
     * Grid and empty view from the images callback, kept only while no service is bound;
     * onServiceReady wires them, and onInitGridViewImage clears them when it can wire directly.
     */
    private GridView gvImages = null;
    private View evImages = null;

    /**
     * Same parking slots for the packages grid and its empty view.
     */
    private GridView gvPackages = null;
    private View evPackages = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.v(TAG,"onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        setContentView(R.layout.main);

        build = Build.VERSION.SDK_INT;

        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        // Restores the last shown page; on first launch the default 0 opens the images page.
        SELECTED_BUTTON = prefs.getInt("selected_button", 0);

        pager = (CustomViewPager) findViewById(R.id.pager);
        // Swaps ViewPager's private mScroller field for a FixedSpeedScroller configured with
        // setFixedDuration(800). If the field is missing or inaccessible, the exceptions are
        // swallowed and the pager keeps its stock scroller.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(),
                    null);
            scroller.setFixedDuration(800);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // Sets the title and add-button state without animation; the pager itself only gets its
        // adapter later in initializePaging, once the service is ready.
        initPosition(SELECTED_BUTTON, false);

        // Starts SimpleIntentService with MSG_CODE_PLAY under the "imsg" extra; download requests
        // in onActivityResult reuse the same key.
        Intent msgIntent = new Intent(this, SimpleIntentService.class);
        msgIntent.putExtra("imsg", SimpleIntentService.MSG_CODE_PLAY);
        MyLog.v(TAG, "attemp to start Service");
        startService(msgIntent);

        // Runs before the service is bound, so setIcon skips its delete-button visibility checks
        // here. Const.DELETE_MODE is static, so a value left by an earlier instance in the same
        // process carries over.
        setIcon(Const.DELETE_MODE);
    }

    /**
     * Each time the screen comes back with a bound service, both adapters drop their downloader
     * caches and the image list is refilled, so thumbnails are read again rather than served from
     * cache. While myService is still null nothing happens here, and onServiceReady does the first
     * fill.
     */
    @Override
    public void onResume () {
        super.onResume();
        if (myService != null) {
            MyLog.v(TAG, "refresh");
            myService.getAdapterImages().imageDownloader.clearCache();
            myService.getAdapterPackages().imageDownloader.clearCache();

            MyLog.v(TAG, "calling fillImages broadcastreceiver");
            myService.fillImages();
        }
    }

    /**
     * In delete mode, back leaves that mode through resetList, which flips the mode off and clears
     * the selections; otherwise the activity finishes. On the packages page resetList only toggles
     * when some package is downloaded, so with none downloaded the mode stays on.
     */
    @Override
    public void onBackPressed(){
        MyLog.v(TAG,"onBackPressed");
        switch (Const.DELETE_MODE) {
            case Const.DELETE_OFF:
                this.finish();
                break;
            case Const.DELETE_ON:
                resetList();
                setIcon(Const.DELETE_MODE);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the page given by position. It records the page in SELECTED_BUTTON and sets the
     * title. For images it enables the add button and fades it in (alpha 0 to 1); for packages it
     * disables the button and fades it out (1 to 0). anim chooses a 300 ms fade or an instant jump
     * with duration 0. Any other position changes nothing.
     */
    private void initPosition(int position, boolean anim) {
        MyLog.v(TAG, "initPosition: "+position);
        switch (position) {
            case SELECTED_MYIMAGES:
                SELECTED_BUTTON = SELECTED_MYIMAGES;
                findViewById(R.id.addButton).setEnabled(true);
                ((TextViewPlus) findViewById(R.id.supertitle)).setText(R.string.myimages);
                if (build >= Build.VERSION_CODES.HONEYCOMB) {
                    if (anim) {
                        animationIcon(R.id.addButton, 0f, 1f, 300);
                    } else {
                        animationIcon(R.id.addButton, 0f, 1f, 0);
                    }
                }
                break;
            case SELECTED_MYPACKAGES:
                SELECTED_BUTTON = SELECTED_MYPACKAGES;
                findViewById(R.id.addButton).setEnabled(false);
                ((TextViewPlus) findViewById(R.id.supertitle)).setText(R.string.mypackages);
                if (build >= Build.VERSION_CODES.HONEYCOMB) {
                    if (anim) {
                        animationIcon(R.id.addButton, 1f, 0f, 300);
                    } else {
                        animationIcon(R.id.addButton, 1f, 0f, 0);
                    }
                }
                break;
        }
    }

    /**
     * Called from onServiceReady and builds a fresh fragment adapter each time. The pager opens on
     * SELECTED_BUTTON, and the underline indicator is bound to it with the glow bitmap. The page
     * listener is registered on the indicator after setViewPager rather than on the pager.
     */
    private void initializePaging() {

        MyLog.d(TAG, "Initialize paging START");

        /**
         * Pager listener over indicator
         */
        mAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        MyLog.v(TAG, "mAdapter:"+mAdapter.toString());
        pager.setAdapter(mAdapter);
        MyLog.v(TAG, "set Pager");
        pager.setCurrentItem(SELECTED_BUTTON);

        MyLog.v(TAG, "titlePageIndicator");
        UnderlinePageIndicator indicator = (UnderlinePageIndicator)findViewById(R.id.pageindicator);
        indicator.setSourceBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.glow));
        indicator.setFades(false);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(SELECTED_BUTTON);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // On every page change this updates the title and add button with a 300 ms fade,
            // stores the page with a synchronous commit so the next onCreate restores it, then
            // rebuilds the top bar for the new page.
            @Override
            public void onPageSelected(int position) {
                initPosition(position, true);
                MyLog.v("PAGER ADAPTER", "Position: "+position+" SELECTED BUTTON: "+SELECTED_BUTTON);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("selected_button", SELECTED_BUTTON);
                ed.commit();
                setIcon(Const.DELETE_MODE);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        MyLog.d(TAG, "Initialize paging END");
    }

    /**
     * Closes the database helper opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Handles the PreviewDialog result started by onPackageSelected. requestCode is not checked;
     * only resultCode RESULT_OK with a non-null data intent is acted on. A missing "command" or
     * "position" extra reads as 0, and a missing "packagename" reads as null. A download command
     * forwards the package's grid position to SimpleIntentService with MSG_CODE_DOWNLOAD. A delete
     * command logs a tracking event with the package name and runs DeleteOnePackage for that
     * position.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.v(TAG,"onActivityResult");
        MyLog.v(TAG,"requestCode:"+requestCode);
        MyLog.v(TAG,"resultCode:"+resultCode);

        if (data != null) {
            int command = data.getIntExtra("command", 0);
            String packageName = data.getStringExtra("packagename");
            Integer position = data.getIntExtra("position", 0);
            if (resultCode == RESULT_OK) {
                switch (command) {
                    case PreviewDialog.RETURN_COMMAND_DOWNLOAD:
                        MyLog.v(TAG, "Download " + packageName);
                        Intent msgIntent = new Intent(this, SimpleIntentService.class);
                        msgIntent.putExtra("imsg", SimpleIntentService.MSG_CODE_DOWNLOAD);
                        msgIntent.putExtra("position", position);
                        MyLog.v(TAG, "attemp to start Service");
                        startService(msgIntent);
                        break;
                    case PreviewDialog.RETURN_COMMAND_DELETE:
                        MyLog.v(TAG, "Delete " + packageName);
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("packageName", packageName);
                        TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_DELETEPACKAGE, parameters);
                        DeleteOnePackage delete = new DeleteOnePackage(position, packageName);
                        delete.execute();
                        break;
                }
            }
        }
    }

    /**
     * Deletes the images whose database ids are in listRemoveItems, one at a time, behind a modal
     * progress dialog. The list is raw-typed, and each element is cast to Integer when it is used.
     */
    private class DeleteImages extends AsyncTask<Integer, Integer, String> {
        private final ArrayList listRemoveItems;
        ProgressDialog dialog;
        private String progress;
        /**
         * Number of progress updates seen so far, which is the 1-based index of the image being
         * deleted.
         */
        private int count = 0;

        public DeleteImages(ArrayList listRemoveItems) {
            this.listRemoveItems = listRemoveItems;
        }

        /**
         * Pins the current orientation so a rotation does not recreate the activity under the
         * dialog. It shows an indeterminate dialog that neither back nor an outside touch can
         * dismiss; onPostExecute undoes both.
         */
        @Override
        protected void onPreExecute() {
            mLockScreenRotation();
            dialog = new ProgressDialog(MainScreenActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Runs on a worker thread. For each id it first publishes progress, then reads the row's
         * render, thumb and filename paths. It deletes each file whose path is non-null, ignoring
         * the result, and finally removes the row, so the row goes even when a file stays. Each id
         * needs an existing row, since moveToFirst's result is not checked; params is not used.
         */
        @Override
        protected String doInBackground(Integer... params) {
            for (int ii = 0; ii < listRemoveItems.size(); ii++) {
                publishProgress();

                Cursor mCursor = mDbHelper.fetchOneImage((Integer) listRemoveItems.get(ii));
                mCursor.moveToFirst();
                String render = mCursor.getString(mCursor.getColumnIndexOrThrow("render"));
                String thumb = mCursor.getString(mCursor.getColumnIndexOrThrow("thumb"));
                String fimport = mCursor.getString(mCursor.getColumnIndexOrThrow("filename"));
                mCursor.close();
                if (thumb != null) {
                    File fth = new File(thumb);
                    fth.delete();
                }
                if (render != null) {
                    File frend = new File(render);
                    frend.delete();
                }
                if (fimport != null) {
                    File fimp = new File(fimport);
                    fimp.delete();
                }
                mDbHelper.deleteImage((Integer) listRemoveItems.get(ii));
            }
            return null;
        }

        /**
         * Back on the UI thread: release the orientation lock, empty the images adapter and let
         * the service refill it, and drop the downloader cache before redrawing. It then closes
         * the dialog and rebuilds the top bar, which hides the delete button if no images remain.
         */
        @Override
        protected void onPostExecute(String result) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            myService.getAdapterImages().clearItems();
            myService.fillImages();
            myService.getAdapterImages().imageDownloader.clearCache();
            myService.getAdapterImages().notifyDataSetChanged();
            dialog.dismiss();
            setIcon(Const.DELETE_MODE);
        }

        /**
         * publishProgress is called before each item is handled, so the message names the item in
         * progress: with three ids it reads "Deleting: 1 / 3", then 2 / 3, then 3 / 3.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            count++;
            progress = "Deleting: " + count + " / " + listRemoveItems.size();
            dialog.setMessage(progress);
        }

    }

    /**
     * Removes one package chosen in the preview dialog. safeName is the package's name and folder
     * name, and position is its index in the packages adapter, whose item state is reset after
     * deletion.
     */
    private class DeleteOnePackage extends AsyncTask<Integer, Integer, String> {
        private final int position;
        private final String safeName;
        ProgressDialog dialog;
        private String progress;

        public DeleteOnePackage(int position, String safeName) {
            this.position = position;
            this.safeName = safeName;
        }

        /**
         * Same orientation lock and modal dialog as the multi-delete tasks, but with a fixed
         * "Deleting..." message, since there is no counter.
         */
        @Override
        protected void onPreExecute() {
            mLockScreenRotation();
            dialog = new ProgressDialog(MainScreenActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            progress = "Deleting...";
            dialog.setMessage(progress);
            dialog.show();
        }

        /**
         * Clears the package's sticker rows first, then removes its folder and resets its state
         * through deletePackage, all on the worker thread.
         */
        @Override
        protected String doInBackground(Integer... params) {
            mDbHelper.clearAllStickers(safeName);
            MyLog.v(TAG,"DELETED: "+safeName);
            deletePackage(position, safeName);
            return null;
        }

        /**
         * Rebuilds the packages list through the service's checkPackages and clears the downloader
         * cache before redrawing.
         */
        @Override
        protected void onPostExecute(String result) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            myService.getAdapterPackages().clearItems();
            myService.checkPackages(MainScreenActivity.this);
            myService.getAdapterPackages().imageDownloader.clearCache();
            myService.getAdapterPackages().notifyDataSetChanged();

            dialog.dismiss();
        }
    }

    /**
     * Deletes several packages. listRemoveItems holds package names and listRemoveItemsPosition
     * their adapter positions at the same index, as built in topbarbuttonhandler, so both lists
     * must be the same length.
     */
    private class DeletePackages extends AsyncTask<Integer, Integer, String> {
        private final ArrayList listRemoveItems;
        private final ArrayList listRemoveItemsPosition;
        ProgressDialog dialog;
        private String progress;
        private int count = 0;

        public DeletePackages(ArrayList listRemoveItems, ArrayList listRemoveItemsPosition) {
            this.listRemoveItems = listRemoveItems;
            this.listRemoveItemsPosition = listRemoveItemsPosition;
        }

        @Override
        protected void onPreExecute() {
            mLockScreenRotation();
            dialog = new ProgressDialog(MainScreenActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * For each package: publish progress, clear its sticker rows, then remove its folder and
         * reset its state through deletePackage with the matching position. For example, names [a,
         * b] with positions [0, 3] reset items 0 and 3.
         */
        @Override
        protected String doInBackground(Integer... params) {
            for (int ii = 0; ii < listRemoveItems.size(); ii++) {
                publishProgress();
                mDbHelper.clearAllStickers((String)listRemoveItems.get(ii));
                MyLog.v(TAG, "DELETED: " + listRemoveItems.get(ii));
                deletePackage((Integer)listRemoveItemsPosition.get(ii), (String)listRemoveItems.get(ii));
            }
            return null;
        }

        /**
         * Refreshes the packages grid as DeleteOnePackage does, then rebuilds the top bar, whose
         * delete button hides once no downloaded package is left.
         */
        @Override
        protected void onPostExecute(String result) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            myService.getAdapterPackages().clearItems();
            myService.checkPackages(MainScreenActivity.this);
            myService.getAdapterPackages().imageDownloader.clearCache();
            myService.getAdapterPackages().notifyDataSetChanged();

            dialog.dismiss();
            setIcon(Const.DELETE_MODE);
        }

        /**
         * Counts up once per package, giving "Deleting: 1 / 2" and then "Deleting: 2 / 2" for two
         * names.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            count++;
            progress = "Deleting: " + count + " / " + listRemoveItems.size();
            dialog.setMessage(progress);
        }
    }

    /**
     * Works depth first: files in dir are deleted, subfolders go through a recursive call, and
     * then dir itself is deleted. A path that is not a directory, including one that does not
     * exist, is left alone. Failed file deletes are only logged, and a failed directory delete is
     * ignored.
     */
    private void DeleteRecursive(File dir){
        MyLog.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory()) {
                    MyLog.d("DeleteRecursive", "Recursive Call" + temp.getPath());
                    DeleteRecursive(temp);
                }
                else {
                    MyLog.d("DeleteRecursive", "Delete File" + temp.getPath());
                    if(!temp.delete()) {
                        MyLog.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * The package lives in a folder named safeName under the app's external files directory. After
     * removal, the adapter item at position is marked PACKAGE_STATE_READY and the database state
     * for safeName is set to 0. The delete tasks call this from their worker threads.
     */
    private void deletePackage(int position, String safeName) {
        File pkgDirectory = new File(getExternalFilesDir(null), safeName);
        DeleteRecursive(pkgDirectory);
        myService.getAdapterPackages().updateItemState(position, CustomListAdapter.PACKAGE_STATE_READY);
        mDbHelper.updatePackageState(safeName, 0);
    }

    /**
     * Button handlers
     */

    public void buttonhandler (View v) {
        // Takes a single View, the form layout onClick handlers use. The retry button asks the
        // service to check packages and fill images again, and does nothing before the service is
        // bound.
        switch(v.getId()) {
            case R.id.retrybutton:
                if (myService != null) {
                    myService.checkPackages(this);
                    myService.fillImages();
                }
                break;
        }
    }

    /**
     * Top bar clicks. The delete button toggles delete mode through resetList. The add button
     * depends on page and mode. On images in normal mode it creates a new image. In delete mode on
     * either page it gathers the selected items for showDeleteDialog, or leaves delete mode when
     * none is selected. On packages in normal mode it only refreshes the bar.
     */
    public void topbarbuttonhandler (View view) {
        switch(view.getId()) {
            case R.id.deleteButton:
                resetList();
                setIcon(Const.DELETE_MODE);
                break;
            case R.id.addButton:
                // Placeholder item, used only by the new-image branch.
                com.pelnebex.stickertag.model.Package temp = new com.pelnebex.stickertag.model.Package();
                switch(SELECTED_BUTTON) {
                    case SELECTED_MYPACKAGES:
                        switch(Const.DELETE_MODE) {
                            case Const.DELETE_OFF:
                                setIcon(Const.DELETE_MODE);
                                break;
                            case Const.DELETE_ON:
                                // Collects the id and grid position of each selected package into
                                // two parallel lists.
                                ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterPackages().mItems;
                                ArrayList<String> listRemoveItems = new ArrayList<>();
                                ArrayList<Integer> listRemoveItemsPosition = new ArrayList<>();

                                for (int i = 0; i < list.size(); i++) {
                                    if (myService.getAdapterPackages().mItems.get(i).selected == SELECTED_ON) {
                                        String lastImageId = myService.getAdapterPackages().mItems.get(i).id;
                                        listRemoveItems.add(lastImageId);
                                        listRemoveItemsPosition.add(i);
                                    }
                                    // The outcome is decided inside the loop at the last index, so
                                    // it runs once after every item has been scanned. With an
                                    // empty list neither branch runs and delete mode stays on.
                                    if (i == list.size()-1) {
                                        if (listRemoveItems.size() == 0) {
                                            Const.DELETE_MODE = Const.DELETE_OFF;
                                            setIcon(Const.DELETE_MODE);
                                        } else {
                                            showDeleteDialog(listRemoveItems, listRemoveItemsPosition);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case SELECTED_MYIMAGES:
                        switch(Const.DELETE_MODE) {
                            case Const.DELETE_OFF:
                                // New image: track the event, reset Const.ADD_MODE, create a
                                // database row, and put a "UserImage" item with the new id and
                                // state 0 into the images grid straight away.
                                TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_ADDIMAGE);
                                Const.ADD_MODE = 0;
                                Long id = mDbHelper.createNewImage();
                                temp.title = "UserImage";
                                temp.id = id.toString();
                                temp.state = 0;
                                temp.type = CustomListAdapter.ITEM_TYPE_IMAGE;
                                myService.getAdapterImages().insertItem(temp);
                                myService.getAdapterImages().notifyDataSetChanged();
                                MyLog.v(TAG, "adding package with id: " + id);
                                setIcon(Const.DELETE_MODE);

                                // The Handler is created on the UI thread, so the editor starts
                                // there 500 ms later with the new id and NEW_IMAGE set, using a
                                // fade transition.
                                Handler handler = new Handler();
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent(MainScreenActivity.this, EditScreenActivity.class);
                                        // The long row id is narrowed through its string form, so
                                        // an id above Integer.MAX_VALUE would make parseInt throw.
                                        i.putExtra("IMAGE_ID", Integer.parseInt(id.toString()));
                                        i.putExtra("NEW_IMAGE", true);
                                        startActivity(i);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                };
                                handler.postDelayed(r, 500);
                                break;
                            case Const.DELETE_ON:
                                // Image ids are stored as strings and parsed to int here so that
                                // DeleteImages can look each row up.
                                ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterImages().mItems;
                                ArrayList<Integer> listRemoveItems = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    if (myService.getAdapterImages().mItems.get(i).selected == SELECTED_ON) {
                                        int lastImageId = Integer.parseInt(myService.getAdapterImages().mItems.get(i).id);
                                        listRemoveItems.add(lastImageId);
                                    }
                                    // Same last-index decision as the packages branch: with no
                                    // selection, delete mode is turned off instead of deleting.
                                    if (i == list.size()-1) {
                                        if (listRemoveItems.size() == 0) {
                                            Const.DELETE_MODE = Const.DELETE_OFF;
                                            setIcon(Const.DELETE_MODE);
                                        } else {
                                            showDeleteDialog(listRemoveItems, null);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    }
                break;
        }
    }

    /**
     * Toggles delete mode for the current page if it holds something deletable, and otherwise
     * shows a toast. Turning the mode off also clears every item's selected flag. Callers run
     * setIcon afterwards to redraw the bar.
     */
    public void resetList() {
        switch(SELECTED_BUTTON) {
            case SELECTED_MYPACKAGES:
                // Only downloaded packages count as deletable; the list just records their states,
                // so its size is the count. For example, states [downloaded, ready] give size 1,
                // so the mode flips.
                ArrayList<Integer> state = new ArrayList<>();
                for (int i = 0; i < myService.getAdapterPackages().mItems.size(); i++) {
                    if (myService.getAdapterPackages().mItems.get(i).state == CustomListAdapter.PACKAGE_STATE_DOWNLOADED) {
                        state.add(myService.getAdapterPackages().mItems.get(i).state);
                    }
                    // Decided at the last index, after the whole scan; an empty package list shows
                    // no toast and leaves the mode unchanged.
                    if(i==myService.getAdapterPackages().mItems.size()-1) {
                        if (state.size() == 0) {
                            Toast.makeText(this, "Nothing to delete", Toast.LENGTH_LONG).show();
                        } else{
                            if (Const.DELETE_MODE == Const.DELETE_OFF) {
                                Const.DELETE_MODE = Const.DELETE_ON;
                            } else {
                                Const.DELETE_MODE = Const.DELETE_OFF;
                                ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterPackages().mItems;
                                for (int ii = 0; ii < list.size(); ii++) {
                                    myService.getAdapterPackages().mItems.get(ii).selected = SELECTED_OFF;
                                    myService.getAdapterPackages().notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
            case SELECTED_MYIMAGES:
                // For images, any item at all makes the page deletable.
                if (myService.getAdapterImages().isEmpty()) {
                    Toast.makeText(this, "Nothing to delete", Toast.LENGTH_LONG).show();
                } else {
                    if (Const.DELETE_MODE == Const.DELETE_OFF) {
                        Const.DELETE_MODE = Const.DELETE_ON;
                    } else {
                        Const.DELETE_MODE = Const.DELETE_OFF;
                        ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterImages().mItems;
                        for (int ii = 0; ii < list.size(); ii++) {
                            myService.getAdapterImages().mItems.get(ii).selected = SELECTED_OFF;
                            myService.getAdapterImages().notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Needs myService, which it reads at once. Paging is set up first, then any grids parked
     * earlier are wired, then the package check runs. Images are loaded only while the adapter is
     * still empty; otherwise the existing items are redrawn. setIcon comes last so the delete
     * button reflects the loaded lists.
     */
    @Override
    public void onServiceReady() {
        MyLog.v(TAG,"onService Ready");
        statusCode = myService.getStatusCode();
        MyLog.i("INFO", "Service bound " + statusCode);
        initializePaging();
        if (gvImages != null) {
            MyLog.v(TAG,"initGridViewImage onServiceReady");
            initGridViewImage(gvImages, evImages);
        }
        if (gvPackages != null) {
            MyLog.v(TAG,"initGridViewPackage onServiceReady");
            initGridViewPackage(gvPackages, evPackages);
        }
        myService.checkPackages(this);
        MyLog.v(TAG,"calling fillImages serviceConnected");
        if (myService.getAdapterImages().getCount() == 0) {
            myService.fillImages();
        } else {
            myService.getAdapterImages().notifyDataSetChanged();
        }
        setIcon(Const.DELETE_MODE);
    }

    /**
     * Fragment callback that opens the editor for imageId, whatever the delete mode.
     */
    @Override
    public void onImageSelected(int imageId) {
        MyLog.v(TAG,"onImageSelected");
        Intent i = new Intent(this, EditScreenActivity.class);
        i.putExtra("IMAGE_ID", imageId);
        startActivity(i);
    }

    /**
     * Sends a preview tracking event carrying the package name, then opens PreviewDialog for a
     * result with request code 0. It passes the safe name, grid position and request type;
     * onActivityResult carries out the chosen download or delete.
     */
    @Override
    public void onPackageSelected(String safename, int position, int type) {
        Intent i = new Intent(this, PreviewDialog.class);
        i.putExtra("safename", safename);
        i.putExtra("position", position);
        i.putExtra("requesttype", type);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("packageName", safename);
        TrackingHelper.trackEvent(tracker, TrackingHelper.KEY_INT_EVENT_PREVIEWPACKAGE, parameters);
        startActivityForResult(i,0);
    }

    /**
     * Binds the images grid to the service's adapter and clears its image cache. In normal mode a
     * tap opens the editor for that item. In delete mode it flips the item's selected flag,
     * mirrors it on the row's selector view and calls setIcon so the count in the title follows.
     * The grid position is used directly as the index into mItems.
     */
    private void initGridViewImage(GridView gv, View ev) {
        gv.setAdapter(myService.getAdapterImages());
        myService.getAdapterImages().imageDownloader.clearCache();
        gv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                        ImageView selector = (ImageView)view.findViewById(R.id.selector);
                        if (Const.DELETE_MODE == Const.DELETE_OFF) {
                            Intent i = new Intent(MainScreenActivity.this, EditScreenActivity.class);
                            i.putExtra("IMAGE_ID", Integer.parseInt(myService.getAdapterImages().mItems.get(position).id));
                            startActivity(i);
                        } else {
                            int mode = myService.getAdapterImages().mItems.get(position).selected;
                            if (mode == SELECTED_ON) {
                                myService.getAdapterImages().mItems.get(position).selected = SELECTED_OFF;
                                selector.setSelected(false);
                                setIcon(Const.DELETE_MODE);
                            } else {
                                myService.getAdapterImages().mItems.get(position).selected = SELECTED_ON;
                                selector.setSelected(true);
                                setIcon(Const.DELETE_MODE);
                            }
                        }
                    }
                }
        );
        gv.setEmptyView(ev);
    }

    /**
     * Called with the images grid. With a bound service the grid is wired now and any parked grid
     * is dropped; otherwise the grid is parked for onServiceReady.
     */
    @Override
    public void onInitGridViewImage(GridView gv, View ev) {
        MyLog.v(TAG,"MyImages initGridView");
        if (myService != null) {
            gvImages = null;
            evImages = null;
            MyLog.v(TAG,"initGridViewImage onInitGridViewImage");
            initGridViewImage(gv, ev);
        } else {
            MyLog.e(TAG, "gv is NULL and shoudn't be!");
            gvImages = gv;
            evImages = ev;
        }
    }

    /**
     * Works like initGridViewImage, but a normal tap opens the package preview with
     * REQUEST_DOWNLOAD. In delete mode only downloaded packages react, and taps on any other
     * package are ignored.
     */
    private void initGridViewPackage(GridView gv, View ev) {
        gv.setAdapter(myService.getAdapterPackages());
        myService.getAdapterPackages().imageDownloader.clearCache();
        myService.getAdapterPackages().notifyDataSetChanged();
        gv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                        ImageView selector = (ImageView)view.findViewById(R.id.selector);
                        if (Const.DELETE_MODE == Const.DELETE_OFF) {
                            onPackageSelected(myService.getAdapterPackages().mItems.get(position).id, position, PreviewDialog.REQUEST_DOWNLOAD);
                        } else {
                            int mode = myService.getAdapterPackages().mItems.get(position).selected;
                            if(myService.getAdapterPackages().mItems.get(position).state == CustomListAdapter.PACKAGE_STATE_DOWNLOADED){
                                if (mode == SELECTED_ON) {
                                    myService.getAdapterPackages().mItems.get(position).selected = SELECTED_OFF;
                                    selector.setSelected(false);
                                    setIcon(Const.DELETE_MODE);
                                } else {
                                    myService.getAdapterPackages().mItems.get(position).selected = SELECTED_ON;
                                    selector.setSelected(true);
                                    setIcon(Const.DELETE_MODE);
                                }
                            }
                        }
                    }
                }
        );
        gv.setEmptyView(ev);
    }

    /**
     * Packages counterpart of onInitGridViewImage; it parks the grid until onServiceReady when no
     * service is bound.
     */
    @Override
    public void onInitGridViewPackage(GridView gv, View ev) {
        MyLog.v(TAG,"MyPackages initGridView");
        if (myService != null) {
            gvPackages = null;
            evPackages = null;
            MyLog.v(TAG,"initGridViewImage onInitGridViewPackage");
            initGridViewPackage(gv, ev);
        } else {
            MyLog.e(TAG, "gv is NULL and shoudn't be!");
            gvPackages = gv;
            evPackages = ev;
        }
    }

    /**
     * Rebuilds the top bar for the current page. The delete button is shown only when that page
     * has something deletable, and this check is skipped while myService is null. Normal mode
     * restores the page title and icons and allows swiping. Delete mode disables swiping, shows
     * the hint title with the selected count and turns the add button into a check-mark confirm
     * button. The indicator reads Const.DELETE_MODE rather than mode; callers pass that same
     * value.
     */
    public void setIcon(int mode) {
        ImageButton addButton = (ImageButton) findViewById(R.id.addButton);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.pageindicator);

        switch(SELECTED_BUTTON) {
            case SELECTED_MYIMAGES:
                if (myService != null) {
                    if (myService.getAdapterImages().isEmpty()) {
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }

                switch(mode) {
                    case Const.DELETE_OFF:
                        addButton.setVisibility(View.VISIBLE);
                        ((TextViewPlus)findViewById(R.id.supertitle)).setText(R.string.myimages);
                        addButton.setImageDrawable(getResources().getDrawable(R.drawable.addselector));
                        deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.deleteselector));
                        pager.setPagingEnabled(true);
                        indicator.setDeleteMode(Const.DELETE_MODE);
                        break;
                    case Const.DELETE_ON:
                        // For example, two selected images show the delete hint followed by "
                        // (2)". With none selected the add button hides, so there is nothing to
                        // confirm.
                        int count = checkCountImages();
                        if (count > 0) {
                            addButton.setVisibility(View.VISIBLE);
                            ((TextViewPlus)findViewById(R.id.supertitle)).setText(getResources().getString(R.string.deletehint) + " (" + count + ")");
                            addButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on));
                        } else {
                            ((TextViewPlus)findViewById(R.id.supertitle)).setText(R.string.deletehint);
                            addButton.setVisibility(View.INVISIBLE);
                        }
                        deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
                        pager.setPagingEnabled(false);
                        indicator.setDeleteMode(Const.DELETE_MODE);
                        break;
                }
                break;
            case SELECTED_MYPACKAGES:
                if (myService != null) {
                    ArrayList<Integer> state = new ArrayList<>();
                    for (int i = 0; i < myService.getAdapterPackages().mItems.size(); i++) {
                        if (myService.getAdapterPackages().mItems.get(i).state == CustomListAdapter.PACKAGE_STATE_DOWNLOADED) {
                            state.add(myService.getAdapterPackages().mItems.get(i).state);
                        }
                    }
                    if(state.size() == 0) {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }else{
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
                switch(mode) {
                    case Const.DELETE_OFF:
                        // On packages the add button never creates anything: in normal mode it is
                        // hidden, disabled and faded out over 300 ms.
                        addButton.setVisibility(View.INVISIBLE);
                        ((TextViewPlus) findViewById(R.id.supertitle)).setText(R.string.mypackages);
                        addButton.setEnabled(false);
                        deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.deleteselector));
                        if (build >= Build.VERSION_CODES.HONEYCOMB) {
                            animationIcon(R.id.addButton, 1f, 0f, 300);
                        }
                        pager.setPagingEnabled(true);
                        indicator.setDeleteMode(Const.DELETE_MODE);
                        break;
                    case Const.DELETE_ON:
                        // With a selection the add button is shown and enabled as the confirm
                        // button; with none it is hidden and its enabled state is left as it was.
                        // Either way its alpha is set to 1 without a fade.
                        int count = checkCountPackages();
                        if (count > 0) {
                            addButton.setVisibility(View.VISIBLE);
                            ((TextViewPlus)findViewById(R.id.supertitle)).setText(getResources().getString(R.string.deletehint) + " (" + count + ")");
                            addButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on));
                            addButton.setEnabled(true);
                        } else {
                            ((TextViewPlus)findViewById(R.id.supertitle)).setText(R.string.deletehint);
                            addButton.setVisibility(View.INVISIBLE);
                        }
                        deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
                        if (build >= Build.VERSION_CODES.HONEYCOMB) {
                            animationIcon(R.id.addButton, 0f, 1f, 0);
                        }
                        pager.setPagingEnabled(false);
                        indicator.setDeleteMode(Const.DELETE_MODE);
                        break;
                }
                break;
        }
    }

    /**
     * A single selected item is deleted straight away, while two or more need a yes in a
     * confirmation dialog. Both paths start the task for the current page and leave delete mode
     * before the task finishes. Answering no keeps delete mode and the selections.
     * listRemoveItemsPosition is null for images and is read only by the packages task.
     */
    private void showDeleteDialog(ArrayList listRemoveItems, ArrayList listRemoveItemsPosition) {
        if (listRemoveItems.size() == 1) {
            switch(SELECTED_BUTTON) {
                case SELECTED_MYIMAGES:
                    DeleteImages deleteSelectedImages = new DeleteImages(listRemoveItems);
                    deleteSelectedImages.execute();
                    break;
                case SELECTED_MYPACKAGES:
                        DeletePackages deleteSelectedPackages = new DeletePackages(listRemoveItems, listRemoveItemsPosition);
                        deleteSelectedPackages.execute();
                    break;
            }
            Const.DELETE_MODE = Const.DELETE_OFF;
            setIcon(Const.DELETE_MODE);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(MainScreenActivity.this);
            alert.setTitle(R.string.removesticker);
            alert.setCancelable(true);
            if (listRemoveItems.size() == 1) {
                alert.setMessage(getResources().getString(R.string.remove_items_text1) + " " + listRemoveItems.size() + " " + getResources().getString(R.string.remove_items_text3));
            } else {
                alert.setMessage(getResources().getString(R.string.remove_items_text1) + " " + listRemoveItems.size() + " " + getResources().getString(R.string.remove_items_text2));
            }
            alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(SELECTED_BUTTON) {
                        case SELECTED_MYIMAGES:
                            DeleteImages deleteSelectedImages = new DeleteImages(listRemoveItems);
                            deleteSelectedImages.execute();
                            break;
                        case SELECTED_MYPACKAGES:
                            DeletePackages deleteSelectedPackages = new DeletePackages(listRemoveItems, listRemoveItemsPosition);
                            deleteSelectedPackages.execute();
                            break;
                    }
                    dialog.dismiss();
                    Const.DELETE_MODE = Const.DELETE_OFF;
                    setIcon(Const.DELETE_MODE);
                }
            });
            alert.show();
        }
    }

    /**
     * Requests the orientation the device is in now; any other configuration value leaves the
     * request untouched. Each task's onPostExecute sets it back to unspecified.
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
     * Number of selected images, or 0 while no service is bound. Each selected id is parsed as it
     * is counted, so a non-numeric id would throw here.
     */
    public int checkCountImages() {
        int count = 0;
        if (myService != null) {
            ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterImages().mItems;
            ArrayList<Integer> listRemoveItems = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (myService.getAdapterImages().mItems.get(i).selected == SELECTED_ON) {
                    int lastImageId = Integer.parseInt(myService.getAdapterImages().mItems.get(i).id);
                    listRemoveItems.add(lastImageId);
                }
            }
            return listRemoveItems.size();
        } else {
            return count;
        }
    }

    /**
     * Number of selected packages, or 0 without a service; the result is also logged under the tag
     * TEST.
     */
    public int checkCountPackages() {
        int count = 0;
        if (myService != null) {
            ArrayList<com.pelnebex.stickertag.model.Package> list = myService.getAdapterPackages().mItems;
            ArrayList<String> listRemoveItems = new ArrayList<>();
            listRemoveItems.clear();
            for (int i = 0; i < list.size(); i++) {
                if (myService.getAdapterPackages().mItems.get(i).selected == SELECTED_ON) {
                    String lastImageId = myService.getAdapterPackages().mItems.get(i).id;
                    listRemoveItems.add(lastImageId);
                }
            }
            count = listRemoveItems.size();
        }
        MyLog.v("TEST", "count: "+count);
        return count;
    }

    /**
     * Fades the view with the given id by animating its alpha from start to end with deceleration.
     * A duration of 0 applies the end value without a visible fade, which initPosition and setIcon
     * use for instant changes.
     */
    public void animationIcon(int resources, float start, float end, int timeAnimation) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(findViewById(resources), "alpha", start, end)
        );
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(timeAnimation).start();
    }

    /**
     * Called with a received broadcast intent; whatever it carries, the top bar is refreshed.
     */
    @Override
    public void onReceiveBroadcast(Intent i) {
        setIcon(Const.DELETE_MODE);
    }

}
