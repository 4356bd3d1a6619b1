package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One saved property entry; unknown elements are ignored and every field may be null.
 */
@Root(strict = false)
public class SavedProperty implements Serializable {
	private static final long serialVersionUID = -2650509330895527795L;
	@Element(name = "applicationType", required = false)
	protected String applicationType;
	/**
	 * featured and rating are kept as raw strings from the XML; callers parse them as needed.
	 */
	@Element(name = "featured", required = false)
	protected String featured;
	@Element(name = "rating", required = false)
	protected String rating;
	@Element(name = "name", required = false)
	protected String name;
	/**
	 * Parsed as SavedPropThumbImage, so each saved thumbnail is sized to 80 dp when its URL is
	 * set.
	 */
	@Element(name = "image", required = false)
	protected SavedPropThumbImage image;
	@Element(name = "notificationSettings", required = false)
	protected NotificationSettings notificationSettings;
	/**
	 * Full property element nested in the saved entry; null when the server omits it.
	 */
	@Element(name = "property", required = false)
	protected Property prop;

	/**
	 * @return the applicationType
	 */
	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * @return the featured
	 */
	public String getFeatured() {
		return featured;
	}

	/**
	 * @return the image
	 */
	public SavedPropThumbImage getImage() {
		return image;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the notificationSettings
	 */
	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * @return the prop
	 */
	public Property getProp() {
		return prop;
	}

	/**
	 * @return the rating
	 */
	public String getRating() {
		return rating;
	}

	/**
	 * @param applicationType
	 *            the applicationType to set
	 */
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * @param featured
	 *            the featured to set
	 */
	public void setFeatured(String featured) {
		this.featured = featured;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(SavedPropThumbImage image) {
		this.image = image;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param notificationSettings
	 *            the notificationSettings to set
	 */
	public void setNotificationSettings(
			NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	/**
	 * @param prop
	 *            the prop to set
	 */
	public void setProp(Property prop) {
		this.prop = prop;
	}

	/**
	 * @param rating
	 *            the rating to set
	 */
	public void setRating(String rating) {
		this.rating = rating;
	}

}
