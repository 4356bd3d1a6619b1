/*
 * Checks the contact lead forms against the stub server. Each test counts the server's leads first
 * and reads only what it added from that index on. A refused send must leave that count unchanged.
 * A send that passes must raise the count and end in the form finishing or in a confirmation
 * dialog. Templates are chosen by a number category on the ContactForm intent, and each template
 * has its own name check.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.contact.ContactForm;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SendEmail;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactFormTest {

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * The error set on the field, or null when none; callers pass it through String.valueOf, so no
     * error compares as "null".
     */
    private static CharSequence error(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void leadFromTheContactSheetReachesTheServer() {
        HomeActivity home = AppDriver.home();
        StubServer server = AppDriver.server;
        // Later checks read only the leads from this index on, so leads left by earlier tests do
        // not matter.
        int sent = server.leads().size();
        AppDriver.tapMenuItem(home, "Contact Us");
        // Contact Us opens a dialog rather than an activity, so the sheet is taken as
        // Robolectric's latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView options = sheet.findViewById(AppResources.Ids.contactOptions);
        String emailOption = home.getString(AppResources.Strings.email_for_info);
        int pos = -1;
        // Each item is compared as a string with the email option's text; if several match, the
        // last one is clicked.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (emailOption.equals(String.valueOf(options.getAdapter().getItem(i)))) {
                pos = i;
            }
        }
        options.performItemClick(null, pos, pos);
        // The form counts as ready once editNotes holds text, which it has before the test types
        // anything.
        Activity form = AppDriver.follow(home, a -> a instanceof ContactForm
                && ((EditText) a.findViewById(AppResources.Ids.editNotes)).length() > 0);

        // a confirmation that differs from the e-mail is refused before anything is sent
        type(form, AppResources.Ids.name, "Casey Buyer");
        type(form, AppResources.Ids.email, "casey@example.test");
        // The confirmation differs from the email only by two swapped letters, which is enough to
        // fail the match.
        type(form, AppResources.Ids.cemail, "casey@example.tset");
        type(form, AppResources.Ids.phone, "217-555-0199");
        form.findViewById(AppResources.Ids.send).performClick();
        // idle lets the click's work run before the field's error is read.
        AppDriver.idle();
        assertEquals(form.getString(AppResources.Strings.conf_email_invalid), String.valueOf(error(form, AppResources.Ids.cemail)));
        assertEquals(sent, server.leads().size());

        type(form, AppResources.Ids.cemail, "casey@example.test");
        type(form, AppResources.Ids.editNotes, "Please call me about selling my house.");
        form.findViewById(AppResources.Ids.send).performClick();
        // Both must hold: the new lead has reached the server, and the form is closing.
        AppDriver.follow(form, a -> server.leads().size() > sent && form.isFinishing());
        Map<String, String> lead = server.leads().get(sent);
        assertEquals("casey@example.test", lead.get("email"));
        assertEquals("Casey Buyer", lead.get("name"));
        assertEquals("217-555-0199", lead.get("phone"));
        assertEquals("Please call me about selling my house.", lead.get("message"));
        // Besides the typed fields, the lead carries brand LRX and lead type I.
        assertEquals("LRX", lead.get("leadBrand"));
        assertEquals("I", lead.get("leadType"));
    }

    /** The other lead-form templates answer the same intent with their category, each with its checks. */
    @Test
    public void otherTemplatesCheckTheirFieldsAndSendTheLead() {
        HomeActivity home = AppDriver.home();
        StubServer server = AppDriver.server;
        String[] classes = {"ContactFormT2", "ContactFormT3", "ContactFormT4", "ContactFormT5"};
        // One expected name error per template, indexed by t - 2. T2 and T4 refuse the lone first
        // name "Casey" with first_last_name, and T5 refuses it with enter_first_last_name. The 0
        // for T3 means it takes "Casey" as it is.
        int[] nameChecks = {AppResources.Strings.first_last_name, 0, AppResources.Strings.first_last_name,
                AppResources.Strings.enter_first_last_name};
        for (int t = 2; t <= 5; t++) {
            Intent intent = ProjectUtil.createActivityIntent(home, "ContactForm", null);
            // The number category is what picks the template; for t = 3 the form that opens must
            // be ContactFormT3, as the next assertion checks.
            intent.addCategory(String.valueOf(t));
            intent.addCategory(home.getPackageName());
            intent.putExtra("to", "info@lorranix.test");
            intent.putExtra("origin", "M");
            intent.putExtra("brandCode", "LRX");
            intent.putExtra("requestType", "etype=I");
            intent.putExtra("propid", "0");
            Activity form = AppDriver.follow(AppDriver.start(intent), a -> ((EditText) a.findViewById(AppResources.Ids.editNotes)).length() > 0);
            assertEquals(classes[t - 2], form.getClass().getSimpleName());
            int sent = server.leads().size();
            type(form, AppResources.Ids.email, "casey@example.test");
            type(form, AppResources.Ids.phone, "2175550199");
            type(form, AppResources.Ids.name, "Casey");
            // For templates with a name check, a send with only a first name must set the error
            // and record no lead before the full name is typed.
            if (nameChecks[t - 2] != 0) {
                form.findViewById(AppResources.Ids.send).performClick();
                AppDriver.idle();
                assertEquals(form.getString(nameChecks[t - 2]), String.valueOf(error(form, AppResources.Ids.name)));
                assertEquals(sent, server.leads().size());
                type(form, AppResources.Ids.name, "Casey Buyer");
            }
            form.findViewById(AppResources.Ids.send).performClick();
            // ProgressDialog is left out because it is also the latest dialog while sending; the
            // wait ends on the form closing or on some other dialog showing.
            AppDriver.follow(form, a -> server.leads().size() > sent && (form.isFinishing()
                    || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals("casey@example.test", server.leads().get(sent).get("email"));
            if (!form.isFinishing()) { // T2, T3, T5 confirm the sending; OK closes the form
                AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(form.getString(AppResources.Strings.message_sent), shadowOf(done).getMessage().toString());
                // The neutral button is the confirmation's OK.
                AppDriver.press(done, AlertDialog.BUTTON_NEUTRAL);
                assertTrue(form.isFinishing());
            }
        }
    }

    /** The lead form for a listing the server no longer has: its email load is answered with an error. */
    static Intent formForAListingGone(HomeActivity home) {
        Intent intent = ProjectUtil.createActivityIntent(home, "ContactForm", null);
        // Category 0, origin D, request type etype=P and property P9999 make up the intent for a
        // listing the stub server lacks.
        intent.addCategory("0");
        intent.addCategory(home.getPackageName());
        intent.putExtra("to", "info@lorranix.test");
        intent.putExtra("origin", "D");
        intent.putExtra("brandCode", "LRX");
        intent.putExtra("requestType", "etype=P");
        intent.putExtra("propid", "P9999");
        return intent;
    }

    /** A listing the server no longer has: no email loads, and Cancel still hands over to the email screen. */
    @Test
    public void cancelWithoutALoadedEmailOpensTheEmailScreen() {
        Activity form = AppDriver.start(formForAListingGone(AppDriver.home()));
        // Cancel is clicked only after the loading dialog is gone, so the email load has already
        // been answered.
        AppDriver.follow(form, a -> !ShadowDialog.getLatestDialog().isShowing());
        form.findViewById(AppResources.Ids.cancel).performClick();
        // awaitStarted gives the next activity the app started, and its class must be SendEmail.
        assertEquals(SendEmail.class, AppDriver.activityClass(AppDriver.awaitStarted()));
    }
}
