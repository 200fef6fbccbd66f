package com.garviren.tencenttrtccalling;

import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS values <-> IM SDK values for RYCallingModule. hy* maps a JS value to the SDK value (an
 * unmapped JS value gives the default named in the method's javadoc); js* maps an SDK value or
 * object to what JS gets (an unmapped SDK value gives -1; a null object gives null, a null list
 * an empty array).
 */
public class RYCallingModuleDataModel {
    private static RYCallingModuleDataModel instance;

    private RYCallingModuleDataModel() {
    }

    public static synchronized RYCallingModuleDataModel getInstance() {
        if (instance == null) {
            instance = new RYCallingModuleDataModel();
        }
        return instance;
    }

    /** SDK login status -> JS: 1 logged in, 2 logging in, 3 logged out; unmapped -1. */
    public int jsLoginStatus(int status) {
        switch (status) {
            case V2TIMManager.V2TIM_STATUS_LOGINED: return 1;
            case V2TIMManager.V2TIM_STATUS_LOGINING: return 2;
            case V2TIMManager.V2TIM_STATUS_LOGOUT: return 3;
            default: return -1;
        }
    }

    /** {userId, nickName, nameCard, friendRemark, faceUrl}; null -> null. */
    public JSONObject jsGroupMemberInfo(V2TIMGroupMemberInfo info) {
        if (info == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("userId", info.getUserID());
            json.put("nickName", info.getNickName());
            json.put("nameCard", info.getNameCard());
            json.put("friendRemark", info.getFriendRemark());
            json.put("faceUrl", info.getFaceUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONArray jsGroupMemberInfoList(List<V2TIMGroupMemberInfo> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (V2TIMGroupMemberInfo info : list) {
                array.put(jsGroupMemberInfo(info));
            }
        }
        return array;
    }

    /** [{userId, muteTime}] */
    public JSONArray jsGroupMemberChangeInfoList(List<V2TIMGroupMemberChangeInfo> list) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        for (V2TIMGroupMemberChangeInfo info : list) {
            JSONObject json = new JSONObject();
            try {
                json.put("userId", info.getUserID());
                json.put("muteTime", info.getMuteTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        return array;
    }

    /** [{type, key, value}], type numbered as the SDK does (1 name ... 6 custom). */
    public JSONArray jsGroupChangeInfoList(List<V2TIMGroupChangeInfo> list) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        for (V2TIMGroupChangeInfo info : list) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", info.getType());
                json.put("key", info.getKey());
                json.put("value", info.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        return array;
    }

    /**
     * [{userId, nickName, faceUrl, selfSignature, gender, allowType, role, level, birthday,
     * customInfo {key: UTF-8 string}}], gender and allowType as JS values.
     */
    public JSONArray jsUserFullInfoList(List<V2TIMUserFullInfo> list) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        for (V2TIMUserFullInfo info : list) {
            JSONObject json = new JSONObject();
            try {
                json.put("userId", info.getUserID());
                json.put("nickName", info.getNickName());
                json.put("faceUrl", info.getFaceUrl());
                json.put("selfSignature", info.getSelfSignature());
                json.put("gender", jsGender(info.getGender()));
                json.put("allowType", jsFriendAllowType(info.getAllowType()));
                json.put("role", info.getRole());
                json.put("level", info.getLevel());
                json.put("birthday", info.getBirthday());
                JSONObject custom = new JSONObject();
                if (info.getCustomInfo() != null) {
                    for (Map.Entry<String, byte[]> entry : info.getCustomInfo().entrySet()) {
                        byte[] value = entry.getValue() == null ? new byte[0] : entry.getValue();
                        custom.put(entry.getKey(), new String(value, StandardCharsets.UTF_8));
                    }
                }
                json.put("customInfo", custom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        return array;
    }

    /** SDK gender -> JS: 0 unknown, 1 male, 2 female; unmapped -1. */
    private int jsGender(int gender) {
        switch (gender) {
            case V2TIMUserFullInfo.V2TIM_GENDER_UNKNOWN: return 0;
            case V2TIMUserFullInfo.V2TIM_GENDER_MALE: return 1;
            case V2TIMUserFullInfo.V2TIM_GENDER_FEMALE: return 2;
            default: return -1;
        }
    }

    /** SDK allow type -> JS: 0 any, 1 need confirm, 2 deny; unmapped -1. */
    private int jsFriendAllowType(int allowType) {
        switch (allowType) {
            case V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY: return 0;
            case V2TIMUserFullInfo.V2TIM_FRIEND_NEED_CONFIRM: return 1;
            case V2TIMUserFullInfo.V2TIM_FRIEND_DENY_ANY: return 2;
            default: return -1;
        }
    }

    /** JS 0 forbid, 1 auth, 2 any -> SDK add option; unmapped: auth. */
    public int hyGroupAddOpt(int opt) {
        switch (opt) {
            case 0: return V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID;
            case 2: return V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY;
            default: return V2TIMGroupInfo.V2TIM_GROUP_ADD_AUTH;
        }
    }

    /** JS 0 member, 1 admin, 2 owner -> SDK role; unmapped (and a missing role, read as 0): member. */
    public int hyGroupMemberRole(int role) {
        switch (role) {
            case 1: return V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
            case 2: return V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER;
            default: return V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER;
        }
    }

    /** JS 0 unknown, 1 male, 2 female -> SDK gender; unmapped: unknown. */
    public int hyGender(int gender) {
        switch (gender) {
            case 1: return V2TIMUserFullInfo.V2TIM_GENDER_MALE;
            case 2: return V2TIMUserFullInfo.V2TIM_GENDER_FEMALE;
            default: return V2TIMUserFullInfo.V2TIM_GENDER_UNKNOWN;
        }
    }

    /** JS 0 any, 1 need confirm, 2 deny -> SDK allow type; unmapped: need confirm. */
    public int hyFriendAllowType(int allowType) {
        switch (allowType) {
            case 0: return V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY;
            case 2: return V2TIMUserFullInfo.V2TIM_FRIEND_DENY_ANY;
            default: return V2TIMUserFullInfo.V2TIM_FRIEND_NEED_CONFIRM;
        }
    }

    /** {key: string} -> {key: UTF-8 bytes}; a non-string value goes as its JSON text; null -> empty map. */
    public HashMap<String, byte[]> hyCustomInfo(JSONObject customInfo) {
        HashMap<String, byte[]> map = new HashMap<>();
        if (customInfo == null) {
            return map;
        }
        for (Iterator<String> it = customInfo.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, customInfo.optString(key).getBytes(StandardCharsets.UTF_8));
        }
        return map;
    }
}
