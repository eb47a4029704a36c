/*
 * A single test that starts MainActivity and waits until the stored software_need_update value is
 * no longer empty. It then prints the title, each menu entry, the content fragment's class and any
 * activity the main screen started next, with its extras.
 */
package com.velbefen.privatenutritionist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velbefen.privatenutritionist.fragment.MenuFragment;

import org.junit.Test;

/* Starts the app in Robolectric, its host here, and prints what the screen shows (README) */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        MainActivity activity = start().get();
        // waitFor gives up after about two seconds without failing, so printing goes ahead even if
        // the value stays empty.
        waitFor(() -> !app().getStringValue("software_need_update").equals(""));

        System.out.println("title: " + activity.getTitle());
        ListView menu = MenuFragment.mDrawerList;
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.println("menu " + i + ": " + menu.getItemAtPosition(i));
        }
        System.out.println("content: " + content(activity).getClass().getSimpleName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("opened: " + next.getComponent() + " " + next.getExtras());
        }
    }
}
