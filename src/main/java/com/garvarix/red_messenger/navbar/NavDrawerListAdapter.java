/*
 * Binds a list of NavDrawerItem to drawer_list_item rows. Each row's icon and title come from the
 * item at that position. The counter view shows the item's count text, or is hidden when the
 * item's counter is not visible. The list is held by reference, so changes to it show once the
 * list view redraws.
 */
package com.garvarix.red_messenger.navbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvarix.red_messenger.R;

import java.util.ArrayList;

/**
 * Shows the navigation drawer entries with icon, title and, where set, a counter.
 */
public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow the list order and shift when items are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; a new one is inflated with attachToRoot false,
		// because the list view adds the row itself.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

		NavDrawerItem item = navDrawerItems.get(position);
		imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());
		if (item.getCounterVisibility()) {
			txtCount.setText(item.getCount());
			txtCount.setVisibility(View.VISIBLE);
		} else {
			// GONE has to be set explicitly, because a recycled row may still show the counter of
			// the item it held before.
			txtCount.setVisibility(View.GONE);
		}
		return convertView;
	}
}
