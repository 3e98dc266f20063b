/*
 * Runnable that makes its EventUploader flush pending events when run.
 */
package com.cocos.analytics.upload;

final class FlushTask implements Runnable {
    private final EventUploader uploader;

    FlushTask(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.flushPendingEvents();
    }
}
