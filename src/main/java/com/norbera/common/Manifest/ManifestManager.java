/*
 * Owns the current BaseManifest for one confid and the ManifestUpdateHandler that polls for newer
 * packages. The constructor reads the local manifest and builds the handler against the projects
 * server's packages folder. It then subscribes itself to EventBus and only after that starts the
 * handler. Each ManifestUpdateEvent later swaps in a freshly read manifest.
 */
package com.norbera.common.Manifest;

import com.norbera.ahaent.R;
import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the current event's manifest and keeps it up to date through its ManifestUpdateHandler.
 */
public class ManifestManager {
    private static final String TAG = "ManifestManager";

    public boolean bAppRequiresUpdateShown = false;

    private final String mConfid;
    /**
     * Replaced whole on each update, and volatile so that threads calling getManifest see the new
     * object.
     */
    private volatile BaseManifest mManifest;
    private final ManifestUpdateHandler mUpdateHandler;
    private boolean bNotified = false;
    /**
     * Set through setRequiresNotification. onManifestUpdate clears it and restarts the handler
     * once.
     */
    private boolean bRequiresNotification = false;

    public ManifestManager(String confid) {
        mConfid = confid;
        mManifest = readManifest();
        String server = App.getContext().getString(R.string.projects_server);
        // The package URL ends with a slash, the form ManifestDownload expects for its url.
        mUpdateHandler = ManifestUpdateHandler.create(confid, server + "/packages/" + confid + "/");
        EventBus.getDefault().register(this);
        mUpdateHandler.start();
    }

    private BaseManifest readManifest() {
        // Not BaseManifest(confid): parseManifest reads the local manifest again.
        BaseManifest manifest = new BaseManifest();
        manifest.setConfid(mConfid);
        manifest.parseManifest();
        return manifest;
    }

    public BaseManifest getManifest() {
        return mManifest;
    }

    public ManifestUpdateHandler getUpdateHandler() {
        return mUpdateHandler;
    }

    public boolean getNotified() {
        return bNotified;
    }

    public void setRequiresNotification() {
        bRequiresNotification = true;
    }

    /**
     * Takes the downloaded manifest in, and resumes polling where it stopped to wait for this.
     */
    @Subscribe
    public void onManifestUpdate(ManifestUpdateHandler.ManifestUpdateEvent event) {
        mManifest = readManifest();
        LogUtil.i(TAG, "Manifest version " + mManifest.getManifestVersion() + " taken in");
        mManifest.cleanupManifestFiles();
        // Stays true from the first update on, since no shown code resets it.
        bNotified = true;
        if (bRequiresNotification) {
            bRequiresNotification = false;
            mUpdateHandler.start();
        }
    }
}
