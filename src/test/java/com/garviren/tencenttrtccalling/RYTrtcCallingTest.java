package com.garviren.tencenttrtccalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RYTrtcCallingTest extends Harness {
    RYTrtcCalling module;
    Js listener;

    /** init without server auth, login as userId, and the calling listener set. */
    void loggedIn(String userId) throws Exception {
        module = new RYTrtcCalling(webView);
        assertTrue(js(module, "init", "{}").ok());
        assertTrue(js(module, "login", "{\"sdkAppId\":1400000001,\"userId\":\"" + userId + "\",\"userSig\":\"sig\"}").ok());
        listener = js(module, "setCallingListener", "{}");
    }

    @Test
    public void oneToOneCallAcceptedThenEndedByThePeer() throws Exception {
        loggedIn("a1");
        Peer bob = new Peer("b1");
        assertTrue(js(module, "call", "{\"userId\":\"b1\",\"type\":2}").ok());
        JSONObject invitation = bob.await("newInvitation");
        JSONObject data = new JSONObject(invitation.getString("data"));
        bob.request("accept", json("inviteId", invitation.getString("inviteId"), "data", ""));
        bob.request("enterRoom", json("sdkAppId", 1400000001, "userId", "b1", "userSig", "sig", "roomId", data.getInt("room_id")));
        assertEquals("b1", await(listener, "onUserEnter").getString("userId"));
        bob.request("exitRoom", json());
        assertEquals("b1", await(listener, "onUserLeave").getString("userId"));
        await(listener, "onCallEnd");
    }

    @Test
    public void gatedMethodsRefuseUntilTheLicenceCheckPasses() throws Exception {
        module = new RYTrtcCalling(webView);
        assertTrue(js(module, "init", "{\"isServerAuth\":true,\"sdkAppId\":1400000001}").ok());
        Js refused = js(module, "setBeautyStyle", "{\"mode\":1}");
        assertFalse(refused.ok());
        assertEquals(110, refused.last().getInt("code"));
    }
}
