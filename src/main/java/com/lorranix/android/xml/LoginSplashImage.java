/*
 * Image with type code 13, sized to the full screen height and width read from ProjectUtil at
 * construction time.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Element;

public class LoginSplashImage extends Image implements CacheEnable{
    private static final long serialVersionUID = 7904743945872889632L;
    public static final int LOGIN_SPLASH_TYPE =13;
    
    
    public LoginSplashImage(){
        super(LOGIN_SPLASH_TYPE);
        setImageHeight(ProjectUtil.screenHeight);
        setImageWidth(ProjectUtil.screenWidth);
    }
    
    

   
    /**
     * Trims the URL the same way Image.setImageURL does; null stays null.
     */
    @Override
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL!=null?imageURL.trim():null;
    }
}
