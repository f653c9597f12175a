/*
 * Builds the reader's table-of-contents dialog list once, at construction, and then serves rows
 * from that fixed list. With rubrics present, each rubric is followed by the articles whose page
 * range fits inside it. With only articles, the articles are listed in order. With neither, one
 * entry per page from 1 to the single page count is made. getView uses the same rubric/article
 * test to pick between a two-line row with title and page label and a one-line row that shows only
 * the page label. getPage returns the unshifted page.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.Article;
import com.evsalia.tabook.soldebex.data.Rubric;

import java.util.LinkedList;

public class ReaderIndexDialogListAdapter extends BaseAdapter {
	
	// Class Members
	private Context mContext;
	private LinkedList<Article> mArticles;
	private LinkedList<Rubric> mRubrics;
	/**
	 * Flattened rows in display order, built only in the constructor, so later changes to the
	 * passed lists do not alter the rows.
	 */
	private LinkedList<IndexListItem> mIndexList;
	private Integer mIndexPageOffset;
	/**
	 * Number of page entries made when there are neither rubrics nor articles.
	 */
	private Integer mSinglePageCount;
	
	public ReaderIndexDialogListAdapter(Context context, LinkedList<Article> articles, LinkedList<Rubric> rubrics, Integer singlePageCount, Integer firstPage) {
		this.mContext = context;
		this.mArticles = articles;
		this.mRubrics = rubrics;
		this.mSinglePageCount = singlePageCount;
		this.mIndexList = new LinkedList<IndexListItem>();
		this.mIndexPageOffset = firstPage;
		
		// Only the sizes are checked, so both passed lists must be non-null.
		if(mRubrics.size() > 0 || mArticles.size() > 0) {	
			if(mRubrics.size() > 0) {
				Log.i("IndexDialogListAdapter","show rubrics & articles ");

				// each rubric is followed by the articles that lie within its page range
	    		for(Rubric rubric : mRubrics){
	    			
	    			Log.i("IndexDialogListAdapter","rubric: " + rubric);
					
	    			IndexListItem item = new IndexListItem();
					item.title = rubric.getName();
					item.page = rubric.getStart_page();
					mIndexList.add(item);
					
					Integer rubricStartPage = rubric.getStart_page();
					Integer rubricEndPage = rubric.getEnd_page();
					
					// An article is listed under every rubric whose range fully contains it.
					// Overlapping rubrics therefore repeat it, and an article that crosses a
					// rubric boundary is not listed at all. Example: rubric 4–10 takes article 5–7
					// but not article 9–12.
					for(Article article : mArticles){
						Log.i("IndexDialogListAdapter","article: " + article);

						Integer articleStartPage = article.getStart_page();
						Integer articleEndPage = article.getEnd_page();
						
						if(articleStartPage >= rubricStartPage && articleEndPage <= rubricEndPage) {
							item = new IndexListItem();
							item.title = article.getName();
							item.page = article.getStart_page();
							mIndexList.add(item);
						}
					}
	    		}			
			} else {
				Log.i("IndexDialogListAdapter","show articles");

				for(Article article : mArticles){
					Log.i("IndexDialogListAdapter","article: " + article);

					IndexListItem item = new IndexListItem();
					item.title = article.getName();
					item.page = article.getStart_page();
					mIndexList.add(item);
				}
			}
		} else {
			Log.i("IndexDialogListAdapter","show page numbers");
			
			// A count of 3 yields Page 1, Page 2 and Page 3 with pages 1 to 3; a count of zero or
			// less yields no rows.
			for(int i = 0; i < mSinglePageCount; i++) {
				IndexListItem item = new IndexListItem();
				item.title = "Page " + (i+1);
				item.page = i+1;
				mIndexList.add(item);
			}
		}
	}

	@Override
	public int getCount() {
		return mIndexList.size();
	}

	@Override
	public IndexListItem getItem(int position) {
		return mIndexList.get(position);
	}
	
	public int getPage(int position)
	{
		return getItem(position).page;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i("IndexDialogListAdapter","getView");

		IndexListItem item = mIndexList.get(position);
		
		// Same test as the constructor, so the row layout matches how mIndexList was built.
		if(mRubrics.size() > 0 || mArticles.size() > 0){
			LayoutInflater inflater = (LayoutInflater) mContext
					        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
			View rowView = inflater.inflate(R.layout.reader_index_dialog_list_item,
							parent, false);
					
			// initialize all the list items
			TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);
			TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);
				
			
			textViewTitle.setText(item.title);
			
			String indexPageString = mContext.getResources().getString(R.string.reader_index_dialog_page);
			
			String pageString = "";
			// Offset 3 and page 10 shows the label with 7; offset 3 and page 2 shows an empty
			// description; offset -1 and page 10 shows 11.
			if (mIndexPageOffset == 0) {
				pageString = indexPageString + " " + item.page;
			} else if(mIndexPageOffset > 0 && mIndexPageOffset < item.page) {
				pageString =  indexPageString + " " + (item.page-mIndexPageOffset);
			} else if(mIndexPageOffset < 0) {
				pageString =  indexPageString + " " + (item.page - mIndexPageOffset);
			}
			
			textViewDescription.setText(pageString);
			
			return rowView;
		}
		else{
			LayoutInflater inflater = (LayoutInflater) mContext
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Page-number rows ignore the stored title and show only the page label built below.
			View rowView = inflater.inflate(R.layout.reader_index_dialog_list_item_single,
				        parent, false);
			
			// initialize all the list items
			TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);
				
			String indexPageString = mContext.getResources().getString(R.string.reader_index_dialog_page);
			
			String pageString = "";
			if (mIndexPageOffset == 0) {
				pageString = indexPageString + " " + item.page;
			} else if(mIndexPageOffset > 0 && mIndexPageOffset < item.page) {
				pageString =  indexPageString + " " + (item.page-mIndexPageOffset);
			} else if(mIndexPageOffset < 0) {
				pageString =  indexPageString + " " + (item.page - mIndexPageOffset);
			} else {
				pageString = mContext.getResources().getString(R.string.reader_index_dialog_page);
			}
			
			textViewTitle.setText(pageString);
			
			return rowView;
		}
	}
	
	/**
	 * Holder for one row's title and page.
	 */
	static class IndexListItem {
		public Integer page;
		public String title;
	}
}
