package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Maps a property detail element; strict = false lets the parser skip unknown elements instead of
 * failing, so the server can add fields without breaking older clients.
 */
@Root(strict = false)
public class PropertyDetail implements Serializable {
	private static final long serialVersionUID = 1201121744186287493L;
	/**
	 * Every field here is optional, so any getter may return null.
	 */
	@Element(name = "description", required = false)
	private Description description;
	@Element(name = "disclaimer", required = false)
	private Disclaimer disclaimer;
	/**
	 * Inline list: each featureCategory element sits directly under the root with no wrapper, and
	 * with required = false the field stays null, not empty, when none arrive.
	 */
	@ElementList(inline = true, name = "featureCategory", required = false)
	protected List<FeatureCategory> featureCategory;
	@Element(name = "images", required = false)
	private PropImagesPot imagesPot;
	/**
	 * Kept as the raw string from the XML; callers decide how to read it as a flag.
	 */
	@Element(name = "showWatermark", required = false)
	private String showWatermark;

	/**
	 * @return the description
	 */
	public Description getDescription() {
		return description;
	}

	/**
	 * @return the disclaimer
	 */
	public Disclaimer getDisclaimer() {
		return disclaimer;
	}

	/**
	 * @return the featureCategory
	 */
	public List<FeatureCategory> getFeatureCategory() {
		return featureCategory;
	}

	/**
	 * @return the imagesPot
	 */
	public PropImagesPot getImagesPot() {
		return imagesPot;
	}

	/**
	 * @return the showWatermark
	 */
	public String getShowWatermark() {
		return showWatermark;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(Description description) {
		this.description = description;
	}

	/**
	 * @param disclaimer
	 *            the disclaimer to set
	 */
	public void setDisclaimer(Disclaimer disclaimer) {
		this.disclaimer = disclaimer;
	}

	/**
	 * @param featureCategory
	 *            the featureCategory to set
	 */
	public void setFeatureCategory(List<FeatureCategory> featureCategory) {
		this.featureCategory = featureCategory;
	}

	/**
	 * @param imagesPot
	 *            the imagesPot to set
	 */
	public void setImagesPot(PropImagesPot imagesPot) {
		this.imagesPot = imagesPot;
	}

	/**
	 * @param showWatermark
	 *            the showWatermark to set
	 */
	public void setShowWatermark(String showWatermark) {
		this.showWatermark = showWatermark;
	}

}
