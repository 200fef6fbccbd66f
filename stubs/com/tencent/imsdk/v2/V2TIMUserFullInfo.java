// Stand-in for the IM SDK's V2TIMUserFullInfo: a user profile; setSelfInfo sends only the fields set here.
package com.tencent.imsdk.v2;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class V2TIMUserFullInfo {
    public static final int V2TIM_GENDER_UNKNOWN = 0;
    public static final int V2TIM_GENDER_MALE = 1;
    public static final int V2TIM_GENDER_FEMALE = 2;
    public static final int V2TIM_FRIEND_ALLOW_ANY = 0;
    public static final int V2TIM_FRIEND_NEED_CONFIRM = 1;
    public static final int V2TIM_FRIEND_DENY_ANY = 2;

    // null = not set (not sent by setSelfInfo); getters then give the default
    private String userID = "";
    private String nickName;
    private String faceUrl;
    private String selfSignature;
    private Integer gender;
    private Integer allowType;
    private Integer role;
    private Integer level;
    private Long birthday;
    private HashMap<String, byte[]> customInfo;

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getFaceUrl() {
        return faceUrl == null ? "" : faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getSelfSignature() {
        return selfSignature == null ? "" : selfSignature;
    }

    public void setSelfSignature(String selfSignature) {
        this.selfSignature = selfSignature;
    }

    public int getGender() {
        return gender == null ? V2TIM_GENDER_UNKNOWN : gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAllowType() {
        return allowType == null ? V2TIM_FRIEND_ALLOW_ANY : allowType;
    }

    public void setAllowType(int allowType) {
        this.allowType = allowType;
    }

    public int getRole() {
        return role == null ? 0 : role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getLevel() {
        return level == null ? 0 : level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getBirthday() {
        return birthday == null ? 0 : birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public HashMap<String, byte[]> getCustomInfo() {
        return customInfo == null ? new HashMap<>() : customInfo;
    }

    public void setCustomInfo(HashMap<String, byte[]> customInfo) {
        this.customInfo = customInfo;
    }

    /** Server form, set fields only; customInfo values as base64. */
    JSONObject toJson() {
        JSONObject custom = null;
        if (customInfo != null) {
            custom = new JSONObject();
            for (Map.Entry<String, byte[]> e : customInfo.entrySet()) {
                byte[] v = e.getValue() == null ? new byte[0] : e.getValue();
                V2TIMManager.put(custom, e.getKey(), Base64.getEncoder().encodeToString(v));
            }
        }
        return V2TIMManager.json("nickName", nickName, "faceUrl", faceUrl, "selfSignature", selfSignature, "gender", gender,
                "allowType", allowType, "role", role, "level", level, "birthday", birthday, "customInfo", custom);
    }

    static V2TIMUserFullInfo fromJson(JSONObject o) {
        V2TIMUserFullInfo u = new V2TIMUserFullInfo();
        u.userID = o.optString("userId");
        u.nickName = o.optString("nickName");
        u.faceUrl = o.optString("faceUrl");
        u.selfSignature = o.optString("selfSignature");
        u.gender = o.optInt("gender");
        u.allowType = o.optInt("allowType");
        u.role = o.optInt("role");
        u.level = o.optInt("level");
        u.birthday = o.optLong("birthday");
        u.customInfo = new HashMap<>();
        JSONObject c = o.optJSONObject("customInfo");
        for (Iterator<String> it = c == null ? null : c.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            u.customInfo.put(k, Base64.getDecoder().decode(c.optString(k)));
        }
        return u;
    }
}
