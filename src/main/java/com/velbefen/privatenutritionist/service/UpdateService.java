/*
 * Bind requests are refused. Each start command reads the stored download URL, names the target
 * file after the URL's last path segment in external storage, and copies the download there on a
 * new thread before opening the installer. The command returns START_NOT_STICKY, and the thread
 * stops the service after either outcome.
 */
package com.velbefen.privatenutritionist.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.velbefen.privatenutritionist.PrivateNutritionistApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/* downloads the APK at apk_download_url into external storage, then starts the package installer on it */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = PrivateNutritionistApplication.mApplication
                .getStringValue("apk_download_url");
        final File apkFile = new File(Environment.getExternalStorageDirectory(),
            url.substring(url.lastIndexOf('/') + 1));
        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    // REPLACE_EXISTING lets a repeated update overwrite an earlier download of the
                    // same name.
                    Files.copy(input, apkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                    // Needed because the activity is started from a service context, not an
                    // activity.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }.start();
        return START_NOT_STICKY;
    }
}
