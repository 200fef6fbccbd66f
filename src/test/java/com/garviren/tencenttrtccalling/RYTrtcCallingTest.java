/*
 * Robolectric tests that drive the RYTrtcCalling module through its script-facing methods and
 * check the outcome in three places: the events collected by the registered calling listener, the
 * messages seen by Peer users on the other side, and the private fields of the TRTC SDK classes,
 * which are read by reflection. Most tests start with loggedIn and a Peer whose user id is unique
 * to that test. A call is set up either by the module calling and the peer answering, or by the
 * peer inviting and the module answering. Methods gated by the licence check are reached by
 * forcing the static isAuth flag with set.
 */
package com.garviren.tencenttrtccalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceChangerType;
import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceReverbType;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager.TXAudioRoute;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.uzmap.pkg.uzkit.UZUtility;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RYTrtcCallingTest extends Harness {
    /** The peer accepts the module's invitation and enters its room; returns the room. */
    static int answer(Js listener, Peer peer, String peerId) throws Exception {
        // Blocks until the peer receives the invitation the module sent, so this helper must
        // follow a call or groupCall.
        JSONObject invitation = peer.await("newInvitation");
        // The invitation's data is a JSON object serialized as a string, so it is parsed a second
        // time to read room_id.
        int room = new JSONObject(invitation.getString("data")).getInt("room_id");
        peer.request("accept", json("inviteId", invitation.getString("inviteId"), "data", ""));
        // The peer enters the room named in the invitation under its own id. This is what produces
        // the module's onUserEnter below.
        peer.request("enterRoom", json("sdkAppId", 1400000001, "userId", peerId, "userSig", "sig", "roomId", room));
        // Returning only after the module reports the peer's entry means both sides are in the
        // same room when the caller continues.
        awaitUser(listener, "onUserEnter", peerId);
        return room;
    }

    /** Idles until js has an event of that type about userId; returns it. */
    static JSONObject awaitUser(Js js, String eventType, String userId) {
        // The lambda can only report whether a match exists, so the matching event is looked up
        // again on the next line once the wait ends.
        until(eventType + " " + userId, () -> about(js, eventType, userId) != null);
        return about(js, eventType, userId);
    }

    /**
     * Scans the answers in arrival order and returns the first match, so an earlier event about
     * the same user wins over a later one. optString gives "" for a missing key, so events without
     * a userId never match a non-empty id. Returns null when nothing matches.
     */
    static JSONObject about(Js js, String eventType, String userId) {
        for (JSONObject answer : js.answers) {
            if (eventType.equals(answer.optString("eventType")) && userId.equals(answer.optString("userId"))) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Not static because it uses this test's listener. The type is passed through unchanged, e.g.
     * 2 for the video call in the first test.
     */
    void inCall(Peer peer, String peerId, int type) throws Exception {
        ok("call", "{'userId':'" + peerId + "','type':" + type + "}");
        answer(listener, peer, peerId);
    }

    /** The peer invites userId with {action, call_type 2, room_id room}; returns the invitation id. */
    static String invite(Peer peer, String userId, int room, int timeout, String action) throws Exception {
        // The id is built from its inputs, e.g. action "call", user ta3 and room 302 give
        // "call-ta3-302". Tests can therefore predict which invitation a rejection refers to.
        String id = action + "-" + userId + "-" + room;
        // call_type is always 2 whatever the test does. data is sent as a JSON string, and timeout
        // is passed through (0 in most tests, 1 where a timeout is expected).
        JSONObject reply = peer.request("invite", json("inviteId", id, "groupId", "", "invitees", new JSONArray().put(userId),
                "data", json("action", action, "call_type", 2, "room_id", room).toString(), "onlineUserOnly", true, "timeout", timeout));
        // optInt treats a reply without a code as 0. So only an explicit non-zero code fails the
        // test here.
        assertEquals(0, reply.optInt("code"));
        return id;
    }

    /**
     * Reads the action that a peer-side event carries inside its string-encoded data, e.g.
     * "reject" or "line_busy".
     */
    static String action(JSONObject event) throws Exception {
        return new JSONObject(event.getString("data")).getString("action");
    }

    /** The SDK stand-ins keep the last value they were given in private fields and have no getters. */
    static Object field(Object target, String name) throws Exception {
        // The loop has no exit condition. It ends when a class up the hierarchy declares the
        // field, or by the rethrow below.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Once Object has been searched, the lookup stops with NoSuchFieldException. A
                // misspelled field name then fails the test instead of looping.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * The assertions read SDK state from the object sharedInstance returns for this activity.
     */
    TRTCCloud cloud() {
        return TRTCCloud.sharedInstance(activity);
    }

    /** A tap on the view on the main thread, then the double-tap timeout passes. */
    static void tap(View view) {
        // Both events share one down time. The up event comes 20 ms later at the same point (5,5)
        // in view coordinates, which makes it a short single tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the main looper by 500 ms lets any click handling delayed by the double-tap
        // timeout run before the test waits for onClick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void oneToOneCallAcceptedThenEndedByThePeer() throws Exception {
        loggedIn("ta1");
        Peer bob = new Peer("tb1");
        inCall(bob, "tb1", 2);
        // The only other user leaving the room is what ends the call, so onUserLeave for tb1 comes
        // first and onCallEnd follows.
        bob.request("exitRoom", json());
        assertEquals("tb1", await(listener, "onUserLeave").getString("userId"));
        await(listener, "onCallEnd");
    }

    @Test
    public void gatedMethodsRefuseUntilTheLicenceCheckPasses() throws Exception {
        // Uses a fresh module without loggedIn, so the licence check is never passed here.
        module = new RYTrtcCalling(webView);
        assertTrue(js(module, "init", "{\"isServerAuth\":true,\"sdkAppId\":1400000001}").ok());
        // With isServerAuth true and no passed check, a gated method is refused with code 110,
        // while init itself still succeeds.
        Js refused = js(module, "setBeautyStyle", "{\"mode\":1}");
        assertFalse(refused.ok());
        assertEquals(110, refused.last().getInt("code"));
    }

    @Test
    public void loginNeedsAUserSigAndLogoutStopsCalls() throws Exception {
        module = new RYTrtcCalling(webView);
        ok("init", "{}");
        listener = ok("setCallingListener", "{}");
        // Login without a userSig key and login with an empty userSig are refused differently: 110
        // here and 1004 on the next line.
        Js noSig = js(module, "login", "{'sdkAppId':1400000001,'userId':'ta2'}");
        assertEquals(110, noSig.last().getInt("code"));
        assertEquals(1004, js(module, "login", "{'sdkAppId':1400000001,'userId':'ta2','userSig':''}").last().getInt("code"));
        ok("login", "{'sdkAppId':1400000001,'userId':'ta2','userSig':'sig'}");
        ok("logout", "{}");
        // After logout the call request itself still answers success. The failure arrives instead
        // as an onError event with code -1 on the listener.
        ok("call", "{'userId':'tb2','type':1}");
        assertEquals(-1, await(listener, "onError").getInt("code"));
    }

    @Test
    public void removedListenerGetsNoMoreEvents() throws Exception {
        loggedIn("ta3");
        Peer bob = new Peer("tb3");
        // After removal, the module still handles invitations (it rejects the second one), but
        // nothing reaches the old listener.
        ok("removeCallingListener", "{}");
        invite(bob, "ta3", 301, 0, "call");
        invite(bob, "ta3", 302, 0, "call");
        assertEquals("call-ta3-302", bob.await("inviteeRejected").getString("inviteId")); // ta3 holds the first
        assertNull(listener.event("onInvited"));
    }

    @Test
    public void groupCallInvitesInTheGroup() throws Exception {
        loggedIn("ta4");
        Peer bob = new Peer("tb4");
        // The peer creates the group with ta4 as its only listed member, and the module then calls
        // into that group.
        String group = bob.request("createGroup", json("groupType", "Work", "groupName", "g",
                "members", new JSONArray().put(json("userId", "ta4")))).getString("groupId");
        ok("groupCall", "{'userIdList':['tb4'],'type':1,'groupId':'" + group + "'}");
        JSONObject invitation = bob.await("newInvitation");
        assertEquals(group, invitation.getString("groupId"));
        // The invitee list holds only the callee, not the caller. The call_type of 1 comes from
        // the type given to groupCall.
        assertEquals("[\"tb4\"]", invitation.getJSONArray("inviteeList").toString());
        assertEquals(1, new JSONObject(invitation.getString("data")).getInt("call_type"));
    }

    @Test
    public void invitationsAreRejectedAndAccepted() throws Exception {
        loggedIn("ta5");
        Peer bob = new Peer("tb5");
        invite(bob, "ta5", 501, 0, "call");
        JSONObject invited = await(listener, "onInvited");
        assertEquals("tb5", invited.getString("sponsor"));
        // callType is 2 because the invite helper always sends call_type 2.
        assertEquals(2, invited.getInt("callType"));
        // reject takes no arguments and applies to the invitation currently held.
        ok("reject", "{}");
        assertEquals("reject", action(bob.await("inviteeRejected")));
        // Clearing the answers makes the next await find the second onInvited rather than the
        // first.
        listener.answers.clear();
        invite(bob, "ta5", 502, 0, "call");
        await(listener, "onInvited");
        // The peer enters room 502 before the module accepts, so the module joins a room that is
        // already occupied and both sides see the other enter.
        bob.request("enterRoom", json("sdkAppId", 1400000001, "userId", "tb5", "userSig", "sig", "roomId", 502));
        ok("accept", "{}");
        assertEquals("ta5", bob.await("remoteEnter").getString("userId"));
        assertEquals("tb5", await(listener, "onUserEnter").getString("userId"));
    }

    @Test
    public void hangupCancelsAnUnansweredCallAndLeavesAnAnsweredOne() throws Exception {
        loggedIn("ta6");
        Peer bob = new Peer("tb6");
        ok("call", "{'userId':'tb6','type':1}");
        String id = bob.await("newInvitation").getString("inviteId");
        // A hangup before the peer answers cancels the outstanding invitation, and the
        // cancellation carries the same invite id.
        ok("hangup", "{}");
        assertEquals(id, bob.await("invitationCancelled").getString("inviteId"));
        // Clearing the peer's events stops the next inCall from matching the old invitation.
        bob.events.answers.clear();
        inCall(bob, "tb6", 1);
        // Once answered, the same hangup leaves the room instead, and the peer sees remoteLeave.
        ok("hangup", "{}");
        assertEquals("ta6", bob.await("remoteLeave").getString("userId"));
    }

    @Test
    public void localViewOpensMovesSwitchesCameraAnswersTapsAndCloses() throws Exception {
        loggedIn("ta7");
        set(RYTrtcCalling.class, "isAuth", true);
        assertEquals(110, js(module, "updateLocalView", "{'isFront':true}").last().getInt("code")); // no camera yet
        ok("openCamera", "{'isFront':true,'rect':{'x':0,'y':0,'w':100,'h':100}}");
        // The camera view is the first child the module adds to the web view's window.
        View view = webView.getWindow().getChildAt(0);
        // The keep-screen-on flag is set on the activity window while the local camera is open and
        // cleared again by closeCamera.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(true, field(cloud(), "video"));
        ok("updateLocalView", "{'rect':{'x':10,'y':20,'w':30,'h':40},'isFront':true}");
        // Rect sizes are in dip and are converted with UZUtility.dipToPix, so w 30 becomes
        // dipToPix(30) pixels.
        assertEquals(UZUtility.dipToPix(30), view.getLayoutParams().width);
        ok("switchCamera", "{'isFront':false}");
        assertEquals(false, field(cloud().getDeviceManager(), "frontCamera"));
        tap(view);
        // A tap on the local view gives onClick with type 0. The remote test expects type 1 plus
        // the userId.
        assertEquals(0, await(listener, "onClick").getInt("type"));
        ok("closeCamera", "{}");
        // closeCamera removes the view from the window and turns video off in the SDK.
        assertEquals(0, webView.getWindow().getChildCount());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertEquals(false, field(cloud(), "video"));
    }

    @Test
    public void remoteViewStartsMovesAnswersTapsAndStops() throws Exception {
        loggedIn("ta8");
        set(RYTrtcCalling.class, "isAuth", true);
        ok("startRemoteView", "{'userId':'tb8','rect':{'x':0,'y':0,'w':100,'h':100}}");
        View view = webView.getWindow().getChildAt(0);
        // The SDK keeps the rendering view per user id, and the view handed to it is the one added
        // to the window.
        assertEquals(view, ((java.util.Map<?, ?>) field(cloud(), "remoteViews")).get("tb8"));
        ok("updateRemoteView", "{'userId':'tb8','rect':{'x':10,'y':20,'w':30,'h':40},'isFront':true}");
        // Height 40 dip is converted the same way as the width in the local-view test.
        assertEquals(UZUtility.dipToPix(40), view.getLayoutParams().height);
        tap(view);
        JSONObject click = await(listener, "onClick");
        assertEquals(1, click.getInt("type"));
        assertEquals("tb8", click.getString("userId"));
        ok("stopRemoteView", "{'userId':'tb8'}");
        assertEquals(0, webView.getWindow().getChildCount());
        assertTrue(((java.util.Map<?, ?>) field(cloud(), "remoteViews")).isEmpty());
        // After stopRemoteView there is no view for tb8, so updating it answers 110.
        assertEquals(110, js(module, "updateRemoteView", "{'userId':'tb8','isFront':true}").last().getInt("code"));
    }

    @Test
    public void micMuteReachesThePeerAndHandsFreeTheAudioRoute() throws Exception {
        loggedIn("ta9");
        Peer bob = new Peer("tb9");
        inCall(bob, "tb9", 1);
        // Once the call is answered, the peer first sees the module's audio as available.
        assertTrue(bob.await("audioAvailable").getBoolean("available"));
        // Clearing the peer's events makes the next await find the update caused by the mute, not
        // the earlier one.
        bob.events.answers.clear();
        ok("setMicMute", "{'isMute':true}");
        assertFalse(bob.await("audioAvailable").getBoolean("available"));
        ok("setHandsFree", "{'isHandsFree':false}");
        // Hands-free off maps to the earpiece route on the device manager.
        assertEquals(TXAudioRoute.TXAudioRouteEarpiece, field(cloud().getDeviceManager(), "route"));
    }

    @Test
    public void videoCallSwitchesToAudioWhenThePeerAgrees() throws Exception {
        loggedIn("ta10");
        Peer bob = new Peer("tb10");
        inCall(bob, "tb10", 2);
        bob.events.answers.clear();
        ok("switchToAudio", "{}");
        // Switching to audio is negotiated as a new invitation with action switch_to_audio. The
        // module reports success only after the peer accepts.
        JSONObject invitation = bob.await("newInvitation");
        assertEquals("switch_to_audio", action(invitation));
        bob.request("accept", json("inviteId", invitation.getString("inviteId"), "data", ""));
        assertTrue(await(listener, "onSwitchToAudio").getBoolean("success"));
    }

    @Test
    public void encoderParametersReachTheSdkMapped() throws Exception {
        loggedIn("ta11");
        set(RYTrtcCalling.class, "isAuth", true);
        // videoResolution 19 maps to TRTC_VIDEO_RESOLUTION_1920_1080 and resMode 1 to portrait. No
        // fps is given, yet the SDK receives 15.
        ok("setVideoEncoderParam", "{'videoResolution':19,'videoBitrate':1200,'resMode':1}");
        TRTCCloudDef.TRTCVideoEncParam param = (TRTCCloudDef.TRTCVideoEncParam) field(cloud(), "encParam");
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080, param.videoResolution);
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT, param.videoResolutionMode);
        assertEquals(15, param.videoFps);
        assertEquals(1200, param.videoBitrate);
    }

    @Test
    public void beautySettingsReachTheSdk() throws Exception {
        loggedIn("ta12");
        set(RYTrtcCalling.class, "isAuth", true);
        // mode 2 maps to TXBeautyStylePitu. The integer levels 5, 6 and 7 reach the SDK as floats.
        ok("setBeautyStyle", "{'mode':2}");
        ok("setBeautyLevel", "{'level':5}");
        ok("setWhitenessLevel", "{'level':6}");
        ok("setRuddyLevel", "{'level':7}");
        ok("enableSharpnessEnhancement", "{'enable':true}");
        ok("setFilter", "{'img':'/filter.png'}");
        ok("setFilterStrength", "{'strength':0.5}");
        Object beauty = cloud().getBeautyManager();
        assertEquals(TXBeautyManager.TXBeautyStylePitu, field(beauty, "style"));
        assertEquals(5f, field(beauty, "beauty"));
        assertEquals(6f, field(beauty, "whiteness"));
        assertEquals(7f, field(beauty, "ruddy"));
        assertEquals(true, field(beauty, "sharpness"));
        // The filter image path is turned into a non-null value on the beauty manager.
        assertNotNull(field(beauty, "filter"));
        assertEquals(0.5f, field(beauty, "filterStrength"));
    }

    @Test
    public void voiceEffectsReachTheSdk() throws Exception {
        loggedIn("ta13");
        set(RYTrtcCalling.class, "isAuth", true);
        ok("enableVoiceEarMonitor", "{'enable':true}");
        ok("setVoiceEarMonitorVolume", "{'volume':80}");
        // Reverb mode 3 and changer mode 13 map to the SDK enum constants with the same number.
        // The volumes are passed through as ints.
        ok("setVoiceReverbType", "{'mode':3}");
        ok("setVoiceChangerType", "{'mode':13}");
        ok("setVoiceCaptureVolume", "{'volume':90}");
        Object voice = cloud().getAudioEffectManager();
        assertEquals(true, field(voice, "earMonitor"));
        assertEquals(80, field(voice, "earMonitorVolume"));
        assertEquals(TXVoiceReverbType.TXLiveVoiceReverbType_3, field(voice, "reverb"));
        assertEquals(TXVoiceChangerType.TXLiveVoiceChangerType_13, field(voice, "changer"));
        assertEquals(90, field(voice, "captureVolume"));
    }

    @Test
    public void destroyCancelsTheCallAndResetsTheLicenceState() throws Exception {
        loggedIn("ta14");
        set(RYTrtcCalling.class, "isAuth", true);
        Peer bob = new Peer("tb14");
        ok("call", "{'userId':'tb14','type':1}");
        bob.await("newInvitation");
        // destroy cancels the outgoing invitation still waiting for an answer, and the peer sees
        // invitationCancelled.
        ok("destroy", "{}");
        bob.await("invitationCancelled");
        // Even though isAuth was forced true above, gated methods answer 110 again after destroy.
        assertEquals(110, js(module, "setBeautyStyle", "{'mode':1}").last().getInt("code"));
        // A second destroy with no call in progress still succeeds.
        ok("destroy", "{}");
    }
}
