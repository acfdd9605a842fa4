// Stand-in for the Weex app host's callback into JS; the module calls none of its members.
package com.taobao.weex.bridge;

public interface JSCallback {
}
