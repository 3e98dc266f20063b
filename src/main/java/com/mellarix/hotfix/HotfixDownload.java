/*
 * Runs a hot update of game resources. It reads config.json from the APK assets for the service
 * URL and the Android pack settings. It uses the patch folder's manifest unless it is older than
 * the bundled one, gets the check-version address from the service, and asks that endpoint for the
 * current version. When the server version is newer, it fetches the remote manifest, diffs it by
 * md5 and queues one download for each changed asset. DlCallBack reports each result back through
 * onAssetOK or retryAsset; counters are updated on the UI thread. When every file is done, the
 * remote manifest is written to the patch folder. checkAndUpdate makes blocking network calls, so
 * on Android it must run off the main thread.
 */
package com.mellarix.hotfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.io.FileSystem;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.cocos2dx.javascript.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotfixDownload {
    /**
     * Created by checkAndUpdate and then changed by download callbacks on the UI thread.
     */
    public Progress progress;
    public Activity context;
    public OkHttpClient client;
    public JSONObject packConfig;
    public JSONObject serverInfo;
    /**
     * Always ends with "patch/", so asset names and "project.manifest" can be appended directly.
     */
    public String patchPath;
    /**
     * localVersion is the manifest in effect, either the patch copy or the bundled one; netVersion
     * is the remote manifest being applied.
     */
    public ProjectManifest localVersion, netVersion;
    private String serviceUrl;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Compared after a pre-increment, so each asset gets 3 retries, 4 attempts in all.
     */
    private static final int MAX_RETRIES = 3;

    public HotfixDownload(Activity context) {
        this.context = context;
        this.client = new OkHttpClient();
        // Example: a files dir of "/data/x/files" becomes "/data/x/files/patch/".
        this.patchPath = context.getFilesDir().getAbsolutePath();
        if (!this.patchPath.endsWith("/"))
            this.patchPath+="/";
        this.patchPath += "patch/";
    }

    /**
     * "1.2.10" becomes [1, 2, 10]; null or empty gives null, and a non-numeric part throws
     * NumberFormatException.
     */
    private int[] convertVersion(String ver) {
        if (ver == null || ver.equals("")) {
            return null;
        }

        String parts[] = ver.split("\\.");
        int[] numbers = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }

        return numbers;
    }

    /**
     * Both versions must be non-empty, because a null array from convertVersion fails on .length.
     * Parts compare numerically, so "1.10" is greater than "1.9".
     */
    private int compareVersion(String version1, String version2) {

        int[] v1 = convertVersion(version1);
        int[] v2 = convertVersion(version2);

        int len = Math.min(v1.length, v2.length);

        for (int i = 0; i < len; i++) {
            if (v1[i] > v2[i]) return 1;
            if (v1[i] < v2[i]) return -1;
        }

        // With an equal common prefix the longer version wins: "1.2.0" against "1.2" gives len 1
        // and returns 1.
        if (v1.length == v2.length) return 0;
        len = v1.length - v2.length;
        return len / Math.abs(len);
    }

    private ProjectManifest getAssetManifest() {
        String assetJson = readAssetsAsString(context, "project.manifest", "UTF-8");
        return new ProjectManifest(assetJson);
    }

    /**
     * Returns null if the file is missing or unreadable, or if its JSON is invalid, since the
     * IllegalArgumentException from ProjectManifest is also caught.
     */
    private ProjectManifest getPatchManifest() {
        String filePath = this.patchPath + "project.manifest";
        try {
            Log.i("dl", "read file " + filePath);
            BufferedSource bufferedSource = Okio.buffer(FileSystem.SYSTEM.source(new File(filePath)));
            String content = bufferedSource.readUtf8();
            bufferedSource.close();
            return new ProjectManifest(content);
        } catch (Exception e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            return null;
        }
    }

    /**
     * localVersion moves to netVersion only after the write succeeds; on IOException the old
     * manifest stays in effect.
     */
    private void writePatchManifest() {
        try {
            String filePath = this.patchPath + "project.manifest";
            Log.i("dl", "write " + filePath);
            // The folder may not exist yet, for example when the diff was empty and nothing was
            // downloaded.
            new File(this.patchPath).mkdirs();
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(new File(filePath)));
            bufferedSink.writeUtf8(this.netVersion.rawData);
            bufferedSink.close();
            this.localVersion = this.netVersion;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Synchronous request; returns null on any network error or on a body that does not parse as a
     * manifest.
     */
    public ProjectManifest getNetManifest(String url) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            return new ProjectManifest(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On failure serviceUrl and packConfig keep their previous values; if they are still null, the
     * requests after this fail and return null.
     */
    public void getAssetConfig() {
        try {
            String config = readAssetsAsString(this.context, "config.json", "UTF-8");
            JSONObject jsonObject = new JSONObject(config);
            this.serviceUrl = jsonObject.getString("Service");
            this.packConfig = jsonObject.getJSONObject("Android");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the pack's package, platform, OS tag and game version as JSON; any failure, including
     * a missing packConfig, returns null.
     */
    private JSONObject getServerInfo() {
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject jo = new JSONObject();
            jo.put("packageId", this.packConfig.getString("packageId"));
            jo.put("platformId", this.packConfig.getString("platformId"));
            jo.put("OS", this.packConfig.getString("OSTag"));
            jo.put("gameVersion", this.packConfig.getString("gameVersion"));
            RequestBody body = RequestBody.create(JSON, jo.toString());
            Request request = new Request.Builder()
                    .url(this.serviceUrl)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Values are appended without URL encoding, so they must already be URL-safe.
     */
    private JSONObject getVersionInfo(String url, String version) {
        try {
            String checkUrl = url
                    + "?OS=" + this.packConfig.getString("OSTag")
                    + "&rv=" + version
                    + "&gv=" + this.packConfig.getString("gameVersion")
                    + "&platformId=" + this.packConfig.getString("platformId")
                    + "&packageId=" + this.packConfig.getString("packageId");
            Request request = new Request.Builder()
                    .url(checkUrl)
                    .build();
            Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when there is nothing to do: no check address, no version info, no newer
     * version, or an empty diff. Returns a Progress with error set when the address list or the
     * remote manifest can't be read. Returns an empty Progress for a forced store update.
     * Otherwise it returns the live progress object that downloads fill in.
     */
    public Progress checkAndUpdate() {
        getAssetConfig();

        ProjectManifest assetManifest = getAssetManifest();
        ProjectManifest patchManifest = getPatchManifest();
        // A patch older than the bundled manifest is deleted, so the bundled resources take
        // effect.
        if (patchManifest != null && compareVersion(patchManifest.version, assetManifest.version) < 0) {
            clearPatchFolder();
            patchManifest = null;
        }
        localVersion = assetManifest;
        if (patchManifest != null) {
            localVersion = patchManifest;
        }
        serverInfo = getServerInfo();
        String checkVersionUrlG = null;
        try {
            // A null serverInfo throws NullPointerException here, which the catch turns into an
            // error Progress.
            JSONArray addressList = serverInfo.getJSONArray("addressList");
            for (int i = 0; i < addressList.length(); i++) {
                JSONObject jo = addressList.getJSONObject(i);
                if (jo.getString("key").equals("checkVersionUrlG")) {
                    checkVersionUrlG = jo.getString("address");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Progress pr = new Progress();
            pr.error = true;
            return pr;
        }
        if (checkVersionUrlG == null) {
            return null;
        }
        // Reports the version of whichever manifest was chosen above, patch or bundled.
        JSONObject info = getVersionInfo(checkVersionUrlG, localVersion.version);
        if(info==null)
            return null;
        boolean forceUpdate = info.optBoolean("forceUpdate");
        final String forceURI = info.optString("forceURI");
        Log.i("forceUpdate", forceURI);
        // The dialog is posted to the UI thread and this method returns at once; confirming opens
        // forceURI with ACTION_VIEW and then kills the process.
        if (forceUpdate && null != forceURI && !forceURI.equals("")) {
            Log.i("forceURI", forceURI);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("更新提示");
                    builder.setMessage("您的客户端需要更新");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(forceURI));
                            context.startActivity(intent);
                            Log.e("forceURI","URLLLLLLL");
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.show();
                }
            });
            return new Progress();
        }
        if (info == null || !info.has("currentVersion")) {
            return null;
        }
        String currentVersion = info.optString("currentVersion");
        String baseUrl = info.optString("baseUrl");
        // Only a strictly newer server version continues: "1.0.3" against a local "1.0.3" compares
        // to 0 and returns null.
        if (compareVersion(currentVersion, localVersion.version) <= 0) {
            return null;
        }
        // Adds the slash so that "project.manifest" and asset names can be appended directly.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        this.netVersion = getNetManifest(baseUrl + "project.manifest");
        if (this.netVersion == null) {
            Progress pr = new Progress();
            pr.error = true;
            return pr;
        }
        // Lists remote assets that are new or whose md5 differs; files only present locally are
        // neither listed nor deleted.
        List<ProjectManifest.Asset> list = localVersion.diff(netVersion);
        if (list == null || list.size() == 0) {
            // Even with nothing to download, the remote manifest is saved so the next check starts
            // from the server version.
            this.writePatchManifest();
            return null;
        }
        this.progress = new Progress();
        // Totals are summed before any download is queued, so no callback can see a partial total
        // and finish early.
        for (ProjectManifest.Asset asset : list) {
            this.progress.totalSize += asset.size;
            this.progress.totalFile += 1;
        }
        for (ProjectManifest.Asset asset : list) {
            asset.url = baseUrl + asset.name;
            this.downloadAsset(asset);
        }
        return this.progress;
    }

    /**
     * Called on an OkHttp thread; the counters are changed only inside the UI-thread Runnable, so
     * every update happens on one thread. The context must be a MainActivity for the progress
     * callback.
     */
    public void onAssetOK(final ProjectManifest.Asset asset) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.finishFile += 1;
                progress.finishSize += asset.size;

                Log.i("dl", "download progress totalFile=" + progress.totalFile + ", finishFile=" + progress.finishFile + ", " + progress.finishSize + "," + progress.totalSize);
                boolean finished = false;
                // The manifest is written only when the last file arrives, so a partial download
                // never updates the local version.
                if (progress.finishFile == progress.totalFile) {
                    finished = true;
                    writePatchManifest();
                }
                ((MainActivity) context).onHotfixProgress(progress.finishSize, progress.totalSize, finished);
            }
        });
    }

    /**
     * Does the same config load, manifest choice and server-info request as checkAndUpdate,
     * without the version check or any downloads.
     */
    public void onResumeData() {
        getAssetConfig();

        ProjectManifest assetManifest = getAssetManifest();
        ProjectManifest patchManifest = getPatchManifest();
        if (patchManifest != null && compareVersion(patchManifest.version, assetManifest.version) < 0) {
            clearPatchFolder();
            patchManifest = null;
        }
        localVersion = assetManifest;
        if (patchManifest != null) {
            localVersion = patchManifest;
        }
        serverInfo = getServerInfo();
    }

    /**
     * Trace: the first failure makes retries 1 and downloads again; the failure after the third
     * retry makes it 4, which is over MAX_RETRIES and calls onAssetFailed.
     */
    public void retryAsset(ProjectManifest.Asset asset) {
        if (++asset.retries > MAX_RETRIES) {
            onAssetFailed(asset);
            return;
        }
        Log.i("dl", "retry ---> " + asset.name);
        this.downloadAsset(asset);
    }

    // An asset that still fails after its retries ends the update: the patch manifest stays as it was and
    // the launcher opens the game.
    private void onAssetFailed(final ProjectManifest.Asset asset) {
        Log.e("dl", "failed ---> " + asset.name);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first failed asset reports to MainActivity; later failures find error
                // already set and do nothing.
                if (progress.error) return;
                progress.error = true;
                ((MainActivity) context).onHotfixProgress(progress.finishSize, progress.totalSize, true);
            }
        });
    }

    /**
     * enqueue returns at once and the result arrives later in DlCallBack. An invalid URL makes the
     * Request builder throw; the exception is only logged and no callback is made for that asset.
     */
    public void downloadAsset(ProjectManifest.Asset asset) {
        try {
            Request request = new Request.Builder()
                    .url(asset.url)
                    .build();

            client.newCall(request).enqueue(new DlCallBack(this, asset));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the patch folder but keeps the folder itself.
     */
    public void clearPatchFolder() {
        deleteSubFolders(this.patchPath);
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a directory that
     * is not empty.
     */
    private void deleteSubFolders(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                deleteSubFolders(f.toString());
            }
            f.delete();
        }
    }

    /**
     * Returns null on an I/O error, "" for an unknown character set, and uses the platform default
     * charset when characterSet is null or blank.
     */
    public static String readAssetsAsString(final Context context, final String name, String characterSet) {
        try {
            InputStream stream = context.getAssets().open(name);
            final byte[] bytes = readBytesFromInputStream(stream);
            if (bytes == null) {
                return null;
            } else {
                if (isSpace(characterSet)) {
                    return new String(bytes);
                } else {
                    try {
                        return new String(bytes, characterSet);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True for null, empty or all-whitespace strings.
     */
    private static boolean isSpace(String cs) {
        if (cs == null) {
            return true;
        }
        int strLen = cs.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the stream in 8 KB chunks and closes it in finally whatever the outcome.
     */
    private static byte[] readBytesFromInputStream(final InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] buffer = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            int len = 0;
            buffer = new byte[BUFFER_SIZE];
            while ((len = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != byteArrayOutputStream) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after a read error, which the catch has logged.
        return null;

    }
}
