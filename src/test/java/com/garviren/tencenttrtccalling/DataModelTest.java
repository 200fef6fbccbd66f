/*
 * Checks the conversion helpers of the two data-model singletons, which turn JS numbers and JSON
 * into SDK values and back, and checks that RYCallingUtils refuses the licence check when run
 * against a local CloudServer. The first three tests call the mapping methods directly and need no
 * server. The last test points the system property auth.baseUrl at the server's auth port and puts
 * the earlier value back afterwards, so later tests still see it.
 */
package com.garviren.tencenttrtccalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.trtc.TRTCCloudDef;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
    /**
     * Both are getInstance singletons, so every test in the run shares the same helper objects.
     */
    private final RYTrtcCallingDataModel trtc = RYTrtcCallingDataModel.getInstance();
    private final RYCallingModuleDataModel im = RYCallingModuleDataModel.getInstance();

    @Test
    public void unmappedValuesGiveDefaultOrMinusOne() {
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, trtc.hyVideoResolution(20));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080, trtc.hyVideoResolution(19));
        assertEquals(V2TIMUserFullInfo.V2TIM_GENDER_UNKNOWN, im.hyGender(9));
        assertEquals(-1, trtc.jsCallType(99));
        assertEquals(-1, im.jsLoginStatus(0));
    }

    @Test
    public void listsMapEveryItem() throws Exception {
        // The order of the list is kept, so index 1 is "b". A null list gives an empty array
        // instead of throwing.
        JSONArray members = im.jsGroupMemberInfoList(Arrays.asList(member("a"), member("b")));
        assertEquals(2, members.length());
        assertEquals("b", members.getJSONObject(1).getString("userId"));
        assertEquals(0, im.jsGroupMemberInfoList(null).length());
    }

    @Test
    public void customInfoIsUtf8BothWays() throws Exception {
        // Multi-byte text shows the bytes are UTF-8 and that the same bytes read back as the same
        // string.
        HashMap<String, byte[]> bytes = im.hyCustomInfo(new JSONObject().put("city", "北京"));
        assertArrayEquals("北京".getBytes(StandardCharsets.UTF_8), bytes.get("city"));

        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setCustomInfo(bytes);
        info.setGender(V2TIMUserFullInfo.V2TIM_GENDER_FEMALE);
        JSONObject js = im.jsUserFullInfoList(Collections.singletonList(info)).getJSONObject(0);
        assertEquals("北京", js.getJSONObject("customInfo").getString("city"));
        // V2TIM_GENDER_FEMALE comes out as JS gender 2.
        assertEquals(2, js.getInt("gender"));
    }

    @Test
    public void licencePlatformRefuses() throws Exception {
        // Port 0 lets the server pick free ports, and authPort() reports the port it got.
        CloudServer server = CloudServer.start(0, 0);
        String old = System.getProperty("auth.baseUrl");
        try {
            System.setProperty("auth.baseUrl", "http://127.0.0.1:" + server.authPort());
            JSONObject param = new JSONObject().put("sdkAppId", 1400000001).put("module", "trtccalling");
            assertFalse(RYCallingUtils.getInstance().checkAuth("/app/trtccalling/auth", param));
            assertEquals("", RYCallingUtils.getInstance().getUserSig("/app/trtccalling/getusersig", "user a"));
        } finally {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (old == null) {
                System.clearProperty("auth.baseUrl");
            } else {
                System.setProperty("auth.baseUrl", old);
            }
            // Stopped in finally so the ports are freed even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Overrides only getUserID, so the test needs no SDK state to build a member.
     */
    private static V2TIMGroupMemberInfo member(final String userId) {
        return new V2TIMGroupMemberInfo() {
            @Override
            public String getUserID() {
                return userId;
            }
        };
    }
}
