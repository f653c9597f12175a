/*
 * Fills a navigation drawer with header and item rows built from NavigationDrawerListViewItemModel
 * entries. Headers use their own layout and view type and report themselves disabled; items can
 * show an icon. On every bind the icon is found by its "icon" tag and tinted with the active color
 * when the entry is selected, or the inactive color otherwise. Entries are added through addHeader
 * or addItem, and the selection comes from each model's flag.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;

public class NavigationDrawerListViewAdapter extends
		ArrayAdapter<NavigationDrawerListViewItemModel> {

	private Activity mActivity;

	public NavigationDrawerListViewAdapter(final Activity activity) {
		// Resource id 0 is passed because getView inflates its own layouts.
		super(activity, 0);
		mActivity = activity;
	}

	public void addHeader(final String header) {
		// Headers get icon id -1, which getView treats as no icon.
		this.add(new NavigationDrawerListViewItemModel(header, -1, true, false));
	}

	public void addItem(final String title, final int iconId) {
		this.add(new NavigationDrawerListViewItemModel(title, iconId, false,
				false));
	}

	public void addItem(final NavigationDrawerListViewItemModel item) {
		this.add(item);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, header 0 and item 1, so the list recycles a header view only into a
		// header row, keeping the layout chosen at inflation right.
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		return this.getItem(position).isHeader() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Headers are not clickable or selectable in the list.
		return !this.getItem(position).isHeader();
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// Get the current item.
		final NavigationDrawerListViewItemModel item = this.getItem(position);
		View v = convertView;
		ViewHolder mViewHolder = null;

		// The icon view is set up only when a row is inflated; the title is set on every bind.
		if (v == null) {

			// The layout is chosen only at inflation; recycling relies on the view type keeping
			// headers and items apart.
			final int layoutId = item.isHeader() ? R.layout.navigation_drawer_list_header
					: R.layout.navigation_drawer_list_item;
			v = LayoutInflater.from(this.getContext()).inflate(layoutId, null);
			final ImageView icon = (ImageView) v.findViewById(R.id.icon);
			// With -1 the icon view keeps its layout state and is never tagged, so the later tag
			// lookups find nothing and skip tinting.
			if (item.getIconId() != -1) {
				Drawable mDrawable = mActivity.getResources().getDrawable(
						item.getIconId());
				mDrawable
						.setColorFilter(
								mActivity
										.getResources()
										.getColor(
												R.drawable.navigation_drawer_list_icon_active_color),
								PorterDuff.Mode.MULTIPLY);
				// The tag is what later binds use to find the icon again with findViewWithTag.
				icon.setTag("icon");
				icon.setImageDrawable(mDrawable);
				icon.setVisibility(View.VISIBLE);
			}
			v.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) v.getTag();
		}
		// The title is set on every bind, since a recycled view may hold another entry's text.
		final TextView text = (TextView) v
				.findViewById(R.id.drawer_item_textbox);
		text.setText(item.getTitle());
		// handle background
		// decide if an item is selected or not
		if (item.ismIsSelected()) {
			v.setBackgroundResource(R.drawable.navigation_drawer_list_item_background_selected_color);
			ImageView icon = (ImageView) v.findViewWithTag("icon");
			if (icon != null) {
				Drawable mDrawable = mActivity.getResources().getDrawable(
						item.getIconId());
				mDrawable
						.setColorFilter(
								mActivity
										.getResources()
										.getColor(
												R.drawable.navigation_drawer_list_icon_active_color),
								PorterDuff.Mode.MULTIPLY);
				icon.setImageDrawable(mDrawable);
			}
		} else {
			v.setBackgroundResource(R.drawable.navigation_drawer_list_item_background_color);
			ImageView icon = (ImageView) v.findViewWithTag("icon");
			if (icon != null) {
				Drawable mDrawable = mActivity.getResources().getDrawable(
						item.getIconId());
				mDrawable
						.setColorFilter(
								mActivity
										.getResources()
										.getColor(
												R.drawable.navigation_drawer_list_icon_inactive_color),
								PorterDuff.Mode.MULTIPLY);
				icon.setImageDrawable(mDrawable);
			}
		}

		return v;
	}

	public static class ViewHolder {
		public final TextView textHolder;

		public ViewHolder(final TextView textView) {
			this.textHolder = textView;
		}
	}
}
