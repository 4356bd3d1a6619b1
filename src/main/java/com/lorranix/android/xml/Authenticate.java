/*
 * Holds an authentication response that Simple XML fills in: an optional authenticated flag, plus
 * inline AuthenticationAction entries that each carry their own action list. With strict=false,
 * unknown elements do not fail the parse.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Authenticate implements Serializable {

	private static final long serialVersionUID = 3905699901186731398L;
	
	/**
	 * When the attribute is missing, the flag stays false.
	 */
	@Attribute(name="authenticated", required=false)
	protected boolean authenticated;
	/**
	 * Entries sit straight under the root with no wrapper element. When none appear, the list
	 * stays null, so callers must check it before iterating.
	 */
	@ElementList(entry="AuthenticationAction",inline=true,required=false, name="AuthenticationAction")
	protected List<AuthenticationAction> authenticationActionList;
	/**
	 * @return the authenticationActionList
	 */
	public List<AuthenticationAction> getAuthenticationActionList() {
		return authenticationActionList;
	}
	
	/**
	 * @return the authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}
	/**
	 * @param authenticated the authenticated to set
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * @param authenticationActionList the authenticationActionList to set
	 */
	public void setAuthenticationActionList(
			List<AuthenticationAction> authenticationActionList) {
		this.authenticationActionList = authenticationActionList;
	}
}
