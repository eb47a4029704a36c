/*
 * Shared setup for the Robolectric tests. Before each test, a CloudService is started and the
 * JVM's http.proxyHost and http.proxyPort point at it, and after each test it is stopped. Static
 * helpers start MainActivity, read the content fragment, pick a menu entry and poll the main
 * looper.
 */
package com.velbefen.privatenutritionist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import cloud.CloudService;

import com.velbefen.privatenutritionist.fragment.MenuFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* the host's part: the cloud stand-in runs on 127.0.0.1 and the JVM's proxy settings point at it */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CloudService cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudService(0);
        // HttpURLConnection reads these properties for http URLs, so requests the app makes to its
        // own host names go to the local service instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    static PrivateNutritionistApplication app() {
        return PrivateNutritionistApplication.mApplication;
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void choose(int position) {
        // performItemClick calls the list's item listener with that position. Idling the main
        // looper then runs anything the click posted, such as fragment transactions.
        MenuFragment.mDrawerList.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* runs the main looper until the condition holds, for two seconds at most */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Forty rounds of 50 ms give the two-second limit. The condition is checked after each
        // idle, and a timeout returns false rather than failing an assertion.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
