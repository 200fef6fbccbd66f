package com.garviren.tencenttrtccalling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garviren.tencenttrtccalling.model.impl.TRTCCallingImpl;
import com.tencent.imsdk.v2.V2TIMManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.CloudLink;
import standin.CloudServer;

/**
 * Drives the modules as the engine does: built on the main thread, each jsmethod run on a
 * bridge thread with a Looper while the main looper is idled. A stand-in cloud server runs on free
 * loopback ports; a second user is a Peer on its own link.
 */
public abstract class Harness {
    static CloudServer server;
    Activity activity;
    UZWebView webView;
    HandlerThread bridge;

    /** One server for the whole run: the IM SDK keeps its one link to it from one test class to the next. */
    /** RYTrtcCalling and its calling listener, for the tests of calls. */
    RYTrtcCalling module;
    Js listener;

    /** init without server auth, login as userId, and the calling listener set. */
    void loggedIn(String userId) throws Exception {
        module = new RYTrtcCalling(webView);
        ok("init", "{}");
        ok("login", "{'sdkAppId':1400000001,'userId':'" + userId + "','userSig':'sig'}");
        listener = ok("setCallingListener", "{}");
    }

    Js ok(String method, String params) throws Exception {
        Js js = js(module, method, params);
        assertTrue(method + " " + js.last(), js.ok());
        return js;
    }

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = CloudServer.start(0, 0);
        }
        System.setProperty("cloud.port", String.valueOf(server.cloudPort()));
        System.setProperty("auth.baseUrl", "http://127.0.0.1:" + server.authPort());
    }

    @Before
    public void setUpEngine() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        bridge = new HandlerThread("js-bridge");
        bridge.start();
    }

    @After
    public void tearDownEngine() throws Exception {
        set(RYTrtcCalling.class, "isAuth", false);
        set(RYCallingModule.class, "isAuth", false);
        TRTCCallingImpl.sharedInstance(activity).destroy();
        V2TIMManager.getInstance().logout(null);
        idle(300);
        bridge.quit();
    }

    /** Every answer that one JS callback gets, in order. */
    static class Js {
        final List<JSONObject> answers = new CopyOnWriteArrayList<>();
        final List<Boolean> oks = new CopyOnWriteArrayList<>();

        JSONObject last() {
            return answers.get(answers.size() - 1);
        }

        boolean ok() {
            return oks.get(oks.size() - 1);
        }

        JSONObject event(String eventType) {
            return find("eventType", eventType);
        }

        JSONObject find(String key, Object value) {
            for (JSONObject answer : answers) {
                if (String.valueOf(value).equals(answer.optString(key, null))) {
                    return answer;
                }
            }
            return null;
        }
    }

    /** Runs module.jsmethod_method(params) on the bridge thread and waits for its first answer. */
    Js js(final UZModule module, final String method, String params) throws Exception {
        final Js js = new Js();
        final UZModuleContext context = new UZModuleContext(new JSONObject(params), activity, new UZModuleContext.Callback() {
            @Override
            public void onAnswer(boolean ok, JSONObject answer, boolean keep) {
                js.oks.add(ok);
                js.answers.add(answer);
            }
        });
        final AtomicBoolean returned = new AtomicBoolean();
        new Handler(bridge.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    returned.set(true);
                }
            }
        });
        until(method + " answered", () -> returned.get() && !js.answers.isEmpty());
        idle(10); // what the method posted to the UI thread
        return js;
    }

    /** Idles the main looper until js has an event of that type; returns it. */
    static JSONObject await(Js js, String eventType) {
        until("event " + eventType, () -> js.event(eventType) != null);
        return js.event(eventType);
    }

    /** Idles the main looper until done holds, for 8 s at most. */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Sets a field as a passed licence check leaves it (the check itself always refuses here). */
    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    static JSONObject json(Object... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    /** A second user, on its own link to the stand-in cloud server. */
    static class Peer implements CloudLink.Listener {
        final CloudLink link = new CloudLink(this);
        final Js events = new Js();

        Peer(String userId) throws Exception {
            assertTrue(request("login", json("sdkAppId", 1400000001, "userId", userId, "userSig", "sig")).optInt("code") == 0);
        }

        @Override
        public void onEvent(String name, JSONObject event) {
            try {
                events.answers.add(event.put("eventType", name));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClosed() {
        }

        /** Sends op and waits for its reply. */
        JSONObject request(String op, JSONObject args) {
            final JSONObject[] reply = new JSONObject[1];
            link.request(op, args, new CloudLink.Reply() {
                @Override
                public void onReply(int code, String desc, JSONObject r) {
                    reply[0] = r;
                }
            });
            until(op + " replied", () -> reply[0] != null);
            return reply[0];
        }

        JSONObject await(String event) {
            return Harness.await(events, event);
        }
    }
}
