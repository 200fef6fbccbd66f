// Stand-in for the IM SDK's V2TIMGroupManager: group creation with members on the stand-in cloud server (standin.CloudServer).
package com.tencent.imsdk.v2;

import java.util.List;

import org.json.JSONArray;

/**
 * Holds only createGroup with members; the IM SDK's manager also has group queries, joining,
 * quitting and member calls.
 */
public abstract class V2TIMGroupManager {
    V2TIMGroupManager() {
    }

    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        V2TIMGroupInfo g = info == null ? new V2TIMGroupInfo() : info;
        JSONArray members = new JSONArray();
        for (V2TIMCreateGroupMemberInfo m : memberList == null ? List.<V2TIMCreateGroupMemberInfo>of() : memberList) {
            members.put(V2TIMManager.json("userId", m.userID, "role", m.role));
        }
        V2TIMManager.getInstance().call("createGroup", V2TIMManager.json("groupType", g.groupType, "groupId", g.groupID,
                "groupName", g.groupName, "notification", g.notification, "introduction", g.introduction,
                "faceUrl", g.faceUrl, "allMuted", g.allMuted, "addOpt", g.groupAddOpt, "members", members),
                V2TIMManager.value(callback, r -> r.optString("groupId")));
    }
}
