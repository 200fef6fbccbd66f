// Stand-in for the IM SDK's V2TIMSDKConfig: nothing to configure in the stand-in.
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
}
