/*
 * Runs RYCallingModule's jsmethods end to end on the Harness bridge thread, with a Peer as the
 * second user on its own link to the CloudServer. Most tests first call passed, which lets init be
 * refused and then sets by reflection the static flags and instance fields a passed check would
 * set, then logs in. Results are read from the JS callback answers through ok and err, from events
 * the Peer receives, or from what the server prints to System.out when it pushes to an offline
 * user. Each test uses its own user ids, so invitations and groups from one test never reach
 * another.
 */
package com.garviren.tencenttrtccalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garviren.tencenttrtccalling.model.impl.TRTCCallingImpl;
import com.tencent.imsdk.v2.V2TIMManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RYCallingModuleTest extends Harness {
    RYCallingModule m;
    String me;

    /** The refused init, then the module's state as a passed licence check leaves it, then login as userId. */
    void passed(String userId) throws Exception {
        m = new RYCallingModule(webView);
        // init has to run and be refused first. The set calls below then give the module the same
        // SDK managers and singletons a successful init would.
        assertFalse(call("init", "sdkAppId", 1400000001).ok());
        set(RYCallingModule.class, "isAuth", true);
        set(RYCallingModule.class, "isCheckAuth", true);
        set(m, "calling", TRTCCallingImpl.sharedInstance(activity));
        set(m, "moduleDataModel", RYCallingModuleDataModel.getInstance());
        set(m, "mTIMManager", V2TIMManager.getInstance());
        set(m, "mSignalingManager", V2TIMManager.getSignalingManager());
        set(m, "mTIMGroupManager", V2TIMManager.getGroupManager());
        set(m, "mTIMOfflinePushManager", V2TIMManager.getOfflinePushManager());
        me = userId;
        // Goes through ok, so a failed login stops the test here.
        ok("login", "sdkAppId", 1400000001, "userId", userId, "userSig", "sig");
    }

    Js call(String method, Object... kv) throws Exception {
        // json pairs up the arguments as key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException.
        return js(m, method, json(kv).toString());
    }

    JSONObject ok(String method, Object... kv) throws Exception {
        Js js = call(method, kv);
        // Only the last answer is checked, so answers from earlier events on the same callback
        // don't matter here.
        assertTrue(method + " ok: " + js.last(), js.ok());
        return js.last();
    }

    int err(String method, Object... kv) throws Exception {
        Js js = call(method, kv);
        assertFalse(method + " fails: " + js.last(), js.ok());
        // A failing answer carries its error code under "code". The tests compare it with the
        // number they expect.
        return js.last().getInt("code");
    }

    static JSONArray arr(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    static JSONObject req(Peer p, String op, Object... kv) throws Exception {
        JSONObject r = p.request(op, json(kv));
        // Every Peer request the test relies on must get reply code 0.
        assertEquals(op + ": " + r, 0, r.getInt("code"));
        return r;
    }

    /** The peer invites `to` one-to-one; returns the invitation id. */
    static String invite(Peer p, String to) throws Exception {
        // A random UUID keeps invitation ids apart even though the server lives for the whole run.
        String id = UUID.randomUUID().toString();
        req(p, "invite", "inviteId", id, "groupId", "", "invitees", arr(to), "data", "x");
        return id;
    }

    /**
     * Unlike Runnable, this lets the lambdas given to printed throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    /** What the stand-in server (same JVM) prints while step runs. */
    static String printed(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped and then put back in finally, so a failing step still restores the
        // real stream.
        System.setOut(new PrintStream(buf, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void initIsRefusedByTheLicencePlatformAndGatedMethodsRefuse() throws Exception {
        m = new RYCallingModule(webView);
        // Before the check passes, init and every gated method answer code 110. destroy is not
        // gated.
        assertEquals(110, err("init", "sdkAppId", 1400000001));
        assertEquals(110, err("invite", "invitee", "x", "data", "y"));
        assertEquals(110, err("login", "sdkAppId", 1400000001, "userId", "r1", "userSig", "sig"));
        assertEquals(110, err("logout"));
        assertEquals(110, err("getLoginUser"));
        assertEquals(110, err("getLoginStatus"));
        ok("destroy");
    }

    @Test
    public void destroyAnswersAndGatesTheMethodsAgain() throws Exception {
        passed("d1");
        assertTrue(ok("destroy").getBoolean("status"));
        // destroy gates the methods again, so a method that worked after passed now gets 110.
        assertEquals(110, err("setSignalingListener"));
    }

    @Test
    public void loginReachesTheCloudAndLogoutLeavesIt() throws Exception {
        passed("l1");
        ok("getUsersInfo", "userIdList", arr("l1"));
        assertTrue(ok("logout").getBoolean("status"));
        // After logout the cloud is no longer reachable, and getUsersInfo fails with 1002.
        assertEquals(1002, err("getUsersInfo", "userIdList", arr("l1")));
    }

    @Test
    public void loginUserAndStatusFollowLoginAndLogout() throws Exception {
        passed("s1");
        assertEquals("s1", ok("getLoginUser").getString("userId"));
        // loginStatus is 1 while logged in and 3 after logout. getLoginUser then fails with 911.
        assertEquals(1, ok("getLoginStatus").getInt("loginStatus"));
        ok("logout");
        assertEquals(3, ok("getLoginStatus").getInt("loginStatus"));
        assertEquals(911, err("getLoginUser"));
    }

    @Test
    public void signalingListenerHearsInvitationsUntilRemoved() throws Exception {
        passed("g1");
        Peer p = new Peer("g1p");
        // The listener is set twice, but only the second call's callback is kept. It must get its
        // own {status:true} and then the invitation exactly once.
        ok("setSignalingListener");
        Js listener = call("setSignalingListener");
        assertTrue(listener.ok());
        String id = invite(p, "g1");
        JSONObject e = await(listener, "onReceiveNewInvitation");
        assertEquals(2, listener.answers.size()); // {status:true}, then the invitation once
        assertEquals(id, e.getString("inviteId"));
        assertEquals("g1p", e.getString("inviter"));
        assertEquals("g1", e.getJSONArray("inviteeList").getString(0));
        ok("removeSignalingListener");
        // You can only show that nothing arrives by counting, waiting a fixed 500 ms and counting
        // again.
        int heard = listener.answers.size();
        invite(p, "g1");
        idle(500);
        assertEquals(heard, listener.answers.size());
    }

    @Test
    public void inviteWithOfflinePushInfoReachesOnlineAndIsPushedToOffline() throws Exception {
        passed("i1");
        Peer p = new Peer("i1p");
        JSONObject push = json("title", "T", "desc", "D", "ext", "E");
        JSONObject r = ok("invite", "invitee", "i1p", "data", "d1", "offlinePushInfo", push);
        JSONObject e = p.await("newInvitation");
        // The module makes the inviteId itself and returns it, and the Peer's event must carry the
        // same id.
        assertEquals(r.getString("inviteId"), e.getString("inviteId"));
        assertEquals("i1", e.getString("inviter"));
        assertEquals("d1", e.getString("data"));
        final Js[] offline = new Js[1];
        // "i1-never" never logs in, so the server prints a push line instead of delivering the
        // invitation. The JS callback answers once, with status true.
        String out = printed(() -> {
            offline[0] = call("invite", "invitee", "i1-never", "data", "d2", "offlinePushInfo", push);
            idle(500);
        });
        assertTrue(offline[0].last().getBoolean("status"));
        assertEquals(1, offline[0].answers.size());
        assertTrue(out, out.contains("push to i1-never (invitation " + offline[0].last().getString("inviteId")));
        // The push line has to carry the title, desc and ext of offlinePushInfo.
        assertTrue(out, out.contains("title=\"T\" desc=\"D\" ext=\"E\""));
    }

    @Test
    public void inviteInGroupReachesTheMembers() throws Exception {
        passed("ig1");
        Peer p = new Peer("ig1p");
        // The Peer creates the group with ig1 as a member, so the module can invite inside it.
        String gid = req(p, "createGroup", "groupType", "Work", "groupName", "g", "members", arr(json("userId", "ig1")))
                .getString("groupId");
        JSONObject r = ok("inviteInGroup", "groupId", gid, "inviteeList", arr("ig1p"), "data", "gd");
        JSONObject e = p.await("newInvitation");
        assertEquals(r.getString("inviteId"), e.getString("inviteId"));
        assertEquals(gid, e.getString("groupId"));
        assertEquals("ig1p", e.getJSONArray("inviteeList").getString(0));
        assertEquals("gd", e.getString("data"));
    }

    @Test
    public void cancelAcceptAndRejectReachTheOtherSide() throws Exception {
        passed("c1");
        Peer p = new Peer("c1p");
        String a = ok("invite", "invitee", "c1p", "data", "x").getString("inviteId");
        ok("cancel", "inviteId", a, "data", "bye");
        JSONObject cancelled = p.await("invitationCancelled");
        assertEquals(a, cancelled.getString("inviteId"));
        assertEquals("bye", cancelled.getString("data"));
        String b = invite(p, "c1");
        // Without data, accept is refused with 110 before anything reaches the cloud. With data,
        // the Peer hears inviteeAccepted.
        assertEquals(110, err("accept", "inviteId", b)); // data missing
        ok("accept", "inviteId", b, "data", "yes");
        JSONObject accepted = p.await("inviteeAccepted");
        assertEquals(b, accepted.getString("inviteId"));
        assertEquals("c1", accepted.getString("invitee"));
        String c = invite(p, "c1");
        ok("reject", "inviteId", c, "data", "no");
        JSONObject rejected = p.await("inviteeRejected");
        assertEquals(c, rejected.getString("inviteId"));
        assertEquals("no", rejected.getString("data"));
    }

    @Test
    public void groupListenerHearsGroupEventsUntilRemoved() throws Exception {
        passed("gl1");
        Peer p = new Peer("gl1p");
        Js listener = call("setGroupListener");
        assertTrue(listener.ok());
        String gid = req(p, "createGroup", "groupType", "Work", "groupName", "g", "members", arr(json("userId", "gl1")))
                .getString("groupId");
        // When the Peer creates a group that lists gl1, the module's group listener hears
        // onMemberInvited with the Peer as opUser.
        JSONObject e = await(listener, "onMemberInvited");
        assertEquals(gid, e.getString("groupId"));
        assertEquals("gl1p", e.getJSONObject("opUser").getString("userId"));
        assertEquals("gl1", e.getJSONArray("memberList").getJSONObject(0).getString("userId"));
        ok("removeGroupListener");
        int heard = listener.answers.size();
        req(p, "dismissGroup", "groupId", gid);
        idle(500);
        assertEquals(heard, listener.answers.size());
    }

    @Test
    public void createGroupAndCreateGroupWithMembers() throws Exception {
        passed("cg1");
        Peer p = new Peer("cg1p");
        assertEquals("cg1-group", ok("createGroup", "groupType", "Public", "groupId", "cg1-group", "groupName", "n")
                .getString("groupId"));
        // Creating a group under an id that already exists fails with 1021.
        assertEquals(1021, err("createGroup", "groupType", "Public", "groupId", "cg1-group", "groupName", "n"));
        // With no groupId given, the server assigns one, so the test only checks that it is not
        // empty.
        String gid = ok("createGroupWithMemberList", "groupInfo", json("groupType", "Work", "groupName", "w"),
                "memberList", arr(json("userId", "cg1p", "role", 1))).getString("groupId");
        assertFalse(gid.isEmpty());
        JSONObject e = p.await("memberInvited");
        assertEquals(gid, e.getString("groupId"));
        assertEquals("cg1", e.getJSONObject("opUser").getString("userId"));
        JSONObject member = e.getJSONArray("memberList").getJSONObject(0);
        assertEquals("cg1p", member.getString("userId"));
        // A member role of 1 on the JS side arrives at the Peer as role 300.
        assertEquals(300, member.getInt("role")); // JS 1 = admin
    }

    @Test
    public void joinQuitAndDismissGroup() throws Exception {
        passed("j1");
        Peer p = new Peer("j1p");
        Js listener = call("setGroupListener");
        // A Public group asks for approval by default; JS add option 2 (any) lets the peer straight in.
        String own = ok("createGroupWithMemberList", "groupInfo", json("groupType", "Public", "groupName", "j",
                "groupAddOpt", 2)).getString("groupId");
        // The Peer's joinGroup op takes "message", while the module's jsmethod takes "msg".
        req(p, "joinGroup", "groupId", own, "message", "hi");
        JSONObject enter = await(listener, "onMemberEnter");
        assertEquals(own, enter.getString("groupId"));
        assertEquals("j1p", enter.getJSONArray("memberList").getJSONObject(0).getString("userId"));

        String theirs = req(p, "createGroup", "groupType", "Meeting", "groupName", "t").getString("groupId");
        // The Peer's Meeting group lets the module join with no approval step, and the Peer hears
        // memberEnter.
        ok("joinGroup", "groupId", theirs, "msg", "hello");
        assertEquals("j1", p.await("memberEnter").getJSONArray("memberList").getJSONObject(0).getString("userId"));
        ok("quitGroup", "groupId", theirs);
        // memberLeave carries a single "member" object rather than a memberList.
        JSONObject leave = p.await("memberLeave");
        assertEquals(theirs, leave.getString("groupId"));
        assertEquals("j1", leave.getJSONObject("member").getString("userId"));

        ok("dismissGroup", "groupId", own);
        assertEquals(own, p.await("groupDismissed").getString("groupId"));
        // Joining a group that doesn't exist fails with 1020.
        assertEquals(1020, err("joinGroup", "groupId", "j1-no-such-group", "msg", ""));
    }

    @Test
    public void setSelfInfoThenUsersInfoReturnsTheSetFields() throws Exception {
        passed("u1");
        ok("setSelfInfo", "nickName", "Ann", "gender", 2, "allowType", 2, "level", 3, "customInfo", json("k", "v"));
        // The second call sets only selfSignature. The checks below show that fields set by the
        // first call survive it.
        ok("setSelfInfo", "selfSignature", "sig-line");
        JSONObject info = ok("getUsersInfo", "userIdList", arr("u1")).getJSONArray("infoList").getJSONObject(0);
        assertEquals("u1", info.getString("userId"));
        assertEquals("Ann", info.getString("nickName"));
        assertEquals("sig-line", info.getString("selfSignature"));
        assertEquals(2, info.getInt("gender"));
        assertEquals(2, info.getInt("allowType"));
        assertEquals(3, info.getInt("level"));
        assertEquals("v", info.getJSONObject("customInfo").getString("k"));
        // Asking for an unknown user fails with 1010.
        assertEquals(1010, err("getUsersInfo", "userIdList", arr("u1-nobody")));
    }

    @Test
    public void offlinePushConfigBackgroundAndForeground() throws Exception {
        passed("o1");
        Peer p = new Peer("o1p");
        // The token and businessId set here must appear in the push line printed for an invitation
        // that comes while the module is in the background.
        ok("setOfflinePushConfig", "businessId", 7, "deviceToken", "tok-o1");
        final String[] ids = new String[2];
        String out = printed(() -> {
            // unreadCount 3 becomes badge=3 in the push line.
            ok("doBackground", "unreadCount", 3);
            ids[0] = invite(p, "o1");
            // After doForground the second invitation is delivered online, so its id must not
            // appear anywhere in the printed output.
            ok("doForground");
            ids[1] = invite(p, "o1");
        });
        assertTrue(out, out.contains("push to o1 (invitation " + ids[0]));
        assertTrue(out, out.contains("token=tok-o1 businessId=7 badge=3"));
        assertFalse(out, out.contains(ids[1]));
    }
}
