// Stand-in for the IM SDK's V2TIMGroupMemberChangeInfo: one member's changed mute time (the stand-in server sends none).
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberChangeInfo {
    String userID;
    long muteTime;

    public String getUserID() {
        return userID;
    }

    public long getMuteTime() {
        return muteTime;
    }
}
