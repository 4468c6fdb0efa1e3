/*
 * Runs under Robolectric, which creates the App and calls onCreate before each test, so the static
 * getters are already filled.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Utils.LogUtil;
import com.norbera.epbaseinfo.EPBaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The installed versionName, which onCreate copied into Data.
        assertEquals("9.4.0", App.data().APP_VERSION);
        // The confid comes from EPBaseInfo and also keys the ManifestManager.
        assertEquals("AHAENT", App.data().getCurrentConfid());
        assertEquals("0", App.getManifestManager().getManifest().getManifestVersion()); // the bundled copy
        assertEquals("", App.data().getDefine("CELL_DATA_UPDATE_PROMPT"));
        assertTrue(App.getSystemStatusManager().getMessages().isEmpty());
        assertTrue(App.getManifestManager().getUpdateHandler().hasMessages(1)); // the first check is queued
    }

    @Test
    public void buildConstants() {
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), EPBaseInfo.APPLICATION_ID);
        LogUtil.d("AppTest", "debug");
        LogUtil.i("AppTest", "info");
        // Only the info line is recorded, because d drops its line while DEBUG is off.
        assertEquals(1, ShadowLog.getLogsForTag("AppTest").size()); // DEBUG is off
    }
}
