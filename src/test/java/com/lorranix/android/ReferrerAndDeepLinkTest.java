/*
 * Covers how an install referrer and a listing link reach the app. installedFrom fakes the Play
 * Store's install referrer service in the package manager and binds a stub that answers with a
 * given referrer, so a first start links the user to the agent in it. Later INSTALL_REFERRER
 * broadcasts relink the user and store the decoded referrer. A VIEW link to a listing opens its
 * details only after the terms are accepted.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.lorranix.android.api.DataProvider;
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
        // Clears the static menu so a menu loaded by an earlier test is not reused.
        HomeActivity.currentMenu = null;
    }

    /** A new install from a link: the device's Play Store answers with that referrer, no guid known yet. */
    static void installedFrom(String referrer) {
        ProjectUtil.removeSharedPref(AppDriver.app(), "guid"); // a fresh process has none cached
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        // The package, its service and the intent filter for the bind action must all be present
        // so the bind request resolves to this component.
        shadowOf(AppDriver.app().getPackageManager()).installPackage(store);
        shadowOf(AppDriver.app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The stub is the binder handed back on bind; attachInterface lets queryLocalInterface
        // return it directly, so calls reach c without parceling.
        shadowOf(AppDriver.app()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            {
                attachInterface(this, IGetInstallReferrerService.class.getName());
            }

            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }

    @Test
    public void installReferrerWithAnAgentCodeLinksTheUserToThatAgent() {
        // installed from the agent's link: linked on the first start, under the agent's brand
        installedFrom("textcode=PATM");
        HomeActivity home = AppDriver.home();
        StubServer server = AppDriver.server;
        String guid = ProjectUtil.getGuid(home);
        // brandOf reports which brand the server linked the GUID to, and the theme name shows the
        // app took on that agent's brand.
        assertEquals("A1", server.brandOf(guid));
        assertEquals("Pat Morgan", DataProvider.getBrandTheme().getName());

        // what Google Play sends the installed package
        AppDriver.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(AppDriver.app().getPackageName()).putExtra("referrer", "textcode%3DLEEC"));
        // Waits on the server until the GUID is linked to the second agent's brand, and only then
        // checks the stored referrer.
        AppDriver.follow(home, a -> "A2".equals(server.brandOf(guid)));
        assertEquals("textcode=LEEC", ProjectUtil.getEncryptedPref(home, "REFERRER"));

        // a percent sign that starts no escape: the referrer is kept as it came
        AppDriver.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(AppDriver.app().getPackageName()).putExtra("referrer", "textcode=LEEC&off=50%"));
        // One idle runs the broadcast's handling; no server change is waited for here.
        AppDriver.idle();
        assertEquals("textcode=LEEC&off=50%", ProjectUtil.getEncryptedPref(home, "REFERRER"));
    }

    @Test
    public void deepLinkToAListingOpensItsDetailsAfterTheTerms() {
        AppDriver.pointAtServer();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.lorranix.android://open?type=LISTING_DETAILS&propertyid=P1003"));
        // The link intent starts the app directly, and on this fresh start the terms dialog comes
        // first.
        HomeActivity home = (HomeActivity) AppDriver.launch(link, a -> a instanceof HomeActivity);
        AppDriver.press(AppDriver.awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        // The details screen is recognised by the listing's text as well as its class, so details
        // for another listing would not end the wait.
        Activity detail = AppDriver.follow(home, a -> a instanceof ResultDetailNew
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("7 Maple Ct"));
        // The terms flag read from the details screen shows the link was followed after
        // acceptance.
        assertTrue(AppDriver.describe(detail), ProjectUtil.getSharedBoolean(detail, "terms"));
    }
}
