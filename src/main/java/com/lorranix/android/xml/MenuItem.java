/*
 * Maps one menu item element: optional text elements and images, an optional nested Menu, a
 * segment attribute and an authenticate flag. Menu.getMenuItemsBySegment recurses through the
 * nested menu and matches codes against the segment string.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class MenuItem implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * data=false tells Simple to write these values as plain text rather than CDATA.
     */
    @Element(name="type", data=false, required=false)
    protected String menuType;
    @Element(name="dataType", data=false, required=false)
    protected String dataType;
    /**
     * The XML element icon fills this MenuImage field named image, while the element image fills
     * the IconImage field named icon. The getters and setters follow the field names, not the
     * element names.
     */
    @Element(name="icon", data=false, required=false)
    protected MenuImage image;
    @Element(name="image", data=false, required=false)
    protected IconImage icon;
    /**
     * When present, Menu.getMenuItemsBySegment treats this item as a group and returns only the
     * matching items beneath it, never the item itself.
     */
    @Element(name="menu", data=false, required=false)
    protected Menu menu;
    @Element(name="menuId", data=false, required=false)
    protected String menuId;
    @Element(name="name", data=false, required=false)
    protected String name;
    @Element(name="parameters", data=false, required=false)
    protected String parameters;    
    @Element(name="refineSettings", data=false, required=false)
    protected RefineSettings refineSettings;
    @Element(name="shortName", data=false, required=false)
    protected String shortName;    
    @Element(name="webView", data=false, required=false)
    protected String webView;
    /**
     * Compared with String.contains, so any text that holds a code matches it; null never matches.
     */
    @Attribute(name="segment", required=false)
    protected String segment;
    /**
     * Primitive, so an absent attribute leaves it false.
     */
    @Attribute(name="authenticate", required=false)
    protected boolean authenticate;

    /**
     * Returns the same field as getMenuType.
     */
    public String geMenutType() {
        return menuType;
    }

    public String getDataType() {
        return dataType;
    }

    public IconImage getIcon() {
        return icon;
    }

    public MenuImage getImage() {
        return image;
    }

    public Menu getMenu() {
        return menu;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getMenuType() {
        return menuType;
    }

    public String getName() {
        return name;
    }

    public String getParameters() {
        return parameters;
    }
    public RefineSettings getRefineSettings() {
        return refineSettings;
    }

    public String getSegment() {
        return segment;
    }

    public String getShortName() {
        return shortName;
    }

    public String getWebView() {
        return webView;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setIcon(IconImage icon) {
        this.icon = icon;
    }

    public void setImage(MenuImage image) {
        this.image = image;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }
    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void setRefineSettings(RefineSettings refineSettings) {
        this.refineSettings = refineSettings;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setWebView(String webView) {
        this.webView = webView;
    }

}
