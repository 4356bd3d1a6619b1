/*
 * Maps the main menu document: optional interstitial and login splash images and a Menu tree.
 * Simple calls the splash images' no-argument constructors when it builds them, so their requested
 * sizes come from the screen dimensions in ProjectUtil at parse time.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class MainMenu implements Serializable {
    
    private static final long serialVersionUID = -6513649193731035664L;
    
    @Element(name="interstitialSplashImage",required=false)
    protected InterstitialSplashImage interstitialSplashImage;
    @Element(name="loginSplashImage",required=false)
    protected LoginSplashImage loginSplashImage;
    @Element(name="menu",required=false)
    protected Menu menu;
    
    /**
     * Not bound to XML, so it starts true for each new instance and changes only through
     * setVirgin. As a non-transient field it does survive Java serialization.
     */
    private boolean virgin = true;
    
    public MainMenu() {
        super();
    }

    public InterstitialSplashImage getInterstitialSplashImage() {
        return interstitialSplashImage;
    }

    public LoginSplashImage getLoginSplashImage() {
        return loginSplashImage;
    }

    public Menu getMenu() {
        return menu;
    }

    public boolean isVirgin() {
        return virgin;
    }

    public void setInterstitialSplashImage(
            InterstitialSplashImage interstitialSplashImage) {
        this.interstitialSplashImage = interstitialSplashImage;
    }

    public void setLoginSplashImage(LoginSplashImage loginSplashImage) {
        this.loginSplashImage = loginSplashImage;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setVirgin(boolean virgin) {
        this.virgin = virgin;
    }
}
