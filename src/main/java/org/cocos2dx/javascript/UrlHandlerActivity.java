/*
 * Takes the data string from the launching intent, stores it in AppActivity's static appUrl field,
 * starts MainActivity only when AppActivity.instance() is null, then closes itself.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UrlHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //处理url
        AppActivity.appUrl = getIntent().getDataString();
        // An intent without data is stored as an empty string instead of null.
        if (AppActivity.appUrl == null) {
            AppActivity.appUrl = "";
        }
        
        //如果已经启动了，那么就不重新拉起App了
        if (AppActivity.instance() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // Runs in both branches.
        finish();
    }
}
