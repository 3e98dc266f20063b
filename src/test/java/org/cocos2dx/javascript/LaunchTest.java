/*
 * End-to-end launch tests. A MainActivity is built in Robolectric, its hot-update check runs
 * against StandInServer or a small HttpServer, and idleUntil drains the main looper until the
 * launcher finishes or a dialog shows. Each test then checks which activity started next, the
 * files under the patch folder in the app's files dir, or AppActivity.appUrl for links.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /**
     * Stops the server even after a failed assertion, so none keeps running into the next test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherFetchesNewAndChangedAssetsThenOpensTheGame() throws Exception {
        // Release folder: same.txt, changed.txt with new text, and res/added.txt, which the
        // installed manifest does not list.
        File release = folder.newFolder();
        write(new File(release, "same.txt"), "same");
        write(new File(release, "changed.txt"), "new");
        write(new File(release, "res/added.txt"), "added");
        server = new StandInServer(release, "1.0.1", null, null);
        File patch = new File(app.getFilesDir(), "patch");
        // Installed patch at 1.0.0 listing only same.txt and changed.txt; the test expects
        // changed.txt to be refetched and same.txt to be left unfetched.
        write(new File(patch, "project.manifest"), "{\"version\":\"1.0.0\",\"assets\":{"
                + "\"same.txt\":{\"size\":4,\"md5\":\"51037a4a37730f52c8732586d3aaa316\"},"
                + "\"changed.txt\":{\"size\":3,\"md5\":\"149603e6c03516362a8da23f624db945\"}}}");

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looping until finish lets the posts from the check thread run on the main looper.
        idleUntil(launcher::isFinishing);

        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("new", read(new File(patch, "changed.txt")));
        assertEquals("added", read(new File(patch, "res/added.txt")));
        // same.txt was never fetched, so no copy exists in the patch folder.
        assertFalse(new File(patch, "same.txt").exists());
        assertTrue(read(new File(patch, "project.manifest")).contains("\"version\":\"1.0.1\""));
        // setContentView(progressBar) made the bar the content view's only child.
        ProgressBar progress = (ProgressBar) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // 8 is the number of bytes fetched: 3 for new in changed.txt plus 5 for added in
        // res/added.txt.
        assertEquals(8, progress.getMax());
        assertEquals(8, progress.getProgress());
    }

    @Test
    public void versionOnlyReleaseIsRecordedOnAFreshInstall() throws Exception {
        // An empty release on a fresh install: there are no files to fetch, yet the test expects a
        // project.manifest recording 1.0.1.
        server = new StandInServer(folder.newFolder(), "1.0.1", null, null);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(launcher::isFinishing);
        assertTrue(read(new File(app.getFilesDir(), "patch/project.manifest")).contains("\"version\":\"1.0.1\""));
    }

    @Test
    public void failedDownloadOrBrokenReleaseManifestKeepsThePatchAndOpensTheGame() throws Exception {
        File patchManifest = new File(app.getFilesDir(), "patch/project.manifest");
        write(patchManifest, "{\"version\":\"1.0.0\",\"assets\":{}}");
        // Two broken releases in turn: one lists lost.js, which this server answers with 404, and
        // one has no assets key. Both must still open the game, keep the 1.0.0 manifest and write
        // no lost.js.
        for (String release : new String[] {"{\"version\":\"1.0.1\",\"assets\":{\"lost.js\":{\"size\":1,\"md5\":\"x\"}}}",
                "{\"version\":\"1.0.1\"}"}) {
            // A new server each round, since the previous one was stopped in the finally.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18470), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String answer = path.equals("/service") ? "{\"addressList\":[{\"key\":\"checkVersionUrlG\",\"address\":\"http://127.0.0.1:18470/version\"}]}"
                        : path.equals("/version") ? "{\"currentVersion\":\"1.0.1\",\"baseUrl\":\"http://127.0.0.1:18470/\"}"
                        : path.equals("/project.manifest") ? release : "not found";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                // The length must be the UTF-8 byte count, not the character count.
                exchange.sendResponseHeaders(answer.equals("not found") ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            http.start();
            try {
                MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
                idleUntil(launcher::isFinishing);
                assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            } finally {
                http.stop(0);
            }
            assertFalse(new File(app.getFilesDir(), "patch/lost.js").exists());
            assertTrue(read(patchManifest).contains("\"version\":\"1.0.0\""));
        }
    }

    @Test
    public void forcedUpdateAsksForTheUpdateAndOpensNoGame() throws Exception {
        // StandInServer is also given 2.0.0 and an update link; the test expects a dialog and no
        // game.
        server = new StandInServer(folder.newFolder(), "1.0.0", "2.0.0", "market://details?id=com.mellarix.game");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The pause and the extra idle let any late post from the check thread run before the test
        // asserts that no game started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(launcher.isFinishing());

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.mellarix.game", update.getDataString());
    }

    @Test
    public void linkKeepsItsUriAndStartsTheLauncherOnlyWhenNoGameRuns() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mellarixgame://room/7"));
        // resolveActivity checks that the manifest routes this link scheme to UrlHandlerActivity.
        assertEquals(UrlHandlerActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        assertEquals("mellarixgame://room/7", AppActivity.appUrl);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());

        // With an AppActivity created, a handler given an intent without data must set appUrl to
        // empty, start nothing and still finish.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        handler = Robolectric.buildActivity(UrlHandlerActivity.class, new Intent()).setup().get();
        assertEquals("", AppActivity.appUrl);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(handler.isFinishing());
        // destroy clears AppActivity's static instance for the tests that follow.
        game.destroy();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds; on timeout it returns quietly, and the
        // assertions after it report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, as for res/added.txt or patch/project.manifest.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
