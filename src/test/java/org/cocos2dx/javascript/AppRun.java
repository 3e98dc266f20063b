package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Not a test: starts the app in its host, Robolectric, as a launcher tap does, and keeps it running for
// -Dseconds=N (5 by default) once the game activity is up, or while the launcher stays.
// Run: mvn test -Dtest=AppRun -Dseconds=N; its name keeps it out of the default test run.
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long runFor = Long.getLong("seconds", 5) * 1000;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        running.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        long end = System.currentTimeMillis() + runFor;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                running.add(Robolectric.buildActivity(type, next).setup());
                if (type == AppActivity.class) {
                    end = System.currentTimeMillis() + runFor;
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    running.remove(controller);
                }
            }
            Thread.sleep(50);
        }
    }
}
