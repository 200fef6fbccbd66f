// Stand-in for the IM SDK's V2TIMGroupMemberInfo: a group member as the stand-in cloud server reports it.
package com.tencent.imsdk.v2;

import org.json.JSONObject;

public class V2TIMGroupMemberInfo {
    String userID = "";
    String nickName = "";
    String nameCard = "";
    String friendRemark = "";
    String faceUrl = "";

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getNameCard() {
        return nameCard;
    }

    public String getFriendRemark() {
        return friendRemark;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    /** Server form: {userId, nickName, faceUrl, role}. */
    static V2TIMGroupMemberInfo fromJson(JSONObject o) {
        V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
        if (o != null) {
            m.userID = o.optString("userId");
            m.nickName = o.optString("nickName");
            m.faceUrl = o.optString("faceUrl");
        }
        return m;
    }
}
