/*
 * List adapter over MenuItem rows. getView inflates the layout only when no recycled row is passed
 * in, then hands the row to the subclass's bindView to fill.
 */
package com.lorranix.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorranix.android.xml.MenuItem;

import java.util.List;

public abstract class BaseMenuAdapter extends BaseAdapter {

	final int layoutResId;
	List<MenuItem> items = null;
	HomeActivity context = null;

	public BaseMenuAdapter(List<MenuItem> items, HomeActivity context, int layoutResId){
        this.items = items;
        this.context =context;
        this.layoutResId=layoutResId;
	}

	@Override
	public int getCount() {
		// A null list shows as empty, so getItem is not reached for it.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	protected abstract View bindView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(null == convertView){
			// Inflated without a parent, so root layout params from the XML are not applied.
			convertView = View.inflate(context,layoutResId, null);
		}
		return bindView(position, convertView, parent);
	}

}
