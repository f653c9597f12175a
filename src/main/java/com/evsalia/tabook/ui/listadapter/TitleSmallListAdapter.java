/*
 * Shows a compact list of title entries, each row holding a cover image and the title name drawn
 * from a title-and-issue pair. getView recycles convertView when one is given and caches the child
 * views in a TitleElement tagged onto the row. Covers load through Picasso when the issue reports
 * a positive width and height, and otherwise a placeholder is set.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TitleSmallListAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater inflater;
	private List<TitleListElement> titleList;
	/**
	 * Scratch reference to the current row's holder, replaced on each getView call.
	 */
	private TitleElement titleElement;
	
	
	public TitleSmallListAdapter(Activity mActivity, List<TitleListElement> titleList) {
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
            // The null root means the item root's own layout params are not applied at inflation.
            v = inflater.inflate(R.layout.title_list_layout_small_list_item, null, false);

            // Logged only when a new row is inflated, so recycled rows produce no entry here.
            Log.i(getClass().getSimpleName(), "v = " + v);
            
            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView) v.findViewById(R.id.small_list_image_view);
            titleElement.publicationTitle = (TextView) v.findViewById(R.id.small_list_publicationname);
            
			// The tag carries the holder to later calls that receive this row as convertView.
			v.setTag(titleElement);
		} 
		else{
			titleElement = (TitleElement) v.getTag();
		}
		
		//if there is already an cover-book for this position
        if (getItem(position).getmIssue().getCoverWidth() > 0 && getItem(position).getmIssue().getCoverHeight() > 0) {
                // The requested size is double the stored cover size, for example 120 by 160 loads
                // at 240 by 320, with the placeholder shown during loading and after a failure.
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

        // The name is rewritten on each bind, so recycled rows show the current entry.
        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());
        return v;
	}
	
    /**
     * Caches the two child views of a small-list row so they are looked up once per inflation.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
    }
}
