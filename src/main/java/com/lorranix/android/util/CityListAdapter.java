/*
 * Backs a list of city names for a list or spinner view, showing each as one row and narrowing the
 * rows with a case-insensitive substring filter. The constructor makes the visible list and the
 * full list the same object. The filter always searches the full list and replaces only the
 * visible one, so getCount, getItem, getView and indexOfItem all work on positions in the current
 * filtered list. Filter results are published back on the UI thread, which then refreshes the
 * attached views.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter implements Filterable {

        /**
         * Keeps the row's text view in the row's tag so a recycled row skips the lookup.
         */
        static class ViewHolder {

            TextView textView;
        }

        private LayoutInflater inflater;
        /**
         * Rows currently shown; each filter result replaces this list, so every position refers to
         * it.
         */
        private List<String> items = null;
        /**
         * Source that every filter pass copies from; it is never reassigned after construction.
         */
        private List<String> allItems = null;
        private ListFilter filter = new ListFilter();

        public CityListAdapter(Context context, List<String> items) {
            this.items = items;
            this.allItems = items;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returns -1 when the item is not in the current filtered list, even if the full list has
         * it.
         */
        public int indexOfItem(String item) {
            return items.indexOf(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so the same city can get a different id after
            // filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only a fresh row is inflated and set up; a recycled row already carries its holder
            // and its 20sp text size.
            if (convertView == null) {
                convertView = inflater.inflate(
                        android.R.layout.select_dialog_item, null);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(android.R.id.text1);

                float FONT_SIZE = 20;
                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        FONT_SIZE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(items.get(position));

            return convertView;
        }

        private class ListFilter extends Filter {

            @Override
            protected FilterResults performFiltering(
                    CharSequence prefix) {
                // Both the query and each item are lowercased, so matching ignores case; the query
                // "new" keeps "New York", "Newark" and also "Renew".
                String lowercaseItemText = prefix.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                List<String> oldList = new ArrayList<>(allItems);
                // With a non-empty query the "Select City" entry is dropped from the copy so it
                // never shows as a match. An empty query keeps it, and since every item contains
                // the empty string, the full list comes back.
                if (lowercaseItemText.length() > 0) {
                    oldList.remove("Select City");
                }
                int count = oldList.size();

                final ArrayList<String> nlist = new ArrayList<>(count);

                String filterItem;
                for (int i = 0; i < count; i++) {
                    filterItem = oldList.get(i);
                    if (filterItem.toLowerCase().contains(lowercaseItemText)) {
                        nlist.add(filterItem);
                    }
                }

                filterResults.values = nlist;
                filterResults.count = nlist.size();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence prefix,
                                          FilterResults results) {
                // Only the visible list is replaced, so later queries still search every city.
                items = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }

        }
}
