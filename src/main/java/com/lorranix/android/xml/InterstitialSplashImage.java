/*
 * Image with type code 12, requested at the full screen width and at the screen height less 65dp
 * converted to pixels.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

public class InterstitialSplashImage extends Image implements CacheEnable {
    public static final int INT_SPLASH_TYPE =12;
    
    private static final long serialVersionUID = -7960898678162209309L;

    public InterstitialSplashImage(){
        super(INT_SPLASH_TYPE);
        setImageHeight(ProjectUtil.screenHeight-ProjectUtil.dpToPx(65.0F));
        setImageWidth(ProjectUtil.screenWidth);
    }

}
