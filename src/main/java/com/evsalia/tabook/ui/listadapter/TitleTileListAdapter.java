/*
 * Lays out title entries as tiles, each showing an issue cover and the title name from a
 * title-and-issue pair. getView reuses convertView when one is given, holding the child views in a
 * TitleElement set as the view's tag. It requests the cover through Picasso only for issues with a
 * positive cover width and height, and shows a placeholder otherwise.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TitleTileListAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater inflater;
	private List<TitleListElement> titleList;
	/**
	 * Points at the holder of the tile currently being bound; it is reset to null at the start of
	 * each getView call.
	 */
	private TitleElement titleElement;
	
	
	public TitleTileListAdapter(Activity mActivity, List<TitleListElement> titleList) {
		this.mActivity = mActivity;
		this.titleList = titleList;
		this.inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titleList.size();
	}

	@Override
	public TitleListElement getItem(int position) {
		return titleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		titleElement = null;
		View v = convertView;
		
		if (v == null) {
            // Inflating with a null root skips the tile root's layout params until the grid or
            // list adds the view.
            v = inflater.inflate(R.layout.title_list_layout_tile_list_element, null, false);

            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView) v.findViewById(R.id.tile_list_image_view);
            titleElement.publicationTitle = (TextView) v.findViewById(R.id.tile_list_publicationname);
            
			// Stored on the view so a recycled tile hands back its holder instead of searching its
			// children again.
			v.setTag(titleElement);
		} 
		else{
			titleElement = (TitleElement) v.getTag();
		}
		
		//if there is already an cover-book for this position
        if (getItem(position).getmIssue().getCoverWidth() > 0 && getItem(position).getmIssue().getCoverHeight() > 0) {
                // The cover size is doubled before decoding: 100 by 140 is requested as 200 by
                // 280. Any earlier request for this ImageView is replaced, and errors fall back to
                // the placeholder.
                Picasso.with(mActivity).load(getItem(position).getmIssue().getCoverUrl())
                                .placeholder(R.drawable.cover_placeholder)
                                .error(R.drawable.cover_placeholder)
                                .resize(getItem(position).getmIssue().getCoverWidth() * 2, getItem(position).getmIssue().getCoverHeight() * 2)
                                .into(titleElement.thumbnailImage);
        } else {
                // A recycled row drops the cover it showed, and the load still pending for it.
                Picasso.with(mActivity).cancelRequest(titleElement.thumbnailImage);
                titleElement.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
        }

        // Setting the name on every bind keeps recycled tiles from showing an earlier entry's
        // title.
        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());
        return v;
	}
	
    /**
     * One holder per inflated tile, filled once and read back through the tile's tag.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
    }

}
