/*
 * Robolectric tests of HotfixDownload on a bare activity, covering onResumeData with an older
 * patch in place, a service answer that lacks addressList, and an asset name that climbs out of
 * the patch folder. JUnit builds a new instance for each test, so each test gets its own
 * HotfixDownload on an activity that was created but never started.
 */
package com.mellarix.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HotfixDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final HotfixDownload hotfix = new HotfixDownload(activity);

    @Test
    public void resumeDataClearsAnOlderPatchAndReadsTheServer() throws Exception {
        // Seeds a 0.9.0 patch with an extra script; the test expects onResumeData to bring in the
        // server's 1.0.0 and remove the script.
        new File(hotfix.patchPath, "src").mkdirs();
        Files.write(new File(hotfix.patchPath, "project.manifest").toPath(), "{\"version\":\"0.9.0\",\"assets\":{}}".getBytes());
        Files.write(new File(hotfix.patchPath, "src/old.js").toPath(), "old".getBytes());
        StandInServer server = new StandInServer(folder.newFolder(), "1.0.0", null, null);
        try {
            hotfix.onResumeData();
        } finally {
            server.stop();
        }
        assertEquals("1.0.0", hotfix.localVersion.version);
        assertFalse(new File(hotfix.patchPath, "src/old.js").exists());
        // checkVersionUrlG must be the first addressList entry read from the server.
        assertEquals("checkVersionUrlG", hotfix.serverInfo.getJSONArray("addressList").getJSONObject(0).getString("key"));
    }

    @Test
    public void serverAnswerWithoutAddressListIsAnError() throws Exception {
        // A bare loopback service that answers {} to every path under /service; the length 2 is
        // the byte count of {}.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 18470), 0);
        service.createContext("/service", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        service.start();
        try {
            assertTrue(hotfix.checkAndUpdate().error);
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void assetNameLeavingThePatchFolderIsRefused() {
        ProjectManifest.Asset asset = new ProjectManifest.Asset();
        asset.name = "../escaped.txt";
        // OkHttp's Response.Builder needs a request, protocol, code and message before build, so
        // these are the minimum for a 200 response with body x.
        Response response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "x")).build();
        // onResponse gets a null call; the test expects IOException for ../escaped.txt and no file
        // written into filesDir.
        assertThrows(IOException.class, () -> new DlCallBack(hotfix, asset).onResponse(null, response));
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
    }
}
