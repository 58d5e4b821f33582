package com.pelnebex.stickertag.facebook;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.pelnebex.stickertag.imageutils.ImageLoader;

import java.util.List;

/**
 * What the Facebook import's fragments share: the list or grid (listId in layout) over one of the
 * Data lists, each row inflated from itemLayout and filled by bindItem, a tap handed to itemClicked.
 * The activity (C) is told when the fragment shows and asked to stop its task when it goes.
 */
abstract class FacebookListFragment<C extends FacebookListFragment.Host, T> extends Fragment {

	interface Host {
		public void getTag(Fragment fragment);
	}

	C mCallback;
	ImageLoader imageLoader;
	String accessToken;
	private final int layout;
	private final int listId;
	private final int itemLayout;
	private BaseAdapter adapter;
	private AbsListView list;

	FacebookListFragment(int layout, int listId, int itemLayout) {
		this.layout = layout;
		this.listId = listId;
		this.itemLayout = itemLayout;
	}

	/** The Data list shown, read afresh each time. */
	abstract List<T> items();

	abstract void bindItem(T item, View view);

	abstract void itemClicked(int position);

	/** Asks the activity to stop the task that fills this fragment's list. */
	abstract void stopTask();

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (C) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(layout, container, false);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adapter = new ItemAdapter();
		list = (AbsListView) v.findViewById(listId);
		if (list instanceof GridView) {
			setNumberColumnGrid(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2);
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClicked(position);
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
		stopTask();
		super.onDestroy();
	}

	/** The list has changed; pictures are fetched with the session's token. */
	public void refreshAdapter(String token) {
		accessToken = token;
		refreshAdapter();
	}

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setNumberColumnGrid(int columns) {
		if (list instanceof GridView) {
			((GridView) list).setNumColumns(columns);
		}
	}

	private class ItemAdapter extends BaseAdapter {

		public int getCount() {
			return items().size();
		}

		public T getItem(int position) {
			return items().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(itemLayout, parent, false);
			}
			bindItem(getItem(position), convertView);
			return convertView;
		}
	}
}
