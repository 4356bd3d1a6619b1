/*
 * Turns XML response documents, already parsed into W3C DOM trees, into the app's model objects:
 * search pages, result pages, listings, branding themes, address lists and refine-option catalogs.
 * The protected methods are the entry points; they find elements by tag name and hand single nodes
 * to private helpers. Each helper walks one element's direct children, matches them by node name
 * and fills one model object, nesting into deeper helpers for nested elements. The class has no
 * fields; the only outside state it reads is the static DataProvider.jsessionId and
 * ProjectUtil.screenWidth, so one document's parse leaves nothing behind for the next.
 */
package com.lorranix.android.api;

import com.lorranix.android.Logger;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.AgentPhoto;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PreDownloadableImage;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.SortOption;
import com.lorranix.android.xml.SubHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ResponseParser {

	/**
	 * Any value Double.parseDouble rejects, null included, comes back as 0 instead of an
	 * exception, so a missing or malformed coordinate becomes 0; "40.5" gives 40.5 and "n/a" gives
	 * 0.
	 */
	private double toDouble(String val) {
		double d = 0;
		try {
			d = Double.parseDouble(val);
		}
		catch(Exception cliH) {}
		return d;
	}
	
	/**
	 * Shorthand used by almost every helper for reading an element's text through
	 * DataProvider.getNodeText.
	 */
	private String text(Node n) {
		return DataProvider.getNodeText(n);
	}
	
	/**
	 * Linear scan of the direct children only, by exact, case-sensitive node name; returns the
	 * first match, or null when none matches, so callers must cope with null.
	 */
	private Node findChild(NodeList pn,String type) {
		for(int i=0;i<pn.getLength();i++) {
			Node n = pn.item(i);
			if(type.equals(n.getNodeName()))
				return n;
		}
		return null;
	}
	
	/**
	 * Label and value are collected separately and joined with one space into the detail only
	 * after the loop, so their order among the children does not matter: label "Listed by" and
	 * value "North Office" give "Listed by North Office", and a missing part leaves just the
	 * space. requiredForPhoto sets the premium flag through Boolean.parseBoolean, which is true
	 * only for "true" in any letter case.
	 */
	private void parseCourtesy(ListingNode parent,Node child) {
		NodeList pn = child.getChildNodes();
		String ltext = "";
		String gtext = "";
		for(int m=0;m<pn.getLength();m++) {
			Node np = pn.item(m);
			String type = np.getNodeName();
			if(type.equals("label")) {
				ltext = text(np);
			}
			else if(type.equals("value")) {
				gtext = text(np);
			}
			else if(type.equals("requiredForPhoto")) {
				parent.setPremium(Boolean.parseBoolean(text(np)) );
			}
		}
		parent.setDetail(ltext + " " + gtext);
	}
	/**
	 * Adds one SortOption per sortOption element anywhere in the document, keyed by its label, to
	 * the caller's map; because Map.put replaces, a later option with the same label takes the
	 * place of an earlier one. The map is filled in place and nothing is returned.
	 */
	private void parseSortOptions(Document xml,Map<String,SortOption> map) {
		NodeList nl = xml.getElementsByTagName("sortOption");
		String label = "";
		for(int i=0;i<nl.getLength();i++) {
			SortOption option = new SortOption();
			Node node = nl.item(i);
			NodeList plist = node.getChildNodes();
			for(int j=0;j<plist.getLength();j++) {
				Node ptemp = plist.item(j);
				String ptype = ptemp.getNodeName();
				if("label".equals(ptype)) {
					label = text(ptemp);
					option.setLabel(label);
				}
				else if("value".equals(ptype)) {
					String value = text(ptemp);
					option.setValue(value);
				}
			}
			// The isCurrentSort attribute is required on every sortOption: getNamedItem returns
			// null when it is absent, and the getNodeValue call then fails.
			String current = nl.item(i).getAttributes().getNamedItem("isCurrentSort").getNodeValue();
			option.setCorrentSort(Boolean.parseBoolean(current));
			map.put(label, option);
		}
	}
	
	/**
	 * Copies a disclaimer onto any listing node: the logoInSearchResult attribute's text becomes
	 * the selected flag, the text child's joined direct text becomes the remarks, and the text of
	 * the logo element's first child becomes the image key. The attribute must be present.
	 */
	private void parseDisclaimer(Node child,ListingNode node) {
		NodeList pChildren = child.getChildNodes();
		Node attnode =  child.getAttributes().getNamedItem("logoInSearchResult");
		node.setSelected(Boolean.parseBoolean(text(attnode)));
		for(int m=0;m<pChildren.getLength();m++) {
    		Node cchild = pChildren.item(m);
    		String csub = cchild.getNodeName();
    		if("text".equals(csub)){
    			// textContent joins all direct text pieces of the element, so remarks split across
    			// several text or CDATA nodes arrive as one string.
    			node.setRemarks(textContent(cchild));
    		}
    		else if("logo".equals(csub)) {
    			node.setImageKey(text(cchild.getFirstChild()));
    		}
		}
	}
	
	/**
	 * Street, city, state, zip and the two coordinates are gathered into locals and applied in two
	 * setter calls after the loop, so child order does not matter; absent or unparsable
	 * coordinates stay 0 and absent address parts reach setAddress as null. distance and
	 * distanceDisplay are applied to the page at once.
	 */
	private void parseAddressInfo(Node address, ResultPage node) {
		NodeList addChildren = address.getChildNodes();
		String streetName = null;
		String cityName = null;
		String stateName = null;
		String zipCode = null;
		double lat = 0.0;
		double lon = 0.0;
		String prop_id = null;
    	for(int k=0;k<addChildren.getLength();k++) {
    		Node child = addChildren.item(k);
    		String type = child.getNodeName();
    		if("state".equals(type))
    			stateName = text(child);
    		else if("city".equals(type))
    			cityName = text(child);
    		else if("zip".equals(type))
    			zipCode = text(child);
    		else if("street".equals(type))
    			streetName = text(child);
    		if("latitude".equals(type))
    			lat = toDouble(text(child));
    		if("longitude".equals(type))
    			lon = toDouble(text(child));
    		if("distance".equals(type)) {
    			node.setDistance(text(child));
    		}
    		else if("distanceDisplay".equals(type))
    			node.setArea(text(child));
    		else if("propId".equals(type)) {
    			// Every propId child appends one new Listing whose listing URL is that id;
    			// parseSearchResults later counts these children to decide whether the location
    			// stays a page or is replaced by its only listing.
    			prop_id = text(child);
    			Listing pnode = new Listing(false);
    			pnode.setListingUrl(prop_id);
    			node.appendChild(pnode);
    		}
    	}
		node.setCoordinates(lat, lon);
		node.setAddress(streetName,cityName,stateName,zipCode);
	}
	
	/**
	 * Reads each child of the list as one label/value pair and adds it as an attachment. A pair
	 * missing either part passes null for that part, and a child with no children of its own, such
	 * as a text node, passes null for both.
	 */
	private void parseLabelValues(NodeList kvs,Listing property) {
		for(int j=0;j<kvs.getLength();j++) {
			Node kv = kvs.item(j);
			NodeList kvc = kv.getChildNodes();
			String label = null;
			String value = null;
			for(int k=0;k<kvc.getLength();k++) {
				if("label".equals(kvc.item(k).getNodeName()))
					label = text(kvc.item(k));
				else if("value".equals(kvc.item(k).getNodeName())) {
					value = text(kvc.item(k));
				}
			}
			property.addAttachment(label, value);
		}
	}
	/**
	 * Builds a BrandTheme from the direct children of one brandingInfo element, copying each
	 * recognised child's text into one setter and ignoring the rest. The mapping follows element
	 * names, not setter names: highlightedColor goes to setPlaceholder, highlightedTextColor to
	 * setHeaderTextColor, headerTextColor to setHeaderTextColor2 and email to setBrandUrl. The
	 * theme is returned even when no child matched.
	 */
	private BrandTheme parseBranding(Node doc) {
		NodeList nlist = doc.getChildNodes();
		String nodeName;
		BrandTheme brand = new BrandTheme(null);
		for(int i=0;i<nlist.getLength();i++) {
			Node frm = nlist.item(i);
			nodeName = frm.getNodeName();
			if("masterImage".equals(nodeName)) {				//brandingInfo/masterImage/imageUrl
				NodeList marr = frm.getChildNodes();
				for(int m=0;m<marr.getLength();m++) {
					Node mform = marr.item(m);
					nodeName = mform.getNodeName();
					if("imageUrl".equals(nodeName))
						brand.setScaledImageUrl(text(mform));
					else if("lastModified".equals(nodeName))
						brand.setLastModified(text(mform));
				}
			}
			else if("color".equals(nodeName)) {					//brandingInfo/color
				brand.setPrimaryColor(text(frm));
			}
			else if("color2".equals(nodeName)) {				//brandingInfo/color2
				brand.setSecondaryColor(text(frm));
			}
			else if("textColor".equals(nodeName))
				brand.setTextColor(text(frm) );
			else if("textColor2".equals(nodeName))
				brand.setTextColor2(text(frm));
			else if("highlightedTextColor".equals(nodeName))
				brand.setHeaderTextColor(text(frm) );
			else if("highlightedColor".equals(nodeName))
				brand.setPlaceholder(text(frm) );
			else if("highlightedTextColor2".equals(nodeName))
				brand.setHighlightedTextColor(text(frm));
			else if("highlightedColor2".equals(nodeName))
				brand.setHighlightedColor(text(frm));
			else if("phone".equals(nodeName))
				brand.setPhone(text(frm) );
			else if("name".equals(nodeName))
				brand.setName(text(frm) );
			else if("displayName".equals(nodeName))
				brand.setDisplayName(text(frm) );
			else if("headerColor".equals(nodeName))
				brand.setHeaderColor(text(frm));
			else if("headerTextColor".equals(nodeName))
				brand.setHeaderTextColor2(text(frm));
			else if("splashBackgroundColor".equals(nodeName))
				brand.setSplashBackgroundColor(text(frm));
			else if("splashImage".equals(nodeName)) {
				// The splash image path is the text of splashImage's first child node, whatever
				// kind of node that is.
				Node imgNode = frm.getChildNodes().item(0);
				brand.setImagePath(text(imgNode));
			}
			else if("email".equals(nodeName))
				brand.setBrandUrl(text(frm));
			else if("brandCode".equals(nodeName))
				brand.setBrandCode(text(frm));
			else if("brandLevel".equals(nodeName)) {
				// A non-numeric level makes parseInt throw; the exception is swallowed and
				// setBrandLevel is simply not called.
				String level = text(frm);
				try {
					brand.setBrandLevel(Integer.parseInt(level));
				}
				catch(Exception ex) {}
			}
			else if("contactInfo".equals(nodeName))
				brand.setContactInfo(parseContactInfo(frm));
		}
		// Called once, after every child has been copied, so it works on the complete set of
		// values.
		brand.finalize();
		return brand;
	}
	/**
	 * Walks the children of a propertyDetail element into the listing. Feature categories are
	 * buffered as string arrays and passed to addPhotos in one call after the loop, in document
	 * order; disclaimer, images, description, headerlist and showWatermark children are applied as
	 * soon as they are met.
	 */
	private void parsePropertyDetail(NodeList pnode,Listing property) {
		ArrayList<String[]> progressive = new ArrayList<String[]>();
	    for(int l=0;l<pnode.getLength();l++) {
	    	Node mnode = pnode.item(l);
	    	String type = mnode.getNodeName();
	    	if("featureCategory".equals(type)) {
	    		NodeList pn = mnode.getChildNodes();
	    		progressive.add(parseFeatures(pn));
	    	}
	    	else if("disclaimer".equals(type)) {
	    		parseDisclaimer(mnode,property);
	    	}
	    	else if("images".equals(type)) {
	    		NodeList images = mnode.getChildNodes();	
	    		// The first image's text also serves as the base URL, and every image, the first
	    		// included, is added as a tag, so with images A and B the base is A and the tags
	    		// are A, B.
	    		if(images.getLength()>0) {
		    		Node img = images.item(0);
		    		String src = text(img);
		    		property.setImageBaseUrl(src);
		    		for(int n=0;n<images.getLength();n++) {
		    			property.addTag(text(images.item(n)));
		    		}
	    		}
	    	}
	    	else if("description".equals(type)) {
	    		// getAttributes returns null only for non-element nodes, so ds stays empty just in
	    		// that case; for the description element the display attribute must be present,
	    		// since its value is read without a check.
	    		NamedNodeMap nodes = mnode.getAttributes();
	    		String ds = "";
	    		if(nodes!=null) {
	    			Node label = nodes.getNamedItem("display");
	    			ds = label.getNodeValue();
	    		}
	    		property.addPhoto(ds, text(mnode));
	    	}
	    	else if("headerlist".equals(type)) {
	    		property.setPropertyData(parsePropertyData(mnode));
	    	}
	    	else if("showWatermark".equals(type)) {
	    		String showWatermark = text(mnode);
	    		property.setSummary(showWatermark);
	    	}
	    }
	    property.addPhotos(progressive);
	}

	/**
	 * Turns one featureCategory into display strings, one per name or subCategory child in
	 * document order. A name adds its text unchanged. For a subCategory the first child is the
	 * title and every later child one line, joined by "\n \t": children T, A, B give k=1 appending
	 * A and the separator, k=2 appending B, so the result is "T:\n \tA\n \tB"; a subCategory
	 * holding only T gives "T:\n \t".
	 */
	private String[] parseFeatures(NodeList plist) {
		ArrayList<String> features = new ArrayList<String>();
		for(int n=0;n<plist.getLength();n++) {
			Node cn = plist.item(n);
			String ctype = cn.getNodeName();
			String name = "";
			String cat = "";
			if("name".equals(ctype)) {
				cat = text(cn);
				name = cat;
				features.add(name);
			}
			else if("subCategory".equals(ctype)) {
				NodeList cn2 = cn.getChildNodes();
				Node cn3 = cn2.item(0);
				int len = cn2.getLength();
    			StringBuilder bsf = new StringBuilder();
				String catName = text(cn3);
    			for(int k=1;k<len;k++) {
    				Node mX = cn2.item(k);
    				bsf.append(text(mX));
    				if(k!=len-1) {
        				bsf.append("\n \t");
    				}
    			}
				name = catName + ":\n \t" + bsf.toString();
				features.add(name);
			}
		}
		// Copied into an exactly sized array, which is empty when the category had neither name
		// nor subCategory children.
		String retVal[] = new String[features.size()];
		for(int i=0;i<features.size();i++)
			retVal[i] = features.get(i);
		return retVal;
	}
	/**
	 * Reads the propertyCount child as an int. When it is absent or not a number the exception is
	 * caught and logged and 0 is returned, so the page is then sized 0.
	 */
	private int parsePropertyCount(NodeList pn) {
		Node tSize = findChild(pn,"propertyCount");
		int size = 0;
		try {
			size = Integer.parseInt(text(tSize));
		}
		catch(Exception cclie) {
			Logger.log("Exception getting location size");
		}
		return size;
		
	}
	/**
	 * Returns null only when the element has no child nodes; otherwise a ContactInfo is returned
	 * even if none of the children matched. Names here are matched exactly, case included.
	 */
	private ContactInfo parseContactInfo(Node contactInfo) {
		ContactInfo cinfo = null;
		NodeList cinfList = contactInfo.getChildNodes();
		Node cinfoNode;
		int len = cinfList!=null?cinfList.getLength():0;
		if(len>0) {
			cinfo = new ContactInfo();
			for(int i=0; i<len; i++) {
				cinfoNode = cinfList.item(i);
				String cinfoNName = cinfoNode.getNodeName();
				if("name".equals(cinfoNName)) {			//brandingInfo/contactInfo/name
					cinfo.setName(text(cinfoNode));
				}
				else if("phone".equals(cinfoNName)) {	//brandingInfo/contactInfo/phone
					cinfo.setPhone(text(cinfoNode));
				}
				else if("email".equals(cinfoNName)) {	//brandingInfo/contactInfo/email
					cinfo.setEmail(text(cinfoNode));
				}
				else if("leadFormType".equals(cinfoNName)) {	//brandingInfo/contactInfo/leadFormType
					cinfo.setLeadFormType(text(cinfoNode));
				}
				else if("image".equals(cinfoNName)) {		//brandingInfo/contactInfo/image/
					// parseImage returns null for a childless image element, and that null is what
					// AgentPhoto receives.
					cinfo.setImage(new AgentPhoto(parseImage(cinfoNode)));
				}
				else if("message".equals(cinfoNName)) {	//brandingInfo/contactInfo/message
					cinfo.setMessage(text(cinfoNode));
				}
				else if("companyName".equals(cinfoNName)) {
					cinfo.setCompanyName(text(cinfoNode));
				}
			}
		}
		return cinfo;
	}
	private Address parseAddress(Node aNode) {
		Address address = null;
		Node elNode;
		NodeList children = aNode!=null?aNode.getChildNodes():null;
		String nodeName;
		int len = children!=null?children.getLength():null;
		if(len>0) {
			address = new Address();
			for(int i=0;i<len;i++) {
				elNode = children.item(i);
				nodeName = elNode.getNodeName();
				if("street".equalsIgnoreCase(nodeName))
					address.setStreet(text(elNode));
				else if("city".equalsIgnoreCase(nodeName))
					address.setCity(text(elNode));
				else if("county".equalsIgnoreCase(nodeName))
					address.setCounty(text(elNode));
				else if("latitude".equalsIgnoreCase(nodeName))
					address.setLat(text(elNode));
				else if("longitude".equalsIgnoreCase(nodeName))
					address.setLon(text(elNode));
				else if("zip".equalsIgnoreCase(nodeName))
					address.setZip(text(elNode));
				else if("state".equalsIgnoreCase(nodeName))
					address.setState(text(elNode));
			}
		}
		return address;
	}
	/**
	 * Returns null unless the node has children; otherwise one DisplayBlock per child in order,
	 * with label, value and icon matched while ignoring case. Every child produces a block whether
	 * or not anything matched, so the block count always equals the child count.
	 */
	private DisplayBlocks parseDisplayBlocks(Node bNode) {
		if(bNode!=null && bNode.hasChildNodes()) {
			NodeList displayBlocks = bNode.getChildNodes();
			int len = displayBlocks.getLength();
			if(len>0) {
				Node blNode;
				String elNode;
				ArrayList<DisplayBlock> blocks;
				DisplayBlocks dbs = new DisplayBlocks();
				DisplayBlock db;
				blocks = new ArrayList<DisplayBlock>(len);
				for(int i=0;i<len;i++) {
					blNode = displayBlocks.item(i);
					Node valNode;
					NodeList pchildren = blNode.getChildNodes();
					db = new DisplayBlock();
					int vlen = pchildren!=null?pchildren.getLength():0;
					for(int j=0;j<vlen;j++) {
						valNode = pchildren.item(j);
						elNode = valNode.getNodeName();
						if("label".equalsIgnoreCase(elNode))
							db.setLabel(text(valNode) );
						else if("value".equalsIgnoreCase(elNode))
							db.setValue(text(valNode) );
						else if("icon".equalsIgnoreCase(elNode))
							db.setIcon(parseImage(valNode));
					}
					blocks.add(db);
				}
				dbs.setDisplayBlocks(blocks);
				return dbs;
			}
		}
		return null;
	}
	/**
	 * Reads the first searchParameters element into a map from each child's key attribute to its
	 * text; Map.put makes a later duplicate key overwrite an earlier one. Returns null when there
	 * is no such element or it has no children, and every child must carry the key attribute.
	 */
	private Map<String,String> parseSearchParams(Document pnode) {	
		Map<String,String> params = null;
		NodeList qnode = pnode.getElementsByTagName("searchParameters");
		if(qnode!=null && qnode.getLength()>0) {
			Node pnode2 = qnode.item(0);
			NodeList sp = pnode2.getChildNodes();
			int len = sp.getLength();
			if(len>0)
				params = new HashMap<String,String>();
			Node sp1;
			String key;
			for(int i=0;i<len;i++) {
				sp1 = sp.item(i);
				key = sp1.getAttributes().getNamedItem("key").getNodeValue();
				params.put(key, text(sp1));
			}
		}
		return params;
	}
	/**
	 * Returns null for a missing or childless node; otherwise one Indicator per child, in order,
	 * each built by parseIndicator.
	 */
	private Indicators parseIndicators(Node inode) {
		Indicators indicators = null;
		List<Indicator> list;
		if(inode!=null && inode.hasChildNodes()) {
			NodeList iNodes = inode.getChildNodes();
			int len = iNodes.getLength();
			indicators = new Indicators();
			list = new ArrayList<Indicator>();
			Node iNode;
			Indicator indicator;
			for(int i=0; i<len; i++) {
				iNode = iNodes.item(i);
				indicator = parseIndicator(iNode);
				list.add(indicator);
			}
			indicators.setIndicators(list);
		}
		return indicators;
	}
	/**
	 * The type attribute is required: its value goes to the Indicator constructor and is read
	 * without a null check. message, priceChange and openHouses children are matched while
	 * ignoring case and handed to their own parsers.
	 */
	private Indicator parseIndicator(Node inode) {
		Indicator indicator = null;
		Node mNode;
		NodeList mNodes;
		String key;
		if(inode!=null) {
			NamedNodeMap attrs = inode.getAttributes();
			Node itype = attrs.getNamedItem("type");
			String type = itype.getNodeValue();
			indicator = new Indicator(type);
			mNodes = inode.getChildNodes();
			mNode = null;
			int len = mNodes!=null?mNodes.getLength():0;
			for(int k=0;k<len;k++) {
				mNode = mNodes.item(k);
				key = mNode.getNodeName();
				if("message".equalsIgnoreCase(key)) {
					indicator.setMessage(text(mNode));
				}
				else if("priceChange".equalsIgnoreCase(key)) {
					indicator.setPchange(parsePriceChange(mNode));
				}
				else if("openHouses".equalsIgnoreCase(key)) {
					indicator.setSchedules(parseOpenHouses(mNode));
				}
			}
		}
		return indicator;
	}
	/**
	 * Returns null for a missing or childless node; otherwise one OpenHouseSchedules per child, in
	 * order, with start time, end time, remarks, type and display copied as text and names matched
	 * while ignoring case.
	 */
	private List<OpenHouseSchedules> parseOpenHouses(Node ohsNode) {
		List<OpenHouseSchedules> list = null;
		if(ohsNode!=null && ohsNode.hasChildNodes()) {
			list = new ArrayList<OpenHouseSchedules>();
			NodeList children = ohsNode.getChildNodes();
			Node ohNode;
			NodeList ohlist;
			String nodeName;
			int len = children!=null?children.getLength():0;
			for(int i=0;i<len;i++) {
				ohNode = children.item(i);
				OpenHouseSchedules ohs = new OpenHouseSchedules();
				ohlist = ohNode.getChildNodes();
				int nlen = ohlist!=null?ohlist.getLength():0;
				Node ohsValueNode;
				for(int j=0;j<nlen;j++) {
					ohsValueNode = ohlist.item(j);
					nodeName = ohsValueNode.getNodeName();
					if("startTime".equalsIgnoreCase(nodeName))
						ohs.setStartTime(text(ohsValueNode));
					else if("endTime".equalsIgnoreCase(nodeName))
						ohs.setEndTime(text(ohsValueNode));
					else if("remarks".equalsIgnoreCase(nodeName))
						ohs.setRemarks(text(ohsValueNode));
					else if("type".equalsIgnoreCase(nodeName))
						ohs.setType(text(ohsValueNode));
					else if("display".equalsIgnoreCase(nodeName))
						ohs.setDisplay(text(ohsValueNode));
				}
				list.add(ohs);
			}
		}
		return list;
	}
	/**
	 * All fields stay text, the prices and percentChange included, so any number formatting is
	 * left to the caller. Returns null when the node is missing or has no children.
	 */
	private PriceChange parsePriceChange(Node pnode) {
		PriceChange pchange = null;
		if(pnode!=null && pnode.hasChildNodes()) {
			pchange = new PriceChange();
			NodeList children = pnode.getChildNodes();
			int len = children!=null?children.getLength():0;
			String nodeName;
			Node valNode;
			for(int i=0;i<len;i++) {
				valNode = children.item(i);
				nodeName = valNode.getNodeName();
				if("changeDate".equalsIgnoreCase(nodeName))
					pchange.setChangeDate(text(valNode));
				else if("changeDirection".equalsIgnoreCase(nodeName))
					pchange.setChangeDirection(text(valNode));
				else if("previousPrice".equalsIgnoreCase(nodeName))
					pchange.setPreviousPrice(text(valNode));
				else if("currentPrice".equalsIgnoreCase(nodeName))
					pchange.setCurrentPrice(text(valNode));
				else if("percentChange".equalsIgnoreCase(nodeName))
					pchange.setPercentChange(text(valNode));
			}
		}
		return pchange;
	}
	/**
	 * Unlike most helpers here it returns an object for any non-null node, even a childless one,
	 * whose fields are then left unset. Only listingid gets its own parser; the rest are copied as
	 * text, names matched while ignoring case.
	 */
	private DisplayAttributes parseDisplayAttributes(Node dattr) {
		DisplayAttributes atts = null;
		if(dattr!=null) {
			atts = new DisplayAttributes();
			NodeList al = dattr.getChildNodes();
			int len = al.getLength();
			Node ai;
			String name;
			for(int i=0;i<len;i++) {
				ai = al.item(i);
				name = ai.getNodeName();
				if("listingid".equalsIgnoreCase(name))
					atts.setListingid(parseListingId(ai));
				else if("beds".equalsIgnoreCase(name))
					atts.setBeds(text(ai));
				else if("baths".equalsIgnoreCase(name))
					atts.setBaths(text(ai));
				else if("fullbaths".equalsIgnoreCase(name))
					atts.setFullbaths(text(ai));
				else if("sqft".equalsIgnoreCase(name))
					atts.setSqft(text(ai));
				else if("halfbaths".equalsIgnoreCase(name))
					atts.setHalfbaths(text(ai));
				else if("acres".equalsIgnoreCase(name))
					atts.setAcres(text(ai));
				else if("listingstatus".equalsIgnoreCase(name))
					atts.setListingstatus(text(ai));
				else if("displayPrice".equalsIgnoreCase(name))
					atts.setDisplayPrice(text(ai));
				else if("displayPriceShort".equalsIgnoreCase(name))
					atts.setDisplayPriceShort(text(ai));
				else if("priceType".equalsIgnoreCase(name))
					atts.setPriceType(text(ai));
			}
		}
		return atts;
	}
	/**
	 * The label attribute is optional, the value is the element's text, and null comes back only
	 * for a null node.
	 */
	private ListingId parseListingId(Node lidNode) {
		ListingId lid = null;
		NamedNodeMap map;
		Node labelAtt;
		String label = null;
		if(lidNode!=null) {
			lid = new ListingId();
			map = lidNode.getAttributes();
			labelAtt = map!=null?map.getNamedItem("label"):null;
			if(labelAtt!=null) {
				label = labelAtt.getNodeValue();
				lid.setLabel(label);
			}
			String value = text(lidNode);
			lid.setValue(value);
		}
		return lid;
	}
	
	/**
	 * Joins the nodeValue of direct children only; elements have a null nodeValue and are skipped,
	 * so text inside nested elements is not included: a text element holding "a", then an element
	 * holding "c", then "d" gives "ad".
	 */
	private String textContent(Node val) {
		StringBuilder tval = new StringBuilder();
		NodeList nlval = val.getChildNodes();
		Node cval;
		for(int j=0;j<nlval.getLength();j++) {
			cval = nlval.item(j);
			if(cval.getNodeValue()!=null)
				tval.append(cval.getNodeValue());
		}
		return tval.toString();
	}

	/**
	 * Returns null for a missing or childless headerlist; otherwise one entry per child from
	 * parseHeader, which returns null for a child that has no children of its own, so the list may
	 * hold nulls.
	 */
	private PropertyData parsePropertyData(Node propData) {
		PropertyData pdata = null;
		NodeList hlist = propData!=null?propData.getChildNodes():null;
		int len = hlist != null ? hlist.getLength() : 0;
		if(len>0) {
			pdata = new PropertyData();
			List<Header> headers = new ArrayList<Header>();
			for(int j=0;j<len;j++) {
				Node hnode = hlist.item(j);
				Header header = parseHeader(hnode);
				headers.add(header);
			}
			pdata.setHeaders(headers);
		}
		return pdata;
	}
	/**
	 * Returns null when the node has no children, even if it carries code or type attributes.
	 * Child names are matched exactly, case included; subheaderlist and actionItem are handed to
	 * their own parsers.
	 */
	private Header parseHeader(Node hnode) {
		Header header = null;
		NodeList hlist = hnode!=null?hnode.getChildNodes():null;
		String nodeName;
		int len = hlist != null ? hlist.getLength() : 0;
		if(len>0) {
			NamedNodeMap attrs = hnode!=null?hnode.getAttributes():null;
			Node icode = attrs!=null?attrs.getNamedItem("code"):null;
			Node itype = attrs!=null?attrs.getNamedItem("type"):null;
			header = new Header();
			if(icode!=null)
				header.setCode(icode.getNodeValue());
			if(itype!=null)
				header.setType(itype.getNodeValue());
			for(int i=0;i<len;i++) {
				Node pnode = hlist.item(i);
				nodeName = pnode.getNodeName();
				if("displayname".equals(nodeName))
					header.setDisplayName(text(pnode));
				else if("expanded".equals(nodeName))
					header.setExpanded(Boolean.parseBoolean(text(pnode)));
				else if("requiredaction".equals(nodeName))
					header.setRequiredaction(text(pnode));
				else if("subheaderlist".equals(nodeName))
					header.setSubHeaders(parseSubHeaders(pnode));
				else if("actionItem".equals(nodeName))
					header.setActionItem(parseActionItem(pnode));
			}
		}
		return header;
	}
	/**
	 * One entry per child from parseSubHeader; a childless child becomes a null entry, and a
	 * missing or childless node makes the whole result null.
	 */
	private List<SubHeader> parseSubHeaders(Node sheaderNode) {
		List<SubHeader> subHeaders = null;
		SubHeader header = null;
		NodeList hlist = sheaderNode!=null?sheaderNode.getChildNodes():null;
		int len = hlist != null ? hlist.getLength() : 0;
		if(len>0) {
			subHeaders = new ArrayList<SubHeader>();
			for(int j=0;j<len;j++) {
				Node hnode = hlist.item(j);
				header = parseSubHeader(hnode);				
				subHeaders.add(header);
			}
		}
		return subHeaders;
	}
	/**
	 * Returns null for a node with no children; otherwise the optional type attribute and the
	 * displayname, expanded, contentheaderlist, actionItem and displayimage children are copied,
	 * names matched exactly.
	 */
	private SubHeader parseSubHeader(Node hnode) {
		SubHeader header = null;
		NodeList hlist = hnode!=null?hnode.getChildNodes():null;
		String nodeName;
		int len = hlist != null ? hlist.getLength() : 0;
		if(len>0) {
			NamedNodeMap attrs = hnode!=null?hnode.getAttributes():null;
			Node itype = attrs!=null?attrs.getNamedItem("type"):null;
			header = new SubHeader();
			if(itype!=null)
				header.setType(itype.getNodeValue());
			for(int i=0;i<len;i++) {
				Node pnode = hlist.item(i);
				nodeName = pnode.getNodeName();
				if("displayname".equals(nodeName))
					header.setDisplayName(text(pnode));
				else if("expanded".equals(nodeName))
					header.setExpanded(Boolean.parseBoolean(text(pnode)));
				else if("contentheaderlist".equals(nodeName))
					header.setContentHeader(parseContentHeaders(pnode));
				else if("actionItem".equals(nodeName))
					header.setActionItem(parseActionItem(pnode));
				else if("displayimage".equals(nodeName))
					header.setDisplayImage(parseImage(pnode));
			}
		}
		return header;
	}
	/**
	 * Returns null for a missing or childless node; an image child is parsed by parseImage and
	 * wrapped in a PreDownloadableImage, which receives null when that image element has no
	 * children.
	 */
	private ActionItem parseActionItem(Node aiNode) {
		Node eNode;
		String eNodeName;
		ActionItem aItem = null;
		if(aiNode!=null && aiNode.hasChildNodes()) {
			NodeList children = aiNode.getChildNodes();
			int len = children!=null?children.getLength():0;
			if(len>0) {
				aItem = new ActionItem();
				for(int i=0;i<len;i++) {
					eNode = children.item(i);
					eNodeName = eNode.getNodeName();
					if("actionvalue".equals(eNodeName))
						aItem.setActionvalue(text(eNode));
					else if("type".equals(eNodeName))
						aItem.setType(text(eNode));
					else if("image".equals(eNodeName))
						aItem.setImage(new PreDownloadableImage(parseImage(eNode)));
					else if("displaytext".equals(eNodeName))
						aItem.setDisplaytext(text(eNode));
					else if("displaytext2".equals(eNodeName))
						aItem.setDisplaytext2(text(eNode));
					else if("displaytext3".equals(eNodeName))
						aItem.setDisplaytext3(text(eNode));
				}
			}
		}
		return aItem;
	}
	/**
	 * Returns null for a missing or childless node. The width is always half of
	 * ProjectUtil.screenWidth, truncated toward zero by the int cast: a screen width of 1081 gives
	 * 540.5 and so 540. The xsi:type attribute is looked up by its literal qualified name.
	 */
	private Image parseImage(Node imageNode) {
		Image image = null;
		Node eNode;
		String eNodeName;
		if(imageNode!=null && imageNode.hasChildNodes()) {
			NodeList children = imageNode.getChildNodes();
			int len = children!=null?children.getLength():0;
			if(len>0) {
				image = new Image();
				image.setImageWidth((int)(ProjectUtil.screenWidth * .5));
				NamedNodeMap attrs = imageNode!=null?imageNode.getAttributes():null;
				Node xsiType = attrs!=null?attrs.getNamedItem("xsi:type"):null;
				if(xsiType!=null)
					image.setXsiType(xsiType.getNodeValue());
				for(int i=0;i<len;i++) {
					eNode = children.item(i);
					eNodeName = eNode.getNodeName();
					if("imageUrl".equals(eNodeName))
						image.setImageURL(text(eNode));
					else if("lastModified".equals(eNodeName))
						image.setLastModifed(text(eNode));
				}
			}
		}
		return image;
	}
	/**
	 * One entry per child from parseContentHeader, null for a childless child; a missing or
	 * childless node makes the whole result null.
	 */
	private List<ContentHeader> parseContentHeaders(Node chNode) {
		List<ContentHeader> cHeaders = null;
		ContentHeader cHeader = null;
		NodeList chList = chNode!=null?chNode.getChildNodes():null;
		int len = chList!=null?chList.getLength():0;
		if(len>0) {
			cHeaders = new ArrayList<ContentHeader>();
			for(int i=0;i<len;i++) {
				Node chNode2 = chList.item(i);
				cHeader = parseContentHeader(chNode2);
				cHeaders.add(cHeader);
			}
		}
		return cHeaders;
	}
	/**
	 * Returns null for a node with no children; only displayname and contentdata children are
	 * read.
	 */
	private ContentHeader parseContentHeader(Node chNode2) {
		ContentHeader cHeader = null;
		Node cNode; 
		NodeList chList = chNode2!=null?chNode2.getChildNodes():null;
		int len = chList!=null?chList.getLength():0;
		String nodeName;
		if(len>0) {
			cHeader = new ContentHeader();
			for(int i=0;i<len;i++) {
				cNode = chList.item(i);
				nodeName = cNode.getNodeName();
				if("displayname".equals(nodeName))
					cHeader.setDisplayName(text(cNode));
				else if("contentdata".equals(nodeName))
					cHeader.setCdata(parseContentData(cNode));
			}
		}
		return cHeader;
	}
	
	/**
	 * A ContentData is created when the node has a displaystyle attribute or any children, so a
	 * styled but empty node still yields one holding only its style; with neither, null is
	 * returned. value children go into an ordered list, labelvalue children into an
	 * insertion-ordered map, and each collection is set only when it is non-empty.
	 */
	private ContentData parseContentData(Node cdNode) {
		ContentData cData = null;
		Node cNode; 
		NodeList chList = cdNode!=null?cdNode.getChildNodes():null;
		int len = chList!=null?chList.getLength():0;
		NamedNodeMap map = cdNode!=null?cdNode.getAttributes():null;
		Node dStyle = map!=null?map.getNamedItem("displaystyle"):null;
		if(dStyle!=null) {
			cData = new ContentData();
			cData.setDisplayStyle(dStyle.getNodeValue());
		}
		if(len>0) {
			List<String> contentData = new ArrayList<String>();
			Map<String,String> lvContentData = new LinkedHashMap<String,String>();
			if(cData==null)
				cData = new ContentData();
			String nodeName;
			for(int i=0;i<len;i++) {
				cNode = chList.item(i);
				nodeName = cNode.getNodeName();
				if("value".equalsIgnoreCase(nodeName))
					contentData.add(text(cNode));
				else if("labelvalue".equalsIgnoreCase(nodeName)) {
					NodeList chList2 = cNode.getChildNodes();
					// The first child node's text is the key and the second's the value, by
					// position, so the label must come first and the value second with nothing
					// between them; a repeated label replaces the value but keeps its first
					// position in the LinkedHashMap.
					lvContentData.put(text(chList2.item(0)),text(chList2.item(1)));
				}
			}
			if(contentData.size()>0)
				cData.setContentData(contentData);
			if(lvContentData.size()>0)
				cData.setlvContentDate(lvContentData);
		}
		return cData;
	}

	/**
	 * Builds a ResultPage from one location element's children. The page is sized from
	 * propertyCount before the loop; address children also append one Listing per propId, and the
	 * other children set fields on the page itself. The mapping follows element names: price is
	 * stored through setListingKey and description through setContact.
	 */
	protected ResultPage parseListing(NodeList props) {
		ResultPage node;
		Node child;
		String type;
		int size = parsePropertyCount(props); 
		node = new ResultPage(size);
		String imageKey;
		String imageBase;
	    for(int j=0;j<props.getLength();j++) {
	    	child = props.item(j);
	    	type = child.getNodeName();
	    	if("address".equals(type))
	    		parseAddressInfo(child,node);
	    	else if("price".equals(type))
	    		node.setListingKey(text(child));
	    	else if("description".equals(type))
	    		node.setContact(text(child));
	    	else if("courtesy".equals(type))
	    		parseCourtesy(node,child);
	    	else if("image".equals(type)) {
	    		// Splices the session id into the first image's URL just before its query string:
	    		// with jsessionId S, "/img?id=7" becomes "/img;jsessionid=S?id=7". The URL must
	    		// contain '?', since substring is called with the position indexOf returns.
	    		NodeList images = child.getChildNodes();
	    		Node n = images.item(0);
	    		imageKey = text(n);
	    		int pos = imageKey.indexOf('?');
	    		imageBase = imageKey.substring(0,pos) + ";jsessionid=" + DataProvider.jsessionId + imageKey.substring(pos);
	    		node.setImageBaseUrl(imageBase);
	    	}
	    	else if("disclaimer".equals(type)) {
	    		// Reads the same disclaimer fields as parseDisclaimer, but takes the attribute's
	    		// node value directly; the logoInSearchResult attribute must be present.
	    		NodeList disclaimer = child.getChildNodes();
	    		Node logoAttr =  child.getAttributes().getNamedItem("logoInSearchResult");
	    		node.setSelected(Boolean.parseBoolean(logoAttr.getNodeValue()));
	    		for(int m=0;m<disclaimer.getLength();m++) {
	    			
	        		Node temp = disclaimer.item(m);
	        		if("logo".equals(temp.getNodeName())) {
	        			imageKey = text(disclaimer.item(m).getFirstChild());
	        			node.setImageKey(imageKey);
	        		}
	        		if("text".equals(temp.getNodeName())) {
	        			node.setRemarks(textContent(temp));
	        		}
	    		}
	    	}
    		else if("displayAttributes".equals(type)) {
    			node.setAttributes(parseDisplayAttributes(child));
    		}
    		else if("displayblocks".equals(type)) {
    			DisplayBlocks dblocks = parseDisplayBlocks(child);
    			node.setBlocks(dblocks);
    		}
    		else if("indicators".equals(type)) {
    			node.setIndicators(parseIndicators(child));
    		}
    		else if("showWatermark".equals(type)) {
    			String showWatermark = text(child);
    			node.setSummary(showWatermark);
    		}
	    }
	    return node;
	}
	
	/**
	 * Builds a full Listing from a property element, or returns null for a null node. Scalar
	 * fields are gathered into locals during the loop and applied in grouped setter calls after
	 * it, so child order does not matter and missing ones arrive as null, coordinates as 0. The
	 * authenticate attribute, when present, sets the loaded flag.
	 */
	protected Listing parseProperty(Node property, String propId) {
		if(property==null)
			return null;
		NodeList pnode;
	    String type;
		Listing lnode = new Listing(true);
	    pnode = property.getChildNodes();
	    Node mnode;
	    String listPrice=null;
	    String beds=null;
	    String unit=null;
	    String fullBaths=null;
	    String halfBaths=null;
	    String street=null;
	    String city=null;
	    String state=null;
	    String zip=null;
	    String applicationType=null;
	    double lat = 0;
	    double lon = 0;
	    
	    String authenticate;
	    
	    int len = pnode!=null?pnode.getLength():0;
	    // Set before the loop so that a propId child, when present, replaces the URL passed in;
	    // without one the argument stays, which parseResults passes as an empty string.
	    lnode.setListingUrl(propId);
	    NamedNodeMap nmnode = property!=null?property.getAttributes():null;
	    Node authNode = nmnode!=null?nmnode.getNamedItem("authenticate"):null;
		if(authNode!=null) {
			authenticate = authNode.getNodeValue();
			lnode.setLoaded(Boolean.parseBoolean(authenticate));
		}
	    for(int k=0;k<len;k++) {
	    	mnode = pnode.item(k);
	    	type = mnode.getNodeName();
	    	if("beds".equals(type))
	    		beds = text(mnode);
	    	else if("fullBaths".equals(type))
	    		fullBaths = text(mnode);
	    	else if("halfBaths".equals(type))
	    		halfBaths = text(mnode);
	    	else if("listPrice".equals(type))
	    		listPrice = text(mnode);
	    	else if("phoneNumber".equals(type))
	    		lnode.setNote(text(mnode));
	    	else if("city".equals(type)) {
	    		city = text(mnode);
	    	}
	    	else if("street".equals(type)) {
	    		street = text(mnode);
	    	}
	    	else if("state".equals(type)) {
	    		
	    		state = text(mnode);
	    	}
	    	else if("zip".equals(type))
	    		zip = text(mnode);
	    	else if("courtesy".equals(type))
	    		parseCourtesy(lnode,mnode);
	    	else if("propertyDetail".equals(type)) {

	    		NodeList progressive = mnode.getChildNodes();
	    		
	    		parsePropertyDetail(progressive,lnode);
	    	}
	    	else if("propId".equals(type)) {
	    		lnode.setListingUrl(text(mnode));
	    	}
	    	else if("latitude".equals(type)) {
	    		lat = toDouble(text(mnode));
	    	}
	    	else if("longitude".equals(type)) {
	    		lon = toDouble(text(mnode));
	    	}
	    	else if("unit".equals(type)) {
	    		unit = text(mnode);
	    	}
	    	else if("applicationType".equals(type)) {
	    		applicationType = text(mnode);
	    	}
	    	else if("propertyInfo".equals(type)) {
	    		// The display attribute is required; its value becomes the listing name, and every
	    		// child of propertyInfo is read as a label/value attachment.
	    		NamedNodeMap attr = mnode.getAttributes();
	    		Node display = attr.getNamedItem("display");
	    		String name = display.getNodeValue();
	    		lnode.setName(name);
	    		parseLabelValues(mnode.getChildNodes(),lnode);
	    	}
	    	else if("comparableProperties".equals(type)) {
	    		// The display value is stored, through setSquareFootage, only when the element
	    		// text is exactly "true"; the attribute has to exist only in that case, since it
	    		// is dereferenced nowhere else.
	    		NamedNodeMap attr = mnode.getAttributes();
	    		Node display = attr.getNamedItem("display");
	    		if("true".equals(text(mnode)))
	    			lnode.setSquareFootage(display.getNodeValue());
	    	}
    		else if("displayAttributes".equals(type)) {
    			lnode.setAttributes(parseDisplayAttributes(mnode));
    		}
    		else if("displayblocks".equalsIgnoreCase(type)) {
    			lnode.setPreviewBlocks(parseDisplayBlocks(mnode));
    		}
    		else if("indicators".equals(type)) {
    			lnode.setExtraIndicators(parseIndicators(mnode));
    		}
    		else if("showWatermark".equals(type)) {
    			String showWatermark = text(mnode);
    			lnode.setSummary(showWatermark);
    		}
	    }
	    // Applied after the loop so each grouped setter sees every value at once, whatever order
	    // the children came in.
	    lnode.setRoomCounts(beds,fullBaths,halfBaths,listPrice);
	    lnode.setAddress(street,city,state,zip);
	    lnode.setCoordinates(lat,lon);
	    lnode.setAgent(unit);
	    lnode.setStatus(applicationType);
	    return lnode;
	}
	
	/**
	 * Text of the first message element anywhere in the document; a null document gives an empty
	 * string, and a document without one passes null to getNodeText.
	 */
	protected String parseMessage(Document doc) {
		return doc!=null?text(doc.getElementsByTagName("message").item(0)):"";
	}
		
	/**
	 * Text of the first element with this tag anywhere in the tree, found by the recursive
	 * getElementsByTagName; callers below treat a null result as absent.
	 */
	protected String parseTagText(Document doc, String tag) {
		return DataProvider.getNodeText(doc.getElementsByTagName(tag).item(0));
	}
	
	/**
	 * The standardized addresses of the first addresses element; null when there is none.
	 */
	protected Addresses parseAddresses(Document temp) {
	    NodeList addresses = temp!=null?temp.getElementsByTagName("addresses"):null;
	    int asize = addresses!=null?addresses.getLength():0;
	    if(asize<1)
	    	return null;
	    Addresses adds = new Addresses();
	    List<Address> alist = new ArrayList<Address>();
	    Address address;
	    // Only the first addresses element is read; childless children, for which parseAddress
	    // returns null, are dropped, so the list may be empty but is never null once an addresses
	    // element exists.
	    Node naddress = addresses.item(0);
	    NodeList addList = naddress.getChildNodes();
	    int alen = addList.getLength();
	    for(int j=0;j<alen;j++) {
	    	Node mchild = addList.item(j);
	    	address = parseAddress(mchild);
	    	if(address!=null)
	    		alist.add(address);
	    }
	    adds.setAddressList(alist);
	    return adds;
	}

	/**
	 * Fills a SearchPage from a search response in a fixed order: map placeholder image,
	 * disclaimers under the first locations element, standardized addresses, then, only when
	 * dropped is 0, paging counts, sort options, filters, summary and search info, and last one
	 * child per location element. sortOptions is filled in place, so the caller sees the new
	 * options after the call.
	 */
	protected void parseSearchResults(Document temp,SearchPage node,int dropped,int corLen,Map<String,SortOption> sortOptions) {
		NodeList props = temp.getElementsByTagName("location");
	    NodeList mapPlaceHolders = temp.getElementsByTagName("placeHolderImage");
	    NodeList locations = temp.getElementsByTagName("locations");

	    Node nsi = mapPlaceHolders!=null?mapPlaceHolders.item(0):null;
	    // parseImage returns null when the document has no placeholder or it is childless, and
	    // that null is still set as the map image.
	    Image mapPlaceHolder = parseImage(nsi);
	    
	    node.setMapImage(mapPlaceHolder);
	    
	    
	    Node plocations = locations!=null?locations.item(0):null;
	    NodeList disclaimers = plocations!=null?plocations.getChildNodes():null;
	    // Only disclaimer children directly under the first locations element are read; each call
	    // overwrites the same page fields, so with several disclaimers the last one's values
	    // remain.
	    if(disclaimers!=null) {
	    	for(int s=0;s<disclaimers.getLength();s++) {
	    		Node n = disclaimers.item(s);
	    		String disText = n.getNodeName();
	    		if("disclaimer".equals(disText)) {
	    			parseDisclaimer(n,node);
	    		}
	    	}
	    }
	    
	    Addresses adds = parseAddresses(temp);
	    if(adds!=null) {
	    	node.setAddresses(adds);
	    }

	    // When dropped is not 0 the count, page, filter, sort and query fields are not touched
	    // here, and only the location loop below adds to the page.
	    if(dropped==0) {
	    	String count = parseTagText(temp,"count");		//TODO: is it necessary to do all of these??
	    	String summary = parseTagText(temp,"summary");
	    	String searchInfo = parseTagText(temp,"searchInfo");
	    	String totalPages = parseTagText(temp,"totalPages");
	    	String pageSizeX = parseTagText(temp,"pageSize");
	    	String totalCount = parseTagText(temp,"totalCount");

	    	// When a tag's text comes back null the defaults are start 0, 1 page, page size 10 and
	    	// total 10; a present but non-numeric value makes parseInt throw out of this method.
	    	int start = count != null ? Integer.parseInt(count) : 0;
	    	int pages = totalPages != null ? Integer.parseInt(totalPages) : 1;
	    	// The pageSize value is what reaches setPageNumber.
	    	int pageNo = pageSizeX != null? Integer.parseInt(pageSizeX) : 10;
	    	int tcount = totalCount != null? Integer.parseInt(totalCount): 10;
	    	
	    	// reset receives the number of location elements, the parsed start, the caller's
	    	// corLen and the page count.
	    	node.reset(props.getLength(),start,corLen,pages);
	    	node.setResultCount(tcount);
	    	node.setPageNumber(pageNo);
			parseSortOptions(temp,sortOptions);
	    	node.setFilters(parseSearchParams(temp));
	    	node.setSortOrder(summary);
	    	node.setQuery(searchInfo);
	    }

	    for(int i=0;i<props.getLength();i++) {
	    	NodeList props2 = props.item(i).getChildNodes();
	    	NamedNodeMap nmnode = props.item(i).getAttributes();
	    	ResultPage rnode = parseListing(props2);
    		Node authNode = nmnode!=null?nmnode.getNamedItem("authenticate"):null;
    		if(authNode!=null) {
    			boolean authenticate = Boolean.parseBoolean(authNode.getNodeValue());
    			rnode.setLoaded(authenticate);
    		}
	    	// a location with several properties stays a result page, a single one is added as its listing
	    	if(rnode.countChildren()>1)
	    		node.appendChild(rnode);
	    	else {
	    		// Any location with at most one child takes this branch and must hold exactly one
	    		// Listing; that listing takes the page's data through copyFrom and is appended in
	    		// place of the page.
	    		Listing listing = (Listing)rnode.getChild(0);
	    		listing.copyFrom(rnode);
	    		node.appendChild(listing);
	    	}
	    }
	}
	
	/**
	 * Parses only the first brandingInfo element; returns null for a null document or one without
	 * that element.
	 */
	protected BrandTheme parseBrandingDocument(Document temp) {
		NodeList branding = temp!=null?temp.getElementsByTagName("brandingInfo"):null;
		if(branding!=null && branding.getLength()>0) {
			Node brand = branding.item(0);
			BrandTheme btheme = parseBranding(brand);
			if(btheme!=null)
				return btheme;
		}
		return null;
	}
	/**
	 * Builds a SearchPage with one Listing per property element anywhere in the tree, nested ones
	 * included, each starting from an empty listing URL. The element count is passed to reset both
	 * as the count and as the start, with 0 for the third argument; a missing totalPages means 1
	 * page.
	 */
	protected SearchPage parseResults(Document temp) {
		NodeList props = temp.getElementsByTagName("property");
	    SearchPage node = new SearchPage();
	    int size = props.getLength();
	    String totalPages = parseTagText(temp,"totalPages");
	    int pages = totalPages != null ? Integer.parseInt(totalPages) : 1;
	    node.reset(props.getLength(),size,0,pages);
	    
		for(int i=0;i<props.getLength();i++) {
	    	Node props2 = props.item(i);
	    	Listing rnode = parseProperty(props2,"");
	    	node.appendChild(rnode);
	    }
	    return node;
	}
	
	/**
	 * Builds an OptionCatalog with one SelectOption per refineOptions element. Its type, label and
	 * name attributes are required, and the constructor's last flag is true only for type
	 * "COUNTRY". Each child's first child node is the display text and its second the value, taken
	 * by position and added through addOption in document order.
	 */
	protected OptionCatalog parseRefineOptions(Document temp) {
		if(temp==null)
			return null;
		OptionCatalog catalog = new OptionCatalog();
	    NodeList opts = temp.getElementsByTagName("refineOptions");
	    for(int i=0;i<opts.getLength();i++) {
	    	NodeList options = opts.item(i).getChildNodes();
	    	NamedNodeMap nodes = opts.item(i).getAttributes();
	    	String type = nodes.getNamedItem("type").getNodeValue();
	    	String title = nodes.getNamedItem("label").getNodeValue();
	    	String code = nodes.getNamedItem("name").getNodeValue();
	    	SelectOption nselect;
	    	if(type.equals("COUNTRY"))
	    		nselect = new SelectOption(title,type,code,true);
	    	else
	    		nselect = new SelectOption(title,type,code,false);
	    	for(int j=0;j<options.getLength();j++) {
	    		NodeList optionAtt = options.item(j).getChildNodes();
	    		NamedNodeMap attributes = options.item(j).getAttributes();
	    		if(attributes!=null) {
	    			Node selected = attributes.getNamedItem("selected");
	    			// A child whose selected attribute reads true sets the description and its
	    			// index j among all child nodes; when several are selected, the last one wins.
	    			if(selected!=null && Boolean.parseBoolean(selected.getNodeValue())) {
	    				nselect.description = text(optionAtt.item(0));
	    				nselect.position = j;
	    			}
	    		}
	    		String display = text(optionAtt.item(0));
	    		String value = text(optionAtt.item(1));
	    		nselect.addOption(display,value);
	    	}
	    	// Called after all of this element's options have been added and before the
	    	// SelectOption joins the catalog.
	    	nselect.clear();
    		catalog.addItem(nselect);
    	}
	    return catalog;
	}
}
