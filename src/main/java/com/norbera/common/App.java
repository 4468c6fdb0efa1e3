/*
 * Holds the process-wide objects that the static getters hand out. onCreate builds them once, in a
 * fixed order: the App itself, then Data with the installed versionName, then the status list,
 * then the ManifestManager for Data's current confid. The order matters because the
 * ManifestManager constructor reads a string resource through App.getContext and takes its confid
 * from sData. Until onCreate has run, every static getter returns null.
 */
package com.norbera.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norbera.common.Manifest.DefinesXml;
import com.norbera.common.Manifest.ManifestManager;
import com.norbera.epbaseinfo.EPBaseInfo;

/**
 * The application: sets up what its static calls hand out and starts the content updates.
 */
public class App extends Application {

    private static App sApp;
    private static Data sData;
    private static SystemStatusManager sSystemStatusManager;
    private static ManifestManager sManifestManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the constructors called below reach the context through getContext.
        sApp = this;
        String version = "";
        try {
            // When the package can't be found, the exception is only printed and APP_VERSION stays
            // the empty string.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sData = new Data(version);
        sSystemStatusManager = new SystemStatusManager();
        sManifestManager = new ManifestManager(sData.getCurrentConfid());
    }

    public static Context getContext() {
        return sApp;
    }

    public static Data data() {
        return sData;
    }

    public static SystemStatusManager getSystemStatusManager() {
        return sSystemStatusManager;
    }

    public static ManifestManager getManifestManager() {
        return sManifestManager;
    }

    /**
     * The app's state.
     */
    public static class Data {
        public final String APP_VERSION;
        public String lastRemoteAppVersion = "";
        private String currentConfid = EPBaseInfo.getAppConfid();
        private boolean eventInactive = false;

        Data(String appVersion) {
            APP_VERSION = appVersion;
        }

        public String getCurrentConfid() {
            return currentConfid;
        }

        public void setEventInactive(boolean inactive) {
            eventInactive = inactive;
        }

        /**
         * The define from the current manifest's defines, "" when there is none.
         */
        public String getDefine(String name) {
            // Needs onCreate to have built the ManifestManager. A manifest without defines gives
            // "" for every name rather than null.
            DefinesXml defines = sManifestManager.getManifest().getDefinesXml();
            return defines == null ? "" : defines.getDefine(name);
        }
    }
}
