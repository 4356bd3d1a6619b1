/*
 * Carries the fields for sending an e-mail or filling a lead form, each bound from an optional XML
 * child. A getter returns null when its element is missing, and the body is the only field that
 * can change after parsing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An e-mail to send or a contact form to fill, as in
 * {@code <email><to/><subject/><body/><name/><phone/><replyTo/><trackingParams/></email>}.
 * name, phone and replyTo are the sender's details; trackingParams is a raw "k=v&..." string sent
 * back with the lead.
 */
@Root(strict = false)
public class Email implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "to", required = false)
	private String to;
	@Element(name = "subject", required = false)
	private String subject;
	@Element(name = "body", required = false)
	private String body;
	@Element(name = "name", required = false)
	private String name;
	@Element(name = "phone", required = false)
	private String phone;
	@Element(name = "replyTo", required = false)
	private String replyTo;
	@Element(name = "trackingParams", required = false)
	private String trackingParams;

	/**
	 * @return the recipient as an array, the form Intent.EXTRA_EMAIL takes; null when absent
	 */
	public String[] getTo() {
		return to != null ? new String[] { to } : null;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getTrackingParams() {
		return trackingParams;
	}

	/**
	 * This is the only setter, so callers can replace the body while every other field stays as it
	 * was parsed.
	 */
	public void setBody(String body) {
		this.body = body;
	}
}
