/*
 * Buffers analytics events in memory, moves them into the local EventDatabase and uploads stored
 * records in the background. addEvent appends an event's JSON to the shared buffer and queues a
 * FlushTask on the single scheduler thread. The same scheduler runs UploadCheckTask every 30
 * seconds and HeartbeatTask every 60 seconds. checkAndUploadLog writes the buffer to the database
 * and submits an UploadTask to a separate single-thread executor when records are waiting and no
 * upload is running. destroy flushes the buffer before shutting down both executors.
 */
package com.cocos.analytics.upload;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventUploader {
    /**
     * Static, so every EventUploader instance shares it; it guards both the appends to
     * pendingEvents and the swap that empties it.
     */
    private static final Object lock = new Object();
    private ScheduledExecutorService scheduler = null;
    ExecutorService uploadExecutor = null;
    /**
     * Last submitted upload; checking it before submitting keeps at most one UploadTask queued or
     * running at a time.
     */
    Future uploadTask = null;

    /**
     * Events not yet in the database; flushPendingEvents replaces it with an empty array after
     * copying it out.
     */
    private JSONArray pendingEvents = new JSONArray();
    boolean heartbeatEnabled = false;
    public EventUploader() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay counts from the end of each run, so a slow check pushes the next one back
        // instead of overlapping it.
        scheduler.scheduleWithFixedDelay(
                new UploadCheckTask(this), 30, 30, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(
                new HeartbeatTask(this), 60, 60, TimeUnit.SECONDS);
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    // Opens the database if needed, stores pending events and starts an upload when records are waiting.
    static void checkAndUploadLog(EventUploader uploader) {
        LogUtil.debug("checkAndUploadLog");
        if (CAAgent.isInited()) {
            if (!EventDatabase.isOpen()) {
                EventDatabase.open();
            }
            // open() can fail silently, so the state is checked again; the buffer is kept in
            // memory until a later check finds the database open.
            if (!EventDatabase.isOpen()) {
                LogUtil.error("checkAndUploadLog, database is not open!");
                return;
            }
            uploader.flushPendingEvents();
            // An upload starts only when there are records and the previous task has finished,
            // e.g. a null or done Future lets a new UploadTask be submitted.
            if (EventDatabase.getRecordCount() != 0 && (uploader.uploadTask == null || uploader.uploadTask.isDone())) {
                uploader.uploadTask = uploader.uploadExecutor.submit(new UploadTask(uploader));
            }
        }
    }

    /**
     * Synchronized on the instance, so database inserts from this uploader run one at a time; a
     * null input is stored as null data.
     */
    private synchronized void addRecordToDatabase(String tag, String input) {
        if (!EventDatabase.isOpen()) {
            LogUtil.error("addRecordToDataBase, database init failed!");
            return;
        }
        byte[] data = toUtf8Bytes(input);
        EventDatabase.addRecord(tag, data);
    }

    /**
     * Returns null for null input, and also if UTF-8 were unsupported, since that exception is
     * swallowed.
     */
    private static byte[] toUtf8Bytes(String input) {
        byte[] bytes = null;
        if (input != null) {
            try {
                bytes = input.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return bytes;
    }

    static void sendHeartbeat(EventUploader uploader) {
        if (uploader.heartbeatEnabled) {
            LogUtil.debug("send heartbeat event");
            Context context = CAAgent.sharedInstance().getContext();
            if (context != null) {
                uploader.addEvent(new HeartbeatEvent(context));
            }
        }
    }

    /**
     * Copies each buffered event into the database under the "userEvent" tag, then starts a new
     * buffer; an element that throws JSONException is logged and skipped, not kept for later.
     */
    final void flushPendingEvents() {
        if (pendingEvents == null) {
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < pendingEvents.length(); i++) {
                try {
                    addRecordToDatabase("userEvent", pendingEvents.get(i).toString());
                } catch (JSONException ex) {
                    LogUtil.logException(ex);
                }
            }
            pendingEvents = new JSONArray();
        }

    }

    /**
     * Flushing first moves buffered events into the database before the executors stop; shutdown
     * still runs tasks already queued but accepts no new ones.
     */
    public final void destroy() {
        LogUtil.debug("destroy...");
        flushPendingEvents();
        scheduler.shutdown();
        uploadExecutor.shutdown();
    }

    /**
     * Must be called before destroy, because execute on a shut-down ScheduledExecutorService
     * throws RejectedExecutionException.
     */
    public final void addEvent(Event event) {
        if (pendingEvents == null) {
            return;
        }
        synchronized (lock) {
           pendingEvents.put(event.toJson());
            // Each added event queues its own FlushTask, so a burst of N events queues N flushes
            // on the scheduler thread.
            scheduler.execute(new FlushTask(this));
        }
    }

    public final void disableHeartbeat() {
        heartbeatEnabled = false;
    }

    public final void enableHeartbeat() {
        heartbeatEnabled = true;
    }
}
