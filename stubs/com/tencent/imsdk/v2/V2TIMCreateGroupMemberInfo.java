// Stand-in for the IM SDK's V2TIMCreateGroupMemberInfo: a member (and role) added at group creation.
package com.tencent.imsdk.v2;

public class V2TIMCreateGroupMemberInfo {
    String userID = "";
    int role;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
