/*
 * Robolectric tests that drive the EventUploader an AppActivity builds. They check that events
 * pass through EventDatabase and an upload to StandInServer, and that heartbeats and uploads
 * depend on the activity state and on CAAgent having a context.
 */
package com.cocos.analytics.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<AppActivity> game;
    private EventUploader uploader;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // eventUploader is private, so reflection reads the instance the activity built in
        // onCreate.
        uploader = ReflectionHelpers.getField(game.get(), "eventUploader");
        EventDatabase.open(); // this test's app data, not an earlier test's
    }

    @After
    public void stopGame() {
        game.destroy();
    }

    @Test
    public void addedEventsAreUploadedAndLeaveTheDatabase() throws Exception {
        StandInServer server = new StandInServer(folder.newFolder(), "1.0.0", null, null);
        try {
            uploader.addEvent(new Event("level_up"));
            EventUploader.checkAndUploadLog(uploader);
            // Waits up to 10 seconds for the upload; the finally stops the server even if the wait
            // times out.
            uploader.uploadTask.get(10, TimeUnit.SECONDS);
        } finally {
            server.stop();
        }
        // The uploaded body carries Event.toJson output, so the event name appears as its JSON
        // pair.
        assertTrue(String.join("", server.uploads).contains("\"event\":\"level_up\""));
        assertEquals(0, EventDatabase.getRecordCount());
    }

    @Test
    public void recordsStayWhileTheServerIsDown() throws Exception {
        uploader.addEvent(new Event("level_up"));
        EventUploader.checkAndUploadLog(uploader);
        uploader.uploadTask.get(10, TimeUnit.SECONDS);
        assertEquals(1, EventDatabase.getRecordCount());
    }

    @Test
    public void heartbeatIsAddedOnlyWhileTheGameIsInFront() {
        // setup left the activity resumed, so this heartbeat counts; after pause the second must
        // add nothing, leaving one record once pending events are flushed.
        EventUploader.sendHeartbeat(uploader);
        game.pause();
        EventUploader.sendHeartbeat(uploader);
        uploader.flushPendingEvents();
        assertEquals(1, EventDatabase.getRecordCount());
    }

    @Test
    public void nothingUploadsBeforeTheAgentIsInitialised() {
        uploader.addEvent(new Event("level_up"));
        uploader.flushPendingEvents();
        // Clearing the field makes CAAgent.isInited false without starting a new process.
        ReflectionHelpers.setField(CAAgent.sharedInstance(), "context", null);
        EventUploader.checkAndUploadLog(uploader);
        assertNull(uploader.uploadTask);
    }
}
