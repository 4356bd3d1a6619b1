/*
 * Binds each Address to a reused row with a street line and a city, state and zip line, treating a
 * null list as empty.
 */
package com.lorranix.android.results.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.xml.Address;

import java.util.List;

/**
 * An adapter that shows a list of addresses, each as a street line and a
 * city, state and zip line.
 */
public class AddressListAdapter extends BaseAdapter{

  List<Address> addresses = null;
  
  public AddressListAdapter(List<Address> addrs) {
    addresses = addrs;
  }

  private void bindAddress(final int position, final View convertView) {
    Address entry = addresses.get(position);
    String street = entry.getStreet();
    String city = entry.getCity();
    String state = entry.getState();
    String zipCode = entry.getZip();
    
    TextView streetText = (TextView)convertView.findViewById(AppResources.Ids.street);
    TextView cityZipText = (TextView)convertView.findViewById(AppResources.Ids.cityZip);
    streetText.setText(street == null?"":street);
    // Missing parts are dropped along with their separators. City Austin with no state and zip
    // 78701 gives Austin,78701, and all null gives an empty line.
    String address = ((city!=null)?city+",":"") + ((state!=null)?state+" ":"") + ((zipCode==null)?"":zipCode);
    cityZipText.setText(address);
  }

  @Override
  public int getCount() {
    return (addresses != null?addresses.size():0);
  }

  @Override
  public Object getItem(int position) {
    return addresses.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // A row is inflated only when there is none to recycle. bindAddress then overwrites both text
    // fields, so no old text remains.
    if(row == null) {
      row = View.inflate(parent.getContext(), AppResources.LayoutIds.addreess_selection, null);
    }
    bindAddress(position, row);
    return row;
  }
}
