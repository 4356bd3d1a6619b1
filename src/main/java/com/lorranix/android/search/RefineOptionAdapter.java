/*
 * Feeds the option list of a RefineOptions object to a spinner or selection dialog. Count and
 * items are read straight from that list on each call, not from the adapter's own storage. The
 * closed view uses the platform spinner item layout, and the drop-down uses a layout chosen by the
 * caller.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

/**
 * Adapter over the option list of a RefineOptions.
 *
 */
public class RefineOptionAdapter extends ArrayAdapter {

	/**
	 * This is the only source of items; the adapter's inherited list is never filled.
	 */
	private RefineOptions refineOptions;
	
	public RefineOptionAdapter(Context context, RefineOptions refineOptions){
		// By default the drop-down rows use the platform single-choice dialog layout.
		this(context, refineOptions,android.R.layout.select_dialog_singlechoice);
	}
	
	
	public RefineOptionAdapter(Context context, RefineOptions refineOptions, int resource) {
		super(context, android.R.layout.simple_spinner_item);
		this.refineOptions =  refineOptions;
	    setDropDownViewResource(resource);
	}
	
	public RefineOption getSelectedRefineOption(){
		return refineOptions.getSelectedRefineValue();
	}
	
	@Override 
	public int getCount(){
		return refineOptions.getRefineOptionList().size();
	}
	
	@Override 
	public Object getItem(int position){
		// A position at or past the end gives null instead of throwing; with 3 options, getItem(3)
		// returns null.
		if (refineOptions.getRefineOptionList().size()>position)
			return refineOptions.getRefineOptionList().get(position);
		else
			return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent){
		return super.getView(position, convertView, parent);
	
	}

	
}
