package com.lorranix.android.api;

import java.util.ArrayList;

/**
 * Collection of select options.
 */
public class OptionCatalog {
    private ArrayList<SelectOption> items = new ArrayList<>();

    /**
     * like SelectOption.findKeyByValue , this one searches by id.
     */
    public SelectOption findByName(String name) {
        if (name == null || name.length() <= 0)
            return null;

        for (SelectOption opt : items) {
            if (opt.id != null && opt.id.equalsIgnoreCase(name)) {
                return opt;
            }
        }
        return null;

    }

    /**
     * Gets items.
     *
     * @return the items
     */
    public ArrayList<SelectOption> getItems() {
        // Returns the live list, so changes made by the caller affect this catalog.
        return items;
    }

    /**
     * Adds item to collection.
     *
     * @param opt
     */
    public void addItem(SelectOption opt) {
        items.add(opt);
    }
}
