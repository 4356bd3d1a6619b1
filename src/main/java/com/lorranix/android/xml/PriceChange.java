/*
 * Maps one price change record from XML via Simple into five optional text fields: date,
 * direction, current and previous price, and percent change. Absent elements leave fields null,
 * and accessors only return or assign.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Price change details
 */
@Root(strict = false)
public class PriceChange implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "changeDate", required = false)
	private String changeDate;

	/**
	 * Direction, prices and percent are stored as received strings. Nothing here converts them to
	 * numbers or checks that the direction or percent agrees with the two prices.
	 */
	@Element(name = "changeDirection", required = false)
	private String changeDirection;

	@Element(name = "currentPrice", required = false)
	private String currentPrice;

	@Element(name = "percentChange", required = false)
	private String percentChange;

	@Element(name = "previousPrice", required = false)
	private String previousPrice;

	public String getChangeDate() {
		return changeDate;
	}

	public String getChangeDirection() {
		return changeDirection;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public String getPercentChange() {
		return percentChange;
	}

	public String getPreviousPrice() {
		return previousPrice;
	}

	public void setChangeDate(String changeDate) {
		this.changeDate = changeDate;
	}

	public void setChangeDirection(String changeDirection) {
		this.changeDirection = changeDirection;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public void setPercentChange(String percentChange) {
		this.percentChange = percentChange;
	}

	public void setPreviousPrice(String previousPrice) {
		this.previousPrice = previousPrice;
	}

}
