/*
 * Checks the app's update flow against the release the cloud service offers. startAndWaitForDialog
 * launches MainActivity and returns the next activity it started, or null, so each case can tell
 * whether SoftwareUpdateDialogActivity opened and what value software_need_update was left with.
 * One test follows the update button through UpdateService to the installer, and the last drives
 * HCRemoteEngine directly to see which toast each failed request gives.
 */
package com.velbefen.privatenutritionist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbefen.privatenutritionist.activity.*;
import com.velbefen.privatenutritionist.personal.PersonalLoginActivity;
import com.velbefen.privatenutritionist.service.UpdateService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {

    private Intent startAndWaitForDialog() throws Exception {
        MainActivity activity = start().get();
        // The no-dialog tests depend on getNextStartedActivity giving null when MainActivity has
        // started nothing by the time the wait ends.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newerReleaseOpensTheUpdateDialog() throws Exception {
        Intent dialog = startAndWaitForDialog();
        assertEquals(SoftwareUpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The description travels as an intent extra, while the download URL goes into the
        // apk_download_url app setting instead.
        assertEquals(cloud.release.getProperty("description"), dialog.getStringExtra("m_update_desc"));
        assertEquals(cloud.release.getProperty("url"), app().getStringValue("apk_download_url"));
    }

    @Test
    public void sameReleaseOpensNoDialog() throws Exception {
        cloud.release.setProperty("version", "1.0");
        assertNull(startAndWaitForDialog());
        assertEquals("false", app().getStringValue("software_need_update"));
    }

    @Test
    public void updatePromptOffOpensNoDialog() throws Exception {
        // The check still runs and records that an update is needed; only the dialog is held back.
        app().setStringValue("update_prompt_show", "false");
        assertNull(startAndWaitForDialog());
        assertEquals("true", app().getStringValue("software_need_update"));
    }

    @Test
    public void unreachableServiceOpensNoDialog() throws Exception {
        cloud.stop();
        assertNull(startAndWaitForDialog());
        assertEquals("", app().getStringValue("software_need_update"));
    }

    @Test
    public void updateDownloadsTheReleaseAndStartsTheInstaller() throws Exception {
        SoftwareUpdateDialogActivity dialog = Robolectric.buildActivity(
            SoftwareUpdateDialogActivity.class, startAndWaitForDialog()).setup().get();
        dialog.findViewById(R.id.update).performClick();
        assertTrue(dialog.isFinishing());

        UpdateService service = Robolectric.buildService(UpdateService.class,
            shadowOf(dialog).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must match the release file in stubs/cloud byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cloud", cloud.release.getProperty("file"))),
            Files.readAllBytes(Paths.get(install.getData().getPath())));

        // the host reports the service running: a new start does not check
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), UpdateService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
            .setServices(Arrays.asList(running));
        assertNull(startAndWaitForDialog());
    }

    @Test
    public void engineTellsHttpErrorsFromUnreadableRepliesAndCancelSilencesIt() throws Exception {
        PersonalLoginActivity login = Robolectric.buildActivity(PersonalLoginActivity.class).setup().get();
        List<String> toasts = new ArrayList<>();
        for (String url : new String[] { "Missing.ashx", "FileUpload.ashx", "App.ashx" }) {
            // Resetting for each URL makes the latest toast belong to this request; otherwise the
            // cancelled case would see the previous toast.
            ShadowToast.reset();
            HCRemoteEngine engine = new HCRemoteEngine(login, "GRZX_Login", new HCRequestParam(),
                login, new HCResponseParser());
            engine.setInterfaceURL("http://cloud.example/" + url);
            engine.execute();
            if (url.equals("App.ashx")) {
                engine.cancel();
            }
            // For the cancelled App.ashx call no toast is expected, so the wait ends without one
            // and a null text is recorded.
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // Missing.ashx gets a 404 and counts as a failed connection; FileUpload.ashx answers with
        // plain text rather than JSON, so parsing fails.
        assertEquals(Arrays.asList("网络连接失败", "服务器数据解析失败", null), toasts);
    }
}
