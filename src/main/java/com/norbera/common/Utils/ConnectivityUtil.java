/*
 * Static checks of the device's network state, made through the system ConnectivityManager and the
 * global settings.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.norbera.common.App;

public class ConnectivityUtil {
    private ConnectivityUtil() {}

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        // With no active network, as when the device is offline, this gives false.
        return info != null && info.isConnected();
    }

    public static boolean airplaneMode() {
        // A missing setting reads as 0, which means not in airplane mode.
        return Settings.Global.getInt(App.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean onCellData() {
        NetworkInfo info = activeNetwork();
        // True for a mobile active network even when it is not yet connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
