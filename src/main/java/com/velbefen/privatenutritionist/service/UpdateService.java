package com.velbefen.privatenutritionist.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.velbefen.privatenutritionist.PrivateNutritionistApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/* downloads the APK at apk_download_url into external storage, then hands it to the package installer */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Handler handler = new Handler(getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apkFile = download();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apkFile != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(apkFile),
                                "application/vnd.android.package-archive");
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                        }
                        stopSelf();
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    private File download() {
        try {
            String url = PrivateNutritionistApplication.mApplication
                    .getStringValue("apk_download_url");
            File apkFile = new File(Environment.getExternalStorageDirectory(),
                url.substring(url.lastIndexOf('/') + 1));
            InputStream input = new URL(url).openStream();
            Files.copy(input, apkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            input.close();
            return apkFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
