// Stand-in for the IM SDK's V2TIMCallback: the answer of a request without a value (on the main thread).
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onError(int code, String desc);

    void onSuccess();
}
