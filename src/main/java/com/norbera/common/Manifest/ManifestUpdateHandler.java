package com.norbera.common.Manifest;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norbera.common.App;
import com.norbera.common.ProjectsAPI;
import com.norbera.common.SystemStatusMessage;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flow of creation and execution:
 *
 * Create the manifest download handler thread.
 * The manifest download handler will check if a manifest update
 * is available and then perform a download if an update is available.
 * Steps:
 * - every XX seconds wakeup and check for an update
 * - if update available, download it
 * - post a ManifestUpdateEvent to the rest of the app
 * - continue checking for new updates every XX seconds
 */
public class ManifestUpdateHandler extends Handler implements ProjectsAPI.ProjectsAPIResponseHandler {
    private static final String TAG = "ManifestUpdateHandler";
    /**
     * Intervals are in milliseconds; the first check runs 15 s after start.
     */
    private static final int UPDATE_CHECK_INTERVAL = 300000; // 5 minutes
    private static final int UPDATE_CHECK_INITIAL_INTERVAL = 15000;
    private static final int MSG_ATTEMPT_UPDATE = 1; // start thread
    private static final int MSG_DOWNLOAD_MANIFEST = 2;
    private static final int MSG_DOWNLOADED_MANIFEST = 3; // service complete

    /**
     * Static, so this guard is shared by every handler instance, not just this one.
     */
    private static boolean bDownloading = false;

    public boolean downloading() { return bDownloading; }

    /**
     * Each create starts a new thread and replaces this reference.
     */
    private static HandlerThread mHandlerThread;

    private String mConfid;
    private int manifestRequestRate = UPDATE_CHECK_INTERVAL;
    private int numManifestDownloadErrors = 0;
    private int mRemoteVersionDownloading = 0; // The remote version available to download - this is set before
    private String mUrl; // that remote version has been downloaded which is why this variable exists.
    private boolean bManifestUpdateError = false;

    private ManifestUpdateHandler(String confid, String url, Looper looper) {
        super(looper);
        mConfid = confid;
        FilesUtil.createEventDirectory(mConfid);
        mUrl = url;
    }

    /**
     * All messages for the returned handler run on the new HandlerThread, so a download blocks
     * only that thread.
     */
    public static ManifestUpdateHandler create(String confid, String url) {
        mHandlerThread = new HandlerThread(TAG);
        Log.d(TAG, "$$$$$$ starting HandlerThread for " + confid);
        mHandlerThread.start();
        LogUtil.d(TAG, "Background process (start): " + TAG);
        return new ManifestUpdateHandler(confid, url, mHandlerThread.getLooper());
    }

    public void start() {
        sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, UPDATE_CHECK_INITIAL_INTERVAL);
    }

    public void stop() {
        LogUtil.d(TAG, "Background process (stop): " + TAG + " - " + mConfid);
        Log.d(TAG, "$$$$$$ Stopping Manifest UpdateHandler for " + mConfid);
        // Clears every queued message, which ends polling until start is called again.
        removeCallbacksAndMessages(null);
    }

    public void startDownload() {
        sendEmptyMessage(MSG_DOWNLOAD_MANIFEST);
    }

    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }

    public void ManifestDownloadFailed() {
        ++numManifestDownloadErrors;
    }
    public void ResetManifestDownloadFailed() {
        numManifestDownloadErrors = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message wipes the queue, so at most one check stays pending, and a download
        // request cancels a pending poll. Each branch that should keep polling must queue its own
        // next message.
        removeCallbacksAndMessages(null); // Remove anything queued

        switch (msg.what) {
            case MSG_ATTEMPT_UPDATE:
                checkForManifestUpdate();
                break;
            // When offline this case posts a status message and queues the next check.
            case MSG_DOWNLOAD_MANIFEST:
                // update the manifest if necessary
                if (!ConnectivityUtil.isOnline()) {
                    if (ConnectivityUtil.airplaneMode()) {
                        App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest", "Airplane mode - cannot update", 5, "#de1623", "airplane", "urn:norbera:all:system:appsettings:"));
                    } else {
                        App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest", "Network unavailable - cannot update", 5, "#de1623", "alert", "urn:norbera:all:custom:id:statushelp#internetoffline"));
                    }
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate * ((numManifestDownloadErrors <= 0) ? 1 : numManifestDownloadErrors * numManifestDownloadErrors));
                } else {
                    // A declined cell update leaves here without the backoff poll; updateOnCell
                    // has queued its own retry.
                    if (ConnectivityUtil.onCellData() && !updateOnCell()) break;

                    // Re-entry exits before the flag is touched, so only the running download
                    // clears it.
                    if (true == bDownloading)
                        return;
                    bDownloading = true;
                    ManifestDownload md = new ManifestDownload(mConfid, mRemoteVersionDownloading, mUrl, false);
                    // The download runs synchronously on this handler's thread.
                    if (md.download()) {
                        currentUpdateVersion = mRemoteVersionDownloading;
                        ResetManifestDownloadFailed();
                        sendEmptyMessage(MSG_DOWNLOADED_MANIFEST);
                    } else {
                        // Downloaded but failed to unpack. A "File not found" error raises the
                        // minimum manifest to one past this version, so it is not fetched again,
                        // and counts as a failure. Any other unpack error is reported as
                        // insufficient memory without adding to the error count.
                        if (md.downloadSuccess() && !md.unpackSuccess()) {
                            bManifestUpdateError = true;
                            String error = md.getError();
                            if (error.contains("File not found")) {
                                SettingsHelper.setMinimumManifestForUpdate(md.getVersion() + 1);
                                ManifestDownloadFailed();
                                EventBus.getDefault().post(new ManifestCorruptDownloadEvent(error));
                            } else {
                                EventBus.getDefault().post(new ManifestInsufficientMemoryEvent());
                            }
                        } else {
                            ManifestDownloadFailed();
                        }
                    }

                    // Backoff grows with the square of consecutive failures. At 300000 ms and 3
                    // errors the next check waits 2,700,000 ms. At that rate 85 errors exceed the
                    // int range.
                    int duration = manifestRequestRate * ((numManifestDownloadErrors <= 0) ? 1 : numManifestDownloadErrors * numManifestDownloadErrors);
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, duration);
                    // Cleared only after the next poll is queued.
                    bDownloading = false;
                }
                break;
            // Polling resumes only if notification was already given; otherwise no further check
            // is queued here.
            case MSG_DOWNLOADED_MANIFEST:
                // send message to app to indicate download is complete. If it has been marked notified, then resume checking.
                if (App.getManifestManager().getNotified()) {
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate);
                } else {
                    App.getManifestManager().setRequiresNotification();
                }
                EventBus.getDefault().post(new ManifestUpdateEvent());
                break;
        }
    }

    private void checkForManifestUpdate() {
        ProjectsAPI proj = new ProjectsAPI(this);
        proj.getManifestVersion(mConfid);
    }

    @Override
    public void projectsApiResponse(boolean success, String result, String errorMessage) {
        if (success) {
            JSONArray info;
            try {
                info = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "Parse failed for manifest update data");
                return;
            }
            int i;
            // Each entry may queue its own poll; the first one handled clears the rest from the
            // queue.
            for (i = 0; i < info.length(); ++i) {
                try {
                    JSONObject obj = (JSONObject) info.get(i);
                    boolean active = true;
                    if (obj.has("edition") && obj.has("active")) {
                        String edition = obj.get("edition").toString();
                        String activeValue = obj.get("active").toString();
                        // get throws JSONException for an absent key, and the catch below returns
                        // without queuing another check.
                        String parent = obj.get("parent").toString();
                        String clientAppVersion = obj.get("app_version").toString(); // which version of the app they made this event in
                        // An inactive Express event outside of GAME is marked inactive
                        if (edition.equals("Express") && activeValue.equals("0") && !parent.equals("GAME")) {
                            int[] versionCompare = new int[1];
                            // only enforce if the event was made with 9.3.2 or later
                            if (EPUtility.CompareAppVersions(clientAppVersion, "9.3.2", versionCompare, true) && versionCompare[0] >= 0) {
                                App.data().setEventInactive(true);
                                active = false;
                            }
                        } else {
                            App.data().setEventInactive(false);
                        }
                    }

                    // A non-numeric data_version throws NumberFormatException, which the catch
                    // below does not handle.
                    int data_version = Integer.parseInt(obj.get("data_version").toString().trim());
                    String query_rate = obj.get("query_rate").toString();
                    if ((query_rate != null) && !query_rate.isEmpty()) {
                        // query_rate is in seconds, e.g. "60" gives 60000 ms. An empty value keeps
                        // the previous rate.
                        manifestRequestRate = (Integer.parseInt(query_rate) * 1000);
                    }

                    String app_version = obj.get("app_version").toString();
                    // When an update is available, manifestUpdateAvailable has already queued the
                    // download, so no poll is queued here.
                    if (active == false || !manifestUpdateAvailable(data_version, app_version)) {
                        int duration = manifestRequestRate * ((numManifestDownloadErrors <= 0) ? 1 : numManifestDownloadErrors * numManifestDownloadErrors);
                        sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, duration);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            LogUtil.e(TAG, "Could not fetch manifest update version");
            int duration = manifestRequestRate * ((numManifestDownloadErrors <= 0) ? 1 : numManifestDownloadErrors * numManifestDownloadErrors);
            sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, duration);
        }
    }

    /**
     * This routine checks to see if a new version is available on the host system and if the application
     * can update. If so, queue the download and return true. If not, false.
     * @param remoteVersion
     * @param lastRemoteAppVersion
     * @return boolean
     */
    private boolean manifestUpdateAvailable(int remoteVersion, String lastRemoteAppVersion) {

        String localAppVersion = "";

        Log.d(TAG,"$$$$$$ Checked manifest for: " + mConfid);
        App.data().lastRemoteAppVersion = lastRemoteAppVersion;
        String parsedVersion = null;
        if (remoteVersion == -1) {
            LogUtil.w(TAG, "Unable to parse remote app version: url=" + mUrl + ", version=" + parsedVersion);
            return false;
        }
        // Skip remote versions below the minimum, which is raised after a corrupt download.
        if (remoteVersion < SettingsHelper.getMinimumManifestForUpdate()) {
            LogUtil.w(TAG, "Remote version is not higher than the minimum required to prevent unnecessary re-downloads.");
            return false;
        }

        int ret[] = new int[1];
        localAppVersion = App.data().APP_VERSION;
        // Returns false when the two version strings cannot be compared; otherwise the sign of the
        // comparison lands in ret[0].
        if (!EPUtility.CompareAppVersions(localAppVersion, lastRemoteAppVersion, ret, false)) {
            localAppVersion = App.data().APP_VERSION;
            LogUtil.e(TAG, "Unable to compare app versions: local=" + localAppVersion + ", remote=" + parsedVersion);
            return false;
        }
        if (ret[0] < 0) {
            appRequiresUpdate();
            return false; // manifest should not be downloaded since remote app requires a higher local app version
        }

        // We only consider downloading the manifest in this case if there is a newer one to download.
        // This will fail if there isn't a manifest.xml in the users data directory.
        int localVersion = ManifestParser.parseManifestLocalForVersion(this.mConfid);
        // -1 means no readable local manifest, so the bundled asset version is the baseline.
        if(localVersion==-1)
        {
            // Try to parse the version from the asset package manifest.
            localVersion = ManifestParser.parseManifestAssetForVersion();
        }

        // Only download if the remote version is newer than the local one.
        if (remoteVersion <= localVersion) {
            LogUtil.v(TAG, "**********************************************************");
            LogUtil.v(TAG, "remoteVersion(" + remoteVersion + ") <= localVersion(" + localVersion + ")");
            LogUtil.v(TAG, "**********************************************************");
            return false; // manifest should not be downloaded
        }

        // From here on mRemoteVersionDownloading is set before the download message is queued,
        // since that branch downloads exactly that version.
        LogUtil.v(TAG, "**********************************************************");
        LogUtil.v(TAG, "remoteVersion(" + remoteVersion + ") > localVersion(" + localVersion + ")");
        LogUtil.v(TAG, "**********************************************************");

        // The manifest is now able to be updated.
        mRemoteVersionDownloading = remoteVersion;

        // Clear no data status
        App.getSystemStatusManager().clearMessageFromSource("manifest");
        // If we get here, we're ok to update
        sendEmptyMessage(MSG_DOWNLOAD_MANIFEST);
        return true;
    }

    private void appRequiresUpdate() {
        if(!App.getManifestManager().bAppRequiresUpdateShown) {
            App.getManifestManager().bAppRequiresUpdateShown = true;
            EventBus.getDefault().post(new ManifestDownloadMsgEvent("Your app appears to be out of date. Please go to the app store to update your app."));
        }
    }

    ////////////////////////////
    // get local version
    ////////////////////////////
    private int currentUpdateVersion = -1;

    /**
     * Stays -1 until a download succeeds in this handler.
     */
    public int getVersion() {
        return currentUpdateVersion;
    }

    public boolean manifestUpdateError() {
        return bManifestUpdateError;
    }

    /**
     * When the CELL_DATA_UPDATE_PROMPT define is not "true", the saved setting decides without a
     * prompt. When the setting or a declined prompt refuses, a retry is queued at the fixed
     * 5-minute interval regardless of backoff, and false is returned. If the user was never
     * prompted, the prompt event is posted and true is returned, so the download proceeds while
     * the prompt is shown.
     */
    public boolean updateOnCell()   {

        String cellDataUpdatePrompt = App.data().getDefine("CELL_DATA_UPDATE_PROMPT");
        if(!cellDataUpdatePrompt.equals("true")) {
            if(SettingsHelper.getUpdateOverCellData())
                return true;
            sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, UPDATE_CHECK_INTERVAL);
            return false;
        }

        if(SettingsHelper.getPromptedForCellData()) {
            if(SettingsHelper.getUpdateOverCellData())
                return true;
            sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, UPDATE_CHECK_INTERVAL);
            return false;
        }
        else
        {
            EventBus.getDefault().post(new CellDataPromptEvent());
            return true;
        }
    }
    public static class ManifestDownloadMsgEvent {
        public final String message;
        public ManifestDownloadMsgEvent(String msg) {
            message = msg;
        }
    }
    public static class ManifestUpdateEvent {
        ManifestUpdateEvent() {}
    }
    public static class CellDataPromptEvent {
    }
    public static class ManifestContentDownloadEvent {
        public final String confid;
        public final int progress;
        public final int max;
        ManifestContentDownloadEvent(String confId, int cur, int total) {
            confid = confId;
            progress = cur;
            max = total;
        }
    }
    public static class ManifestInsufficientMemoryEvent {
        ManifestInsufficientMemoryEvent() {}
    }
    public static class ManifestCorruptDownloadEvent {
        public String error;
        public ManifestCorruptDownloadEvent(String msg) {
            error = msg;
        }
    }
}
