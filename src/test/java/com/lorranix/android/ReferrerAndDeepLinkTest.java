package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorranix.android.results.ResultDetailNew;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReferrerAndDeepLinkTest {

    @Before
    public void freshProcess() {
        HomeActivity.currentMenu = null;
    }

    @Test
    public void installReferrerWithAnAgentCodeLinksTheUserToThatAgent() {
        HomeActivity home = AppDriver.home();
        StubServer server = AppDriver.server;
        String guid = ProjectUtil.getGuid(home);

        // what Google Play sends the installed package
        AppDriver.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(AppDriver.app().getPackageName()).putExtra("referrer", "textcode%3DPATM"));
        AppDriver.follow(home, a -> "A1".equals(server.brandOf(guid)));
        assertEquals("textcode=PATM", ProjectUtil.getEncryptedPref(home, "REFERRER"));
    }

    @Test
    public void deepLinkToAListingOpensItsDetailsAfterTheTerms() {
        AppDriver.pointAtServer();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.lorranix.android://open?type=LISTING_DETAILS&propertyid=P1003"));
        HomeActivity home = (HomeActivity) AppDriver.launch(link, a -> a instanceof HomeActivity);
        AppDriver.press(AppDriver.awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        Activity detail = AppDriver.follow(home, a -> a instanceof ResultDetailNew
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("7 Maple Ct"));
        assertTrue(AppDriver.describe(detail), ProjectUtil.getSharedBoolean(detail, "terms"));
    }
}
