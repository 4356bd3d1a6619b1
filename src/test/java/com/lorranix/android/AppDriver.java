/*
 * Static helpers shared by the Robolectric tests, all running on the main thread. pointAtServer
 * and startProviders prepare the process, and launch and home start the app. follow, awaitStarted,
 * awaitDialog and idleFor poll the paused main looper every 25 ms up to a wall-clock deadline, so
 * replies from background threads can post back. start and activityClass turn the intents the app
 * fires into built, resumed activities. texts, describe and screenshot read back the screen for
 * assertions and failure messages.
 */
package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Drives the app as a user and the host would: starts the back-end stand-in on 127.0.0.1, points the
 * app's server prefs at it (the setting DevHackActivity writes), starts activities the app asks for
 * through the manifest, and runs the main looper while the app's background threads answer.
 */
public final class AppDriver {

    /**
     * Shared by every test in the JVM. It is null until pointAtServer first runs, and tests read
     * its URLs directly.
     */
    public static StubServer server;

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server (once per test JVM) and points the app at it. */
    public static StubServer pointAtServer() {
        // The server outlives each test, but the prefs and permissions below are set on every call
        // because each test gets a new application.
        if (server == null) {
            ShadowLog.stream = System.out;
            // Once started, its URLs are always read back from the server rather than built here.
            server = StubServer.start(0);
        }
        // the user agent a device's runtime sets, which the app's client sends
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        // Both prefs are written before any launch, so the first screen already reads the stub
        // server's addresses.
        ProjectUtil.putSharedString(app(), "base_url", server.baseUrl());
        ProjectUtil.putSharedString(app(), "api_base_url", server.apiBaseUrl());
        // Granted up front, so no permission request interrupts the flow being driven.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE);
        return server;
    }

    /**
     * Holds the Application whose providers were created. It is compared by identity, so a new
     * test's application gets its own providers while repeat calls within one test return at once.
     */
    private static Application providersStarted;

    /** Creates the manifest's content providers, as a device does when it starts the app's process. */
    @SuppressWarnings("unchecked")
    static void startProviders() {
        if (providersStarted == app()) {
            return;
        }
        providersStarted = app();
        try {
            // Without GET_PROVIDERS, info.providers would not be filled in.
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                // Each provider is created with its manifest ProviderInfo, so it carries the
                // authority the manifest gives it.
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            // Any failure, such as a provider class that will not load, fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher activity and follows the screens the app opens until one matches. */
    public static Activity launch(Intent intent, Predicate<Activity> until) {
        // Providers exist before setup() runs the launcher's lifecycle.
        startProviders();
        // A caller's intent keeps its action and extras but is always redirected to AppLauncher. A
        // null intent becomes a plain ACTION_MAIN.
        Intent start = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        start.setClass(app(), AppLauncher.class);
        // setup() runs create, start, postCreate, resume and visible in one step.
        Activity first = Robolectric.buildActivity(AppLauncher.class, start).setup().get();
        return follow(first, until);
    }

    /**
     * A first start as a user goes through it: registration, terms accepted, the home screen that
     * home_template names, with the server's menu shown.
     */
    public static HomeActivity home() {
        pointAtServer();
        // The screens the app opens in between are started by follow until a HomeActivity is
        // current.
        HomeActivity home = (HomeActivity) launch(null, a -> a instanceof HomeActivity);
        Dialog terms = awaitDialog();
        press(terms, android.content.DialogInterface.BUTTON_POSITIVE);
        // Waits until the app has stored the terms flag, not just until the dialog has closed.
        follow(home, a -> ProjectUtil.getSharedBoolean(a, "terms"));
        return home;
    }

    /** Taps the home screen's menu item of that name (a view tagged with its MenuItem). */
    public static void tapMenuItem(Activity home, String name) {
        // Searches from the decor view, so items anywhere in the window are found.
        View item = findTagged(home.getWindow().getDecorView(), name);
        if (item == null) {
            throw new AssertionError("no menu item " + name + " on " + describe(home));
        }
        item.performClick();
        // The click may post work or start screens, so idle runs what is due before returning.
        idle();
    }

    /**
     * Depth-first, returning the first view whose MenuItem tag has exactly that name, or null when
     * there is none.
     */
    private static View findTagged(View view, String name) {
        if (view.getTag() instanceof MenuItem && name.equals(((MenuItem) view.getTag()).getName())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The host reports a GPS fix at that place (the way the device gives it to the app). */
    public static void hostLocation(double latitude, double longitude) {
        android.location.LocationManager lm = (android.location.LocationManager) app()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Enabled first, so the GPS provider reports as on when the app checks it.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    /** Runs the looper, starting each activity the app starts, until the current one matches. */
    public static Activity follow(Activity current, Predicate<Activity> until) {
        // Ninety seconds of wall time, because background threads answer in real time while the
        // looper stays paused.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // Each started intent is taken once. Starting it may change the current activity, so
            // the loop checks again before testing the predicate.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                Activity started = start(next);
                // Intents for other apps give null and are dropped, leaving current unchanged.
                if (started != null) {
                    current = started;
                }
                // continue skips the sleep, so a chain of started screens is followed without
                // delay.
                continue;
            }
            // Tested only when no intent is pending, so the predicate never sees a screen the app
            // has already moved away from.
            if (until.test(current)) {
                return current;
            }
            // A short pause gives background threads time to post before the next idle.
            sleep(25);
        }
        throw new AssertionError("timed out on " + current.getClass().getSimpleName() + ": " + describe(current));
    }

    /** Runs the looper until the app starts an activity (of any app) and returns that intent, unstarted. */
    public static Intent awaitStarted() {
        // Waits sixty seconds. Unlike follow, the intent is returned unstarted, so tests can
        // inspect intents aimed at other apps.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(25);
        }
        throw new AssertionError("no activity was started");
    }

    /** Starts the activity an intent names or resolves to through the manifest; null for other apps. */
    public static Activity start(Intent intent) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            return null;
        }
        // Created but not yet started, so slides are ended before onStart or onResume can schedule
        // one.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        endSlidesAtOnce(controller.get().getWindow().getDecorView());
        // topActivityResumed(true) marks it as the focused top activity after resume.
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * The host's clock stands still while the looper runs, so a gallery's slide (a slideshow's move)
     * would scroll for ever: its slides end at once, before any of the screen's timers can start one.
     */
    private static void endSlidesAtOnce(View view) {
        if (view instanceof Gallery) {
            ((Gallery) view).setAnimationDuration(0);
        } else if (view instanceof ViewGroup) {
            // Recurses through every group, so galleries nested inside layouts are reached.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endSlidesAtOnce(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) {
        // An explicit component wins. Otherwise the manifest resolves the intent, and only
        // activities of this package count.
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            // A match in another package gives null, so start leaves that intent unstarted.
            if (info != null && info.activityInfo != null
                    && app().getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void idle() {
        // Runs every task now due on the paused main looper, and delayed tasks wait until the
        // looper clock moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Measures wall time, not looper time. It only gives background threads time to post their
        // results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(25);
        }
        // A last idle runs anything posted during the final sleep.
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the calling loop still runs until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until a dialog shows, returns it. */
    public static Dialog awaitDialog() {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // Looks only at the latest dialog, so an older dialog still showing is missed once a
            // newer one exists.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog can still be the latest one, so isShowing keeps the wait going
            // until a new dialog shows.
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            sleep(25);
        }
        throw new AssertionError("no dialog showed");
    }

    /** Presses a button of the showing alert dialog (DialogInterface.BUTTON_POSITIVE etc.). */
    public static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The dialog must be an AlertDialog or the cast fails. idle then runs what the click
        // posted, such as a new screen or dialog.
        idle();
    }

    /** The texts a view tree shows, in order, with adapter rows of lists and grids. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible and gone views are skipped along with all their children, and so is a null row
        // from an adapter.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A menu item is written as its name in brackets, so a tag named Search gives "[Search]",
        // before any text it shows.
        if (view.getTag() instanceof MenuItem) {
            out.add("[" + ((MenuItem) view.getTag()).getName() + "]");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only texts are dropped and the rest trimmed, so "  Price " gives "Price".
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
        // Rows are read from the adapter only when the list has no child views yet, as before its
        // first layout, so no row is counted twice.
        if (view instanceof AdapterView && ((ViewGroup) view).getChildCount() == 0) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Passing no recycled view makes the adapter build each row fresh for reading.
                collect(adapter.getView(i, null, (ViewGroup) view), out);
            }
        }
    }

    /**
     * Gives the class name, the quoted title and the visible texts, and is used in failure
     * messages.
     */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" "
                + texts(activity.getWindow().getDecorView());
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Idles first, so pending layout and drawing posts have run.
        idle();
        // At least 1 by 1, because a window not yet laid out has zero size and createBitmap
        // rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs creates the folder when needed,
        // and an existing file of that name is overwritten.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
