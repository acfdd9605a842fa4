/*
 * Weex module that lets scripts start and stop one SimpleServer on port 23977, which serves the
 * app's downloads directory; dismiss and destroy both end in stop.
 */
package com.alnotia.server;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;

public class XKServerModule extends WXSDKEngine.DestroyableModule {


    private static final String TAG = "XKServerModule";
    private SimpleServer server;
    @JSMethod
    public void start(JSONObject data, JSCallback callback) throws IOException {
        if(mWXSDKInstance.getContext() instanceof Activity){
            Activity activity = (Activity)mWXSDKInstance.getContext();
            // Every occurrence of files in the path is replaced, so a path ending in /files ends
            // in /downloads.
            String path=activity.getExternalFilesDir(null).getAbsolutePath().
                    replaceAll("files","downloads");
            // Stops any earlier server before binding the same port again.
            stop();
            server = new SimpleServer(23977,path);
            try {
                server.start();
                Log.i("Httpd", "The local server started.");
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.w("Httpd", "The local server could not start.");
            }
        }
    }
    @JSMethod
    public void stop(){
        if(server!=null){
            server.stop();
        }
        Log.w("Httpd", "The server stopped.");
    }

    @JSMethod
    public void dismiss(){
        destroy();
    }


    @Override
    public void destroy() {
        stop();
    }
}
