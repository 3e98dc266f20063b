/*
 * Runnable that calls EventUploader.sendHeartbeat with its uploader each time it runs.
 */
package com.cocos.analytics.upload;

final class HeartbeatTask implements Runnable {
    private final EventUploader uploader;

    HeartbeatTask(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        EventUploader.sendHeartbeat(uploader);
    }
}
