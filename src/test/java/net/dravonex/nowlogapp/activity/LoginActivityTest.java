/*
 * Drives LoginActivity under Robolectric against the stub server held by a JUnit rule, and checks
 * both the screen's outcome and what the "login" SharedPreferences keep. press builds and sets up
 * the activity, types the pair and clicks the form's last child. logIn then waits until the
 * activity is finishing or a toast has appeared, so the caller can assert on either outcome. The
 * tests cover a login reached from the main drawer header followed by logout, refusals that store
 * nothing, and a press that returns before any answer arrives.
 */
package net.dravonex.nowlogapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.stub.NowlogServerRule;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * An instance field, so each test gets its own server; one test stops it midway and another
     * opens a silent socket from it.
     */
    @Rule
    public final NowlogServerRule server = new NowlogServerRule();

    private SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** Types the pair into LoginActivity (started by the given intent) and presses its button. */
    static LoginActivity press(Intent intent, String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.<EditText>findViewById(R.id.txtBxUserName).setText(username);
        activity.<EditText>findViewById(R.id.txtBxPassword).setText(password);
        // The form is taken as the first child of the content view, and the login button as its
        // last child, so moving the button elsewhere in the layout breaks this helper.
        ViewGroup form = (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        // Cleared right before the click, so any toast counted afterwards can only come from this
        // press.
        ShadowToast.reset();
        form.getChildAt(form.getChildCount() - 1).performClick();
        return activity;
    }

    /** Presses login and waits for the server's answer: the screen closes, or a toast says why not. */
    static LoginActivity logIn(Intent intent, String username, String password) throws Exception {
        LoginActivity activity = press(intent, username, password);
        // Returns as soon as either outcome shows; the caller tells them apart with isFinishing()
        // and the latest toast text.
        await(true, () -> activity.isFinishing() || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    /** J2: header login button -> LoginActivity, a right pair is stored and closes it; header shows the user; logout clears. */
    @Test
    public void logsInFromTheDrawerHeaderAndOut() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View header = main.<NavigationView>findViewById(R.id.navigationView).getHeaderView(0);
        header.findViewById(R.id.imgBtnLogin).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        assertTrue(logIn(next, "inspector@example.com", "probe123").isFinishing());
        assertEquals("inspector@example.com", login().getString("username", ""));
        assertEquals("probe123", login().getString("password", ""));

        // The header is looked up again after a pause/resume cycle, since that is when it is
        // expected to switch to the logged-in layout and show the stored name.
        controller.pause().resume();
        header = main.<NavigationView>findViewById(R.id.navigationView).getHeaderView(0);
        assertEquals(View.GONE, header.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.layoutLogout).getVisibility());
        assertEquals("inspector@example.com", header.<TextView>findViewById(R.id.lblEmailAddress).getText().toString());

        // Logout is checked without another resume: the click alone must empty the stored pair and
        // flip the two header layouts.
        header.findViewById(R.id.imgBtnLogout).performClick();
        assertEquals("", login().getString("username", ""));
        assertEquals("", login().getString("password", ""));
        assertEquals(View.VISIBLE, header.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.layoutLogout).getVisibility());
    }

    /** A wrong password, and then a right pair with the server down, give invalid_login and store nothing. */
    @Test
    public void refusedOrUnreachableLoginStoresNothing() throws Exception {
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_login);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);

        assertFalse(logIn(intent, "inspector@example.com", "calibrate456").isFinishing());
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertFalse(login().contains("username"));

        // With the server gone, even the pair accepted in the first test must give the same
        // invalid_login toast as a wrong password.
        server.stop();
        assertFalse(logIn(intent, "inspector@example.com", "probe123").isFinishing());
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertFalse(login().contains("username"));
    }

    /** The screen does not wait for the server: with the server silent, the press returns at once. */
    @Test
    public void loginDoesNotHoldTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity activity;
        try (ServerSocket silent = server.silent()) {
            activity = press(intent, "inspector@example.com", "probe123");
            // Checked while the silent socket is still open, so press must already have returned
            // with no answer shown.
            assertEquals(0, ShadowToast.shownToastCount());
            assertFalse(activity.isFinishing());
        }
        // Once the try block closes the socket, the pending login is expected to end as
        // invalid_login, and await waits for that toast; nothing may be stored.
        await(RuntimeEnvironment.getApplication().getString(R.string.invalid_login), ShadowToast::getTextOfLatestToast);
        assertFalse(login().contains("username"));
    }
}
