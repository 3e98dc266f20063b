/*
 * EventDatabase.readRecords gathers every row into one JSON array, HotfixDownload reads the
 * config.json asset for the server address, and EventDatabase.removeRecords runs only after a 2xx
 * response. execute blocks until the server answers, so run belongs on a background thread.
 */
package com.cocos.analytics.upload;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.util.LogUtil;
import com.mellarix.hotfix.HotfixDownload;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// Sends the stored records to the analytics server named by "Analytics" in the app's config.json and
// removes them once it accepts them; on failure they stay for the next check.
final class UploadTask implements Runnable {
    /**
     * One client serves every task, so all of them share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    UploadTask(EventUploader uploader) {
    }

    @Override
    public void run() {
        try {
            JSONArray records = new JSONArray();
            long lastId = EventDatabase.readRecords(records);
            // Zero means the table was empty, so no request is made.
            if (lastId == 0) {
                return;
            }
            String config = HotfixDownload.readAssetsAsString(CAAgent.sharedInstance().getContext(), "config.json", "UTF-8");
            Request request = new Request.Builder()
                    .url(new JSONObject(config).getString("Analytics"))
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), records.toString()))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    LogUtil.error("upload refused: " + response.code());
                    return;
                }
            }
            EventDatabase.removeRecords(lastId);
            LogUtil.debug("uploaded " + records.length() + " records");
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
}
