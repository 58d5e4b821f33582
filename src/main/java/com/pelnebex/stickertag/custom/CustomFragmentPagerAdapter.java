/*
 * Pages between two fragments, the images fragment at position 0 and the packages fragment at
 * position 1, creating each on first request. Each fragment is cached in an array, so later calls
 * for the same position return the same instance. Both fragments are set to retain their instance
 * across configuration changes.
 */
package com.pelnebex.stickertag.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelnebex.stickertag.fragment.MyImagesFragment;
import com.pelnebex.stickertag.fragment.MyPackagesFragment;
import com.pelnebex.stickertag.util.MyLog;

public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = "CustomFragmentPagerAdapter";
    private static final int NUM_ITEMS = 2;
    Fragment[] fragments = null;

    public CustomFragmentPagerAdapter(FragmentManager fm)
    {
        super(fm);
        // One slot per page, filled lazily by getItem.
        fragments = new Fragment[NUM_ITEMS];
    }

    @Override
    public Fragment getItem(int position)
    {
        MyLog.d(TAG,"get item "+position);
        switch (position)
        {
            case 0:
            	if(fragments[position] != null ){
                	MyLog.d(TAG,"return from cache "+position);
            	}else {
                	MyLog.d(TAG,"return new Fragment" +position);
                	fragments[position] = new MyImagesFragment();
                	fragments[position].setRetainInstance(true);
            	}
            	return fragments[position];
            	
            case 1:
            	if(fragments[position] != null ){
                	MyLog.d(TAG,"return from cache "+position);
            	}else {
                	MyLog.d(TAG,"return new Fragment" +position);
                	fragments[position] = new MyPackagesFragment();
                	fragments[position].setRetainInstance(true);
            	}
            	return fragments[position];
            	
            default:
                // Positions other than 0 and 1 have no page.
                return null;
        }
    }
    
    
    @Override
    public int getCount()
    {
        return NUM_ITEMS;
    }
    
    public void release(){
    	// Drops the cache array; getItem reads that array, so it must not be called after release.
    	fragments = null;
    }
}
