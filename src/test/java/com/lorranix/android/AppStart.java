/*
 * Runs one start of the app and prints where it lands. It points the app at the stub server and
 * launches until a HomeActivity appears. If the terms flag is not yet stored, it accepts the terms
 * dialog. It then waits, saves a screenshot and writes a text description to standard output.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.io.File;

import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app in Robolectric against the stub server from its launcher
 * activity, follows the screens it opens (GUID, registration, terms), and prints the screen it ends on
 * with a PNG screenshot under target/screenshots/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.pointAtServer();
        Activity screen = AppDriver.launch(null, a -> a instanceof HomeActivity);
        // Gives the terms dialog one second of real time to appear before checking for it.
        AppDriver.idleFor(1000);
        Dialog terms = ShadowDialog.getLatestDialog();
        // Presses the dialog only when it shows and terms are still unaccepted, so a run where the
        // flag is already stored goes straight on.
        if (terms != null && terms.isShowing() && !ProjectUtil.getSharedBoolean(screen, "terms")) {
            AppDriver.press(terms, DialogInterface.BUTTON_POSITIVE);
            screen = AppDriver.follow(screen, a -> ProjectUtil.getSharedBoolean(a, "terms"));
        }
        // Three more seconds let background loads finish before the screenshot is taken.
        AppDriver.idleFor(3000);
        File shot = AppDriver.screenshot(screen, "start");
        System.out.println("SCREEN: " + AppDriver.describe(screen));
        System.out.println("SCREENSHOT: " + shot.getAbsolutePath());
    }
}
