/*
 * Maps one open-house schedule entry from XML via Simple into five optional text fields, which
 * stay null when their element is absent; accessors only read and assign.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 
 * Property Sub classes OpenHouseSchedules
 */
@Root(strict = false)
public class OpenHouseSchedules implements Serializable {

	/**
	 * Fixed serial version, so recompiling does not change the Java serialization identity.
	 */
	private static final long serialVersionUID = 1L;
	
	@Element(name = "display", required = false)
	private String display;
	
	
	/**
	 * Start and end times are kept as the raw strings received; nothing here parses them or checks
	 * that the end follows the start.
	 */
	@Element(name = "startTime", required = false)
	private String startTime;

	
	@Element(name = "endTime", required = false)
	private String endTime;

	
	@Element(name = "type", required = false)
	private String type;

	
	@Element(name = "remarks", required = false)
	private String remarks;

	public String getDisplay() {
		return display;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getType() {
		return type;
	}

	public void setDisplay(String display) {
		this.display = display;
	}


	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setType(String type) {
		this.type = type;
	}

}
