/* Stand-in for ShareSDK, a sharing service that can't be had here: nothing runs, nothing to stop. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void stopSDK(Context context) {
    }
}
