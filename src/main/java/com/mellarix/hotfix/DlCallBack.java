/*
 * Handles the OkHttp result for one manifest asset. A failed call hands the asset back to
 * HotfixDownload.retryAsset. A response is written to a file under the patch folder only if the
 * asset name resolves inside that folder and the status is successful. A successful write marks
 * the asset ok and reports onAssetOK. Any exception while writing clears ok and triggers another
 * retry.
 */
package com.mellarix.hotfix;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public class DlCallBack implements Callback {
    private ProjectManifest.Asset asset;
    private HotfixDownload hotfix;

    public DlCallBack(HotfixDownload hotfix, ProjectManifest.Asset asset) {
        this.asset = asset;
        this.hotfix = hotfix;
    }

    /**
     * Network-level failures such as timeouts or refused connections arrive here; HotfixDownload
     * decides whether retries remain.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("dle", " xx--> " + e.toString());
        this.hotfix.retryAsset(this.asset);
    }

    /**
     * The name check runs before the try block, so a rejected name throws out of this method
     * instead of going through retryAsset.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!isInsidePatchPath(asset.name)) {
            response.close();
            throw new IOException("Invalid asset name: " + asset.name);
        }
        File file = getCacheFile();

        Sink sink = null;
        BufferedSink bufferedSink = null;
        try {
            // A response for an asset already written is ignored, so it is not counted twice in
            // the progress.
            if (this.asset.ok) return;
            if (!response.isSuccessful()) {
                response.close();
                // Thrown inside the try, so a non-2xx status goes through the catch and is retried
                // like a write error.
                throw new IOException("Download failed: HTTP " + response.code());
            }
            Log.i("dl", "dl ---> " + file.getAbsolutePath());
            sink = Okio.sink(file);
            bufferedSink = Okio.buffer(sink);
            bufferedSink.writeAll(response.body().source());
            // Closed before ok is set, so all buffered bytes are flushed to the file before the
            // asset is reported complete.
            bufferedSink.close();
            this.asset.ok = true;
            hotfix.onAssetOK(this.asset);
        } catch (Exception e) {
            e.printStackTrace();
            this.asset.ok = false;
            this.hotfix.retryAsset(this.asset);
        } finally {
            // Closes the sinks only if an exception left them open part-way through a write.
            if (bufferedSink != null && bufferedSink.isOpen()) {
                bufferedSink.close();
            }
            if (sink != null) {
                sink.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks: "../x" resolves to a path outside base and is
     * rejected. Adding the separator stops a sibling such as "patchX" from matching, and an empty
     * name resolves to base itself and fails too.
     */
    private boolean isInsidePatchPath(String name) throws IOException {
        if (name == null) {
            return false;
        }
        String base = new File(hotfix.patchPath).getCanonicalPath();
        String target = new File(hotfix.patchPath, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Example "res/img/a.png": nLastIndex is 7, the file name is "a.png" and cacheDir is patchPath
     * + "res/img/". mkdir then creates patchPath, "res/" and "res/img/" one level at a time. A
     * name with no slash gives index -1, the whole name as the file and patchPath as the folder.
     */
    public File getCacheFile() {

        int nLastIndex = asset.name.lastIndexOf("/");
        String strFileName = asset.name.substring(nLastIndex + 1);
        String cacheDir = hotfix.patchPath + asset.name.substring(0, nLastIndex + 1);

        String[] parts = asset.name.split("/");
        String tmpDir = hotfix.patchPath;
        new File(tmpDir).mkdir();
        if (parts.length > 1) {
            for (int i = 0; i < parts.length - 1; i++) {
                tmpDir += parts[i] + File.separator;

                new File(tmpDir).mkdir();
            }
        }
        return new File(cacheDir, strFileName);
    }
}
