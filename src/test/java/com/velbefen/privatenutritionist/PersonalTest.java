/*
 * Exercises login and register, opened from the menu's buttons, against the local service. The
 * intent MainActivity started is built into a real activity, the form is filled and submitted, and
 * the test waits until the activity finishes or a toast appears. It checks that registering stores
 * uid 1 and hides the login button after a pause and resume. It also checks that a wrong password
 * shows the server's message and stores nothing, and that an empty user name gives the local tip
 * without finishing.
 */
package com.velbefen.privatenutritionist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velbefen.privatenutritionist.fragment.*;
import com.velbefen.privatenutritionist.personal.PersonalLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PersonalTest extends AppTestBase {

    private ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        cloud.release.setProperty("version", "1.0");
        main = start();
    }

    /* the login or register activity that MainActivity opened last */
    private PersonalLoginActivity opened() throws Exception {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The intent's class is resolved by name and cast to PersonalLoginActivity, which also
        // covers PersonalRegisterActivity as its subclass; passing the intent along keeps its
        // extras.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(PersonalLoginActivity.class), intent).setup().get();
    }

    private PersonalLoginActivity submit(PersonalLoginActivity activity, String userName,
            String password) throws Exception {
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit).performClick();
        // Either outcome ends the wait: success finishes the activity and failure shows a toast.
        // The count was reset above, so earlier toasts don't count.
        waitFor(() -> activity.isFinishing() || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    private void clickAndSubmit(int id, String password) throws Exception {
        main.get().findViewById(id).performClick();
        submit(opened(), "lily", password);
    }

    @Test
    public void registerFromTheMenuLogsTheNewUserIn() throws Exception {
        clickAndSubmit(R.id.register, "secret");
        // The stored uid is the service's UserId for this first registration, 1 here.
        assertEquals("1", app().getStringValue("uid"));

        // Pausing and resuming lets the main screen refresh after the login screen finishes.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.login).getVisibility());
        choose(1);
        assertTrue(waitFor(() -> content(main.get()) instanceof PersonalFragment));
    }

    @Test
    public void loginFromTheMenuChecksThePassword() throws Exception {
        clickAndSubmit(R.id.register, "secret");
        // Clearing uid makes the final check prove that the successful login stored it again.
        app().setStringValue("uid", "");
        clickAndSubmit(R.id.login, "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", app().getStringValue("uid"));

        clickAndSubmit(R.id.login, "secret");
        assertEquals("1", app().getStringValue("uid"));
    }

    @Test
    public void emptyUserNameSendsNothing() throws Exception {
        main.get().findViewById(R.id.login).performClick();
        PersonalLoginActivity login = submit(opened(), "", "secret");
        assertEquals(login.getString(R.string.login_empty_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
