/*
 * Launcher that shows a horizontal ProgressBar while HotfixDownload.checkAndUpdate runs on a new
 * thread. Back on the main thread, it either opens AppActivity at once or waits for
 * onHotfixProgress to report the download finished.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.mellarix.hotfix.HotfixDownload;
import com.mellarix.hotfix.Progress;

// The launcher: checks for a hot update, shows its download and then opens the game.
public class MainActivity extends Activity {
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(progressBar);
        final HotfixDownload hotfix = new HotfixDownload(this);
        // The check does network work, so it runs off the main thread; runOnUiThread brings the
        // result back because the ProgressBar and activity calls belong on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Progress progress = hotfix.checkAndUpdate();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onHotfixChecked(progress);
                    }
                });
            }
        }).start();
    }

    // Files still to fetch report through onHotfixProgress; any other Progress is the forced-update dialog.
    private void onHotfixChecked(Progress progress) {
        if (progress != null && progress.error) {
            Log.e("hotfix", "update check failed, starting the installed game");
        }
        // A null result and an error both open the installed game without waiting; any other
        // result leaves the launcher open.
        if (progress == null || progress.error) {
            startGame();
        }
    }

    public void onHotfixProgress(long finishSize, long totalSize, boolean finished) {
        progressBar.setMax((int) totalSize);
        progressBar.setProgress((int) finishSize);
        if (finished) {
            startGame();
        }
    }

    private void startGame() {
        startActivity(new Intent(this, AppActivity.class));
        // finish removes the launcher, so Back from the game does not return to it.
        finish();
    }
}
