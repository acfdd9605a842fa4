/*
 * Starts the local server module inside a Robolectric activity and keeps it serving the app's
 * downloads folder for a number of seconds before dismissing it.
 */
package com.alnotia.server;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app host does with the module: mvn -q test -Dtest=ServerExample -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XKServerModule module = new XKServerModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        module.start(new JSONObject(), null);
        // replaceAll swaps every "files" in the external files path for "downloads", so a path
        // ending in "/files" is printed ending in "/downloads".
        String folder = activity.getExternalFilesDir(null).getAbsolutePath().replaceAll("files", "downloads");
        System.out.println("Serving " + folder + " at http://127.0.0.1:23977/");
        // The seconds property defaults to 60; -Dseconds=120 sleeps 120000 ms.
        Thread.sleep(Long.parseLong(System.getProperty("seconds", "60")) * 1000);
        module.dismiss();
    }
}
