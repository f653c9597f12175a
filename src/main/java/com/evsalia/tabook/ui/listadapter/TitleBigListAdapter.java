/*
 * Feeds a list of entries, each pairing a title with an issue, into rows showing a cover image,
 * the title name and its description. getView reuses convertView when one is given and keeps the
 * looked-up child views in a TitleElement holder stored as the view's tag. It fetches the cover
 * through Picasso when the issue has a positive width and height, and otherwise shows a
 * placeholder.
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

public class TitleBigListAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater inflater;
	private List<TitleListElement> titleList;
	/**
	 * Holds the holder of the row being bound; it is overwritten on every getView call and carries
	 * nothing from one call to the next.
	 */
	private TitleElement titleElement;
	
	
	/**
	 * The list is stored as passed, so getCount and getItem follow later changes the caller makes
	 * to it.
	 */
	public TitleBigListAdapter(Activity mActivity, List<TitleListElement> titleList) {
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
            // With a null root, the layout params declared on the item's root element are not
            // applied when inflating.
            v = inflater.inflate(R.layout.title_list_layout_big_list_item, null, false);

            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView) v.findViewById(R.id.big_list_image_view);
            titleElement.publicationTitle = (TextView) v.findViewById(R.id.big_list_publicationname);
            titleElement.descriptionText = (TextView) v.findViewById(R.id.big_list_descrption_text);
            
			// Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
			v.setTag(titleElement);
		} 
		else{
			titleElement = (TitleElement) v.getTag();
		}
		
		//if there is already an cover-book for this position
        if (getItem(position).getmIssue().getCoverWidth() > 0 && getItem(position).getmIssue().getCoverHeight() > 0) {
                // The cover is requested at twice the stored size: 150 by 200 becomes 300 by 400.
                // The placeholder shows while loading and on error, and a new load into the same
                // ImageView replaces any request still pending for it.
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

        // Both texts are set on every bind, so a recycled row never keeps the previous entry's
        // strings.
        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());
        titleElement.descriptionText.setText(titleList.get(position).getmTitle().getDescription());
        
        return v;
	}
	
    /**
     * One instance is built per inflated row and then found again through the row's tag.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
        public TextView descriptionText;
    }
}
