/*
 * Holds one user's notification subscription as read from XML by the Simple framework:
 * identifiers, the subscription's name, type and method, four on/off flags for frequency and
 * activity, a delivery value and a last-update stamp. The root is non-strict, so unknown elements
 * in the XML are skipped. Every element is optional, so a missing one leaves its field at the Java
 * default: null for strings and false for booleans. Getters and setters only read and assign
 * fields, with no checks between them, and the class can also be written with Java serialization.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NotificationSettings implements Serializable {

    /**
     * A fixed serial version keeps objects written by Java serialization readable after
     * recompiling, as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 5819487965050946347L;

    @Element(name = "userSnowflake", required = false)
    protected String userSnowflake;

    @Element(name = "applicationSnowflake", required = false)
    protected String applicationSnowflake;

    @Element(name = "userGuid", required = false)
    protected String userGuid;

    @Element(name = "notificationSubscriptionSnowflake", required = false)
    protected String notificationSubscriptionSnowflake;

    @Element(name = "subscribeForId", required = false)
    protected String subscribeForId;

    @Element(name = "subscriptionName", required = false)
    protected String subscriptionName;

    @Element(name = "notificationType", required = false)
    protected String notificationType;

    @Element(name = "notificationMethod", required = false)
    protected String notificationMethod;

    /**
     * The three frequency elements are named frequencyWeekly, frequencyDaily and frequencyInstant
     * in the XML, but the fields drop the prefix. The flags are independent, so any combination,
     * all false included, is kept as given.
     */
    @Element(name = "frequencyWeekly", required = false)
    protected boolean weekly;

    @Element(name = "frequencyDaily", required = false)
    protected boolean daily;

    @Element(name = "frequencyInstant", required = false)
    protected boolean instant;

    @Element(name = "active", required = false)
    protected boolean active;

    /**
     * Unlike the other strings, delivery starts as an empty string, so it stays empty rather than
     * null when the element is absent. setDelivery assigns whatever it is given, null included.
     */
    @Element(name = "delivery", required = false)
    protected String delivery = "";

    /**
     * Kept as raw text; no date parsing happens here.
     */
    @Element(name = "lastUpdate", required = false)
    protected String lastUpdate;

    public String getApplicationSnowflake()
    {
        return applicationSnowflake;
    }

    public String getDelivery()
    {
        return delivery;
    }

    public String getLastUpdate()
    {
        return lastUpdate;
    }

    public String getNotificationMethod()
    {
        return notificationMethod;
    }

    public String getNotificationSubscriptionSnowflake()
    {
        return notificationSubscriptionSnowflake;
    }

    public String getNotificationType()
    {
        return notificationType;
    }

    public String getSubscribeForId()
    {
        return subscribeForId;
    }

    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    public String getUserGuid()
    {
        return userGuid;
    }

    public String getUserSnowflake()
    {
        return userSnowflake;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isDaily()
    {
        return daily;
    }

    public boolean isInstant()
    {
        return instant;
    }

    public boolean isWeekly()
    {
        return weekly;
    }

    /**
     * Setters assign without validating, so values read from XML and values set in code are
     * treated alike.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setApplicationSnowflake(String applicationSnowflake)
    {
        this.applicationSnowflake = applicationSnowflake;
    }

    public void setDaily(boolean daily)
    {
        this.daily = daily;
    }

    public void setDelivery(String delivery)
    {
        this.delivery = delivery;
    }

    public void setInstant(boolean instant)
    {
        this.instant = instant;
    }

    public void setLastUpdate(String lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public void setNotificationMethod(String notificationMethod)
    {
        this.notificationMethod = notificationMethod;
    }

    public void setNotificationSubscriptionSnowflake(
            String notificationSubscriptionSnowflake)
    {
        this.notificationSubscriptionSnowflake = notificationSubscriptionSnowflake;
    }

    public void setNotificationType(String notificationType)
    {
        this.notificationType = notificationType;
    }

    public void setSubscribeForId(String subscribeForId)
    {
        this.subscribeForId = subscribeForId;
    }

    public void setSubscriptionName(String subscriptionName)
    {
        this.subscriptionName = subscriptionName;
    }

    public void setUserGuid(String userGuid)
    {
        this.userGuid = userGuid;
    }

    public void setUserSnowflake(String userSnowflake)
    {
        this.userSnowflake = userSnowflake;
    }

    public void setWeekly(boolean weekly)
    {
        this.weekly = weekly;
    }



}
