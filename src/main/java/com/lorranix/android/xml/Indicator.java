/*
 * Maps one indicator element: a required type attribute plus optional messages, a price change and
 * a list of open-house schedules. Optional parts that are absent stay null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Indicator implements Serializable {
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Required, so Simple fails to build an Indicator when the type attribute is missing.
     */
    @Attribute(name="type")
    private final String type;  
    
    @Element(name="longMessage",required=false)
    private String longMessage;
    
    @Element(name="message",required=false)
    private String message;
    
    @Element(name="priceChange",required=false)
    private PriceChange pchange;
    
    /**
     * Read from an openHouses wrapper element that holds openHouse entries.
     */
    @ElementList(name="openHouses",entry="openHouse", required=false)
    private List<OpenHouseSchedules> schedules;
    
    /**
     * The parameter annotation matches the field's, so Simple passes the attribute value into the
     * constructor. This lets type stay final with no setter.
     */
    public Indicator(@Attribute(name="type")String type){
        this.type =type;
    }
    public String getLongMessage() {
        return longMessage;
    }

    public String getMessage() {
        return message;
    }

    public PriceChange getPchange() {
        return pchange;
    }
    public List<OpenHouseSchedules> getSchedules() {
        return schedules;
    }
    public String getType() {
        return type;
    }
    public void setLongMessage(String longMessage) {
        this.longMessage = longMessage;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setPchange(PriceChange pchange) {
        this.pchange = pchange;
    }
    public void setSchedules(List<OpenHouseSchedules> schedules) {
        this.schedules = schedules;
    }   
}
