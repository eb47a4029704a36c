/*
 * Checks MainActivity's navigation. The first screen shows the home fragment with the sliding menu
 * closed and the up affordance on. Menu entries swap the content fragment, or open the login
 * screen for an entry that needs a user. The home button toggles the menu and hides the soft
 * keyboard. The back key first returns home, then shows an exit tip, and finishes on the press
 * after that.
 */
package com.velbefen.privatenutritionist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.velbefen.privatenutritionist.fragment.*;
import com.velbefen.privatenutritionist.personal.PersonalLoginActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void startApp() {
        cloud.release.setProperty("version", "1.0");
        activity = start().get();
    }

    private boolean pressBack() {
        // Calls onKeyDown directly rather than dispatching the key. It then idles the main looper
        // so that posted work, such as fragment changes, is done before the assertions.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void startShowsHomeWithTheMenuBehind() {
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        assertTrue(activity.getSupportFragmentManager()
            .findFragmentById(R.id.left_menu) instanceof MenuFragment);
        assertTrue(content(activity) instanceof HomeFragment);
        assertFalse(MainActivity.mSlidingMenu.isMenuShowing());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void menuEntriesSwapTheContentOrAskForLogin() {
        MainActivity.mSlidingMenu.showMenu();
        // Entry 4 shows the settings fragment, titles the activity with the entry's label and
        // closes the menu.
        choose(4);
        assertTrue(content(activity) instanceof SetFragment);
        assertEquals("设置", activity.getTitle());
        assertFalse(MainActivity.mSlidingMenu.isMenuShowing());

        // With no uid set by this test, entry 3 starts PersonalLoginActivity and leaves the
        // current content in place.
        choose(3);
        assertEquals(PersonalLoginActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content(activity) instanceof SetFragment);
    }

    @Test
    public void homeButtonTogglesTheMenuAndHidesTheKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(MainActivity.mSlidingMenu.isMenuShowing());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(MainActivity.mSlidingMenu.isMenuShowing());
    }

    @Test
    public void backKeyReturnsHomeThenExitsOnASecondPress() {
        choose(4);
        assertTrue(pressBack());
        assertTrue(content(activity) instanceof HomeFragment);
        // Returning home also checks entry 0 in the list again.
        assertEquals(0, MenuFragment.mDrawerList.getCheckedItemPosition());

        // The looper clock is advanced one second between the first two presses. The second press
        // shows the exit tip, and the third finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pressBack());
        assertEquals(activity.getString(R.string.app_exit_tip), ShadowToast.getTextOfLatestToast());
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
