/*
 * Tests that the tech-support form posts one JSON report through the loopback proxy and then
 * closes. It also checks that a missing email or issue brings up a prompt without sending, and
 * that the form stays open when the server errors or drops the connection. Each test builds the
 * activity through open(), which fills both fields, and then triggers sending with send(). The
 * proxy is installed fresh before each test and removed after it.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.Set;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import testsupport.LoopbackProxy;

@RunWith(RobolectricTestRunner.class)
public class TechSupportActivityTest {
    /**
     * Every HTTP(S) request the activity makes during a test lands here instead of at a real host.
     */
    private LoopbackProxy proxy;

    @Before
    public void setUp() throws Exception {
        proxy = LoopbackProxy.install();
    }

    @After
    public void tearDown() throws Exception {
        proxy.uninstall();
    }

    /**
     * Builds and sets up the activity with a fixed intent. debug selects the target host: with
     * true, the error test sees the dev host. The other extras reappear in the posted JSON as
     * userid, appVersion and appVersionName.
     */
    private TechSupportActivity open(boolean debug, String email, String issue) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TechSupportActivity.class).putExtra("isDebug", debug)
                .putExtra("protocolVersion", "v2").putExtra("appVersion", 42).putExtra("userid", "u9").putExtra("appVersionName", "4.2");
        TechSupportActivity a = Robolectric.buildActivity(TechSupportActivity.class, i).setup().get();
        field(a, R.id.editTextEmail).setText(email);
        field(a, R.id.editTextIssue).setText(issue);
        return a;
    }

    private static EditText field(TechSupportActivity a, int id) {
        return a.findViewById(id);
    }

    /** Presses the issue field's send key and waits for the report thread, if any, to end. */
    private static void send(TechSupportActivity a) throws InterruptedException {
        // Live threads are recorded before the key press, so only threads created by the press are
        // joined. Each join is capped at 10 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        field(a, R.id.editTextIssue).onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(10000);
        }
        // Results that the joined threads posted back to the main looper run only once it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsReportAndCloses() throws Exception {
        TechSupportActivity a = open(false, "me@mail.example", "It crashes");
        View progress = a.findViewById(R.id.progressBarSend);
        // The progress bar starts hidden and must be visible after sending, with the activity
        // finishing.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        send(a);
        LoopbackProxy.Request r = proxy.await(1);
        assertEquals("POST api.support-host.example/techsupport", r.method + " " + r.host + r.path);
        assertEquals("application/vnd.henchmen-v2+json", r.headers.get("Accept"));
        JSONObject body = new JSONObject(r.body);
        // The fields are joined into one string so a single assertion shows every mismatched
        // value. The expected values come from the intent extras in open() and the text typed into
        // the fields.
        assertEquals("android u9 42 4.2 me@mail.example It crashes", body.getString("platform") + " " + body.getString("userid") + " "
                + body.getInt("appVersion") + " " + body.getString("appVersionName") + " " + body.getString("email") + " " + body.getString("issue"));
        assertEquals(Build.MODEL, body.getJSONObject("deviceInfo").getString("model"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyEmailThenEmptyIssueAskedForAndNothingSent() throws Exception {
        TechSupportActivity a = open(false, "", "");
        EditText email = field(a, R.id.editTextEmail), issue = field(a, R.id.editTextIssue);
        // On the first pass both fields are empty and focus is on issue, so the email prompt is
        // expected. The email is then filled, so the second pass, with focus on email, gets the
        // issue prompt. After each dialog's OK, focus must move to the empty field.
        for (EditText empty : new EditText[] {email, issue}) {
            (empty == email ? issue : email).requestFocus();
            send(a);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(empty == email ? R.string.ts_missing_email : R.string.ts_missing_issue), shadowOf(d).getMessage());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(empty.hasFocus());
            email.setText("me@mail.example");
        }
        // No request reached the proxy and the activity did not finish, so neither missing-field
        // case sends anything.
        assertTrue(proxy.requests.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void serverErrorOrFailedConnectionStaysOpen() throws Exception {
        // The empty prefix matches every request, so the report gets a 500 answer.
        proxy.answer("", 500, "down");
        TechSupportActivity a = open(true, "me@mail.example", "It crashes");
        send(a);
        assertEquals("dev-api.support-host.example", proxy.await(1).host);
        assertFalse(a.isFinishing());
        // This answer is added later, so it is matched first. Status 0 makes the proxy drop the
        // connection after reading the request.
        proxy.answer("", 0, "");
        TechSupportActivity b = open(true, "me@mail.example", "It crashes");
        send(b);
        assertFalse(b.isFinishing());
    }
}
