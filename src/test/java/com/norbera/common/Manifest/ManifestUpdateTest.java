/*
 * Drives ManifestUpdateHandler end to end and case by case. The first test serves packages from a
 * temporary folder through a stub server process on the projects server's port. It lets the
 * handler's looper run on fake time and checks that version 2, then version 3, is taken in. The
 * second test feeds canned server replies straight to a separate handler whose looper is paused.
 * It then checks the events posted, the messages queued, the saved minimum manifest and the status
 * message.
 */
package com.norbera.common.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norbera.ahaent.R;
import com.norbera.common.App;
import com.norbera.common.TestContent;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestUpdateTest {
    private static final String CONFID = "AHAENT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every event posted while this test object is registered, since the subscriber takes Object.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    private long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    private static String response(int dataVersion, String appVersion, String more) {
        // The more text is pasted inside the object, so it must start with a comma. For example,
        // response(5, "9.0", "") gives
        // [{"data_version":"5","query_rate":"60","app_version":"9.0"}].
        return "[{\"data_version\":\"" + dataVersion + "\",\"query_rate\":\"60\",\"app_version\":\"" + appVersion + "\"" + more + "}]";
    }

    @Test
    public void updatesFromTheProjectsServer() throws Exception {
        File event = new File(tmp.getRoot(), CONFID);
        // Package 2 goes into the AHAENT folder under the root handed to the stub server, while
        // the local event starts at version 1.
        TestContent.zip(TestContent.write(tmp.newFolder(), 2), new File(event, "package_2.zip"));
        Files.writeString(new File(event, "event.properties").toPath(), "query_rate=60\napp_version=9.0\n");
        File local = TestContent.write(new File(FilesUtil.getDir(CONFID)), 1);
        int port = new URL(App.getContext().getString(R.string.projects_server)).getPort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProjectsServer.java",
                tmp.getRoot().getPath(), String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Waits for the stub's first output line, taken as the sign that it is listening.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // started
            // Makes AsyncTask work run inline when executed, so idling the looper leaves no
            // background task pending.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ManifestUpdateHandler handler = App.getManifestManager().getUpdateHandler();
            ShadowLooper looper = shadowOf(handler.getLooper());
            // Advances fake time, running every message due within 15 seconds.
            looper.idleFor(Duration.ofSeconds(15));
            assertEquals(2, handler.getVersion());
            assertEquals("2", App.getManifestManager().getManifest().getManifestVersion());
            assertEquals("2", App.data().getDefine("VERSION"));
            // Older content is removed once version 2 is taken in.
            assertFalse(new File(local, "course_1.jet").exists());
            // it polls on and takes the next version in too
            TestContent.zip(TestContent.write(tmp.newFolder(), 3), new File(event, "package_3.zip"));
            looper.idleFor(Duration.ofSeconds(15));
            assertEquals("3", App.getManifestManager().getManifest().getManifestVersion());
        } finally {
            // Stops the stub process even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void refusesOrDefersUpdates() throws Exception {
        File packages = tmp.newFolder();
        // A file: URI as the package URL, pointing at this local folder.
        ManifestUpdateHandler handler = ManifestUpdateHandler.create(CONFID, packages.toURI().toString());
        ShadowLooper looper = shadowOf(handler.getLooper());
        // Paused, so posted messages stay queued for hasMessages until idle runs them.
        looper.pause();
        EventBus.getDefault().register(this);

        // an app older than the event's app_version is told once, and downloads nothing
        handler.projectsApiResponse(true, response(5, "99.0", ""), null);
        handler.projectsApiResponse(true, response(5, "99.0", ""), null);
        assertEquals(1, count(ManifestUpdateHandler.ManifestDownloadMsgEvent.class));
        // an inactive Express event downloads nothing
        handler.projectsApiResponse(true, response(5, "9.3.2", ",\"edition\":\"Express\",\"active\":\"0\",\"parent\":\"EVENTS\""), null);
        assertFalse(handler.hasMessages(2)); // MSG_DOWNLOAD_MANIFEST
        // a package that lacks a listed file raises the minimum manifest
        File content = TestContent.write(tmp.newFolder(), 5);
        new File(content, "course_5.jet").delete();
        TestContent.zip(content, new File(packages, "package_5.zip"));
        // The zip lacks course_5.jet although its manifest lists it, and the test expects a
        // corrupt-download event for this.
        handler.projectsApiResponse(true, response(5, "9.0", ""), null);
        looper.idle();
        assertEquals(1, count(ManifestUpdateHandler.ManifestCorruptDownloadEvent.class));
        // Raised to one above the corrupt version 5.
        assertEquals(6, SettingsHelper.getMinimumManifestForUpdate());
        assertTrue(handler.manifestUpdateError());
        // another unpack failure
        Files.writeString(new File(packages, "package_6.zip").toPath(), "not a zip");
        handler.projectsApiResponse(true, response(6, "9.0", ""), null);
        looper.idle();
        assertEquals(1, count(ManifestUpdateHandler.ManifestInsufficientMemoryEvent.class));
        // on cell data with cell updates turned off, polling goes on
        App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("update_over_cell_data", false).commit();
        handler.startDownload();
        looper.idle();
        assertTrue(handler.hasMessages(1)); // MSG_ATTEMPT_UPDATE
        // offline, and polling goes on
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes ConnectivityUtil.isOnline false.
        shadowOf(cm).setActiveNetworkInfo(null);
        handler.startDownload();
        looper.idle();
        assertEquals("Network unavailable - cannot update", App.getSystemStatusManager().getMessages().get(0).message);
        assertTrue(handler.hasMessages(1));
        EventBus.getDefault().unregister(this);
    }

    @Test(expected = RuntimeException.class)
    public void forceCrashThrows() {
        // The test passes only if forceCrash throws a RuntimeException.
        App.getManifestManager().getUpdateHandler().forceCrash();
    }
}
