/*
 * Base for plain Activity screens. onCreate hides the title bar, hands the current SearchService
 * to ListingLoader and calls the initScreen hook; any exception from the hook becomes an error
 * dialog that finishes the screen. The dialog helpers build non-cancelable alerts whose buttons
 * can finish the screen and open a follow-up screen. startScreen launches a screen by class name
 * with name/value extras. onStart opens a Flurry session and makes sure a SearchService exists,
 * and onStop ends the Flurry session.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.ProjectUtil;

public abstract class BaseActivity extends Activity {

    /**
     * Static, so every screen shares it. It is set in onConfigurationChanged by whichever screen
     * last received a change.
     */
    protected static boolean landscape;
    protected boolean modal = false;
    private static int appCode;
    protected SearchService session;
    protected BrandTheme brandTheme;
    protected BrandTheme defaultBrandTheme;
    protected View rootView;

    public static int getAppCode() {
        return appCode;
    }

    /**
     * Hook run from onCreate inside a try block. Subclasses build their views here. Any exception
     * it throws ends in showErrorMessage with finishing.
     */
    protected void initScreen() {

    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the single OK button, which
     * runs onOkAction, is the only way out.
     */
    protected void showDialog(String title, String Message, DialogInterface.OnClickListener onOkAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.setNeutralButton(getString(AppResources.Strings.btn_ok), onOkAction);

        AlertDialog dialog = builder.create();

        dialog.show();

    }

    protected void showDialogAndFinish(String title, final String message, final boolean finishActivity) {

        final Activity activity = this;

        showDialog(title, message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // When finishing, a status code of "01006" from the last DataProvider call also
                // opens SearchResults with searchtype 9, after finish has been requested.
                if (finishActivity) {

                    activity.finish();
                    String code = DataProvider.getLastStatusCode().trim();
                    if (message != null && "01006".equals(code)) {
                        startScreen(
                                "com.lorranix.android.results.SearchResults",
                                "searchtype",
                                9);
                    }
                }
            }
        });
    }

    protected void showErrorMessage(String Message, boolean finishActivity) {
        String title = getString(AppResources.Strings.error_title);
        showDialogAndFinish(title, Message, finishActivity);
    }

    /**
     * Extras are name/value pairs. For example, startScreen("a.B", "searchtype", 9, "q", "x") puts
     * int 9 under "searchtype" and string "x" under "q". Pairs are skipped when the name is not a
     * String or the value is not an Integer, String, Boolean, Float or String[]. An odd count
     * ending in a String name makes extras[i + 1] run past the end and throw
     * ArrayIndexOutOfBoundsException.
     */
    public void startScreen(String className, Object... extras) {
        Intent intent = new Intent();

        intent.setClassName(this, className);
        for (int i = 0; i < extras.length; i = i + 2) {

            if (extras[i] instanceof String) {

                String name = (String) extras[i];

                if (extras[i + 1] instanceof Integer) {

                    int val = (Integer) extras[i + 1];
                    intent.putExtra(name, val);
                }

                if (extras[i + 1] instanceof String) {

                    String val = (String) extras[i + 1];
                    intent.putExtra(name, val);
                }

                if (extras[i + 1] instanceof Boolean) {

                    boolean val = (Boolean) extras[i + 1];
                    intent.putExtra(name, val);
                }

                if (extras[i + 1] instanceof Float) {

                    float val = (Float) extras[i + 1];
                    intent.putExtra(name, val);
                }

                if (extras[i + 1] instanceof String[]) {

                    String[] val = (String[]) extras[i + 1];
                    intent.putExtra(name, val);
                }

            }
        }

        startActivity(intent);

    }

    /**
     * Empty by default so subclasses override it only when they react to loading state.
     */
    public void onLoadingChanged(boolean loading) {

    }

    protected void onOrientationChanged() {

    }

    /**
     * Yes finishes the screen and opens the default address search with 9 and -1. No only
     * finishes. With finishActivity false, both buttons just close the dialog. The title reuses
     * the error title string.
     */
    protected void showConfirmDialog(String message, final boolean finishActivity) {

        final Activity activity = this;
        DialogInterface.OnClickListener onYesPress = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finishActivity) {
                    activity.finish();
                    ProjectUtil.openAddressSearchDefault(BaseActivity.this,
                            9, -1);

                }

            }
        };

        DialogInterface.OnClickListener onNoPress = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finishActivity) {

                    activity.finish();

                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(getString(AppResources.Strings.error_title));
        builder.setMessage(message);
        builder.setNeutralButton(getString(AppResources.Strings.dialog_yes), onYesPress);
        builder.setNegativeButton(getString(AppResources.Strings.dialog_no), onNoPress);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int preKeyCode = event.getKeyCode();
        // dispatchKeyEvent receives both the down and the up event of a press, so cancelSearch
        // runs twice for each back press.
        if (preKeyCode == KeyEvent.KEYCODE_BACK) {

            // cancel any running search
            SplashSearch.cancelSearch();

        }

        return super.dispatchKeyEvent(event);

    }

    /**
     * this method plugs from button back (on top)
     */
    public void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The static flag is updated before onOrientationChanged is called, so subclasses read the
        // new orientation.
        landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        onOrientationChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede any setContentView, which is why it comes before initScreen.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This may be null here, so ListingLoader can receive null when no service exists yet.
        // onStart creates the service if it is still missing.
        session = SearchService.getInstanceOrNull();
        com.lorranix.android.listing.ListingLoader.setService(session);

        Logger.log(getClass().getName());

        try {
            initScreen();
        } catch (Exception e) {

            Log.e("ActivityCommon", e.getLocalizedMessage(), e);
            Logger.log(Logger.getStackTraceString(e));
            // Passing true makes the dialog's OK button finish the screen, since the screen could
            // not be set up.
            showErrorMessage(getString(AppResources.Strings.general_exception_error), true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("onRestart in " + getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // bug workaround
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // The entry is put before super, so the saved bundle is never empty.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();


        // The agent is rebuilt on every start with the Flurry key from resources.
        new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(AppResources.Strings.flurry_key)); // 30
        // minutes
        FlurryAgent.onStartSession(this);

        // Falls back to creating the service with the application context, which outlives this
        // screen.
        session = SearchService.getInstanceOrNull();
        if (session == null) {
            session = SearchService.getInstance(this.getApplicationContext());

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // flurry
        FlurryAgent.onEndSession(this);
    }

}
