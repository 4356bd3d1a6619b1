package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class AppConfig  implements Serializable {
	private static final long serialVersionUID = 1L;	
	public static final String AGENT_OFFICE_LINK = "AGENT_OFFICE_LINK";
	public static final String LEAD_FORM_TYPE = "LEAD_FORM_TYPE";
	
	/**
	 * Read from repeated "property" elements with a "key" attribute under "properties"; the map
	 * stays null when absent.
	 */
	@ElementMap(entry="property", key="key", attribute=true, name="properties", required=false)
	private Map<String,String> map;

	/**
	 * @return the map
	 */
	public Map<String, String> getMap() {
		return map;
	}
	
	/**
	 * Returns the configured value for the given key.
	 * 
	 * @param key
	 * @return the value, or null if the key is not present
	 */
	public String getValue(String key) {
		// Returns null both when there is no map and when the key is missing; a key present with a
		// null value also gives null.
		if(map!=null && map.containsKey(key)){
			return map.get(key);
		}
		return null;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(Map<String, String> map) {
		this.map = map;
	}
	
	
}
