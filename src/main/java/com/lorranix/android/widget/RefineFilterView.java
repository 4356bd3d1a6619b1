/*
 * A vertical LinearLayout built entirely in code: a TextView with the filter's label above a
 * Spinner fed by a RefineOptionAdapter over the same RefineOptions. getserverParameter and
 * getSelected together give the name and the chosen value that the search sends for this filter.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.search.RefineOptionAdapter;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

/**
 * One refine filter of the office/agent search: its label and a spinner of its choices, starting
 * on the choice the server marked as selected.
 */
public class RefineFilterView extends LinearLayout {

    private RefineOptions refineOptions;
    private Spinner spinner;

    public RefineFilterView(Context context, RefineOptions refineOptions, int textColor) {
        super(context);
        this.refineOptions = refineOptions;
        setOrientation(VERTICAL);

        TextView label = new TextView(context);
        label.setText(refineOptions.getLabel());
        label.setTextColor(textColor);
        addView(label);

        spinner = new Spinner(context);
        spinner.setAdapter(new RefineOptionAdapter(context, refineOptions));
        // A negative index leaves the spinner on its first item.
        if (refineOptions.getSelectedIndex() >= 0) {
            spinner.setSelection(refineOptions.getSelectedIndex());
        }
        addView(spinner);
    }

    /**
     * @return the name under which the server expects this filter's value
     */
    public String getserverParameter() {
        return refineOptions.getName();
    }

    public RefineOption getSelected() {
        // The cast expects the adapter's items to be RefineOption; the result is null when nothing
        // is selected.
        return (RefineOption) spinner.getSelectedItem();
    }
}
