/*
 * Base screen for saving a search as a subscription. Subclasses supply the layout id,
 * populateViews and saveSubscription. onCreate reads the intent extras, looks up the cached
 * SearchPage and derives the header and accent colours, and initUi then applies the header colours
 * before populateViews. The name is shown in a TextView and edited in an EditText, and only one of
 * the two is visible at a time. onSave checks the name before calling saveSubscription, and
 * onSaveResponse turns the server reply into an alert. The frequency and delivery checkbox groups
 * each keep at least one box checked.
 */
package com.lorranix.android.fav;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.AppActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;

import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subclass passes its layout resource through the constructor, and onCreate inflates it.
 */
public abstract class SaveSearchActivity2 extends AppActivity {
    /**
     * onCreate fills this only when it is still null, so a subclass may assign its own instance
     * before that.
     */
    protected SearchService themeManager;
    /**
     * searchPos and unitPos stay -1 when the intent lacks the extras.
     */
    protected int searchPos = -1;
    protected int unitPos = -1;
    /**
     * Stays null when the cache has no entry for the key or the entry is not a SearchPage.
     */
    protected SearchPage searchParams;
    protected BrandTheme theme;
    /**
     * Equals headerColor for dark headers and black for light ones; see the end of onCreate.
     */
    protected int accentColor;
    protected int accentTextColor;
    protected String brandCode;
    protected int searchType;
    protected int headerColor;
    protected int headerTextColor;
    protected final int layoutResId;

    /**
     * Seeded from the "saveSearchName" extra, then overwritten by name edits and by onSave.
     */
    protected String saveName = null;
    /**
     * Walks depth first: it sets the root, then recurses into each child of any ViewGroup, so
     * every descendant ends up in the same state.
     */
    public static void setEnabledRecursive(View root, boolean enabled) {
        root.setEnabled(enabled);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    public SaveSearchActivity2(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * The back arrow follows header darkness: a dark header gets header_back and a light one gets
     * header_back_dark.
     */
    private void applyHeaderTheme() {
        findViewById(AppResources.Ids.headerLayout).setBackgroundColor(headerColor);
        ((ImageView)findViewById(AppResources.Ids.headerBackAction)).setImageResource(ProjectUtil.isDarkColor(headerColor)? AppResources.Drawables.header_back: AppResources.Drawables.header_back_dark);
        ((TextView)findViewById(AppResources.Ids.title)).setTextColor(headerTextColor);
        ((Button)findViewById(AppResources.Ids.buttonSave)).setTextColor(headerTextColor);
    }

    /**
     * Shows a save failure from a network callback thread; the screen stays open for another try.
     */
    protected void showSaveError(final int messageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                ProjectUtil.showErrorAlertFinish(getString(messageId), SaveSearchActivity2.this, false);
            }
        });
    }

    abstract protected void populateViews();
    /**
     * Handles the save reply. For example, 401 or 403 shows a login prompt whose button starts
     * "ProAuthenticate". A 500 reply with body {"message":"x"} shows "x". A 200 or 201 reply with
     * a body shows the server message and sets the fav_updated_flag preference.
     */
    protected void onSaveResponse(JSONObject object, Response response){

        // This fallback text stays only if a successful body has no "message" field.
        String msg = getString(AppResources.Strings.failed_save_subscription);
        int code = response.code();
        if (ProjectUtil.urlLogEnabled) Log.i("URL", code + ":" + response.message());
        // A reply fails when there is no parsed body or the status is anything other than 200 or
        // 201.
        if (object == null || (code != 201 && code != 200)) {
            if (code == 401 || code == 403) {
                ProjectUtil.showErrorAlert(getString(AppResources.Strings.login_before_save), this, new
                        android.content.DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialogInterface_, int i) {
                    ProjectUtil.startActivityWithExtras((Activity) SaveSearchActivity2.this, "ProAuthenticate", (Map) null, false);
                }});
            } else {
                // On a failure that is not an auth error, the HTTP status message is used when
                // there is no body or the body has no "message".
                if (object == null) {
                    msg = response.message();
                } else {
                    try {
                        msg = object.getString("message");
                    } catch (JSONException je) {
                        msg = response.message();
                    }
                }
                ProjectUtil.showErrorAlertFinish(msg, SaveSearchActivity2.this, false);
            }
            return;
        }
        try {
            msg = object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The true flag marks the success case, in contrast to the false used for every error
        // alert here.
        ProjectUtil.showErrorAlertFinish(msg, SaveSearchActivity2.this, true);
        // Records in shared preferences that a favourite was saved.
        ProjectUtil.putSharedBoolean(getApplication(), "fav_updated_flag", true);
    }
    abstract protected void saveSubscription();
    /**
     * Applies the header colours before the subclass fills its views.
     */
    protected void initUi(){
        applyHeaderTheme();
        populateViews();
    }
    /**
     * A checked box gets the accent background and text colour, and an unchecked one gets a gray
     * background with white text. The save button always uses the accent colours.
     */
    protected void updateCheckBoxColors(){
        CheckBox instant = ((CheckBox)findViewById(AppResources.Ids.instantCheckBox));
        CheckBox daily = ((CheckBox)findViewById(AppResources.Ids.dailyCheckBox));
        CheckBox weekly = ((CheckBox)findViewById(AppResources.Ids.weeklyCheckBox));

        CheckBox email = ((CheckBox)findViewById(AppResources.Ids.emailCheckBox));
        CheckBox push = ((CheckBox)findViewById(AppResources.Ids.pushCheckBox));
        CheckBox text = ((CheckBox)findViewById(AppResources.Ids.textCheckBox));

        instant.setBackgroundColor(instant.isChecked() ? accentColor : Color.GRAY);
        daily.setBackgroundColor(daily.isChecked() ? accentColor : Color.GRAY);
        weekly.setBackgroundColor(weekly.isChecked() ? accentColor : Color.GRAY);
        email.setBackgroundColor(email.isChecked() ? accentColor : Color.GRAY);
        push.setBackgroundColor(push.isChecked() ? accentColor : Color.GRAY);
        text.setBackgroundColor(text.isChecked() ? accentColor : Color.GRAY);

        instant.setTextColor(instant.isChecked() ? accentTextColor: Color.WHITE);
        daily.setTextColor(daily.isChecked() ? accentTextColor: Color.WHITE);
        weekly.setTextColor(weekly.isChecked() ? accentTextColor: Color.WHITE);
        email.setTextColor(email.isChecked() ? accentTextColor: Color.WHITE);
        push.setTextColor(push.isChecked() ? accentTextColor: Color.WHITE);
        text.setTextColor(text.isChecked() ? accentTextColor: Color.WHITE);
        Button save = (Button) findViewById(AppResources.Ids.button);
        save.setBackgroundColor(accentColor);
        save.setTextColor(accentTextColor);


    }
    /**
     * Opens the keyboard on the name field, then switches the name area into or out of edit mode.
     */
    public void editSaveName(View view) {
        ProjectUtil.showKeyboard(this, findViewById(AppResources.Ids.saveNameEdit));
        toggleSaveNameEdit();
    }
    /**
     * Commits the typed name. After trimming, a name of 0 or 1 characters is rejected with an
     * alert: "a" fails and "ab" passes. On success the EditText is hidden, the TextView shows the
     * name and the label reads edit_name.
     */
    protected void saveSearchName() {

        EditText actv = ((EditText) findViewById(AppResources.Ids.saveNameEdit));
        saveName = ProjectUtil.getTrimmedText(actv);
        if (saveName == null || saveName.length() <= 1) {
            ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.alert_save_name_empty), this, false);
        } else {
            TextView tv = (TextView) findViewById(AppResources.Ids.saveName);
            ((TextView) findViewById(AppResources.Ids.editSaveName)).setText(AppResources.Strings.edit_name);
            tv.setVisibility(View.VISIBLE);
            actv.setVisibility(View.GONE);
            if (tv != null) tv.setText(saveName);
            ProjectUtil.hideKeyboard(this, actv);
        }
    }
    /**
     * The label is set to done_str first. If the TextView is showing, the method enters edit mode;
     * otherwise the editor is open and the name is committed.
     */
    public void toggleSaveNameEdit() {
        TextView tv = (TextView) findViewById(AppResources.Ids.saveName);
        ((TextView) findViewById(AppResources.Ids.editSaveName)).setText(AppResources.Strings.done_str);
        if(tv.getVisibility() == View.VISIBLE){
            // The displayed text is used only when no name has been recorded yet.
            saveName = saveName == null? "" + tv.getText():saveName;
            final EditText actv = ((EditText) findViewById(AppResources.Ids.saveNameEdit));
            actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Because && binds tighter than ||, either an Enter key event or an IME done
                    // action commits the name. Returning true consumes every action.
                    if (event !=null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        saveSearchName();
                    }
                    return true;
                }
            });
            actv.setText(saveName);
            actv.setVisibility(View.VISIBLE);
            ProjectUtil.showKeyboard(this, actv);
            tv.setVisibility(View.GONE);
        } else {
            this.saveSearchName();
        }
    }
    /**
     * The click has already toggled the box. If that left all three boxes in its group unchecked,
     * an alert is shown and the clicked box is checked again. For example, with only daily
     * checked, unchecking daily alerts and restores daily.
     */
    public void onCheckboxClicked(View view) {
        CheckBox instant;
        CheckBox daily;
        CheckBox weekly;
        CheckBox email;
        CheckBox push;
        CheckBox text;
        int id;
        int viewId = view.getId();
        if (viewId == AppResources.Ids.instantCheckBox
                || viewId == AppResources.Ids.dailyCheckBox
                || viewId == AppResources.Ids.weeklyCheckBox) {
            instant = ((CheckBox)findViewById(AppResources.Ids.instantCheckBox));
            daily = ((CheckBox)findViewById(AppResources.Ids.dailyCheckBox));
            weekly = ((CheckBox)findViewById(AppResources.Ids.weeklyCheckBox));
            boolean sInstant = instant.isChecked();
            boolean sDaily = daily.isChecked();
            boolean sWeekly = weekly.isChecked();
            if (!sInstant && !sDaily && !sWeekly) {
                id = AppResources.Strings.notif_select_freq;
                ProjectUtil.showErrorAlertFinish(getString(id), this, false);
                ((CheckBox) view).setChecked(true);
            }
        } else if (viewId == AppResources.Ids.emailCheckBox
                || viewId == AppResources.Ids.pushCheckBox
                || viewId == AppResources.Ids.textCheckBox) {
            email = ((CheckBox)findViewById(AppResources.Ids.emailCheckBox));
            push = ((CheckBox)findViewById(AppResources.Ids.pushCheckBox));
            text = ((CheckBox)findViewById(AppResources.Ids.textCheckBox));
            boolean sEmail = email.isChecked();
            boolean sPush = push.isChecked();
            boolean sText = text.isChecked();
            if (!sEmail && !sPush && !sText) {
                id = AppResources.Strings.notif_delivery_method;
                ProjectUtil.showErrorAlertFinish(getString(id), this, false);
                ((CheckBox) view).setChecked(true);
            }
        }
        // Colours are refreshed after any click, including one that was reverted.
        updateCheckBoxColors();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this early return the activity gets no content view and no fields are set.
        if (ProjectUtil.checkAppKilled(this)) return;
        // The no-title feature must be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(layoutResId);

        searchPos = getIntent().getIntExtra("searchpos", -1);
        unitPos = getIntent().getIntExtra("unitpos", -1);
        searchType = getIntent().getIntExtra("searchtype", 0);
        brandCode = getIntent().getStringExtra("brandCode");
        // This string is the cache key, and the extra is named "chacheParam" as it stands.
        String cachedParams = getIntent().getStringExtra("chacheParam");
        Object spObj = AppCache.getInstance().get(cachedParams);
        if(spObj instanceof SearchPage)searchParams = (SearchPage)spObj;
        saveName = getIntent().getStringExtra("saveSearchName");
        if (themeManager == null) themeManager = SearchService.getInstanceOrNull();
        // With no brand theme, the header falls back to black with white text.
        theme = SearchService.getBrandTheme();
        if (theme != null) {
            headerColor = theme.getHeaderColor();
            headerTextColor = theme.getHeaderTextColor2();
        } else {
            headerColor = Color.BLACK;
            headerTextColor = Color.WHITE;
        }
        accentColor = headerColor;
        accentTextColor = headerTextColor;
        // For a light header such as white, the accent becomes black with white text so that
        // accented controls stay readable.
        if(!ProjectUtil.isDarkColor(headerColor)){ //if light use black
            accentColor = Color.BLACK;
            accentTextColor = Color.WHITE;
        }

    }
    /**
     * If the editor is open, the name is committed first and the trimmed text is read again. The
     * method returns early when that text is too short, because saveSearchName has already shown
     * the alert. Otherwise the displayed name is checked with the same length rule, and only a
     * valid name reaches saveSubscription.
     */
    public void onSave(View view) {
        if (findViewById(AppResources.Ids.saveName).getVisibility() != View.VISIBLE) {
            saveSearchName();
            EditText tv = (EditText) findViewById(AppResources.Ids.saveNameEdit);
            saveName = ProjectUtil.getTrimmedText(tv);
            if (saveName == null || saveName.length() <= 1) {
                return;
            }
        } else {
            TextView tv = (TextView) findViewById(AppResources.Ids.saveName);
            saveName = "" + tv.getText();
            if (saveName == null || saveName.length() <= 1) {
                ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.alert_save_name_empty), this, false);
                return;
            }
        }
        saveSubscription();

    }
    public void onSaveEditName(View view) {
        saveSearchName();
    }

    /**
     * When the toggle is off, the mask view is shown and every control in the options layout is
     * disabled. Turning it on reverses both.
     */
    public void updateNotificationSubscriptionUI() {

        boolean isChecked = ((ToggleButton) findViewById(AppResources.Ids.notification_on_off)).isChecked();
        findViewById(AppResources.Ids.maskView).setVisibility(isChecked ? View.GONE : View.VISIBLE);
        setEnabledRecursive(findViewById(AppResources.Ids.notificationOptionsLayout), isChecked);
    }
    /**
     * This overload takes a View so that a layout click handler can call the same update.
     */
    public void updateNotificationSubscriptionUI(View view) {
        updateNotificationSubscriptionUI();
    }
}
