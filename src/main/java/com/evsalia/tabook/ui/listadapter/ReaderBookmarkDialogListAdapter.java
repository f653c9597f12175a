/*
 * Backs the reader's bookmark dialog list with the bookmarks stored for one customer and issue.
 * The isUser flag, fixed at construction, decides whether user or device bookmarks are read. Each
 * row shows a bookmark's title and a page label shifted by the index page offset, while getPage
 * returns the unshifted page. remove deletes a bookmark from the database and then from the
 * in-memory list, so later positions move up by one.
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
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmarks;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;

import java.util.ArrayList;
import java.util.List;

public class ReaderBookmarkDialogListAdapter extends BaseAdapter {
	
	// Class Members
	private Context mContext;
	/**
	 * Only one of these two lists is loaded and the other stays null; mIsUser picks which one
	 * every method reads.
	 */
	private List<UserDocumentBookmark> mUserBookmarksList;
	private List<DeviceDocumentBookmarks> mDeviceBookmarksList;
	private Boolean mIsUser;
	/**
	 * First page number passed in; it is subtracted from stored pages to form the shown label.
	 */
	private Integer mIndexPageOffset;
	private Integer mCustomerId;
	private Integer mIssueId;
	
	public ReaderBookmarkDialogListAdapter(Context context, Integer customerId, Integer issueId, Boolean isUser, Integer firstPage) {
		this.mContext = context;
		this.mCustomerId = customerId;
		this.mIssueId = issueId;
		this.mIsUser = isUser;
		this.mIndexPageOffset = firstPage;
		
		if(mIsUser){
			mUserBookmarksList = DatabaseSelectStatementManager.getInstance(context).getUserBookmarks(customerId, issueId);
		}
		else {
			mDeviceBookmarksList = DatabaseSelectStatementManager.getInstance(context).getDeviceBookmarks(customerId, issueId);
		}
	}
	
	public int getPage(int position)
	{
		// Returns the stored page, not the offset label shown in the row.
		return getItem(position).page;
	}
	
	public void remove(int position) {
		Log.i("BookmarkDialogListAdapter","remove");
		
		// The record is read first so its page and title identify the row to delete. The database
		// delete runs before the list removal, so the list keeps the entry if that call throws.
		if(mIsUser){
			UserDocumentBookmark userBookmark = mUserBookmarksList.get(position);
			DatabaseDeleteStatementManager.getInstance(mContext).deleteBookmark(mCustomerId, mIssueId, userBookmark.getPage(), userBookmark.getTitle(), mIsUser);
			mUserBookmarksList.remove(position);
		}
		else {
			DeviceDocumentBookmarks deviceBookmark = mDeviceBookmarksList.get(position);
			DatabaseDeleteStatementManager.getInstance(mContext).deleteBookmark(mCustomerId, mIssueId, deviceBookmark.getPage(), deviceBookmark.getTitle(), mIsUser);
			mDeviceBookmarksList.remove(position);
		}	
	}

	@Override
	public int getCount() {
		// A null list left by the select is replaced with an empty one here, so the dialog shows
		// no rows instead of failing on size.
		if(mIsUser){
			if(mUserBookmarksList == null) mUserBookmarksList = new ArrayList<UserDocumentBookmark>();
			return mUserBookmarksList.size();
		}
		else {
			if(mDeviceBookmarksList == null) mDeviceBookmarksList = new ArrayList<DeviceDocumentBookmarks>();
			return mDeviceBookmarksList.size();
		}
	}

	@Override
	public BookmarkListItem getItem(int position) {
		// Builds a new item on each call, copying title and page from whichever list is active.
		BookmarkListItem bookmark = new BookmarkListItem();
		
		if(mIsUser){
			UserDocumentBookmark userBookmark = mUserBookmarksList.get(position);
			bookmark.title = userBookmark.getTitle();
			bookmark.page = userBookmark.getPage();
		}
		else {
			DeviceDocumentBookmarks deviceBookmark = mDeviceBookmarksList.get(position);
			bookmark.title = deviceBookmark.getTitle();
			bookmark.page = deviceBookmark.getPage();

		}
		return bookmark;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("BookmarkDialogListAdapter","getView");
		
	    LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh row is inflated on every call and convertView is not reused, which the
		// ViewHolder lint suppression covers.
		View rowView = inflater.inflate(R.layout.reader_bookmarks_dialog_list_item,
			        parent, false);
		
		// initialize all the list items
		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);
		TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);
			
		BookmarkListItem item = getItem(position);
		
		textViewTitle.setText(item.title);
		
		String bookmarkPageString = mContext.getResources().getString(R.string.reader_bookmarks_dialog_page);
		
		// page label shifted by the index page offset; empty when the page lies before a positive offset
		String pageString = "";
		// Worked values: offset 0 and page 12 gives the label plus 12; offset 4 and page 12 gives
		// 8; offset -2 and page 12 gives 14.
		if (mIndexPageOffset == 0) {
			pageString = bookmarkPageString + " " + item.page;
		} else if(mIndexPageOffset > 0 && mIndexPageOffset < item.page) {
			pageString =  bookmarkPageString + " " + (item.page-mIndexPageOffset);
		} else if(mIndexPageOffset < 0) {
			pageString =  bookmarkPageString + " " + (item.page - mIndexPageOffset);
		}
		
		textViewDescription.setText(pageString);
		
		return rowView;
	}
	
	/**
	 * Plain holder for one bookmark's page and title, filled by getItem.
	 */
	static class BookmarkListItem {
		public Integer page;
		public String title;
	}
}
