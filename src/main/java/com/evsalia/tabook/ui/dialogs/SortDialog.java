/*
 * Builds a sort-and-filter panel for the issue list and re-displays issues after every choice.
 * onCreateView inflates the layout and creates three adapters: sort options, plus group and
 * language filters built from customerId and isUser in preferences. Each click writes into the
 * static fields and lists of FilterParameters.IssueFilterParameters, then calls displayIssues on
 * an IssueDisplayHandler. The choices therefore live in shared static state and outlast the
 * dialog. The group and language sections are hidden unless a properties flag is "1" and the
 * adapter has items. onCreateDialog only removes the title bar.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.listadapter.SortingDialogGroupFilterListAdapter;
import com.evsalia.tabook.ui.listadapter.SortingDialogLanguageFilterListAdapter;
import com.evsalia.tabook.ui.listadapter.SortingDialogSortingListAdapter;
import com.evsalia.tabook.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class SortDialog extends DialogFragment{
	
	/**
	 * Root of the inflated layout, assigned in onCreateView and returned as the dialog content.
	 */
	private View baseView;
	/**
	 * Loaded in the constructor; supplies the preferences file name and the CST_HAS_GROUPFILTER
	 * and CST_HAS_LANGFILTER flags.
	 */
	private Properties props = new Properties();
	private SharedPreferences sharedPrefs;
	
	// Just reload in case the sort criteria has changed
	private IssueDisplayHandler mDisplayHandler;
	
	
	/**
	 * Loads mergedConfig.properties from external storage. Failures are only logged, which leaves
	 * props empty so both filter sections end up hidden.
	 */
	public SortDialog() {
		 try {
			 File root = Environment.getExternalStorageDirectory();
		    File file = new File(root, "mergedConfig.properties"); 
		    FileInputStream fis = new FileInputStream(file);
		    try {
		    	props.load(fis);
		    } finally {
		    	fis.close();
		    }
		}
		catch (FileNotFoundException e) {
		    Log.e(getClass().toString(), "FileNotFound");    
		    e.printStackTrace();
		}
		catch (IOException e) {
		    Log.e(getClass().toString(), "IOException");
		    e.printStackTrace();
		}
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A new handler is made on each view creation, bound to the current activity.
		mDisplayHandler = new IssueDisplayHandler(getActivity(), null);
		
		baseView = inflater.inflate(R.layout.sort_dialog, container, false);
		
		// Taken from the application context; the file name comes from props.
		sharedPrefs = getActivity().getApplicationContext().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
			
		final ListView sortListView = (ListView)baseView.findViewById(R.id.sort_list_view);
		final ListView groupFilterView = (ListView)baseView.findViewById(R.id.filter_group_view);
		final ListView langFilterView = (ListView)baseView.findViewById(R.id.filter_language_view);
		
		final SortingDialogSortingListAdapter listAdapter = new SortingDialogSortingListAdapter(getActivity().getBaseContext());
		sortListView.setAdapter(listAdapter);
		
		// Missing keys fall back to false and 0; both values are passed to the group and language
		// adapters.
		boolean isUser = sharedPrefs.getBoolean("isUser", false);
		int customerId = sharedPrefs.getInt("customerId", 0);
		
		final SortingDialogGroupFilterListAdapter grouplistAdapter = new SortingDialogGroupFilterListAdapter(getActivity().getBaseContext(), customerId, isUser);
		groupFilterView.setAdapter(grouplistAdapter);
		final SortingDialogLanguageFilterListAdapter languagelistAdapter = new SortingDialogLanguageFilterListAdapter(getActivity().getBaseContext(), customerId, isUser);
		langFilterView.setAdapter(languagelistAdapter);
		
		


		
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        
	        	   Log.d(this.getClass().getSimpleName(), "Clicked Position = " + position);
	        	// Handle the button (radio) set here
	        	   	listAdapter.setItemSelected(position);
	        	   	listAdapter.notifyDataSetChanged();
	        	   	
	        	   	// Display the issue list accordingly...
	        	   	
	        	   	if(position == 0){
	        	   		// Sort options
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.titleSort = 0;
	        	   		// Position 0 sets all four sort flags to 0, and positions 1 to 4 set
	        	   		// exactly one flag to 1. For example, position 2 gives dateSort 1 and the
	        	   		// rest 0. A position above 4 changes only the adapter selection and does
	        	   		// not redisplay.
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.dateSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.authorSort = 0;
	        	   		mDisplayHandler.displayIssues();
	        	   	}
	        	   	else if(position == 1){
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.titleSort = 1;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.dateSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.authorSort = 0;
	        	   		mDisplayHandler.displayIssues();
	        	   	}
	        	   	else if(position == 2){
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.titleSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.dateSort = 1;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.authorSort = 0;
	        	   		mDisplayHandler.displayIssues();
	        	   	}
	        	   	else if(position == 3){
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.titleSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageSort = 1;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.dateSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.authorSort = 0;
	        	   		mDisplayHandler.displayIssues();
	        	   	}
	        	   	else if(position == 4){
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.titleSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.dateSort = 0;
	        	   		com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.authorSort = 1;
	        	   		mDisplayHandler.displayIssues();
	        	   	}
	        	 
	           }
		 
		});
		
		groupFilterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	   
        	   boolean isAlreadySelected = false;
        	   // Clicking toggles membership. contains depends on how Group defines equality, and
        	   // the pressed state is set to match the new membership.
        	   Group item = (Group) parent.getItemAtPosition(position);
        	   // QUERY GROUP LIST:
        	   if (com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.groupList.contains(item))
        	   {
        		   // Remove:
        		   isAlreadySelected = true;
        	   }
				
				if (isAlreadySelected)
				{
					// Remove 
					com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.removeFromGroupList(item);
					view.setPressed(false);
					// Issues are redisplayed on every toggle, so the list updates while the dialog
					// stays open.
					mDisplayHandler.displayIssues();
				}
				else 
				{
					// Add
					com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.addToGroupList(item);
					view.setPressed(true);
					mDisplayHandler.displayIssues();
				}
				Log.d(this.getClass().getSimpleName(),"Group List size before display" + com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.groupList.size());
				// Redraws the group rows after the static list has changed.
				grouplistAdapter.notifyDataSetChanged();

          }});
		
		langFilterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	   
        	   boolean isAlreadySelected = false;
        	   // Same toggle pattern as groups, using Languages items and the static languageList.
        	   Languages item = (Languages) parent.getItemAtPosition(position);
        	   if (com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.languageList.contains(item))
        	   {
        		// Remove:
        		   isAlreadySelected = true;
        	   }
				
				if (isAlreadySelected)
				{
					com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.removeFromLanguageList(item);
					view.setPressed(false);
					mDisplayHandler.displayIssues();
				}
				else 
				{
					com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters.addToLanguageList(item);
					view.setPressed(true);
					mDisplayHandler.displayIssues();
				}
				// Redraws the language rows after the static list has changed.
				languagelistAdapter.notifyDataSetChanged();
           }
		 
		});
		
		
		// If the Group_Filter is not defined or there are no groups set as filter parameters
		if ("1".equals(props.getProperty("CST_HAS_GROUPFILTER")) && grouplistAdapter.getCount() != 0)
		{
			// do nothing
		}
		else 
		{
			// Just remove all relative views to the filter
			TextView tx = (TextView) baseView.findViewById(R.id.filter_group_header);
			// The group section (header, divider and list) stays visible only when
			// CST_HAS_GROUPFILTER is exactly "1" and there is at least one group. A missing
			// property, or "1" with zero groups, hides it.
			baseView.findViewById(R.id.filter_group_line_view).setVisibility(View.GONE);
			tx.setVisibility(View.GONE);
			groupFilterView.setVisibility(View.GONE);
			
		}
		
		if("1".equals(props.getProperty("CST_HAS_LANGFILTER"))&& languagelistAdapter.getCount() != 0){
			// Don't do anything
		}
		else 
		{
			// Just remove all relative views to the filter
			TextView tx = (TextView) baseView.findViewById(R.id.filter_language_header);
			// The same rule applies to the language section, using CST_HAS_LANGFILTER and the
			// language adapter's count.
			baseView.findViewById(R.id.filter_language_line_view).setVisibility(View.GONE);
			tx.setVisibility(View.GONE);
			langFilterView.setVisibility(View.GONE);
		}
		
	
		// Closing keeps the filters, because every click has already written them to the static
		// parameters.
		Button closeButton = (Button)baseView.findViewById(R.id.sort_filter_cancel_button);
		closeButton.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				
				// Dismiss the dialog
				dismiss();
				
			}});

		// Runs after the adapters are attached and visibility is settled, and is applied to all
		// three lists, including hidden ones.
		Utility.setListViewHeightBasedOnChildren(sortListView);
		Utility.setListViewHeightBasedOnChildren(groupFilterView);
		Utility.setListViewHeightBasedOnChildren(langFilterView);
		
		return baseView;
		
	}
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// requestWindowFeature has to come before the dialog's content is set. DialogFragment
    	// attaches the view from onCreateView later, so requesting it here takes effect.
    	Dialog dialog = super.onCreateDialog(savedInstanceState);

    	// Hide the title
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	return dialog;
    }
}
