package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Mapped by Simple XML; strict=false lets unknown child elements in the response be skipped
 * instead of failing the parse.
 */
@Root(strict=false)
public class Action  implements Serializable {

	private static final long serialVersionUID = 1L;
	@Element(name = "type", required = false)
	protected String type;
	@Element(name = "help", required = false)
	protected String helptext;
	@Element(name = "URL", required = false)
	protected String url;
	@Element(name = "passwordRegx", required = false)
	protected String passwordRegx;
	/**
	 * Defaults to an empty string so callers get "" rather than null when the element is absent,
	 * unless the parser or a setter sets it to null.
	 */
	@Element(name = "parameters", required = false)
	protected String parameters = "";
	
	/**
	 * @return the helptext
	 */
	public String getHelptext() {
		return helptext;
	}
	/**
	 * @return the parameters
	 */
	public String getParameters() {
		return parameters;
	}
	/**
	 * @return the passwordRegx
	 */
	public String getPasswordRegx() {
		return passwordRegx;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param helptext the helptext to set
	 */
	public void setHelptext(String helptext) {
		this.helptext = helptext;
	}
	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}
	/**
	 * @param passwordRegx the passwordRegx to set
	 */
	public void setPasswordRegx(String passwordRegx) {
		this.passwordRegx = passwordRegx;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
