/*
 * Keeps the running application in a static field so any code can reach one private preferences
 * file, read and write string values in it, and read the installed version name. The field is set
 * in onCreate, so static callers need the application to have started first.
 */
package com.velbefen.privatenutritionist;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

public class PrivateNutritionistApplication extends Application {

    public static PrivateNutritionistApplication mApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences("private_nutritionist", MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        // A missing key reads as the empty string, which callers compare against.
        return getPreferences().getString(key, "");
    }

    public void setStringValue(String key, String value) {
        // commit writes synchronously, so the next getStringValue sees the new value.
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getClientVersion() {
        try {
            return mApplication.getPackageManager().getPackageInfo(
                mApplication.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
    }
}
