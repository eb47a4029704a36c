/*
 * Drives the avatar change from the menu with a stored uid of 7. Tapping the avatar opens a source
 * dialog, the chosen gallery or camera request and the crop request after it are answered with
 * JPEG files, and the test waits for the stored net URL to change or a toast to appear.
 * MediaProvider, registered under the media authority, lets content URIs resolve to real file
 * paths. The checks cover the compressed file matching what the returned URL serves, replacement
 * of an earlier upload, ignored cancelled or stray results, and the failure toast when no user is
 * stored.
 */
package com.velbefen.privatenutritionist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.velbefen.privatenutritionist.fragment.MenuFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AvatarTest extends AppTestBase {

    /* the host's media store: an image's path is its Uri's path; a scanned file keeps its file: Uri */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { uri.getPath() });
            return cursor;
        }

        /**
         * Any call, whatever its method name, returns a file: URI for the path given as arg under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MainActivity main;

    @Before
    public void startApp() {
        // External storage must read as mounted, because the gallery test looks for the compressed
        // copy under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        cloud.release.setProperty("version", "1.0");
        // The upload needs a stored uid; the last test clears it to reach the failure path.
        app().setStringValue("uid", "7");
        main = start().get();
    }

    private static void writeJpeg(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank 300 by 400 bitmap compressed at quality 95 gives a valid JPEG for the app to
            // decode and compress.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /* answers a request with a picture at its output path, as the camera or crop app would */
    private void answer(Intent data) throws Exception {
        // Takes the next queued started-for-result request, so answers must follow the order in
        // which the app issued them.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        if (data == null) {
            // With no data, the picture is written where the request's EXTRA_OUTPUT points, as a
            // camera or crop app saves to the URI it was handed.
            writeJpeg(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /* taps the avatar, picks the source (0 gallery, 1 camera), answers it and the crop, waits for the upload */
    private String changeAvatar(int item) throws Exception {
        String before = app().getStringValue("person_image_net_url");
        ShadowToast.reset();
        main.findViewById(R.id.avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (item == 0) {
            File picture = new File(main.getCacheDir(), "gallery.jpg");
            writeJpeg(picture.getPath());
            answer(new Intent().setData(Uri.parse("content://media" + picture)));
        } else {
            answer(null);
        }
        // The second answer goes to the crop request and writes to its output path.
        answer(null);
        // Stops once the net URL differs from before and the avatar has a drawable, or as soon as
        // any toast shows; && binds tighter than ||.
        waitFor(() -> !app().getStringValue("person_image_net_url").equals(before)
            && MenuFragment.cImageView.getDrawable() != null || ShadowToast.shownToastCount() > 0);
        return app().getStringValue("person_image_net_url");
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 status yields null, which the replacement test uses to show that the first
        // file is gone.
        return conn.getResponseCode() == HttpURLConnection.HTTP_OK
                ? conn.getInputStream().readAllBytes() : null;
    }

    @Test
    public void galleryAvatarIsCompressedUploadedAndShown() throws Exception {
        String url = changeAvatar(0);
        // The compressed copy is expected as a tmp_pic_ file under temple on external storage, and
        // its bytes must equal what the returned URL serves.
        File[] compressed = new File(Environment.getExternalStorageDirectory(), "temple")
                .listFiles((dir, name) -> name.startsWith("tmp_pic_"));
        assertArrayEquals(Files.readAllBytes(compressed[0].toPath()), fetch(url));
        assertNotNull(MenuFragment.cImageView.getDrawable());
    }

    @Test
    public void secondCameraAvatarReplacesTheOldFile() throws Exception {
        String first = changeAvatar(1);
        String second = changeAvatar(1);
        // Two camera uploads must yield different URLs, and only the newer one may still serve a
        // file.
        assertNotEquals(first, second);
        assertNull(fetch(first));
        assertNotNull(fetch(second));
    }

    @Test
    public void cancelledOrLostResultsAndLoginChangeNothing() throws Exception {
        // An unsolicited OK result with code 2 and null data must be ignored without throwing.
        main.onActivityResult(2, Activity.RESULT_OK, null);
        main.findViewById(R.id.avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(null);
        main.doGotoLogin();
        // Answers the next pending request with an empty intent, so no picture file is written for
        // it.
        answer(new Intent());
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        main.onActivityResult(2, Activity.RESULT_CANCELED, null);
        // Exactly one started-for-result request must remain after these results, and no local
        // avatar path may be stored.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("", app().getStringValue("person_image_local_url"));
    }

    @Test
    public void uploadWithoutUserShowsTheFailureToast() throws Exception {
        app().setStringValue("uid", "");
        assertEquals("", changeAvatar(1));
        // The toast text is compared literally with the app's upload-failure message.
        assertEquals("上传图片失败", ShadowToast.getTextOfLatestToast());
    }
}
