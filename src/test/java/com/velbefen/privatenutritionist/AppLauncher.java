package com.velbefen.privatenutritionist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velbefen.privatenutritionist.fragment.MenuFragment;

import org.junit.Test;

/* Starts the app in Robolectric, its Android host here, with the cloud stand-in behind the proxy
 * settings (AppTestBase), and prints what the screen shows. Run: mvn -q test -Dtest=AppLauncher */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        MainActivity activity = start().get();
        waitFor(() -> !app().getStringValue("software_need_update").equals(""));

        System.out.println("title: " + activity.getTitle());
        ListView menu = MenuFragment.mDrawerList;
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.println("menu " + i + ": " + menu.getItemAtPosition(i));
        }
        System.out.println("content: " + activity.getSupportFragmentManager()
            .findFragmentById(R.id.content).getClass().getSimpleName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("opened: " + next.getComponent().getShortClassName()
                + " (" + next.getStringExtra("m_update_desc") + ")");
        }
    }
}
