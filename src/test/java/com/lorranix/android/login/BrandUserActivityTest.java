/*
 * Opens Connect to My Agent from the third page of Home's menu and submits the agent code three
 * ways: empty, unknown and known. An empty code is refused on the field, and an unknown one gets
 * the server's message and leaves the device's guid unbranded. A known code links the guid to
 * agent A1 on the server, after which a new Home starts under that agent's theme.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.LoginActivityTest.submit;
import static com.lorranix.android.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Connect to My Agent" (REBRAND): the user types the agent's code and the app is rebranded. */
@RunWith(RobolectricTestRunner.class)
public class BrandUserActivityTest {

    @Test
    public void aValidCodeRebrandsAnEmptyOrUnknownOneShowsItsMessage() {
        HomeActivity home = AppDriver.home();
        String guid = ProjectUtil.getGuid(home);
        ((ViewPager) home.findViewById(R.id.viewflow)).setCurrentItem(2);
        AppDriver.idle();
        AppDriver.tapMenuItem(home, "Connect to My Agent");
        BrandUserActivity brand = (BrandUserActivity) AppDriver.follow(home, a -> a instanceof BrandUserActivity);
        EditText code = brand.findViewById(R.id.textCode);
        ViewGroup form = (ViewGroup) code.getParent();
        // The OK button is found by position rather than by id: it is the first child of the view
        // right after the code field in the same parent, so reordering that layout breaks this
        // lookup.
        View ok = ((ViewGroup) form.getChildAt(form.indexOfChild(code) + 1)).getChildAt(0);

        ok.performClick();
        assertEquals(brand.getString(R.string.agent_code_needed), String.valueOf(code.getError()));

        type(brand, R.id.textCode, "NOPE");
        assertEquals("The agent code \"NOPE\" is not valid.", submit(brand, ok));
        assertNull(AppDriver.server.brandOf(guid));

        type(brand, R.id.textCode, "patm");
        assertEquals("You are now connected to Pat Morgan.", submit(brand, ok));
        assertEquals("A1", AppDriver.server.brandOf(guid));
        // the app restarts and comes back under the agent's brand
        AppDriver.follow(brand, a -> a instanceof HomeActivity && a != home);
        // The brand name is read from DataProvider, so the new brand must already be loaded when
        // the restarted Home is found.
        assertEquals("Pat Morgan", DataProvider.getBrandTheme().getName());
    }
}
