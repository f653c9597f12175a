/*
 * An empty support-library fragment whose onCreateView returns null, so it supplies no view of its
 * own.
 */
package com.evsalia.tabook.soldebex.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InlineImageFragment extends Fragment {
	
	public InlineImageFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

}
