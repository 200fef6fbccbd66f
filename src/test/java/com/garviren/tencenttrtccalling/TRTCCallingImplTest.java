/*
 * Robolectric tests of the calling rules: line-busy handling, rejection, timeouts, cancellation,
 * the end of group calls, invitee-list updates and switching to audio. The rules are observed from
 * outside, through the module's listener events and through what Peer users receive. Helpers from
 * RYTrtcCallingTest set up calls and invitations. The timeout test temporarily lowers the static
 * TRTCCallingImpl.TIME_OUT_COUNT and restores it afterwards.
 */
package com.garviren.tencenttrtccalling;

import static com.garviren.tencenttrtccalling.RYTrtcCallingTest.action;
import static com.garviren.tencenttrtccalling.RYTrtcCallingTest.answer;
import static com.garviren.tencenttrtccalling.RYTrtcCallingTest.awaitUser;
import static com.garviren.tencenttrtccalling.RYTrtcCallingTest.invite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garviren.tencenttrtccalling.model.impl.TRTCCallingImpl;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calling component's rules, seen through the module's calling listener. */
@RunWith(RobolectricTestRunner.class)
public class TRTCCallingImplTest extends Harness {
    /** The peer answers the module's invitation with reject and this data. */
    static void refuse(Peer peer, String data) throws Exception {
        // Waits for the module's invitation and rejects it with the given data, e.g.
        // {"action":"line_busy"} or {"action":"reject"}.
        peer.request("reject", json("inviteId", peer.await("newInvitation").getString("inviteId"), "data", data));
    }

    @Test
    public void busyOnBothSides() throws Exception {
        loggedIn("ca1");
        Peer bob = new Peer("cb1");
        Peer carol = new Peer("cc1");
        ok("call", "{'userId':'cb1','type':1}");
        // A rejection whose action is line_busy gives onLineBusy instead of onReject.
        refuse(bob, "{\"action\":\"line_busy\"}");
        assertEquals("cb1", await(listener, "onLineBusy").getString("userId"));
        assertNull(listener.event("onReject"));
        ok("call", "{'userId':'cc1','type':1}");
        answer(listener, carol, "cc1");
        // While the call with carol is active, an invitation from bob is rejected automatically
        // with line_busy.
        invite(bob, "ca1", 101, 0, "call");
        assertEquals("line_busy", action(bob.await("inviteeRejected")));
    }

    @Test
    public void aRejectionEndsTheCallAndACalleesHangupRejects() throws Exception {
        loggedIn("ca2");
        Peer bob = new Peer("cb2");
        ok("call", "{'userId':'cb2','type':1}");
        // A plain reject gives onReject and then ends the call.
        refuse(bob, "{\"action\":\"reject\"}");
        assertEquals("cb2", await(listener, "onReject").getString("userId"));
        await(listener, "onCallEnd");
        invite(bob, "ca2", 201, 0, "call");
        await(listener, "onInvited");
        // When the module is the invited side, hangup answers the invitation with a reject.
        ok("hangup", "{}");
        assertEquals("reject", action(bob.await("inviteeRejected")));
    }

    @Test
    public void unansweredInvitationsTimeOutOnBothSides() throws Exception {
        int old = TRTCCallingImpl.TIME_OUT_COUNT;
        // A count of 1 makes the module's own unanswered call time out quickly. The finally block
        // restores the old value so later tests keep the default even if this one fails.
        TRTCCallingImpl.TIME_OUT_COUNT = 1;
        try {
            loggedIn("ca3");
            Peer bob = new Peer("cb3");
            ok("call", "{'userId':'cb3','type':1}");
            // The callee never answers, so the caller gets onNoResp for cb3 and then onCallEnd.
            assertEquals("cb3", await(listener, "onNoResp").getString("userId"));
            await(listener, "onCallEnd");
            // The peer's invitation carries timeout 1, and the module, as callee, reports
            // onCallingTimeout.
            invite(bob, "ca3", 301, 1, "call");
            await(listener, "onCallingTimeout");
        } finally {
            TRTCCallingImpl.TIME_OUT_COUNT = old;
        }
    }

    @Test
    public void aCancelledInvitationFreesTheCallee() throws Exception {
        loggedIn("ca4");
        Peer bob = new Peer("cb4");
        String id = invite(bob, "ca4", 401, 0, "call");
        await(listener, "onInvited");
        // The inviter cancels using the id returned by invite.
        bob.request("cancel", json("inviteId", id, "data", ""));
        await(listener, "onCallingCancel");
        // Clearing the answers lets the next await prove that a new invitation reaches the module
        // once the cancelled one has freed it.
        listener.answers.clear();
        invite(bob, "ca4", 402, 0, "call");
        await(listener, "onInvited");
    }

    @Test
    public void aGroupCallEndsWhenTheLastOtherLeaves() throws Exception {
        loggedIn("ca5");
        Peer bob = new Peer("cb5");
        Peer carol = new Peer("cc5");
        ok("groupCall", "{'userIdList':['cb5','cc5'],'type':1}");
        answer(listener, bob, "cb5");
        answer(listener, carol, "cc5");
        bob.request("exitRoom", json());
        awaitUser(listener, "onUserLeave", "cb5");
        // The group call continues while one other member is still in the room.
        assertNull(listener.event("onCallEnd"));
        carol.request("exitRoom", json());
        awaitUser(listener, "onUserLeave", "cc5");
        await(listener, "onCallEnd");
    }

    @Test
    public void aMemberHearsWhoElseIsInvitedToItsGroupCall() throws Exception {
        loggedIn("ca7");
        Peer bob = new Peer("cb7");
        new Peer("cc7");
        // The group holds ca7 and cc7, and bob invites cc7 into the running call's room under that
        // group.
        String group = bob.request("createGroup", json("groupType", "Work", "groupName", "g", "members",
                new JSONArray().put(json("userId", "ca7")).put(json("userId", "cc7")))).getString("groupId");
        ok("groupCall", "{'userIdList':['cb7'],'type':1,'groupId':'" + group + "'}");
        int room = answer(listener, bob, "cb7");
        bob.request("invite", json("inviteId", "more-" + room, "groupId", group, "invitees", new JSONArray().put("cc7"),
                "data", json("action", "call", "call_type", 1, "room_id", room).toString(), "timeout", 0));
        // The module learns of the new invitee through the group and lists only cc7.
        assertEquals("[\"cc7\"]", await(listener, "onGroupCallInviteeListUpdate").getJSONArray("userIdList").toString());
    }

    @Test
    public void anAudioCallDoesNotSwitchToAudio() throws Exception {
        loggedIn("ca6");
        Peer bob = new Peer("cb6");
        ok("call", "{'userId':'cb6','type':1}");
        int room = answer(listener, bob, "cb6");
        // The call was made with type 1, so switchToAudio reports failure.
        ok("switchToAudio", "{}");
        assertFalse(await(listener, "onSwitchToAudio").getBoolean("success"));
        // A switch_to_audio invitation from the peer is likewise rejected.
        invite(bob, "ca6", room, 0, "switch_to_audio");
        assertEquals("reject", action(bob.await("inviteeRejected")));
    }
}
