/*
 * Holds a list of menu items read inline from XML, where an item may nest its own Menu.
 * getMenuItemsBySegment walks that tree recursively and flattens the matching leaf items into one
 * list.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Menu implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public static final int MENU_TYPE_PLAIN =0;
    public static final int MENU_TYPE_GROUP =1;
    /**
     * Segment codes, matched by substring against each item's segment attribute.
     */
    public static final String GRID_SEGMENT="1";
    public static final String FLYOUT_SEGMENT="2";
    
    @ElementList(inline=true,name="menuItem")
    protected List<MenuItem> menuItems;
    
    /**
     * Neither this flag nor menuType is annotated, so XML parsing leaves their defaults and only
     * the setters change them.
     */
    private boolean reorganizeDone=false;
    
    protected int menuType=MENU_TYPE_PLAIN; 

    public Menu() {
        super();
    }
    
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }
    /**
     * An item with a submenu is never added itself; only its matching descendants are. A leaf
     * matches when its segment contains the code, so a segment of "12" matches both GRID_SEGMENT
     * and FLYOUT_SEGMENT. Returns null when this menu has no items, but an empty list when items
     * exist and none match.
     */
    public List<MenuItem> getMenuItemsBySegment(String segmentCode){
        List<MenuItem> menuItemList = null;
        if(menuItems != null && menuItems.size()>0){
            menuItemList = new ArrayList<MenuItem>(); // List to hold Items for given segment
            for (Iterator<MenuItem> iterator = menuItems.iterator(); iterator.hasNext();) {
                MenuItem menuItem = (MenuItem) iterator.next();
                if(menuItem.getMenu()!= null){
                    List<MenuItem> submenuitems = menuItem.getMenu().getMenuItemsBySegment(segmentCode);
                    // A nested menu with no items returns null, and that result is skipped here.
                    if(submenuitems!= null){
                        menuItemList.addAll(submenuitems);
                    }
                }else{
                    String segmentStr = menuItem.getSegment();
                    if(segmentStr!= null && segmentStr.contains(segmentCode)){
                            menuItemList.add(menuItem);
                        
                    }
                }
            }
        }
            
        return menuItemList;
    }
    public int getMenuType() {
        return menuType;
    }

    public boolean isReorganizeDone() {
        return reorganizeDone;
    }

    public void setMenuItems(List<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }
    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public void setReorganizeDone(boolean reorganizeDone) {
        this.reorganizeDone = reorganizeDone;
    }
    
}
