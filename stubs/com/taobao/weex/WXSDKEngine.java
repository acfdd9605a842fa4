// Stand-in for the Weex app host's engine, which loads this module: only the members the module uses.
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
