/*
 * Game activity that binds the HuaWei class and an EventUploader to its lifecycle. HuaWei and
 * CAAgent are initialised in onCreate before the uploader is built, heartbeats are enabled in
 * onResume and disabled in onPause, and onDestroy destroys the uploader before clearing the static
 * instance.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.upload.EventUploader;
import com.huawei.HuaWei;

import org.cocos2dx.lib.Cocos2dxActivity;

// The game activity: the engine's activity with HMS and analytics started on it.
public class AppActivity extends Cocos2dxActivity {
    /**
     * LaunchTest expects UrlHandlerActivity to store the opening link's URI here, or the empty
     * string when the intent has none.
     */
    public static String appUrl;
    private static AppActivity instance;
    private EventUploader eventUploader;

    static AppActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        HuaWei.Init(this);
        CAAgent.init(this);
        eventUploader = new EventUploader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HuaWei.OnResume();
        eventUploader.enableHeartbeat();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HuaWei.OnPause();
        eventUploader.disableHeartbeat();
    }

    @Override
    protected void onDestroy() {
        eventUploader.destroy();
        instance = null;
        super.onDestroy();
    }
}
