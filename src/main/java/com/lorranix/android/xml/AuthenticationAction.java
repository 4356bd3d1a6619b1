package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class AuthenticationAction  implements Serializable{

	private static final long serialVersionUID = 1L;	
	@Attribute(name="template", required = false)
	protected String template;
	/**
	 * Boolean attributes default to false when absent.
	 */
	@Attribute(name="professional", required = false)
	protected boolean professional;
	@Attribute(name="authenticated", required = false)
	protected boolean authenticated;
	@Attribute(name="userType", required = false)
	protected String userType;
	@Element(name = "type", required = false)
	protected String type;
	/**
	 * Unlike the other fields this inline list is required, so parsing fails when no "action"
	 * element is present.
	 */
	@ElementList(inline=true, name="action")
	protected List<Action> actionList;
	/**
	 * @return the actionList
	 */
	public List<Action> getActionList() {
		return actionList;
	}
	
	
	/**
	 * @return the template
	 */
	public String getTemplate() {
		return template;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @return the userType
	 */
	public String getUserType() {
		return userType;
	}
	
	/**
	 * @return the authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	/**
	 * @return the professional
	 */
	public boolean isProfessional() {
		return professional;
	}
	/**
	 * @param actionList the actionList to set
	 */
	public void setActionList(List<Action> actionList) {
		this.actionList = actionList;
	}
	
	/**
	 * @param authenticated the authenticated to set
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	/**
	 * @param professional the professional to set
	 */
	public void setProfessional(boolean professional) {
		this.professional = professional;
	}
	/**
	 * @param template the template to set
	 */
	public void setTemplate(String template) {
		this.template = template;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @param userType the userType to set
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}
}
