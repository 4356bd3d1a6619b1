/*
 * Adapts a SelectOption to a spinner. The count and items come from the option's key and value
 * lists, and the getters pass through the option's value, its key labels and its position.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorranix.android.api.SelectOption;

public class RefineAdapter extends ArrayAdapter{

	private SelectOption options ;
	
	/**
	 * Without an explicit resource, the open drop-down shows single-choice rows.
	 */
	public RefineAdapter(Context context, SelectOption selectOption) {	    
	    this(context, selectOption, android.R.layout.select_dialog_singlechoice) ;	    
	}
	
	public RefineAdapter(Context context, SelectOption selectOption, int resource) {
		// The closed spinner always uses simple_spinner_item, and the resource argument only sets
		// the drop-down rows.
		super(context,android.R.layout.simple_spinner_item);
		this.options = selectOption ;
		setDropDownViewResource(resource) ;
		
	}	
	
	public String getValue(){
		return options.getValue();
	}	
	public String getLabelAt(int position){
		return options.getKeyAt(position);
	}
	public int getPosition(){
		return options.getPosition();
	}
	

	@Override
	public int getCount() {
		return options.getKeyList().size();
	}

	@Override
	public Object getItem(int arg0) {
		// The bound is checked against the key list but the item is read from the value list, so
		// both lists are expected to have the same length. An index past the end gives null.
		if(options.getKeyList().size() > arg0) {
			return options.getValueList().get(arg0);
		}else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {	
		// The row id is just its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		return v;
	}
	
	
}
