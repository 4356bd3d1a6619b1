/*
 * Runs a search supplied by a subclass on a background thread. Meanwhile the activity shows a
 * splash screen (mode 0), a progress dialog (mode 1) or nothing (mode 2). The outcome, success or
 * error, is posted back to the thread that called startSearch. A 60-second timer runs alongside
 * the search: the thread cancels it when done, and if the timer fires first it posts a timeout
 * error and clears searchActive, so no later result is delivered. The splash shows either an
 * advertisement web page or a splash image, and records ad impressions and clicks. The static
 * flags are shared by all instances, so cancelSearch affects whichever search is running.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lorranix.android.Logger;
import com.lorranix.android.api.Advertisement;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a search in a background thread while showing a splash screen or a progress dialog,
 * and reports an error when the search times out.
 *
 */
public abstract class SplashSearch implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances. The constructor sets it, and cancelSearch, an
     * image click or the timeout clears it; while it is false the search thread posts neither a
     * result nor an error.
     */
    private static boolean searchActive;
    /**
     * Reset to false in startSearch and set to true in the search thread's finally block, whether
     * or not the search threw.
     */
    private static boolean searchFinished;
    /**
     * Per-instance copy of searchInProgress. Both are set when the thread starts and cleared just
     * before a result or error is posted.
     */
    public boolean searching;
	public static boolean searchInProgress;
    private final Activity activity;
    private String splashText;
    private ProgressDialog progressDialog;
    private Handler handler;
    private Timer timeoutTimer;
    private boolean searchFailed = false;
    /**
     * The mode also decides the minimum display time: only mode 0 sleeps out the remainder of the
     * ad timer.
     */
    private int mode = 0;    // 0 = show splash screen 1 = show progress dialog 2= show nothing
    private boolean cancelable = false; // whether classes using SplashSearch are cancelable or not

    /**
     * The Message
     */
    public String progressMessage; // default message display in progress dialog for searches using SplashSearch
    /**
     * Read once, when the object is created. It may be null, and every use in this class checks
     * for that.
     */
    private Advertisement adManager = Advertisement.getCurrent();
    private boolean finishOnExit = true; // default behavior of finishing activity on Exit

    public SplashSearch(Activity activity) {
        // Defaults: mode 1 (progress dialog), the loading string, and finishing the activity on
        // exit.
        this(activity, 1, activity.getString(AppResources.Strings.loading), true);
    }

    public SplashSearch(Activity activity, int flag) {
        this(activity, flag, activity.getString(AppResources.Strings.loading), true);
    }

    public SplashSearch(Activity activity, int flag, String progressMessage) {
        this(activity, flag, progressMessage, true);
    }

    public SplashSearch(Activity activity, int flag, String progressMessage, boolean finishOnExit) {
        this.activity = activity;
        // Setting the static searchActive here turns reporting back on for every instance,
        // including one cancelled earlier.
        searchActive = true;
        mode = flag;
        this.progressMessage = progressMessage;
        this.finishOnExit = finishOnExit;
    }

    public static void cancelSearch() {
        searchActive = false;
    }

    /**
     * Show the splash image with the link, called when the advertisement has no web content
     */
    private void loadSplashImage() {

        // When the stored image URL exists, the screen size is appended with the height reduced by
        // 75. For example, a 1280-high, 720-wide screen gives "&height=1205&width=720".
        final String splashUrl = ProjectUtil.getEncryptedPref((Context) activity, "splashimg");
        String url = splashUrl;
        if (url != null) {
            url += "&height=" + (ProjectUtil.screenHeight - 75) + "&width=" + ProjectUtil.screenWidth;
        }
        ImageView image = (ImageView) activity.findViewById(AppResources.Ids.SplashView);
		((RequestBuilder) Glide.with(activity).load(url).placeholder(AppResources.Drawables.splash)).into(image);
        // Clicks go to onClick, which acts only when the ad has an image and a link.
        image.setOnClickListener(this);
        // With an ad image, the impression is recorded through the advertisement. Otherwise a
        // separate thread requests the tracking action with id=0.
        if (adManager != null && adManager.hasImage()) {
            adManager.trackImpression(false);
        }
        else {
            new Thread() {
                @Override
                public void run() {
                    SearchService.getInstanceOrNull().fetchDocumentFor(new Object[]{
                        "TrackAdvertisementView.action;jsessionid=", DataProvider.jsessionId,
                        "?id=0"});
                }
            }.start();
        }
    }

    private void showSplashWebView() {

        // The subclass remembers whether the page was touched. After a touch, every window focus
        // change is counted as an ad click, for example when a link opens another activity.
        final WebView webView = new WebView(activity) {
            private boolean touched = false;

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                touched = true;
                return super.onTouchEvent(ev);
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (touched && adManager != null) adManager.trackClick(true);
            }
        };
        ImageView bgView = (ImageView)activity.findViewById(AppResources.Ids.SplashView);
        // The ad image becomes the background behind the web view; with no ad, the drawable is
        // built from null.
        Bitmap bg = adManager != null ? adManager.getImage(activity) : null;
        //noinspection deprecation
        bgView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bg));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(params);

        webView.setWebViewClient(new WebViewClient() {
            // tel: links open the dialer and mailto: links open a view intent, both outside the
            // WebView. http and https links load in the same view, and any other scheme is left to
            // the WebView by returning false.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent;

                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                }
                else if (url.startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return false;
                }
                else {
                    return false;
                }

                activity.startActivity(intent);
                return true;
            }
        });

        RelativeLayout rel = (RelativeLayout)activity.findViewById(AppResources.Ids.SplashLayout);
        rel.addView(webView);
        if (adManager != null) adManager.trackImpression(true);

        // Ad content comes from its URL when it has no HTML string; otherwise the HTML is loaded
        // as text/html.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adManager != null && adManager.getContentHtml() == null) {
                    webView.loadUrl(adManager.getContentUrl());
                }
                else if (adManager != null) {
                    webView.loadData(adManager.getContentHtml(), "text/html", "UTF8");
                }
            }
        });

    }

    /**
     * Called to display splash logic
     */
    protected void showSplash() {
        // Replaces the activity's whole layout, so the splash views looked up below exist only
        // after this call.
        activity.setContentView(AppResources.LayoutIds.splash);
        if (adManager != null && adManager.hasContent()) {
            showSplashWebView();
        }
        else {
            loadSplashImage();
        }
        if (splashText != null)
            ((TextView) activity.findViewById(AppResources.Ids.SplashText)).setText(splashText);
    }

    public void setSplashText(String splashText) {
        this.splashText = splashText;
    }

    /**
     * Must run after startSearch, which creates the timer cancelled here. It marks the failure and
     * then opens ErrorAction with the message and, if given, a "next" value.
     */
    protected void showError(String errorMessage, String next) {
        searchFailed = true;
        timeoutTimer.cancel();
        Log.d("AppActivity", "Error in Search Runnable");
        Intent intent = new Intent();
        intent.setClass(activity, ErrorAction.class);
        intent.putExtra("message", errorMessage);
        if (next != null) {
            intent.putExtra("next", next);
        }
        activity.startActivity(intent);
    }

    public void setCancelable(boolean flag) {
        cancelable = flag;
    }

    protected abstract void onSearchSuccess();

    protected abstract void runSearch();

    public boolean isSearching(){
    	return searching;
    }
    
    
    /**
     * Steps run in this order: show the UI, reset the flags, bind the handler to the calling
     * thread's looper, arm the 60-second timeout, start the thread. The caller's thread therefore
     * needs a Looper, and results and errors are posted back to it.
     */
    public void startSearch() {

        // display a progress dialog if mode == 1, else a splash screen if mode == 0
        if (mode == 1) {
            progressDialog = ProgressDialog.show(activity,
                    "", progressMessage, true, cancelable);
            // Consumes the search key while the dialog is up, so it does not reach the activity.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) return true;
                    return false;
                }
            });
        }
        else if (mode == 0) showSplash();

        // Initialize fields
        searchFailed = false;
        searchFinished = false;
        handler = new Handler();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimeoutTask(), 60000L);

        Thread thread = new SearchThread();

        if (mode == 1) progressDialog.show();
        thread.start();
    }

    /**
     * Acts only for image ads with a link. It records the click, stops reporting and the timeout,
     * optionally finishes the activity, and opens the link in a viewer.
     */
    @Override
    public void onClick(View v) {
        if (adManager != null && adManager.hasImage() && adManager.getLink() != null) {
            adManager.trackClick(false);
            searchActive = false;
            timeoutTimer.cancel();
            if (finishOnExit) activity.finish();

            String url = adManager.getLink();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    // Threads
    private class SearchThread extends Thread {
        @Override
        public void run() {

            try {
            	searchInProgress = true;
            	searching=true;
            	
            	// Without an ad, the minimum splash time is 3000 ms.
            	long timer;
                if (adManager != null) {
                    timer = adManager.getTimer();
                }
                else {
                    timer = 3000;
                }

                long current = SystemClock.elapsedRealtime();
                runSearch();
                long after = SystemClock.elapsedRealtime() - current;

                // In mode 0, the thread sleeps out the rest of the minimum time. For example, a
                // search taking 1200 ms with a 3000 ms timer sleeps 1800 ms, so the splash stays
                // up at least 3 seconds.
                if (after < timer && mode == 0) {
                    sleep(timer - after);
                }
            }
            catch (Exception e) {
                // Any exception from runSearch or the sleep marks the search as failed instead of
                // ending the thread.
                searchFailed = true;
                Log.e("Search Runnable", " Exception", e);
            }
            finally {
                timeoutTimer.cancel();
                searchFinished = true;
            }

        // status 02001: the session expired, so log in again and retry the search
        String status = DataProvider.getStatusCode();
        // On this status, the cached Login request is replayed. On success, run() is called again
        // on this same thread, repeating the search, the wait and this check. On failure,
        // showError is called directly from this thread, with the login activity as the next
        // screen.
        if(status != null && status.equals("02001")) {
            SearchService service = SearchService.getInstanceOrNull();
            boolean success = service.reexecuteRequest(NetworkUtil.getCachedUrl("Login"));
            if (!success) {
            	searchInProgress = false;
            	searching=false;
                showError(
                    activity.getString(AppResources.Strings.session_error),
                    ProjectUtil.getLoginActivityClass(activity.getApplicationContext())
                );
            }
            else run();
            }
        else if (searchActive && searchFailed && mode != 2) {
            searchInProgress = false;
            searching=false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishOnExit) activity.finish();
                    String errorMessage = DataProvider.getErrorMessage();
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = activity.getString(AppResources.Strings.general_exception_error);
                    }
                    showError(errorMessage, null);
                }
            });
        }
        else if (searchActive) postResult();
            // In mode 1, the dialog is dismissed after whichever branch ran.
            if (mode == 1) progressDialog.dismiss();

        }

        /**
         * Clears the searching flags, then posts onSearchSuccess to the handler thread. An
         * exception there is reported just like a failed search, including the fallback message.
         */
        private void postResult() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        onSearchSuccess();
                    }
                    catch (Exception e) {
                        if (finishOnExit) activity.finish();
                        Log.d("AppActivity", e.toString());
                        e.printStackTrace();
                        Logger.error("Exception in Search Runnable " +Logger.getStackTraceString(e));
                        String errorMessage = DataProvider.getErrorMessage();
                        if (errorMessage == null || errorMessage.length() < 1) {
                            errorMessage = activity.getString(
                                AppResources.Strings.general_exception_error
                            );
                        }
                        showError(errorMessage, null);
                    }
                }
            };
            searchInProgress = false;
            searching=false;
            handler.post(r);
        }
    }

    /**
     * The timeout task populates an error message.
     */
    private class TimeoutTask extends TimerTask {
        /**
         * Fires on the Timer's thread and posts its work to the handler. Unless in mode 2 it shows
         * the timeout error, which also marks the search failed. It then dismisses any dialog,
         * clears searchActive so the search thread stops reporting, and optionally finishes the
         * activity.
         */
        @Override
        public void run() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (mode != 2) {
                        showError(
                            activity.getString(AppResources.Strings.timeout_error), null
                        );
                    }
                    if (progressDialog != null)   progressDialog.dismiss();
                    searchActive = false;
                    if (finishOnExit) activity.finish();

                }
            };
            Logger.error("time out in search thread");
            handler.post(r);
        }
    }
}
