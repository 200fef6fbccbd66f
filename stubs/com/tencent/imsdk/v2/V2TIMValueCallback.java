// Stand-in for the IM SDK's V2TIMValueCallback: the answer of a request with a value (on the main thread).
package com.tencent.imsdk.v2;

public interface V2TIMValueCallback<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
