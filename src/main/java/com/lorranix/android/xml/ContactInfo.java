package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Tolerates unknown elements because strict is false.
 */
@Root(strict = false)
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "companyName", required = false, data = false)
	protected String companyName;
	@Element(name = "email", required = false, data = false)
	protected String email;
	/**
	 * Bound as the "image" element through the annotated getter and setter, not by field name.
	 */
	protected AgentPhoto agentPhoto;
	@Element(name = "leadFormType", required = false, data = false)
	protected String leadFormType;
	@Element(name = "message", required = false, data = false)
	protected String message;
	@Element(name = "name", required = false, data = false)
	protected String name;
	@Element(name = "phone", required = false, data = false)
	protected String phone;

	/**
	 * Gets the value of the agentPhoto property.
	 * 
	 * @return possible object is {@link AgentPhoto }
	 * 
	 */
	@Element(name = "image", required = false, data = false)
	public AgentPhoto getAgentPhoto() {
		return agentPhoto;
	}

	/**
	 * Gets the value of the companyName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Gets the value of the email property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Gets the value of the leadFormType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLeadFormType() {
		return leadFormType;
	}

	/**
	 * Gets the value of the message property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the phone property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Sets the value of the agentPhoto property.
	 * 
	 * @param value
	 *            allowed object is {@link AgentPhoto }
	 * 
	 */
	@Element(name = "image", required = false, data = false)
	public void setAgentPhoto(AgentPhoto value) {
		this.agentPhoto = value;
	}

	/**
	 * Sets the value of the companyName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCompanyName(String value) {
		this.companyName = value;
	}

	/**
	 * Sets the value of the email property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEmail(String value) {
		this.email = value;
	}

	/**
	 * Sets the value of the image property.
	 * 
	 * @param value
	 *            allowed object is {@link AgentPhoto }
	 * 
	 */
	public void setImage(AgentPhoto value) {
		// Alias of setAgentPhoto; both write the same field.
		this.agentPhoto = value;
	}

	/**
	 * Sets the value of the leadFormType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLeadFormType(String value) {
		this.leadFormType = value;
	}

	/**
	 * Sets the value of the message property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMessage(String value) {
		this.message = value;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Sets the value of the phone property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPhone(String value) {
		this.phone = value;
	}
}
