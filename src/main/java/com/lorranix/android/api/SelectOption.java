package com.lorranix.android.api;

import com.lorranix.android.util.OrderedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class to store name and id value.
 */
public class SelectOption implements Serializable {

    /**
     * Name of the object.
     */
    public String name;
    /**
     * Id of the object.
     */
    public String id;
    /**
     * Value of the object.
     */
    public String value;
    /**
     * Description of the object.
     */
    public String description;
    /**
     * Nested attributes of the object.
     */
    OrderedMap<String, String> options;
    public int position;

    /**
     * Creates a select option and sets the name, id and value
     */
    public SelectOption(String name, String id, String value, boolean isList) {
        this.name = name;
        this.id = id;
        this.value = value;
        this.options = new OrderedMap<>(isList);
    }

    public OrderedMap<String, String> getOptions() {
        return options;
    }

    /**
     * Copies all values on each call; an index outside the range throws IndexOutOfBoundsException.
     */
    public String getValueAt(int index) {
        ArrayList<String> list = new ArrayList<>(this.options.values());
        return list.get(index);
    }

    public void removeOption(String key) {
        options.remove(key);
    }

    public void addOption(String key, String value) {
        options.put(key, value);
    }


    public int getOptionCount() {
        if (options != null)
            return options.size();
        else
            return 0;
    }

    /**
     * Finds the available Option value(Description) for the provided Option key, based on the current object's options.
     */
    public String getValueFor(String key) {
        return options.get(key);
    }

    /**
     * Finds a key (name) from the current object based on the provided value (description).
     */
    public String findKeyByValue(String optValue) {
        Set<String> keySet = null;
        if (options != null)
            keySet = options.keySet();

        Iterator<String> keys = null;
        if (keySet != null)
            keys = keySet.iterator();

        String optKey, value;
        if (keys != null) {
            while (keys.hasNext()) {
                optKey = keys.next();
                value = options.get(optKey);

                if (optValue.equals(value)) {
                    return optKey;
                }
            }
        }

        return "";

    }

    /**
     * The lookup uses the untrimmed key but the comparison uses the trimmed key. A key with spaces
     * returns -1 unless the map also holds the trimmed form.
     */
    public int indexOfKey(String key) {
        int count = 0;
        if (this.options != null && this.options.keySet().contains(key)) {
            for (Map.Entry<String, String> selectOption : this.options.entrySet()) {

                if (selectOption.getKey().equals(key.trim())) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    public String getKeyAt(int index) {
        ArrayList<String> list = new ArrayList<>(this.options.keySet());
        return list.get(index);
    }

    public int getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getValueList() {
        ArrayList<String> list = new ArrayList<>(this.options.values());
        return list;
    }

    public ArrayList<String> getKeyList() {
        ArrayList<String> list = new ArrayList<>(this.options.keySet());
        return list;
    }

    public void clear() {
        this.options.sortEntries();
    }


}
