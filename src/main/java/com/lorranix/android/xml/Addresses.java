package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Object to container store List of Address.
 * Parsing done by SimpleXML library.
 */
@Root(strict=false)
public class Addresses  implements Serializable{
	
	private static final long serialVersionUID = 4296854484803457662L;
	
	/**
	 * Inline list of "address" elements; null when the response has none.
	 */
	@ElementList(name = "address",inline=true, required = false)
	protected List<Address> addressList ;

	/**
	 * No-Argument constructor
	 */
	public Addresses() {
		super();
	}

	/**
	 * Copy Constructor
	 * @param address
	 */
	public Addresses(Addresses address) {		
		// Shallow copy: the list is new but holds the same Address instances. A null source throws
		// NullPointerException.
		super();
		if(address.addressList!=null){
			addressList = new ArrayList<Address>(address.addressList.size()); 
			for(Address addr : address.addressList){
				this.addressList.add(addr);
			}
		}
	}

	/**
	 * @return the addressList
	 */
	public List<Address> getAddressList() {
		return addressList;
	}

	/**
	 * @param addressList the addressList to set
	 */
	public void setAddressList(List<Address> addressList) {
		this.addressList = addressList;
	}
	
	
}
