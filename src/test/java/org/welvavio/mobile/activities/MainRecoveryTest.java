package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.welvavio.base.model.Way;
import org.welvavio.common.model.UserTrack;
import org.welvavio.mobile.location.TrackRecorder;

/**
 * Recovering a recording that an earlier run of the app left unfinished. The app offers this only
 * when nothing has been recorded in the running process, so this class runs in a Robolectric
 * sandbox of its own (its graphics mode differs from the others'): a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainRecoveryTest {

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    @Test
    public void finishATrackLeftByAnInterruptedRecording() throws Exception {
        MainActivity main = signIn();
        // What a recording writes as it goes, here from one that stopped 20 minutes ago.
        long start = System.currentTimeMillis() - 30 * 60000;
        Way way = new Way();
        for (int i = 0; i < 3; i++) way.append(39.0 + i * 0.001, -120.0, 2000, start + i * 300000, 0L);
        withDao(dao -> {
            dao.putSetting(TrackRecorder.RECOVER_TRACK_KEY, "{\"name\":\"Morning\",\"color\":\"#FF0000\",\"track\":" + way.toGeoJSON() + "}");
            return null;
        });

        pageLoaded(main);
        idleUntil("the recovery question", () -> dialog() != null && dialog().getListView() != null);
        clickDialogItem(1); // Finish Track
        idleUntil("the recovered track", () -> setting(TrackRecorder.RECOVER_TRACK_KEY) == null);
        UserTrack track = withDao(dao -> dao.getAccountObjects(UserTrack.class)).stream().filter(t -> "Morning".equals(t.getTitle())).findFirst().get();
        assertEquals(3, track.getWay().getLatLngCoordinates().length);
        assertNull(dialog());
    }
}
