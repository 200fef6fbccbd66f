// Stand-in for the IM SDK's V2TIMOfflinePushInfo: what an invitation's offline push would show.
package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Setters only, feeding toJson; the IM SDK's class also has getters such as getTitle, getDesc and
 * getExt.
 */
public class V2TIMOfflinePushInfo {
    private String title = "";
    private String desc = "";
    private byte[] ext;
    private boolean disabled;
    private String oppoChannelID;
    private Integer vivoClassification;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void disablePush(boolean disable) {
        this.disabled = disable;
    }

    public void setAndroidOPPOChannelID(String channelID) {
        this.oppoChannelID = channelID;
    }

    public void setAndroidVIVOClassification(int classification) {
        this.vivoClassification = classification;
    }

    /** Server form: {title, desc, ext (UTF-8 text), disabled, oppoChannelId?, vivoClassification?}. */
    JSONObject toJson() {
        return V2TIMManager.json("title", title == null ? "" : title, "desc", desc == null ? "" : desc,
                "ext", ext == null ? "" : new String(ext, StandardCharsets.UTF_8), "disabled", disabled,
                "oppoChannelId", oppoChannelID, "vivoClassification", vivoClassification);
    }
}
